/*
 * Extends the core native service with broadcast receivers for registration, invite,
 * network-change and missed-push intents, all unregistered together in onDestroy. The missed-push
 * receiver is created in onCreate, and the other three are created on the first onStartCommand and
 * reused on later starts. Each start also passes any invite payload to the invite receiver,
 * broadcasts a started state event and updates the screen navigator. Removing the task schedules a
 * restart of the service through the alarm service.
 */
package com.zalrebex.zangi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.receivers.InviteReceiver;
import com.zalrebex.zangi.receivers.MissedPushNotificationReceiver;
import com.zalrebex.zangi.receivers.NetworkReceiver;
import com.zalrebex.zangi.receivers.RegistrationReceiver;
import com.zalrebex.zangi.utils.ScreenNavigator;

public class NativeService extends ZangiNativeService {
	
	private static final String TAG = NativeService.class.getCanonicalName();

	/**
	 * Broadcast on every onStartCommand with a started extra set to true.
	 */
	public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";

    private RegistrationReceiver mRegistrationReceiver;
    private InviteReceiver mInviteReceiver;
    private NetworkReceiver mNetworkReceiver;
    private MissedPushNotificationReceiver mMissedPushNotify;

    /**
     * Swallows the exception, so one failed unregister does not stop the remaining receivers from
     * being released.
     */
    private void safeUnregisterReceiver(BroadcastReceiver receiver) {
        try {
            this.unregisterReceiver(receiver);
        } catch (Exception e) {

        } // Ignore unregister errors
    }

    private void unregisterReceivers() {
        safeUnregisterReceiver(mRegistrationReceiver);
        mRegistrationReceiver = null;
        safeUnregisterReceiver(mInviteReceiver);
        mInviteReceiver = null;
        safeUnregisterReceiver(mNetworkReceiver);
        mNetworkReceiver = null;
        safeUnregisterReceiver(mMissedPushNotify);
        mMissedPushNotify = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate()");
        // Registered once per service instance here; the other receivers wait for onStartCommand.
        mMissedPushNotify = new MissedPushNotificationReceiver();
        registerReceiver(mMissedPushNotify, new IntentFilter(AppConstants.missedPushNotifyKey));

    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy()");
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Logger.debug(TAG, "onStart()");

        // Each null check makes the registration happen only on the first start, so repeated
        // starts add no duplicate receivers.
        if (mRegistrationReceiver == null) {
            Logger.debug(TAG, "!!!!!Register receiver");
            mRegistrationReceiver = new RegistrationReceiver();
            IntentFilter intentFilter = new IntentFilter("com.zalrebex.elloapp.ACTION_REGISTRATION_CHANGED");
            registerReceiver(mRegistrationReceiver, intentFilter);
        }

        if (mInviteReceiver == null) {
            Logger.debug(TAG, "!!!!!Register Invite receiver");
            mInviteReceiver = new InviteReceiver(this);
            IntentFilter intentFilter = new IntentFilter("com.zalrebex.elloapp.ACTION_INVITE_EVENT");
            registerReceiver(mInviteReceiver, intentFilter);
        }

        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
            IntentFilter intentFilter = new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGE_EVENT);
            registerReceiver(mNetworkReceiver, intentFilter);
        }


        // Runs after the block above has created mInviteReceiver; an intent carrying event args is
        // treated as an invite event.
        if (intent != null && intent.getParcelableExtra(EventArgs.EXTRA_ARGS) != null) {
            mInviteReceiver.handleInviteEvent(intent, getApplicationContext());
        }

        Intent localIntent = new Intent(ACTION_STATE_EVENT);
        localIntent.putExtra("com.zalrebex.elloapp.started", true);
        this.sendBroadcast(localIntent);

		ScreenNavigator.update(MainApplication.Companion.getMainContext());

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.info(TAG, "SVC-Taskremoved");
        Intent restartServiceIntent = new Intent(getApplicationContext(), NativeService.class);
        // Request code 1001 with FLAG_ONE_SHOT gives a single-use PendingIntent that starts this
        // service again.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1001, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, restartServicePendingIntent);
    }
}
