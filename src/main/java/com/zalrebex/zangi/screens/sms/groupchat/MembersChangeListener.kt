/*
 * Callback with one checked flag, which RoomMembersAdapter relays as loading state.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface MembersChangeListener {
    fun onChanged(checked: Boolean)
}
