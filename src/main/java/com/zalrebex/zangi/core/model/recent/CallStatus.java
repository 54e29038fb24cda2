package com.zalrebex.zangi.core.model.recent;

/**
 * How a recorded call went; stored in the recents table by value.
 */
public enum CallStatus {
    INCOMING(0),
    OUTGOING(1),
    MISSED(2),
    FAILED(3),
    CALL_OUT(4),
    GROUP_INCOMING(5),
    GROUP_OUTGOING(6),
    MISSED_GROUP_CALL(7),
    CALLBACK(8),
    CANCELED(9);

    private final int value;

    CallStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values read as MISSED.
     */
    public static CallStatus fromValue(int value) {
        for (CallStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return MISSED;
    }
}
