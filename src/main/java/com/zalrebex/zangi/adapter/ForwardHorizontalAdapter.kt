/*
 * Shows forward targets as a horizontal list, one ForwardHorizontalListItem per ForwardItemInfo,
 * and passes taps on to a listener. On bind the adapter registers itself as each row's listener
 * and turns a tap into onRemoveRequested with the same position. Both listener links are weak
 * references, so nothing here keeps the listener alive.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ForwardHorizontalListItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.utils.ForwardItemInfo
import java.lang.ref.WeakReference

class ForwardHorizontalAdapter(private val context: Context, private val items: List<ForwardItemInfo>) : RecyclerView.Adapter<ItemViewHolder>(), ForwardHorizontalListItem.ForwardHorizontalListener {

    private var delegate: WeakReference<ForwardHorizontalListener>? = null

    override fun onItemClick(position: Int) {
        // If no delegate was set, or it has been collected, the tap is dropped.
        delegate?.get()?.onRemoveRequested(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(ForwardHorizontalListItem(context))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = holder.itemView as ForwardHorizontalListItem
        item.configureItem(items[position], position)
        item.setDelegate(WeakReference(this))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setDelegate(delegate: WeakReference<ForwardHorizontalListener>?) {
        this.delegate = delegate
    }

    interface ForwardHorizontalListener {

        fun onRemoveRequested(position: Int)

    }

}
