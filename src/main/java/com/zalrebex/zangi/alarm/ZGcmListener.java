/*
 * Receives push messages, wakes the device briefly and acts on the kind of message. handleIntent
 * runs the library's handling, removes notifications the library posted, attaches listeners to the
 * messaging, signaling and storage services, registers the push token, then posts onReceive to the
 * main thread with the intent's extras. onReceive drops the message when no token is stored or the
 * extras are null; with auto-login set, the status_zangi value decides on a wake lock and, for a
 * joined user, updates contact numbers and posts a notification. onNewToken hands a fresh token to
 * RegistrationIntentService.
 */
package com.zalrebex.zangi.alarm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactHelper;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.PrefKeys;
import com.zalrebex.zangi.managers.AccountManager;
import com.zalrebex.zangi.managers.SignalingEventManager;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.utils.ScreenNavigator;
import com.zalrebex.zangi.ZangiEngine;
import com.google.firebase.messaging.FirebaseMessagingService;

public class ZGcmListener extends FirebaseMessagingService {
    static final String TAG = ZGcmListener.class.getCanonicalName();
    Context ctx;
   /**
    * Bound to the main looper, so processBundle and the delayed test check both run on the main
    * thread.
    */
   Handler mainHandler = new Handler(Looper.getMainLooper());

    private void processBundle(Bundle bundle){
        onReceive(getApplicationContext(), bundle);
    }

    /**
     * The Xiaomi, Huawei and Asus checks pick a full wake lock; every other device gets a partial
     * one, and both are requested for 5000 ms.
     */
    private void acquireLockForDevice() {
        boolean isSpecialDevice = DeviceManager.INSTANCE.isXiaomi()||DeviceManager.INSTANCE.isHuawei()||DeviceManager.INSTANCE.isAsus();
        if (isSpecialDevice) {
            SystemServiceManager.INSTANCE.acquireFullWakeLock(5000);
            Logger.info(TAG, "BT -> FULL WAKE LOCK REQUESTED");
        } else {
            SystemServiceManager.INSTANCE.acquirePowerLock(5000);
            Logger.info(TAG, "BT -> PARTIAL WAKE LOCK REQUESTED");
        }
        Logger.info(TAG, String.format("BT -> Engine started = %b,  Signaling registered =%b", NotificationHelper.getInstance().isEngineStarted(), NotificationHelper.getInstance().getSignalingService().isRegistered()));
    }

