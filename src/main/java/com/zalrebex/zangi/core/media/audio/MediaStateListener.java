package com.zalrebex.zangi.core.media.audio;

/**
 * Wired headset plugged in or out during a call. A listener overrides the events it reacts to.
 */
public interface MediaStateListener {
    default void onHeadsetConnected2() {
    }

    default void onHeadsetDisconnected2() {
    }
}
