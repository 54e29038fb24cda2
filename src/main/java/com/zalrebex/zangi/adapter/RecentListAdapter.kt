/*
 * Shows RecentCall entries, one RecentInfoItem view per row wrapped in an ItemViewHolder; binding
 * casts the row back and configures it with the entry at that position.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.items.RecentInfoItem

class RecentListAdapter(private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<RecentCall> = ArrayList()

    /**
     * Only replaces the list reference, so rows change once the adapter is notified.
     */
    fun setItems(itms: List<RecentCall>) {
        this.items = itms
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as RecentInfoItem
        val item = items[position]
        view.configure(item)
    }

    /**
     * viewType is ignored because every row uses the same view class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = RecentInfoItem(context)
        return ItemViewHolder(view)
    }

}
