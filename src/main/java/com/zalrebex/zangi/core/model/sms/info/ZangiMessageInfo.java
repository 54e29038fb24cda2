package com.zalrebex.zangi.core.model.sms.info;

import java.io.Serializable;

/**
 * What is known about a message's text for laying it out: whether it has smileys or links, and
 * its measured widths (-1 while unknown).
 */
public class ZangiMessageInfo implements Serializable {
    private String msgId;
    private int hasSmile = -1;
    private int hasLink = -1;
    private int width = -1;
    private int lWidth = -1;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getHasSmile() {
        return hasSmile;
    }

    public void setHasSmile(int hasSmile) {
        this.hasSmile = hasSmile;
    }

    public int getHasLink() {
        return hasLink;
    }

    public void setHasLink(int hasLink) {
        this.hasLink = hasLink;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getlWidth() {
        return lWidth;
    }

    public void setlWidth(int lWidth) {
        this.lWidth = lWidth;
    }
}
