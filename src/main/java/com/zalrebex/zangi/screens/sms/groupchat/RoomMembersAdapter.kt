/*
 * Feeds a RecyclerView with room member rows: position 0 gets an admin row view and every other
 * position gets a plain member row. Row views call back into the adapter. The adapter updates its
 * item list and relays selection and loading events to the RoomMembersDelegate it was built with.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ItemViewHolder

open class RoomMembersAdapter(
    private val delegate: RoomMembersDelegate,
    itemInfo: List<RoomMemberItem>
) : RecyclerView.Adapter<ItemViewHolder>(), MembersChangeListener, RoomMemberItemClickListener,RoomMembersDelegate {

    var items = itemInfo

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Position 0 matches ADMIN_TYPE's ordinal, so only the first item is cast and bound as the
        // admin row.
        if (position == RoomMemberViewType.ADMIN_TYPE.ordinal) {
            (holder.itemView as RoomMembersAdapterAdminItem).configureItem(position,items[position])
        } else {
            (holder.itemView as RoomMembersAdapterItem).configureItem(position,items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = if (viewType == RoomMemberViewType.ADMIN_TYPE.ordinal) {
            val view = RoomMembersAdapterAdminItem(parent.context,this)
            ItemViewHolder(view)
        } else {
            val view = RoomMembersAdapterItem(parent.context,this)
            ItemViewHolder(view)
        }

        return itemView
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onChanged(checked: Boolean) {
        setLoading(checked)
    }

    override fun onItemClicked(position: Int, item: RoomMembersAdapterItem) {
        // The new state is the inverse of the stored item's flag and is written to both view and
        // item; the item is then disabled before the delegate is told.
        item.checkBox.isCheked = !items[position].checked
        items[position].checked = item.checkBox.isCheked
        items[position].enabled = false

        onMemberSelected(position,item.source)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == RoomMemberViewType.ADMIN_TYPE.ordinal) {
            RoomMemberViewType.ADMIN_TYPE.ordinal
        } else {
            RoomMemberViewType.MEMBER_TYPE.ordinal
        }
    }

    override fun onMemberSelected(position: Int,item: RoomMemberItem) {
        delegate.onMemberSelected(position, item)
    }

    override fun setLoading(checked: Boolean) {
        delegate.setLoading(checked)
    }
}
