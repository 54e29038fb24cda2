package com.zalrebex.zangi.alarm;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.utils.ScreenNavigator;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ZInstanceIDListenerService extends FirebaseInstanceIdService {
    private static final String TAG = "ZInstanceIDListenerService";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Runs on every token change, including the first one, and re-registers the push token.
        ScreenNavigator.registerPushToken(MainApplication.Companion.getMainContext());
    }
}
