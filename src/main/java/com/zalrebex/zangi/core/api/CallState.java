/*
 * Read-only state of one call: its session id, whether it is connected, and an int status.
 */
package com.zalrebex.zangi.core.api;

public interface CallState extends Startable {

    String getSessionId();

    boolean isConnected();

    int getStatus();
}
