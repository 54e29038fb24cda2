/*
 * Holds the views of one editable phone-number row in a RecyclerView: a delete button, a label and
 * an EditText for the number. Each is looked up once by id in the constructor, so binding code can
 * reach it without calling findViewById again.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import java.util.regex.Pattern

class ContactNumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val deleteButton: ImageView = itemView.findViewById(R.id.number_adapter_delete_button)
    val labelView: TextView = itemView.findViewById(R.id.number_adapter_tv_label)
    val contactNumberView: EditText = itemView.findViewById(R.id.number_adapter_contact_number)
    private val pattern: Pattern = Patterns.PHONE
}
