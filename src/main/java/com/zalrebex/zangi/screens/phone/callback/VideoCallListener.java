/*
 * Callback with two methods, each receiving a string key.
 */
package com.zalrebex.zangi.screens.phone.callback;

public interface VideoCallListener {

    void processVideoCall(String key);

    void processVideoCallConnection(String key);
}
