/*
 * Lists a contact's numbers and emails as editable InfoNumberItem rows and forwards row events to
 * a weakly held InfoNumberListener. An editing flag is set when a row starts editing and cleared
 * when its save succeeds. While it is set, setItems and addItem skip the list refresh and long
 * presses are ignored, so no rebind happens during an edit; onSaveSuccess then refreshes the whole
 * list. Saving is handed off: the row's completion callback goes to the listener's
 * onCompletionRequested.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.InfoNumberItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.screens.contacts.ContactEntry
import java.lang.ref.WeakReference

class InfoNumberAdapter(private val context: Context?) : RecyclerView.Adapter<ItemViewHolder>(), InfoNumberItem.Listener {
    /**
     * In this adapter, only onSaveSuccess clears the flag again.
     */
    override fun onEditStarted() {
        editing = true
        delegate?.get()?.onEditingStarted()
    }

    override fun onSaveSuccess() {
        editing = false
        notifyDataSetChanged()
    }

    override fun onNumberLongClick(infoNumberItem: InfoNumberItem) {
        if (editing) {
            return
        }
        delegate?.get()?.onItemLongPressed(infoNumberItem.itemSource!!)
    }

    fun isEditing(): Boolean {
        return editing
    }

    private var editing: Boolean = false

    private var items = ArrayList<ContactEntry>()

    private var delegate: WeakReference<InfoNumberListener>? = null

    override fun onMoreClick(infoNumberItem: InfoNumberItem) {
        delegate?.get()?.onItemSelected(infoNumberItem.itemSource!!)
    }

    override fun saveNumber(contactEntry: ContactEntry, completion: ((Boolean) -> Unit)) {
        delegate?.get()?.onCompletionRequested(contactEntry, completion)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val item = InfoNumberItem(context ?: parent.context)
        item.delegate = WeakReference(this)
        return ItemViewHolder(item)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = holder.itemView as InfoNumberItem
        item.configureItem(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The passed list is kept, not copied, so later addItem calls also add to the caller's list.
     */
    fun setItems(items: ArrayList<ContactEntry>) {
        this.items = items
        if (!editing) {
            notifyDataSetChanged()
        }
    }

    /**
     * An entry counts as a duplicate when an existing one has the same non-empty fullNumber or the
     * same non-empty email. Entries with both empty are always added, and while editing they are
     * added without a refresh.
     */
    fun addItem(item: ContactEntry) {
        if (!items.any {
                    (it.fullNumber == item.fullNumber && it.fullNumber != null && it.fullNumber != "") || (it.email == item.email && it.email != null && it.email != "")

                }) {
            items.add(item)
            if (!editing) {
                notifyDataSetChanged()
            }
        }
    }

    fun setDelegate(delegate: WeakReference<InfoNumberListener>?) {
        this.delegate = delegate
    }

    interface InfoNumberListener {
        fun onItemSelected(item: ContactEntry)

        fun onItemLongPressed(item: ContactEntry)

        fun onEditingStarted()

        fun onCompletionRequested(item: ContactEntry, completion: ((Boolean) -> Unit))
    }
}
