package com.zalrebex.zangi.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.dipToPxInt

/**
 * Rows of a "choose number" dialog: one per number of the contact. ZANGI_CONTACTS lists only the
 * contact's Zangi numbers, ALL lists every number, so the dialog's index points into the same list
 * the caller picks from. In invite mode numbers already on Zangi are shown but cannot be picked.
 */
class AledtDialogAdapter(private val context: Context?, contact: Contact?, listType: ListType) : BaseAdapter() {

    enum class ListType { ZANGI_CONTACTS, ALL }

    val zangiNumbers: List<ContactNumber> = contact?.getOnlyZangiNumbersList() ?: emptyList()

    val items: List<ContactNumber> =
        if (listType == ListType.ALL) contact?.getContactNumbers() ?: emptyList() else zangiNumbers

    private var invite = false

    fun setInvite(invite: Boolean) {
        this.invite = invite
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ContactNumber = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun isEnabled(position: Int): Boolean = !invite || items[position].isZangi == 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val textView = convertView as? TextView ?: TextView(context).apply {
            textSize = 16f
            setPadding(dipToPxInt(24), dipToPxInt(14), dipToPxInt(24), dipToPxInt(14))
        }
        val number = items[position]
        val text = when {
            !TextUtils.isEmpty(number.email) -> number.email
            !TextUtils.isEmpty(number.fullNumber) -> number.fullNumber
            else -> number.number
        }
        textView.text = if (TextUtils.isEmpty(number.label)) text else "${number.label}: $text"
        textView.setTextColor(ContextCompat.getColor(textView.context,
            if (isEnabled(position)) R.color.color_black else R.color.contact_info_call_button_grey_color))
        return textView
    }
}
