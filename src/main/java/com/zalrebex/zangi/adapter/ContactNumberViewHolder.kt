/*
 * Holds one contact-number row and supplies the fixed view ids 1 to 5 that
 * ContactNumberListAdapter assigns while building the row and later uses to find its views. The
 * ids only need to be unique within one row, since every lookup starts from the row's own root
 * view.
 */
package com.zalrebex.zangi.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class ContactNumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    // The row's views are only looked up here; the adapter binds them through its own fields.
    init {
        // Each lookup is assigned to a non-null type, so construction throws if any of these ids
        // is missing from the row.
        val checkBox: CheckBox = itemView.findViewById(CHECKBOX_ID)
        val iconView: TextView = itemView.findViewById(ICON_ID)
        val subTextView: TextView = itemView.findViewById(CONTACT_NUMBER_TYPE_ID)
        val textView: TextView = itemView.findViewById(CONTACT_NUMBER_ID)
        val container: RelativeLayout = itemView.findViewById(CONTAINER)
    }

    companion object {

        private val CHECKBOX_ID = 1
        private val CONTACT_NUMBER_ID = 2
        private val CONTACT_NUMBER_TYPE_ID = 3
        private val ICON_ID = 4
        private val CONTAINER = 5

        val checkboxId: Int
            get() = CHECKBOX_ID

        val contactNumberId: Int
            get() = CONTACT_NUMBER_ID

        val contactNumberTypeId: Int
            get() = CONTACT_NUMBER_TYPE_ID

        val containerId: Int
            get() = CONTAINER

        val iconId: Int
            get() = ICON_ID
    }
}
