package com.zalrebex.zangi.core.media.audio;

/**
 * Where call audio is routed: reported by the AudioRoutingNotifier when the router switches to
 * speaker, Bluetooth or headset, and by the CallSessionManager when a wired headset is plugged
 * (reset) or unplugged (idle). A listener overrides the events it reacts to.
 */
public interface CallAudioCallbacks {
    default void onAudioRoutedToSpeaker() {
    }

    default void onAudioRoutedToBluetooth() {
    }

    default void routeAudioToHeadset() {
    }

    default void onRoutingReset() {
    }

    default void onRoutingIdle() {
    }
}
