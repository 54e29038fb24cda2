/*
 * Callback interface whose single method receives a boolean start flag.
 */
package com.zalrebex.zangi.screens.phone.callback;

public interface InCallListener {

    void processInCall(boolean start);
}
