package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.items.ItemViewHolder
import java.lang.ref.WeakReference

/**
 * Shows one HorizontalAdapterItem for each entry in contacts.
 */
class HorizontalMembersAdapter(private val context: Context) : RecyclerView.Adapter<ItemViewHolder>() {

    private var contacts: MutableList<ContactWrapper> = arrayListOf()

    /** The live list: callers add and remove picked contacts in it, then refresh the adapter. */
    fun getContacts(): MutableList<ContactWrapper> = contacts

    /**
     * Setting a new list does not notify the adapter, so callers have to trigger the refresh
     * themselves.
     */
    fun setContacts(contacts: MutableList<ContactWrapper>) {
        this.contacts = contacts
    }

    // The listener is not used by this adapter.
    fun attachListener(listener: WeakReference<InCallListener>?) {

    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        (holder.itemView as HorizontalAdapterItem).confige(contacts[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val v = HorizontalAdapterItem(context)
        return ItemViewHolder(v)
    }



    override fun getItemCount() = contacts.size

}
