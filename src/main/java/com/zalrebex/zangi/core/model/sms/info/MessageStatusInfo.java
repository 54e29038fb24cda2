/*
 * Immutable record of one member's status for one message in a conversation. Every field is set
 * once in the constructor and only read afterwards, and toString lists all five for logs.
 */
package com.zalrebex.zangi.core.model.sms.info;

/**
 * One member's delivery status of a group message, and when it was reached.
 */
public class MessageStatusInfo {
    private final String msgId;
    private final String convJid;
    private final String userId;
    /**
     * The status is kept as a raw int, and this class does not check it against any set of values.
     */
    private final int msgStatus;
    /**
     * The time the status was reached, stored as a long; this class puts no unit or range on it.
     */
    private final long statusTime;

    public MessageStatusInfo(String msgId, String convJid, String userId, int msgStatus, long statusTime) {
        this.msgId = msgId;
        this.convJid = convJid;
        this.userId = userId;
        this.msgStatus = msgStatus;
        this.statusTime = statusTime;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getConvJid() {
        return convJid;
    }

    public String getUserId() {
        return userId;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public long getStatusTime() {
        return statusTime;
    }

    @Override
    public String toString() {
        return "MessageStatusInfo{msgId=" + msgId + ", convJid=" + convJid + ", userId=" + userId
                + ", msgStatus=" + msgStatus + ", statusTime=" + statusTime + "}";
    }
}
