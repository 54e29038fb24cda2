package com.zalrebex.zangi.core.calc;

import android.os.SystemClock;

/**
 * Statistics of one call session; for now when the session was created.
 */
public class CallStats {
    private final long createdAt;

    public CallStats() {
        createdAt = SystemClock.elapsedRealtime();
    }
}
