/*
 * Shows a custom "connecting" toast near the bottom of the screen and keeps it visible by showing
 * it again from a countdown timer until told to hide it. Requests come from two places: a
 * broadcast receiver for toast events, which opens or closes the toast, and a registration
 * observer, which hides the toast on REGISTRATION_OK. The toast and timer are static fields shared
 * by every caller, and both paths end in setConnectingToastVisible. The single instance is built
 * while the class initializes, so the first use of the class, even a static call, registers both
 * listeners.
 */
package com.zalrebex.zangi.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiToastEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;

import kotlin.Unit;

public class ConnectingToastManager {
    private static String LOG_TAG = "ConnectingToastManager";

    /**
     * Built during class initialization, so any first touch of the class, including a static call
     * to setConnectingToastVisible, runs the constructor and registers the receiver and observer.
     */
    private static final ConnectingToastManager INSTANCE = new ConnectingToastManager();

    /**
     * Shared show/hide state: a non-null timer means the re-show loop is running, and the toast is
     * kept until onFinish clears it.
     */
    private static Toast connectingToast;
    private static CountDownTimer connectingTimer;

    private ToastEventReceiver toastReceiver;
    private ConnectingToastManager() {
        toastReceiver = new ToastEventReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ZangiToastEventArgs.ACTION_TOAST_EVENT);
        // The filter has only the toast action, so the receiver gets no other broadcasts.
        MainApplication.Companion.getContext().registerReceiver(toastReceiver,filter);
        registerRegistrationListener();
    }

    private static final class ToastEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,final Intent intent) {
            final String action = intent.getAction();

            if (ZangiToastEventArgs.ACTION_TOAST_EVENT.equals(action)) {
                // A broadcast without this extra gives null and is dropped after logging.
                final ZangiToastEventArgs args = (ZangiToastEventArgs)intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_UI_ARGS);
                Logger.error(LOG_TAG, "event args");
                if (args == null) {
                    Logger.error(LOG_TAG, "Invalid event args");
                    return;
                }

                // Toast types other than the two cases below fall through the switch and change
                // nothing.
                switch (args.getToastType()) {
                    case OPEN_CONNECTING_TOAST:
                        ConnectingToastManager.setConnectingToastVisible(true);
                        break;

                    case CLOSE_CONNECTING_TOAST:
                        ConnectingToastManager.setConnectingToastVisible(false);
                        break;
                }
            }
        }
    }

    private void registerRegistrationListener() {
        // The observer is keyed by this instance, which lets removeObserver(this) drop it later;
        // states other than REGISTRATION_OK leave the toast as it is.
        NotificationCenter.INSTANCE.addObserver(this,NotificationCenter.NotificationId.REGISTRATION_EVENT, eventObject -> {
            RegistrationEventArgs args = (RegistrationEventArgs)eventObject;
            switch (args.getState()) {
                case REGISTRATION_OK:
                    setConnectingToastVisible(false);
                    break;
            }
            // The callback is a Kotlin function type, so it must return Unit.
            return Unit.INSTANCE;
        });
    }

    private void unregisterEvents() {
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    /**
     * Opening builds the toast only if neither toast nor timer exists, then starts a fresh timer
     * on every call, so opening twice restarts the two-hour window without making a second toast.
     * Hiding stops the timer and runs its onFinish, which cancels and clears the toast.
     */
    public static void setConnectingToastVisible(boolean visible) {
        MainApplication.AppRuntime current = MainApplication.Companion;
        Context context = current.getContext();
        if (visible && (connectingToast == null & connectingTimer == null)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            @SuppressLint("InflateParams")
            View layout = inflater.inflate(R.layout.toast_layout, null);
            final TextView text = layout.findViewById(R.id.toast_layout_text);
            text.setText(R.string.connecting);
            // makeText gives a toast with the standard settings, whose view is then replaced by
            // the inflated layout that shows the same string.
            connectingToast = Toast.makeText(current.getContext(), R.string.connecting, Toast.LENGTH_SHORT);
            connectingToast.setView(layout);
            // Sits at the bottom edge, raised by 80 dp converted to pixels.
            connectingToast.setGravity(Gravity.BOTTOM, 0, UiHelper.dpToPxInt(80));
            connectingToast.show();
        }

        if (visible) {
            // The previous timer is cancelled so that only one loop shows the toast again.
            if (connectingTimer != null) {
                connectingTimer.cancel();
            }
            // re-shows the toast every 100 ms for up to two hours
            connectingTimer = new CountDownTimer(2 * 60 * 60 * 1000, 100) {
                public void onTick(long millisUntilFinished) {
                    if (connectingToast != null) {
                        connectingToast.show();
                    }
                }

                // Clearing both fields here means the next open request builds a new toast.
                public void onFinish() {
                    if (connectingToast != null) {
                        connectingToast.cancel();
                        connectingToast = null;
                    }
                    connectingTimer = null;
                }
            };

            connectingTimer.start();
        } else {
            if (connectingTimer != null) {
                connectingTimer.cancel();
                // CountDownTimer.cancel does not call onFinish, so it is called here directly to
                // cancel and clear the toast.
                connectingTimer.onFinish();
                connectingTimer = null;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        unregisterEvents();
    }
}
