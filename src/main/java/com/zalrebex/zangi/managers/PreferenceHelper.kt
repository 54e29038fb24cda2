/*
 * Stores booleans as strings through the service handler's putString. getBooleanOrNull parses that
 * string, while the other two getters read through getBoolean with a default of true or false.
 */
package com.zalrebex.zangi.managers

import com.zalrebex.zangi.screens.BaseZangiFragment

class PreferenceHelper {

    fun clearValue(key: String?) { BaseZangiFragment.getServiceHandler().putString(key, null) }

    fun getBooleanOrTrue(key: String): Boolean? =
        BaseZangiFragment.getServiceHandler().getBoolean(key, true)

    fun getBooleanOrFalse(key: String): Boolean? =
        BaseZangiFragment.getServiceHandler().getBoolean(key, false)

    /**
     * A stored "true" in any letter case gives true, any other text gives false, and no stored
     * value gives null.
     */
    fun getBooleanOrNull(key: String): Boolean? =
        BaseZangiFragment.getServiceHandler().getString(key, null)?.toBoolean()

    fun putBoolean(key: String?, value: Boolean) {
        BaseZangiFragment.getServiceHandler().putString(key, value.toString())
    }
}
