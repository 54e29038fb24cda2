package com.zalrebex.zangi.managers

import com.zalrebex.zangi.screens.BaseZangiFragment

class PreferenceHelper {

    /**
     * Removes the key from the service handler's storage.
     */
    fun clearValue(key: String?) { BaseZangiFragment.getServiceHandler().remove(key) }

    fun getBooleanOrTrue(key: String): Boolean? =
        BaseZangiFragment.getServiceHandler().getFlag(key, true)

    fun getBooleanOrFalse(key: String): Boolean? =
        BaseZangiFragment.getServiceHandler().getFlag(key, false)

    fun getBooleanOrNull(key: String): Boolean? =
        BaseZangiFragment.getServiceHandler().getFlag(key, null)

    /**
     * Booleans are stored as the strings "true" or "false", not as typed values.
     */
    fun putBoolean(key: String?, value: Boolean) {
        BaseZangiFragment.getServiceHandler().putString(key, value.toString())
    }
}
