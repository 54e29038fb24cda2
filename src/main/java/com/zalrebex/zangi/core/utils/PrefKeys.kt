package com.zalrebex.zangi.core.utils

/**
 * Keys of the registration and device settings. The push token is stored under REGISTRATION_ID;
 * the other names the screens read it by hold the same key.
 */
object PrefKeys {

    const val REGISTRATION_ID = "registration_id"
    const val GCM_REG_ID = REGISTRATION_ID
    const val TOKEN_KEY = REGISTRATION_ID
    const val pushToken = REGISTRATION_ID
    const val pushTokenKey = REGISTRATION_ID
    const val identity = REGISTRATION_ID
    const val REGISTRATION_EXPIRY_TIME = "registration_expiry_time"
    const val APP_VERSION = "app_version"
    const val OS_VERSION = "os_version"
    const val DPI_KEY = "dpi"
    const val ENGINE_KEY = "engine_key"
    const val DEFAULT_KEY = "default_key"
    const val DEFAULT_PASSWORD = ""
    const val ACCESS_TOKEN = "access_token"
    const val REGISTERED_MSISDN_KEY = "registered_msisdn"
    const val SIM_COUNTRY = "sim_country"
    const val STORED_VALUE = "stored_value"
    const val deviceKey = "device_key"
}
