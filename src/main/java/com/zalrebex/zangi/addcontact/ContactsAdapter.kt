package com.zalrebex.zangi.addcontact

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.managers.ContactsNativeManager

/**
 * RecyclerView adapter for contact rows. Clicks are reported through ItemClickListener and labels
 * use ContactsNativeManager.LabelType.
 */
class ContactsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        throw NullPointerException()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        throw NullPointerException()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        throw NullPointerException()
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        throw NullPointerException()
    }

    fun removeItem(index: Int) {
        throw NullPointerException()
    }

    fun setLabelType(pos: Int, lType: ContactsNativeManager.LabelType) {
        throw NullPointerException()
    }

}
