/*
 * Follows wired-headset plug broadcasts between startMonitoring and stopMonitoring and keeps the
 * last state in connected. Each listener gets onRoutingReset when a headset is plugged in and
 * onRoutingIdle when it is pulled out. Only changes reach the listeners, and repeated start or
 * stop calls do nothing.
 */
package com.zalrebex.zangi.core.media.routing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrebex.zangi.core.media.audio.CallAudioCallbacks;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the wired headset while monitoring: plugging it in resets the routing, pulling it out
 * leaves the routing idle.
 */
public class CallSessionManager implements CallSoundController {
    private final Context context;
    private final CopyOnWriteArrayList<CallAudioCallbacks> listeners = new CopyOnWriteArrayList<>();
    private boolean connected;
    private boolean monitoring;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // state is 1 when plugged; a missing extra reads as unplugged.
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            // A broadcast that repeats the current state is dropped, so listeners hear only real
            // changes.
            if (plugged == connected) return;
            connected = plugged;
            for (CallAudioCallbacks listener : listeners) {
                if (plugged) listener.onRoutingReset();
                else listener.onRoutingIdle();
            }
        }
    };

    public CallSessionManager(Context context) {
        this.context = context;
    }

    public void addListener(CallAudioCallbacks listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(CallAudioCallbacks listener) {
        listeners.remove(listener);
    }

    public synchronized void startMonitoring() {
        if (monitoring) return;
        monitoring = true;
        // The sticky headset broadcast gives the current state at once.
        Intent sticky = context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (sticky != null) {
            // connected is set from the returned intent without telling listeners, so when the
            // same sticky state reaches onReceive the equality check drops it and no callback
            // fires for the starting state.
            connected = sticky.getIntExtra("state", 0) == 1;
        }
    }

    public synchronized void stopMonitoring() {
        if (!monitoring) return;
        monitoring = false;
        context.unregisterReceiver(receiver);
    }

    /**
     * isConnected and isPlugged return the same flag, which keeps its last value after
     * stopMonitoring.
     */
    public boolean isConnected() {
        return connected;
    }

    public boolean isPlugged() { return connected; }

    /** Without a wired headset the call audio goes to the default speaker. */
    public boolean isDefaultSpeaker() { return !connected; }
}
