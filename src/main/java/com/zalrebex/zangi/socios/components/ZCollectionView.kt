/*
 * Wraps a RecyclerView in a frame and fills it from a copy of the given items. The adapter asks
 * the delegate for a new view per view type and has it configure that view for each position;
 * without a delegate, rows are empty plain views. The delegate and the click listener are read at
 * bind and click time, so they can be set after construction.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.socios.screens.HomeCardItem

/**
 * A list of items whose views come from a ZItemViewProvider: the provider makes a view per item
 * kind (for HomeCardItem, its type's ordinal) and configures it for each position. A tap reports
 * the position to the item click listener.
 */
class ZCollectionView<T>(context: Context, items: List<T>) : FrameLayout(context) {
    var recyclerView: RecyclerView? = RecyclerView(context)
    val adapter = CollectionAdapter(items.toMutableList())
    private var delegate: ZItemViewProvider? = null
    private var itemClickListener: ValueListener? = null

    /**
     * The JVM name keeps the property's setter from clashing with the setLayoutManager function
     * below, whose JVM signature is the same.
     */
    @set:JvmName("assignLayoutManager")
    var layoutManager: RecyclerView.LayoutManager?
        get() = recyclerView?.layoutManager
        set(value) {
            recyclerView?.layoutManager = value
        }

    init {
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setDelegate(delegate: ZItemViewProvider) {
        this.delegate = delegate
    }

    fun setOnItemClickListener(listener: ValueListener) {
        itemClickListener = listener
    }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager) {
        this.layoutManager = layoutManager
    }

    fun layout(frame: Rect) {
        layout(frame.left, frame.top, frame.right, frame.bottom)
    }

    inner class CollectionAdapter(private val items: MutableList<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /** Puts another item at the position, e.g. one of another kind. */
        fun updateItem(position: Int, item: T) {
            // Changes only the adapter's copy, not the list passed to the constructor; a position
            // outside the list throws.
            items[position] = item
            notifyItemChanged(position)
        }

        /**
         * Items that aren't a HomeCardItem, or that have no type, all share view type 0.
         */
        override fun getItemViewType(position: Int): Int = (items[position] as? HomeCardItem)?.type?.ordinal ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = delegate?.getView(viewType) ?: View(parent.context)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            delegate?.onConfigureProperties(holder.itemView, position)
            // adapterPosition is read at click time, so it follows moves since binding. It may be
            // RecyclerView.NO_POSITION if the item has just been removed.
            holder.itemView.setOnClickListener { itemClickListener?.onValueChanged(holder.adapterPosition) }
        }

        override fun getItemCount(): Int = items.size
    }
}
