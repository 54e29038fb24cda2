/*
 * Kinds of rows in contact, message and gallery lists, each with a fixed integer code. Each
 * constant is also a GalleryObject that reports itself as its own type.
 */
package com.zalrebex.zangi.core.enums;

import com.zalrebex.zangi.core.utils.GalleryObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public enum ListItemType implements GalleryObject, Serializable {
    TITLE_CHAT_CONTACTS(0),
    CHAT_CONTACTS(1),
    TITLE_OTHER_CONTACTS(2),
    ZANGI_NUMBER(3),
    ZANGI_CONTACT(4),
    TITLE_MESSAGES(5),
    ZANGI_MESSAGE(6),
    LIST_HEADER(7),
    SECTION_ABC(8),
    PHOTO_ENTRY(9),
    VIDEO_ENTRY(10),
    ALBUM_ENTRY(11),
    ADD_NEW_ITEM(12),
    CHANNEL_TITLE(13);

    private final int value;

    ListItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Every constant is its own type. JsonIgnore keeps this self-reference out of Jackson output.
     */
    @JsonIgnore
    @Override
    public ListItemType getType() {
        return this;
    }
}
