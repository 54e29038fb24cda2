package com.zalrebex.zangi.screens.sms.groupchat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ItemViewHolder

/**
 * Lists the members who can become the group's owner; a tapped row is handed to the listener.
 */
class SelectOwnerAdapter(private val listener: OwnerChangeListener) : RecyclerView.Adapter<ItemViewHolder>(), SelectOwnerItemClickListener {
    private var items: List<SelectOwnerInfoItem> = ArrayList()

    fun setItems(items: List<SelectOwnerInfoItem>?) {
        this.items = items ?: ArrayList()
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    /** Rebinds one row, e.g. to show or hide its progress. */
    fun updateSelection(position: Int) {
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(SelectOwnerAdapterItem(parent.context, this))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        (holder.itemView as SelectOwnerAdapterItem).configureItem(position, items[position])
    }

    override fun getItemCount(): Int = items.size

    override fun onItemClicked(position: Int, item: SelectOwnerAdapterItem) {
        listener.onOwnerSelected(position, item.source)
    }
}
