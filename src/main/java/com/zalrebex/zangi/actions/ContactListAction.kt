package com.zalrebex.zangi.actions

/**
 * What the multi-select contact list is opened for; passed as a serializable extra.
 */
enum class ContactListAction {
    BLOCK_CONTACTS,
    ADD_TO_FAVORITES,
    ADD_TO_FAVORITES_ZANGI,
    ADD_TO_FAVORITES_All,
    INVITE,
    SEND_CONTACTS,
    RESTART_REGISTRATION,
    CONVERSTAION_CONTACTS
}
