/*
 * Maps route flags to one route constant carrying the int that getValue returns.
 */
package com.zalrebex.zangi.core.services.impl;

public enum AudioRoute {
    ROUTING_UNKNOWN(-1),
    ROUTING_BLUETOOTH(1),
    ROUTING_SPEAKER(0),
    ROUTING_HEADSET(3),
    ROUTING_HEADSET_HARDWARE_CONNECTED(2);

    private int value;

    AudioRoute(int value) {
        this.value = value;
    }

    private static AudioRoute routeForHeadset(boolean isConnected) {
        return isConnected ? ROUTING_HEADSET_HARDWARE_CONNECTED : ROUTING_HEADSET;
    }

    /**
     * Bluetooth wins over speaker and speaker over headset; with only headsetOn and isConnected
     * true the result is ROUTING_HEADSET_HARDWARE_CONNECTED, value 2, and with no flag set it is
     * ROUTING_UNKNOWN.
     */
    public static AudioRoute fromFlags(boolean bluetoothOn, boolean speakerOn, boolean headsetOn, boolean isConnected) {
        if (bluetoothOn) return ROUTING_BLUETOOTH;
        if (speakerOn) return ROUTING_SPEAKER;
        if (headsetOn) return routeForHeadset(isConnected);
        return ROUTING_UNKNOWN;
    }

    public int getValue() {
        return value;
    }
}
