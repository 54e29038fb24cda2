package com.zalrebex.zangi.core.enums;

/**
 * What a chat search runs by: message text, date or contacts.
 */
public enum ConversationType {
    MESSAGE,
    DATE,
    CONTACTS
}
