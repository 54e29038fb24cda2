/*
 * Feeds a ListView with two-line rows from the platform's simple_list_item_2 layout, one per
 * ContactLabels item, with the item's home text on the first line and its work text on the second.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zalrebex.zangi.items.ContactLabels

/**
 * One row per contact number to invite: the contact's name (home) over the raw number (work).
 */
class InviteContactListAdapter(private val context: Context?, private val items: List<ContactLabels>) : BaseAdapter() {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ContactLabels = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused as it is and only its texts are rewritten; a new row takes its
        // inflater from context, or from the parent's context when context is null.
        val view = convertView ?: LayoutInflater.from(context ?: parent!!.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        val item = items[position]
        view.findViewById<TextView>(android.R.id.text1).text = item.home
        view.findViewById<TextView>(android.R.id.text2).text = item.work
        return view
    }
}
