package com.zalrebex.zangi.core.utils

import com.zalrebex.zangi.core.services.impl.PreferencesService

/**
 * The switches of the settings screens, stored as the text "true" or "false" in the app's
 * settings.
 */
object PreferenceUtils {

    @JvmStatic
    fun setValue(key: String, value: String?) {
        PreferencesService.getInstance().putString(key, value, true)
    }

    @JvmStatic
    fun writeString(key: String, value: String?) = setValue(key, value)

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        val settings = PreferencesService.getInstance()
        return try {
            settings.getString(key, null)?.toBoolean() ?: defaultValue
        } catch (e: ClassCastException) {
            // Stored as a boolean by the settings screens' own switches
            settings.getBoolean(key, defaultValue)
        }
    }

    @JvmStatic
    fun readBoolean(key: String, defaultValue: Boolean): Boolean = getBoolean(key, defaultValue)
}
