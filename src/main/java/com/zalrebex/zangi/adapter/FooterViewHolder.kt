/*
 * Shows the list footer's total size, with a progress bar until the size is ready.
 */
package com.zalrebex.zangi.adapter

import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.utils.SimpleTextView

class FooterViewHolder(itemView: FooterView) : RecyclerView.ViewHolder(itemView) {
    // The footer label is read but not kept.
    init {
        itemView.footerText
    }

    private val footerSizeText: SimpleTextView? = itemView.footerSizeText
    private val progressBar: ProgressBar? = itemView.progressBar

    /**
     * Only a String equal to the empty string counts as not ready and shows the progress bar; any
     * other value, including 0, shows its toString text.
     */
    fun bindCache(_cache: Any) {
        if (_cache == "") {
            footerSizeText?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
        } else {
            footerSizeText?.visibility = View.VISIBLE
            progressBar?.visibility = View.GONE
        }
        footerSizeText?.text = _cache.toString()
    }
}
