package com.zalrebex.zangi.groupAndChannelHistory

import com.zalrebex.zangi.groupAndChannelHistory.GroupAndChannelHistoryRecyclerAdapterItem.ItemType

/**
 * One row of the group and channel history: a header (name is its title, subject is null) or a
 * room (name is its title, subject its jid, which the row opens).
 */
class GroupAndChannelHistoryItem(val type: ItemType, val name: String?, val subject: String?) {

    /** The room's display name, which a conversation opened from the row takes. */
    val roomName: String?
        get() = name
}
