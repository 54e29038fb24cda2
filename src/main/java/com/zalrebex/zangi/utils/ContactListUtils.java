package com.zalrebex.zangi.utils;

/**
 * The kinds of rows of the contact lists, titles included.
 */
public final class ContactListUtils {

    public enum ItemType {
        FAVORITE_TYPE, CONTACT_TYPE, CHAT_TYPE, CREATE_CONTACT_TYPE, PERSONAL_TYPE, TITLE_TYPE
    }

    private ContactListUtils() {
    }
}
