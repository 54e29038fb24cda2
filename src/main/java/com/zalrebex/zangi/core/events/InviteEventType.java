package com.zalrebex.zangi.core.events;

/**
 * Call signalling events from the engine. Parcelled by name through valueOf, so both ends need
 * identical constants.
 */
public enum InviteEventType {
    INCOMING,
    OUTGOING,
    DIALING,
    RINGING,
    CONNECTED,
    AUDIO,
    NO_AUDIO,
    TERMINATED,
    INFO_TERMINATED,
    CALL_STATUS_CHANGED,
    CLOSE_CALL_RESULT,
    CLOSE_ANSWERING,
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
