package com.zalrebex.zangi.adapter

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.items.TransferContactListItem

/**
 * Wraps a TransferContactListItem; the adapter binds through itemView, not through this holder.
 */
class TransferContactViewHolder(itemView: TransferContactListItem) : RecyclerView.ViewHolder(itemView) {
    // The name view is read but not kept.
    init {
        itemView.name
    }
}
