package com.zalrebex.zangi.core.signal;

/**
 * A signalling session of one call, known by its call id.
 */
public interface SignalSession {
    enum State {
        NONE, TERMINATED
    }

    String getCallId();
}
