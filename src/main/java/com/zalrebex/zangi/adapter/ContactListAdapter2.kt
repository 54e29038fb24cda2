package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.screens.utils.ContactDescription
import com.zalrebex.zangi.screens.utils.ContactViewHolder

/**
 * The dialer's suggestions: one row per contact number matching the typed digits, with the matched
 * digits in bold. A row without a contact shows only its description (the "create new contact"
 * row). Rows report their position to the listener.
 */
class ContactListAdapter2(private val context: Context, private val isRtl: Boolean) :
    RecyclerView.Adapter<ContactViewHolder>() {

    interface ContactClickListener {
        fun onContactClick(position: Int)
    }

    private var items: List<ContactDescription> = ArrayList()
    private var filter = ""
    private var listener: ContactClickListener? = null

    fun setItems(items: List<ContactDescription>) {
        this.items = ArrayList(items)
        notifyDataSetChanged()
    }

    fun setFilter(filter: String) {
        this.filter = filter
    }

    fun setListener(listener: ContactClickListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.searched_contact_list_item, parent, false)
        return ContactViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val item = items[position]
        val contact = item.contact
        val gravity = if (isRtl) Gravity.END else Gravity.START
        holder.contactName.gravity = gravity
        holder.number.gravity = gravity
        holder.avatarIcon.visibility = View.GONE
        if (contact == null) {
            holder.contactName.text = item.description
            holder.number.visibility = View.GONE
            holder.zangiIcon.visibility = View.GONE
        } else {
            holder.contactName.text = contact.getDisplayName()
            val contactNumber = contact.getFirstContactNumber()
            val number = contactNumber?.fullNumber?.takeIf { it.isNotEmpty() } ?: contactNumber?.number ?: ""
            holder.number.visibility = View.VISIBLE
            holder.number.text = highlight(number)
            holder.zangiIcon.visibility = if (contactNumber != null && contactNumber.isZangi != 0) View.VISIBLE else View.GONE
        }
        holder.divider.visibility = if (position < items.size - 1) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { listener?.onContactClick(holder.adapterPosition) }
    }

    private fun highlight(number: String): CharSequence {
        val start = if (TextUtils.isEmpty(filter)) -1 else number.indexOf(filter)
        if (start < 0) return number
        val text = SpannableString(number)
        text.setSpan(StyleSpan(Typeface.BOLD), start, start + filter.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }
}
