package com.zalrebex.zangi.core.events;

/**
 * Call states shown to the UI. Parcelled by name through valueOf, so both ends need identical
 * constants.
 */
public enum CallUiEventType {
    INCOMING,
    OUTGOING,
    RINGING,
    CONNECTED,
    AUDIO,
    NO_AUDIO,
    TERMWAIT,
    TERMINATED,
    CLOSE_CALL_RESULT,
    CLOSE_ANSWERING_OUTGOING,
    CLOSE_ANSWERING_INCOMING,
    RESULT_CALL,
    BUSY,
    NOT_FOUND,
    FAILED,
    REQUEST_TIME_OUT,
    UNAVAILABLE,
    INCOMPLETEADDRESS,
    NOCREDIT,
    MEDIA_UPDATED,
    POOR_CONNECTION,
    LOCAL_HOLD_OK,
    LOCAL_RESUME_OK,
    REMOTE_HOLD,
    REMOTE_RESUME,
    INFO,
    VIDEO_ON
}
