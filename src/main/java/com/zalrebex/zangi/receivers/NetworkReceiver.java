/*
 * On each network-change broadcast that carries `ZangiNetworkChangeEventArgs`, shuts down services
 * through `NotificationHelper`. Missing args only log an error, and the content of valid args is
 * not otherwise used.
 */
package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.utils.Logger;

public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG = MissedPushNotificationReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ZangiNetworkChangeEventArgs args = intent.getParcelableExtra(EventArgs.EXTRA_ARGS);
        if (args == null) {
            Logger.error(TAG, "Invalid event args");
            return;
        }

        NotificationHelper.getInstance().shutdownServices();
    }
}
