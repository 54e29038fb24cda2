/*
 * Keeps a list of route listeners, and each notify method calls one callback on every listener.
 */
package com.zalrebex.zangi.core.media.routing;

import com.zalrebex.zangi.core.media.audio.CallAudioCallbacks;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners where the router has just sent the call audio.
 */
public class AudioRoutingNotifier {
    /**
     * Copy-on-write lets listeners add or remove themselves inside a notify loop without a
     * ConcurrentModificationException; the loop sees the list as it was when it began.
     */
    private final CopyOnWriteArrayList<CallAudioCallbacks> listeners = new CopyOnWriteArrayList<>();

    public void addListener(CallAudioCallbacks listener) {
        // addIfAbsent keeps each listener once, so it gets a single call per event.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(CallAudioCallbacks listener) {
        listeners.remove(listener);
    }

    public void notifyHeadset() {
        for (CallAudioCallbacks listener : listeners) {
            listener.routeAudioToHeadset();
        }
    }

    public void notifySpeaker() {
        for (CallAudioCallbacks listener : listeners) {
            listener.onAudioRoutedToSpeaker();
        }
    }

    public void notifyBluetooth() {
        for (CallAudioCallbacks listener : listeners) {
            listener.onAudioRoutedToBluetooth();
        }
    }
}
