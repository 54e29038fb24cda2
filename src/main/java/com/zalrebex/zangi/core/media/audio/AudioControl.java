package com.zalrebex.zangi.core.media.audio;

/**
 * Bluetooth headset events, reported by the routing BluetoothController to its listeners. A
 * listener overrides the events it reacts to.
 */
public interface AudioControl {
    default void onHeadsetConnected() {
    }

    default void onHeadsetDisconnected() {
    }

    default void onScoAudioConnected() {
    }

    default void onScoAudioDisconnected() {
    }
}
