package com.zalrebex.zangi.utils;

/**
 * The kinds of rows of the contact list.
 */
public final class ContactListItem {

    public enum ItemType {
        CREATE_CONTACT_TYPE, PERSONAL_TYPE, FAVORITE_TYPE, CONTACT_TYPE, CHAT_TYPE
    }

    private ContactListItem() {
    }
}
