package com.zalrebex.zangi.core.media.routing;

/**
 * The Bluetooth side of the audio router, as the router hands it out (getPlayer).
 */
public interface BluetoothControl {
}
