/*
 * Specializes the shared room-members list so that the row at the position equal to ADMIN_TYPE's
 * ordinal becomes an invisible zero-size placeholder. Every other row is a RoomMembersAdapterItem
 * that toggles its member's checked state when tapped.
 */
package com.zalrebex.zangi.groupchat.adapter

import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.screens.sms.groupchat.RoomMemberItem
import com.zalrebex.zangi.screens.sms.groupchat.RoomMemberViewType
import com.zalrebex.zangi.screens.sms.groupchat.RoomMembersAdapterItem
import com.zalrebex.zangi.screens.sms.groupchat.RoomMembersDelegate

class AdminMembersAdapter(delegate: RoomMembersDelegate, itemInfo: List<RoomMemberItem>) :
    com.zalrebex.zangi.screens.sms.groupchat.RoomMembersAdapter(delegate, itemInfo) {
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // The placeholder holds a plain View rather than a RoomMembersAdapterItem, so binding
        // skips it; the cast below would fail on it.
        if (position == RoomMemberViewType.ADMIN_TYPE.ordinal) {
            return
        }
        (holder.itemView as RoomMembersAdapterItem).run {
            configureItem(position , items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Zero-size layout params make this slot take no space, so the single admin position from
        // getItemViewType renders as nothing.
        if (viewType == RoomMemberViewType.ADMIN_TYPE.ordinal) {
            val view = View(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(0 , 0)
            }
            return ItemViewHolder(view)
        }
        return ItemViewHolder(RoomMembersAdapterItem(parent.context, this))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onChanged(checked: Boolean) {
        setLoading(checked)
    }

    /**
     * Flips the stored checked state through the checkbox and marks the entry disabled before
     * onMemberSelected reports the choice.
     */
    override fun onItemClicked(position: Int, item: RoomMembersAdapterItem) {
        item.checkBox.isCheked = !items[position].checked
        items[position].checked = item.checkBox.isCheked
        items[position].enabled = false
        onMemberSelected(position, item.source)

    }

    override fun getItemViewType(position: Int): Int {
        if (position == RoomMemberViewType.ADMIN_TYPE.ordinal) {
            return RoomMemberViewType.ADMIN_TYPE.ordinal
        }
        return RoomMemberViewType.MEMBER_TYPE.ordinal
    }
}
