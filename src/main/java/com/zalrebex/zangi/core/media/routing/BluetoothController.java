/*
 * Tracks the Bluetooth headset connection and its SCO audio link through broadcasts received
 * between startMonitoring and stopMonitoring, and forwards each connected or disconnected change
 * to every listener. The receiver also caches the headset state in headsetConnected, which
 * isAvailable checks before asking the adapter for the headset profile state. startMonitoring and
 * stopMonitoring can be called repeatedly; the monitoring flag keeps the receiver registered at
 * most once.
 */
package com.zalrebex.zangi.core.media.routing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zalrebex.zangi.core.media.audio.AudioControl;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the Bluetooth headset connection and its SCO audio link, and reports both to the
 * listeners while monitoring.
 */
public class BluetoothController implements BluetoothControl {
    private static final String ACTION_HEADSET_STATE = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";

    private final Context context;
    private final CopyOnWriteArrayList<AudioControl> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set only by the receiver and false at first, so before any broadcast isAvailable depends on
     * the adapter query.
     */
    private boolean headsetConnected;
    private boolean monitoring;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (ACTION_HEADSET_STATE.equals(intent.getAction())) {
                // A missing extra counts as disconnected; the connecting and disconnecting states
                // match neither branch and are ignored, so listeners hear only settled states.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    headsetConnected = true;
                    for (AudioControl listener : listeners) listener.onHeadsetConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    headsetConnected = false;
                    for (AudioControl listener : listeners) listener.onHeadsetDisconnected();
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                // As above, a missing extra counts as disconnected and the connecting state is
                // ignored.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    for (AudioControl listener : listeners) listener.onScoAudioConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    for (AudioControl listener : listeners) listener.onScoAudioDisconnected();
                }
            }
        }
    };

    public BluetoothController(Context context) {
        this.context = context;
    }

    public void addListener(AudioControl listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(AudioControl listener) {
        listeners.remove(listener);
    }

    public synchronized void startMonitoring() {
        // Guards registration so unregisterReceiver is only called on a registered receiver;
        // unregistering one that is not registered throws IllegalArgumentException.
        if (monitoring) return;
        monitoring = true;
        IntentFilter filter = new IntentFilter(ACTION_HEADSET_STATE);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(receiver, filter);
    }

    public synchronized void stopMonitoring() {
        if (!monitoring) return;
        monitoring = false;
        context.unregisterReceiver(receiver);
    }

    /**
     * True when Bluetooth is on and a headset is connected.
     */
    public boolean isAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter means no Bluetooth hardware; a disabled adapter gives false even if the
        // cached flag is still set.
        if (adapter == null || !adapter.isEnabled()) return false;
        if (headsetConnected) return true;
        try {
            // Covers a headset that connected before monitoring began; a SecurityException, e.g.
            // when the Bluetooth permission is missing, counts as unavailable.
            return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * isConnected and isHeadsetConnected both give the same answer as isAvailable.
     */
    public boolean isConnected() { return isAvailable(); }

    public boolean isHeadsetConnected() { return isAvailable(); }
}
