package com.zalrebex.zangi.core.FileWorker;

/**
 * Tells the sender of a message that could not be decrypted: who it goes to, the message, whether
 * the encryption session is to be reset, and the transfer status of a file message.
 */
public class BadMessageBean {
    private String to;
    private String email;
    private String msgId;
    private Boolean reset = false;
    private MessageTransferStatus transferStatus;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public Boolean getReset() {
        return reset;
    }

    public void setReset(Boolean reset) {
        this.reset = reset;
    }

    public MessageTransferStatus getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(MessageTransferStatus transferStatus) {
        this.transferStatus = transferStatus;
    }
}
