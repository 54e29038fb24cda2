package com.zalrebex.zangi.core.utils

import com.zalrebex.zangi.ZangiEngine

/**
 * The switches of the settings screens, stored as the text "true" or "false" in the app's
 * settings table, where the screens and the notifications read them back.
 */
object PreferenceUtils {

    @JvmStatic
    fun setValue(key: String, value: String?) {
        ZangiEngine.getInstance().storageService.putString(key, value)
    }

    @JvmStatic
    fun writeString(key: String, value: String?) = setValue(key, value)

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        ZangiEngine.getInstance().storageService.getString(key, null)?.toBoolean() ?: defaultValue

    @JvmStatic
    fun readBoolean(key: String, defaultValue: Boolean): Boolean = getBoolean(key, defaultValue)
}
