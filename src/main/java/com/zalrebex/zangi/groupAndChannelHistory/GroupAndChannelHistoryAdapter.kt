/*
 * Shows group and channel rows in a RecyclerView and opens a conversation when a row that is not a
 * header is tapped. The list is a nullable field that other code assigns. Each bind reads the row
 * at the holder's adapter position, and the click handler reads the list again at click time, so
 * it acts on whatever list is current then. When the message repository has no conversation for
 * the row's subject, findConversation is used and the result is filled in from the row before it
 * is opened.
 */
package com.zalrebex.zangi.groupAndChannelHistory

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.groupAndChannelHistory.GroupAndChannelHistoryRecyclerAdapterItem.ItemType
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.screens.ZangiConversationManager

class GroupAndChannelHistoryAdapter() : RecyclerView.Adapter<ItemViewHolder>(){
    /**
     * Null counts as empty, so getItemCount returns 0. Assigning this field calls no notify method
     * here.
     */
    var items: List<GroupAndChannelHistoryItem>? = null

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val itemView : GroupAndChannelHistoryRecyclerAdapterItem = holder.itemView as GroupAndChannelHistoryRecyclerAdapterItem
        itemView.configureItem(items?.get(holder.adapterPosition), holder.adapterPosition)
        // A new listener replaces the old one on every bind. It uses getOrNull, so a stale
        // position past the end of a shorter list does nothing.
        itemView.setOnClickListener {
            val item = items?.getOrNull(holder.adapterPosition)
            if (item != null && item.type != ItemType.TITLE_CHANNEL && item.type != ItemType.TITLE_GROUP) {
                var conversation = ZangiEngine.getInstance().messageRepository.getConversation(item.subject)
                if (conversation == null) {
                    // The channel flag is true for both paid and unpaid channel rows, and false
                    // for group rows.
                    conversation = ZangiEngine.getInstance().messageRepository.findConversation(item.subject, item.type == ItemType.ITEM_CHANNEL || item.type == ItemType.ITEM_CHANNEL_PAID)
                    // subject!! throws if a non-header row has a null subject. Every field here is
                    // set only when findConversation returned a conversation.
                    conversation?.conversationJid = item.subject!!
                    conversation?.displayName = item.roomName
                    conversation?.group = true
                    conversation?.lastUpdateDate = System.currentTimeMillis()
                    conversation?.setChannel(item.type == ItemType.ITEM_CHANNEL || item.type == ItemType.ITEM_CHANNEL_PAID)
                }
                ZangiConversationManager.openConversationScreen(conversation)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(GroupAndChannelHistoryRecyclerAdapterItem(parent.context))
    }

    override fun getItemCount(): Int {
        return items?.size?:0
    }

    /**
     * Channel headers get view type 1, group headers get 2, and every other row gets 0.
     * onCreateViewHolder ignores the type and builds the same view for all of them.
     */
    override fun getItemViewType(position: Int): Int {
        val type = items?.get(position)?.type
        when (type) {
            ItemType.TITLE_CHANNEL -> return 1
            ItemType.TITLE_GROUP -> return 2
            else -> {}
        }
        return 0
    }
}
