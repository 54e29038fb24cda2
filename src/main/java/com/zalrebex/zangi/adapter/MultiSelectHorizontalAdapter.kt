/*
 * Feeds a horizontal strip of selected contacts, one MultiSelectHorizontalListItem per entry. Each
 * bound item gets this adapter as a weakly held delegate, and its clicks are forwarded by position
 * to a weakly held PositionListener. updateItems swaps the list and redraws, while setItems only
 * swaps it and leaves the redraw to the caller.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ContactSelection
import com.zalrebex.zangi.screens.contacts.MultiSelectHorizontalListItem
import java.lang.ref.WeakReference

class MultiSelectHorizontalAdapter(private val context: Context, list: List<ContactSelection>)
    : RecyclerView.Adapter<MultiSelectHorizontalAdapter.ItemViewHolder>(),
    MultiSelectHorizontalListItem.Delegate {

    private var items: List<ContactSelection> = list
    /**
     * Held weakly so the adapter does not keep the listener alive; clicks are dropped once it has
     * been collected.
     */
    private var listener: WeakReference<PositionListener>? = null

    interface PositionListener {
        fun onItemSelected(position: Int)
    }

    class ItemViewHolder(itemView: MultiSelectHorizontalListItem) : RecyclerView.ViewHolder(itemView)

    fun setListener(listener: WeakReference<PositionListener>?) {
        this.listener = listener
    }

    fun updateItems(listItem: List<ContactSelection>) {
        this.items = listItem
        notifyDataSetChanged()
    }

    /**
     * Does not notify the RecyclerView; call notifyDataSetChanged or updateItems afterwards, or
     * the shown rows and the item count will disagree.
     */
    fun setItems(newItems: List<ContactSelection>) {
        this.items = newItems
    }

    override fun onItemClick(position: Int) {
        listener?.get()?.onItemSelected(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = MultiSelectHorizontalListItem(context)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item: MultiSelectHorizontalListItem = holder.itemView as MultiSelectHorizontalListItem
        item.configureItem(items[position], position)
        // The delegate is reset on every bind because the view may have been recycled from another
        // position.
        item.setDelegate(WeakReference(this))
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
