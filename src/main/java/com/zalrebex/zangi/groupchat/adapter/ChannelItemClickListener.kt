/*
 * Receives the position and row view of a tapped channel member row.
 */
package com.zalrebex.zangi.groupchat.adapter

import com.zalrebex.zangi.screens.sms.groupchat.RoomMembersAdapterItem

interface ChannelItemClickListener {
    fun onItemSelected(position: Int, item: RoomMembersAdapterItem)
}
