package com.zalrebex.zangi.core;

/**
 * A chat event handed up by the native engine through ZangiWrapper.chatHandler. Besides the
 * signalling event it carries the thumbnail bytes of a media message, when there is one.
 */
public class MessageEvent extends SignalingEvent {
    private final byte[] thumb;

    public MessageEvent(SignalingEventType type, ConversationEventType subType, byte[] data, byte[] conferenceData, byte[] thumb) {
        super(type, subType, data, conferenceData);
        this.thumb = thumb;
    }

    public byte[] getThumb() {
        return thumb;
    }
}
