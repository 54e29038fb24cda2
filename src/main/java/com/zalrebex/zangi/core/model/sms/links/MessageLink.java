/*
 * Holds one link of a message with its preview title, description and image name. It is built
 * either from fetched page data or from a row of the links table. URIStatus maps the preview state
 * to and from the int stored in that table.
 */
package com.zalrebex.zangi.core.model.sms.links;

import android.database.Cursor;

import java.io.Serializable;

/**
 * A link found in a message, with the preview read from its page.
 */
public class MessageLink implements Serializable {

    /**
     * How far the preview of the link has got; stored by index.
     */
    public enum URIStatus {
        NONE(0),
        LOADING(1),
        LOADED(2),
        FAILED(3);

        private final int index;

        URIStatus(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Searches the four values in order; an index that matches none, such as 7, falls back to
         * NONE instead of failing.
         */
        public static URIStatus fromIndex(int index) {
            for (URIStatus status : values()) {
                if (status.index == index) {
                    return status;
                }
            }
            return NONE;
        }
    }

    private String msgId;
    private String conversationJid;
    private String uri;
    private URIStatus uriStatus = URIStatus.NONE;
    private String title;
    private String description;
    private String imageName;

    /** The link of a message whose page has been read. */
    public MessageLink(String msgId, String conversationJid, String uri, String title, String description) {
        this.msgId = msgId;
        this.conversationJid = conversationJid;
        this.uri = uri;
        // A link built from page data starts as LOADED, and imageName stays null here.
        this.uriStatus = URIStatus.LOADED;
        this.title = title;
        this.description = description;
    }

    /**
     * Reads every field from the cursor's current row by column name, so the cursor must already
     * sit on a row. Each of the seven columns must exist, since getColumnIndex gives -1 for a
     * missing one.
     */
    public MessageLink(Cursor c) {
        msgId = c.getString(c.getColumnIndex("table_links_msg_id"));
        conversationJid = c.getString(c.getColumnIndex("table_links_conv_jid"));
        uri = c.getString(c.getColumnIndex("table_links_uri"));
        uriStatus = URIStatus.fromIndex(c.getInt(c.getColumnIndex("table_links_uri_status")));
        title = c.getString(c.getColumnIndex("table_links_title"));
        description = c.getString(c.getColumnIndex("table_links_description"));
        imageName = c.getString(c.getColumnIndex("table_links_image_name"));
    }

    public String getMsgId() {
        return msgId;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public String getUri() {
        return uri;
    }

    public URIStatus getURIStatus() {
        return uriStatus;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageName() {
        return imageName;
    }
}
