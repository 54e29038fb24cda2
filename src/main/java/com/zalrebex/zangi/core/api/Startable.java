package com.zalrebex.zangi.core.api;

/**
 * A service with a lifecycle. A service that has nothing to set up or release keeps the default,
 * which reports success.
 */
public interface Startable {

    default boolean start() {
        return true;
    }

    default boolean stop() {
        return true;
    }
}
