/*
 * Holds a row showing one line of text, set by bindText.
 */
package com.zalrebex.zangi.adapter

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.utils.SimpleTextView

class SubTextViewHolder(itemView: SubView) : RecyclerView.ViewHolder(itemView) {
    /**
     * The !! throws at construction if the SubView has no subText.
     */
    private val subText: SimpleTextView = itemView.subText!!

    fun bindText(_text: String) {
        subText.text = _text
    }
}
