/*
 * Enumerates the two internet connection events: a connection made and a connection failed.
 */
package com.zalrebex.zangi.core.events;

public enum ConnectionEvent {
    INTERNET_CONECTED,
    INTERNET_CONECTION_FAILED
}
