package com.zalrebex.zangi.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.alarm.RegistrationIntentService
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PrefKeys

/**
 * Keeps the push token registered with the back end. A new token always registers; otherwise
 * the stored one registers again only when it is missing, expired, or was made for another app
 * version or system version.
 */
object ScreenNavigator {

    private const val TAG = "ScreenNavigator"

    @JvmStatic
    fun registerPushToken(context: Context?) {
        if (context == null) {
            return
        }
        Logger.info(TAG, "Registering push token")
        context.startService(Intent(context, RegistrationIntentService::class.java))
    }

    @JvmStatic
    fun handleRegistrationSuccess(context: Context?) = update(context)

    @JvmStatic
    fun updateRegistrationState(context: Context?) = update(context)

    @JvmStatic
    fun update(context: Context?) {
        if (context != null && isPushTokenStale(context)) {
            registerPushToken(context)
        }
    }

    private fun isPushTokenStale(context: Context): Boolean {
        val settings = ZangiEngine.getInstance().settingsStore
        val token = settings.getString(PrefKeys.REGISTRATION_ID, null)
        if (token.isNullOrEmpty()) {
            return true
        }
        if (settings.getLong(PrefKeys.REGISTRATION_EXPIRY_TIME, 0L) < System.currentTimeMillis()) {
            return true
        }
        @Suppress("DEPRECATION")
        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        return settings.getInt(PrefKeys.APP_VERSION, -1) != versionCode
                || settings.getInt(PrefKeys.OS_VERSION, -1) != Build.VERSION.SDK_INT
    }
}
