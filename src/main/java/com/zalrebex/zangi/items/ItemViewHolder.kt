package com.zalrebex.zangi.items

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The plain holder that the list adapters share: the row is a self-drawing item view, so the
 * holder only carries it.
 */
class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
