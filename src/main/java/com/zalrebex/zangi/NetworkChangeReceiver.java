/*
 * Reacts to each received broadcast by waiting two seconds, then sending two heartbeat broadcasts
 * through the receiving context and logging that they went out.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.zangi.core.utils.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangeReceiver.class.getCanonicalName();

    @Override public void onReceive(final Context context, final Intent intent) {
        // onReceive runs on the main thread, so this Handler posts back to that thread; the 2000
        // ms delay runs after onReceive has returned.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                Logger.info(TAG, "GCM HeartBeat sent");
            }
        }, 2000);
    }

}
