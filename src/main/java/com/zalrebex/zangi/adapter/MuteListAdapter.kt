/*
 * Supplies a dialog's option list with one padded 16sp TextView per ChatMuteState showing its
 * title, with each item id equal to its position.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.ChatMuteState

/**
 * Rows of a mute or permission choice dialog, one per option title, in the list's order.
 */
class MuteListAdapter(private val items: List<ChatMuteState>, private val context: Context?) : BaseAdapter() {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ChatMuteState = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view is reused only when it is a TextView; otherwise a new one is made from
        // context, or from the parent's context when context is null.
        val textView = convertView as? TextView ?: TextView(context ?: parent?.context).apply {
            textSize = 16f
            setPadding(24.dipToPxInt(), 14.dipToPxInt(), 24.dipToPxInt(), 14.dipToPxInt())
        }
        textView.text = items[position].title
        return textView
    }
}
