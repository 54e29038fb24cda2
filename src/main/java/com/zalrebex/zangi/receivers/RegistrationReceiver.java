package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.utils.ScreenNavigator;

public class RegistrationReceiver extends BroadcastReceiver {

    private static final String TAG = RegistrationReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "!!!!! onReceive");
        RegistrationEventArgs args = intent.getParcelableExtra(EventArgs.EXTRA_ARGS);

        if (args == null) {
            Logger.error(TAG, "Invalid event args");
            return;
        }
        switch (args.getState()) {
            case REGISTRATION_OK:
                NotificationHelper.getInstance().onRegistrationSuccess();
                NotificationHelper.getInstance().getMessagingService().onRegistered();
                ScreenNavigator.updateRegistrationState(MainApplication.Companion.getContext());
                break;
            case UNREGISTRATION_INPROGRESS:
            case REGISTRATION_INPROGRESS:
            default:
                break;
        }
        Logger.debug(TAG, "!!!!! args =" + args.getState().toString());
    }
}
