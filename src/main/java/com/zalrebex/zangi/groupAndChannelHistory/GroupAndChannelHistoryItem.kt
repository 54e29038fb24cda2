package com.zalrebex.zangi.groupAndChannelHistory

import com.zalrebex.zangi.groupAndChannelHistory.GroupAndChannelHistoryRecyclerAdapterItem.ItemType

/**
 * One row of the group and channel history: a header (subject holds its title, roomName is null)
 * or a room (subject is its jid, roomName its display name).
 */
class GroupAndChannelHistoryItem(val type: ItemType, val subject: String?, val roomName: String?) {

    /** The text the row shows: the room's name, or the header title when there is none. */
    val name: String?
        get() = if (roomName.isNullOrEmpty()) subject else roomName
}
