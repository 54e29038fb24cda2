package com.zalrebex.zangi.core;

/**
 * A call or status event of the native engine, handed to the RtmpCallBack. The wrapper raises
 * some of them itself (outgoing, accepted, closed ...) keyed by the session id.
 */
public class RtmpEvent {
    private final String from;
    private final String to;
    private final String sessionId;
    private final String media;
    private final String info;
    private final SignalingEventType type;
    private final String extra;

    public RtmpEvent(String from, String to, String sessionId, String media, String info, SignalingEventType type) {
        this(from, to, sessionId, media, info, type, null);
    }

    public RtmpEvent(String from, String to, String sessionId, String media, String info, SignalingEventType type, String extra) {
        this.from = from;
        this.to = to;
        this.sessionId = sessionId;
        this.media = media;
        this.info = info;
        this.type = type;
        this.extra = extra;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMedia() {
        return media;
    }

    public String getInfo() {
        return info;
    }

    public SignalingEventType getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }
}
