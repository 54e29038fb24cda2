/*
 * Renders a list of GroupCommandItem entries as RoomSettingsAdapterItem rows. The adapter is also
 * the click listener for its own rows: it forwards each clicked row's source item to the delegate.
 * The item list may be null, which shows zero rows, but getItems, indexOfItem and binding all
 * require it to be set.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ItemViewHolder

class RoomSettingsAdapter(private val delegate: RoomSettingsItemSourceListener,
                          private var items: List<GroupCommandItem>? = null) :
        RecyclerView.Adapter<ItemViewHolder>(), RoomSettingsItemClickListener, RoomSettingsItemSourceListener {

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val view = holder.itemView as RoomSettingsAdapterItem
        view.configureItem(position, items!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(RoomSettingsAdapterItem(parent.context, this))
    }

    override fun getItemCount(): Int {
        return if (items == null) 0 else items!!.size
    }

    override fun onItemClicked(item: RoomSettingsAdapterItem) {
        onItemSelected(item.source)
    }

    override fun onItemSelected(item: GroupCommandItem) {
        delegate.onItemSelected(item)
    }

    fun indexOfItem(source: GroupCommandItem): Int {
        // Returns -1 when the item is not in the list.
        return items!!.indexOf(source)
    }

    fun getItems(): List<GroupCommandItem> {
        return items!!
    }

    fun setItems(items: List<GroupCommandItem>?) {
        this.items = items
    }

    /**
     * Finds the item's position by equality and refreshes only that row.
     */
    fun notifyItemChanged(source: GroupCommandItem) {
        notifyItemChanged(indexOfItem(source))
    }
}