    /**
     * getActiveNotifications needs API 23, hence the version check; below it nothing is cancelled.
     */
    private void removeFirebaseOrigianlNotificaitons() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        if (notifications != null) {
            for (StatusBarNotification notification : notifications){
                String tag = notification.getTag();
                int id = notification.getId();
                // Notifications with a null tag are always kept; a tagged one is cancelled when
                // its tag contains "FCM-Notification" or its id is 0.
                if ((tag != null && tag.contains("FCM-Notification")) || (tag != null && id == 0)) {
                    Logger.info("firebasenotification", "          ----- ");
                    notificationManager.cancel(tag, id);
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token travels as an extra so the service saves this new value rather than the stored
        // one.
        startService(new Intent(this, RegistrationIntentService.class).putExtra(RegistrationIntentService.EXTRA_TOKEN, token));
    }

    @Override
    public void handleIntent(final Intent intent) {
        final Bundle bundle = intent.getExtras();
        super.handleIntent(intent);

        // The listeners are attached here, before the posted processBundle can run, because the
        // post executes only after handleIntent returns.
        removeFirebaseOrigianlNotificaitons();
        NotificationHelper.getInstance().getMessagingService().setChatListener(ZangiConversationManager.INSTANCE);
        NotificationHelper.getInstance().getSignalingService().setEventListener(SignalingEventManager.INSTANCE);
        NotificationHelper.getInstance().getStorageService().setConversationListener(ZangiConversationManager.INSTANCE);
        ScreenNavigator.registerPushToken(MainApplication.Companion.getMainContext());

        mainHandler.post(()->{ processBundle(bundle);});
    }

    public void onReceive(Context context, Bundle bundle) {
        Logger.info(TAG, "BT - > FCM/firebase DATA onReceive  intent = " +bundle);
        ctx = context;
        String regId = NotificationHelper.getInstance().getSettingsStore().getString(PrefKeys.REGISTRATION_ID, null);
        // No stored token means the user is treated as logged out, and the method returns without
        // telling the signaling service about the push.
        if (regId == null) {
            Logger.error(TAG, "BT -> !!!!!Device ID is NULL logged out");
            return;
        }
        if (bundle == null) {
            Logger.error(TAG, "BT -> !!!!!Invalid Device Token old " + (NotificationHelper.getInstance().getSettingsStore().getString(PrefKeys.REGISTRATION_ID, null) != null));
            return;
        }
        // Without auto-login, no status branch runs, but the push is still reported to the
        // signaling service below.
        if (AccountManager.INSTANCE.isAutoLogin()) {
            Logger.info(TAG, "BT -> !!!!!GCM message status= " + bundle.get("status_zangi"));
            if ("Call".equalsIgnoreCase((String) bundle.get("status_zangi"))) {
                acquireLockForDevice();
            }else if (AppConstants.IS_TESTING_MODE && "Postman".equalsIgnoreCase((String) bundle.get("status_zangi"))) {
                acquireLockForDevice();
                NotificationHelper.getInstance().postPostmanNotification((String) bundle.get("contact_name"), (String) bundle.get("message_zangi"));
            } else if ("Message".equalsIgnoreCase((String) bundle.get("status_zangi"))) {
                acquireLockForDevice();
            } else if ("NewUser".equalsIgnoreCase((String) bundle.get("status_zangi"))) {
                acquireLockForDevice();
                String nnumber = (String) bundle.get("from_zangi");
                Logger.info(TAG, "!!!!!Joined number=" + nnumber);
                // The sender's number is first looked up as given; the local-format lookup runs
                // only when this finds nothing.
                Contact c = ContactsSyncService.INSTANCE.getContactByFullNumber(nnumber);
                if (c == null) {
                    if (nnumber != null) {
                        // This is a fallback lookup in local format. For example, with identity
                        // code 44, "447700" becomes "07700". Only a leading code is removed.
                        nnumber = "0" + (nnumber.startsWith(AppUtils.getIdentityZipCode()) ? nnumber.substring(AppUtils.getIdentityZipCode().length()) : nnumber);
                    }
                    c = ContactsSyncService.INSTANCE.getContactByFullNumber(nnumber);
                }
                // Each contact number whose E.164 or plain form equals nnumber is marked with 1
                // and saved. After the fallback this compares the local form, e.g. "07700"; with
                // no matching code prefix, "0" is simply put in front of the whole number.
                if (c != null && nnumber != null) {
                    for (ContactNumber number : c.getContactNumbers()) {
                        if (nnumber.equals(number.getE164Number()) || nnumber.equals(number.getNumber())) {
                            number.setZangi(1);
                            ZangiEngine.getInstance().getStorageService().updateContactNumber(number);
                        }
                    }
                }
                if (c != null) {
                    ContactHelper.applyProfile(c, ContactHelper.getNameCheckFlags(c), c.getPpUriSuffix());
                    String justJoinedMsg = c.getName() + " " + context.getString(R.string.just_joined_to);
                    // The notification receives nnumber, which may already be the rewritten local
                    // form.
                    NotificationHelper.getInstance().postContactNotification(R.drawable.join_icon_notification, justJoinedMsg, c, nnumber);
                }
            } else if ("Missed".equalsIgnoreCase((String) bundle.get("status_zangi"))) {
                acquireLockForDevice();
            } else {
                Logger.info(TAG, "BT -> Unnormal push WAAAARRRRRRRRRNNNNIIIIIIINNNNNNGGGGGGGGGGGGGGGGGG");
            }
        }
        Logger.info(TAG, "BT -> PING-PONG onReceive END  intent = " + bundle);
        // Reached for every message that passed the token and bundle checks, whatever its status.
        ZangiEngine.getInstance().getSignalingService().onPushReceived();

        if (AppConstants.IS_TESTING_MODE) {
            // After 4000 ms, a test notification is posted only if signaling has still not
            // registered by then.
            mainHandler.postDelayed(() -> {
                if (!NotificationHelper.getInstance().getSignalingService().isRegistered()) {
                    Logger.info(TAG, "BT -> PUSH TEST " + bundle);
                    NotificationHelper.getInstance().postPostmanNotification("Test", "PushTest");
                }
            }, 4000);
        }
    }
}
