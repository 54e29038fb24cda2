/*
 * Saves a push token and reports it to the server on the service's worker thread. onHandleIntent
 * takes the token from the intent extra or falls back to the stored one, then saveNewDeviceToken
 * stores the token, app version code, SDK level and an expiry time six days ahead before calling
 * registerPushNotification. An IOException from that call is only logged, so the stored values
 * stay in place even when the server call fails.
 */
package com.zalrebex.zangi.alarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.api.SettingsStore;
import com.zalrebex.zangi.core.endpoints.ApiEndpoint;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PrefKeys;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseZangiFragment;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegistrationIntentService";

    private static final String[] TOPICS = {"global"};
    /** The new token that the push service handed ZGcmListener. */
    public static final String EXTRA_TOKEN = "token";
    /**
     * 1000 * 3600 * 24 * 6 = 518,400,000 ms, which is six days; the product fits in int before it
     * is widened to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 6;

    /**
     * Reads the installed package's version code; if the package lookup fails, the exception is
     * rethrown unchecked and leaves onHandleIntent.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A new token comes with the intent; otherwise the stored one registers again.
        String token = intent != null ? intent.getStringExtra(EXTRA_TOKEN) : null;
        // A null intent and a missing extra both lead to the stored token; when neither exists,
        // nothing is saved or sent.
        if (token == null) {
            token = NotificationHelper.getInstance().getSettingsStore().getString(PrefKeys.REGISTRATION_ID, null);
        }
        if (token != null) {
            saveNewDeviceToken(token);
        }
    }
    private void saveNewDeviceToken(final String token) {

        SettingsStore settingsStore = NotificationHelper.getInstance().getSettingsStore();
        final int appVersion = getAppVersion(getApplicationContext());
        Logger.info(TAG, "GCM Saving regId= on app version " + appVersion);
        // These values are written before the network call, so they persist whatever the server
        // answers.
        settingsStore.putString(PrefKeys.REGISTRATION_ID, token, true);
        settingsStore.putInt(PrefKeys.APP_VERSION, appVersion, true);
        settingsStore.putInt(PrefKeys.OS_VERSION, Build.VERSION.SDK_INT, true);
        final long registrationExpiryTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;


        Logger.info(TAG, "GCM Saved regId=" + (settingsStore.getString(PrefKeys.REGISTRATION_ID, null) != null));
        settingsStore.putLong(PrefKeys.REGISTRATION_EXPIRY_TIME, registrationExpiryTime, true);
        try {
            Logger.info(TAG, "AppHTTPServices.getInstance().registerPushNotification(regId)");
            // deviceId is null when the preference is absent and is passed on unchanged.
            String deviceId = BaseZangiFragment.getPreferences().getString("PHONE_UDID.com.beint.zangi.core.c.b", null);
          HttpServiceImpl.getInstance().registerPushNotification(token, ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal()), DeviceManager.INSTANCE.getModelSDKString(), "2.3.6", deviceId);
        } catch (IOException e) {
            Logger.info(TAG, "Unable register GCM ID to App");
        }
    }
}
