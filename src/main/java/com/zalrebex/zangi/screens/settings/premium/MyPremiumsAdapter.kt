/*
 * Shows premium items in a RecyclerView, one MyPremiumsAdapterItemView per row, built from the
 * list handed in through setItems.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.items.ItemViewHolder

class MyPremiumsAdapter : RecyclerView.Adapter<ItemViewHolder>() {
    /**
     * Null until setItems is called, and getItemCount then reports 0, so the non-null assertion in
     * onBindViewHolder is only reached once a list is set.
     */
    private var items: ArrayList<PremiumItem>? = null

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val itemView = holder.itemView as MyPremiumsAdapterItemView
        itemView.configureItem(items!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = MyPremiumsAdapterItemView(MainApplication.context)
        return ItemViewHolder(itemView)
    }

    /**
     * Does not notify observers, so the caller must refresh the list itself.
     */
    fun setItems(items: ArrayList<PremiumItem>?) {
        this.items = items
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }
}
