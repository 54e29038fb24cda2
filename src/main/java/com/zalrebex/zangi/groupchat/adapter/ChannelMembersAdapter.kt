/*
 * Shows channel members as RoomMembersAdapterItem rows built from an optional SelectedMemberInfo
 * list. Row taps go to an optional ChannelItemClickListener, and a received profile renames the
 * matching members.
 */
package com.zalrebex.zangi.groupchat.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.iGospel.components.SelectedMemberInfo
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.screens.sms.groupchat.RoomMemberItemClickListener
import com.zalrebex.zangi.screens.sms.groupchat.RoomMembersAdapterItem

class ChannelMembersAdapter(private val context: Context): RecyclerView.Adapter<ItemViewHolder>(), RoomMemberItemClickListener {
    var channelItems: ArrayList<SelectedMemberInfo>? = null
    var clickListener: ChannelItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(RoomMembersAdapterItem(context, this))
    }

    /**
     * Binding runs only once channelItems is set, since a null list yields zero rows; the holder's
     * adapter position serves as both index and row position.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        (holder.itemView as RoomMembersAdapterItem).configureChannelItem(channelItems!![holder.adapterPosition], holder.adapterPosition)
    }

    override fun getItemCount(): Int {
        channelItems?.let { return it.size }
        return 0
    }

    override fun onItemClicked(position: Int, item: RoomMembersAdapterItem) {
        clickListener?.onItemSelected(position, item)
    }

    fun updateMemberProfile(number: String, profile: Profile) {
        channelItems?.let { it ->
            for(i in 0 until it.size){
                // A row matches on either phone number or JID; entries without a chatMember never
                // match. The name changes in place and each match is redrawn through the main
                // handler.
                if (it[i].chatMember?.number == number || it[i].chatMember?.memberJid == number) {
                    it[i].chatMember?.displayName = profile.displayName
                    MainApplication.getMainHandler().post {
                        notifyItemChanged(i)
                    }
                }
            }
        }
    }
}
