/*
 * Runs as a started service that puts a call notification in the foreground and removes it on a
 * "STOPFOREGROUND_ACTION" intent or on a NotificationCenter CALL_FORGROUND_NOTIFICATION event. The
 * observer is registered in onCreate and removed in onDestroy. onStartCommand reads the
 * notification id, icon and text from extras into fields, so a later start intent without extras
 * reuses the last values. On Android O and later, when the notification has no channel or its
 * channel is not registered, it marks the channel flag false in shared preferences and builds the
 * notification again. If startForeground fails, the service stops itself unless testing mode is
 * on.
 */
package com.zalrebex.zangi.services.call_service_forground;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;

import kotlin.Unit;

public class ForegroundService extends Service {

    private static final String LOG_TAG = "ForegroundService";
    /**
     * These three fields keep their values between start commands, and a new start overwrites them
     * only when the id extra is present.
     */
    int notificationId = 0;
    int drawableId = 0;
    String notoficationText = null;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CALL_FORGROUND_NOTIFICATION, (o -> {
            stopForeground(true);
            stopSelf();
            return Unit.INSTANCE;
        }));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals("STARTFOREGROUND_ACTION")) {
            if (intent.hasExtra("STOPFOREGROUND_NOTIFICATION_ID")) {
                notificationId = intent.getIntExtra("STOPFOREGROUND_NOTIFICATION_ID", 0);
                drawableId = intent.getIntExtra("STOPFOREGROUND_DRAWABLE_ID", 0);
                notoficationText = intent.getStringExtra("STOPFOREGROUND_NOTIFICATION_TEXT");
            }
            // Only these two ids produce a foreground notification; any other id, including the
            // default 0, leaves the service running without one.
            if (notificationId == 19833898 || notificationId == 19833892) {
                Notification notification = NotificationHelper.getInstance().buildNotificationWithIcon(notificationId, drawableId, notoficationText);
                if (notification != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!TextUtils.isEmpty(notification.getChannelId())) {
                        // A channel id that the notification manager does not know counts as
                        // missing, just like an empty channel id below.
                        if (SystemServiceManager.INSTANCE.getNotificationManager().getNotificationChannel(notification.getChannelId()) == null) {
                            changeForGroundNotificationShared();
                            SystemServiceManager.INSTANCE.getNotificationManager();
                            notification = NotificationHelper.getInstance().buildNotificationWithIcon(notificationId, drawableId, notoficationText);
                        }
                    } else {
                        changeForGroundNotificationShared();
                        SystemServiceManager.INSTANCE.getNotificationManager();
                        notification = NotificationHelper.getInstance().buildNotificationWithIcon(notificationId, drawableId, notoficationText);
                    }
                }
                try {
                    if (notification != null) {
                        // 101 is the id used for the foreground notification itself and differs
                        // from notificationId, which only selects what the helper builds.
                        startForeground(101, notification);
                        Logger.info("NOTIFICATION_FOREGROUND", " is ok");
                    } else {
                        // When no notification could be built, the service does not enter the
                        // foreground, and only the channel flag is cleared.
                        changeForGroundNotificationShared();
                    }
                } catch (Exception e) {
                    // Failures from startForeground propagate only in testing mode; otherwise they
                    // are logged and the service stops itself.
                    if (AppConstants.isTestingMode) {
                        throw e;
                    }
                    Logger.info("NOTIFICATION_FOREGROUND", " failed: " + e.getMessage());
                    stopSelf();
                }
            }
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals("STOPFOREGROUND_ACTION")) {
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY lets the system restart the service with a null intent, which the null
        // checks send past both branches.
        return START_STICKY;
    }

    /**
     * Writes the flag to the private "NOTIFICATION" preferences with apply(), which saves to disk
     * asynchronously.
     */
    private void changeForGroundNotificationShared() {
        SharedPreferences sharedPref = getBaseContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("CALL_FORGROUND_CHANEL_IS_EXIST", false);
        editor.apply();
    }
}
