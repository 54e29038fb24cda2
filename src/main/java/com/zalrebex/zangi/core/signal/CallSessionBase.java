package com.zalrebex.zangi.core.signal;

/**
 * A call session as the outgoing call screen sees it: whether the other side rings.
 */
public interface CallSessionBase {
    enum RingState {
        NONE, RINGING
    }

    RingState getRingState();
}
