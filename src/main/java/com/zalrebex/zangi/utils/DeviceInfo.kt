package com.zalrebex.zangi.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.utils.Logger

/**
 * What the device lets the app do in the background: show notifications, and run without
 * battery optimization. Read again by refresh() whenever the user may have changed it.
 */
object DeviceInfo {

    private const val TAG = "DeviceInfo"

    @Volatile
    private var notificationsEnabled = true

    @Volatile
    private var ignoringBatteryOptimizations = true

    @JvmStatic
    fun isXiaomiDevice(): Boolean = DeviceManager.isXiaomi()

    @JvmStatic
    fun refresh(context: Context?) {
        if (context == null) {
            return
        }
        notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        ignoringBatteryOptimizations = powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: true
        Logger.info(TAG, "notifications enabled $notificationsEnabled, battery optimization off $ignoringBatteryOptimizations")
    }

    /**
     * Where calls and messages could be held back, sends the user to the setting that lets them
     * through: the app's notification settings, else the battery optimization exemption.
     */
    @JvmStatic
    @SuppressLint("BatteryLife")
    fun checkDeviceSettings(activity: Activity?) {
        if (activity == null) {
            return
        }
        refresh(activity)
        val intent = when {
            !notificationsEnabled -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            !ignoringBatteryOptimizations -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.packageName))
            else -> return
        }
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        }
    }
}
