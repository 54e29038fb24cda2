/*
 * Backs the vertical list of forward targets and tracks which recipient numbers are picked. Taps
 * arrive in onItemClick, which either asks the ForwardSelectionListener to create a contact or
 * runs onItemClicked. That method decides per row whether to toggle a number or open a picker
 * dialog, then calls selectNumber or deselectNumber. Those two scan the whole data source by
 * number, update each matching row's selected flag and numbers list, tick visible rows through the
 * weakly held LinearLayoutManager and keep selectedItems in step. Without a layout manager or
 * delegate set, checkbox updates and callbacks are skipped.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.items.ForwardListItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ForwardItemInfo
import com.zalrebex.zangi.utils.ForwardItemInfo.ForwardItemType
import java.lang.ref.WeakReference

class ForwardListAdapter(private val context: Context, private var dataSource: List<ForwardItemInfo>) : RecyclerView.Adapter<ItemViewHolder>(), ForwardListItem.ForwardListListener {

    /**
     * Rows with at least one picked number, in the order they were added; deselectNumber removes a
     * row once its last number is gone.
     */
    var selectedItems = ArrayList<ForwardItemInfo>()
        private set

    private var delegate: WeakReference<ForwardSelectionListener>? = null
    private var layoutManagerRef: WeakReference<LinearLayoutManager>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // The view type is the ordinal of the row's content type from getItemViewType, and the !!
        // throws if fromCode yields null for it.
        val cellType = ForwardItemType.fromCode(viewType)!!
        val item = ForwardListItem(context, cellType)
        item.delegate = WeakReference(this)
        return ItemViewHolder(item)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = holder.itemView as ForwardListItem
        item.configureItem(dataSource[position], position)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    override fun getItemViewType(position: Int): Int {
        return dataSource[position].getContentType().ordinal
    }

    override fun onItemClick(position: Int, item: ForwardListItem) {
        when (item.type) {
            ForwardItemType.CREATE_CONTACT_TYPE -> delegate?.get()?.onCreateContactRequested()
            ForwardItemType.PERSONAL_TYPE, ForwardItemType.FAVORITE_TYPE, ForwardItemType.CONTACT_TYPE, ForwardItemType.CHAT_TYPE -> onItemClicked(position, item, dataSource[position])
            else -> {}
        }
    }

    /**
     * Takes an index into selectedItems, not into the data source, and returns quietly when it is
     * out of range. The numbers are copied with toList because deselectNumber removes from that
     * same list during the loop. Each removal also strips the number from every other row holding
     * it, and notifyDataSetChanged redraws rows that are off screen.
     */
    fun deselectItem(position: Int) {
        if (selectedItems.size == 0 || position > selectedItems.size - 1) {
            return
        }
        selectedItems[position].numbers.toList().forEach {
            deselectNumber(it)
        }
        notifyDataSetChanged()
    }

    /**
     * Contact and favorite rows pick from the contact's number list, and the outcome depends on
     * how many of those numbers data.numbers already holds. Every other row is a conversation
     * keyed by its JID.
     */
    fun onItemClicked(position: Int, item: ForwardListItem, data: ForwardItemInfo) {
        if (item.type == ForwardItemType.CONTACT_TYPE || item.type == ForwardItemType.FAVORITE_TYPE) {
            // Only entries with a number, full number or email are handed to addContactNumbers
            // before the counts below are read.
            data.contact?.addContactNumbers(filterValidNumbers(data.contact?.contactNumbers))

            if (data.contact!!.contactNumbers.size > 1) {
                // All numbers picked: a tap unselects them all. With three numbers and three
                // picked, each is deselected, and the row unchecks once the last one is removed.
                if (data.contact!!.contactNumbers.size == data.numbers.size) {
                    data.numbers.toList().forEach { deselectNumber(it) }
                    delegate?.get()?.onItemCheckedChanged(position, item.isChecked)
                    return
                } else if (data.numbers.size == 0) {
                    data.selected = false
                    item.isChecked = false
                } else if (data.numbers.size + 1 == data.contact!!.contactNumbers.size) {
                    val number = data.numbers.first()
                    if (data.contact!!.contactNumbers.any { it.number == number }) {
                        deselectNumber(number)
                    } else {
                        selectNumber(number)
                    }
                    delegate?.get()?.onItemCheckedChanged(position, item.isChecked)
                    return
                }
                // Reached with nothing picked, or with a partial pick that is neither empty nor
                // one short of all; an unselected row opens a dialog listing the contact's
                // numbers.
                if (!data.selected) {
                    when {
                        data.contact!!.contactNumbers.isEmpty() -> return
                        data.contact!!.contactNumbers.size > 1 -> {
                            val customView: TextView = TextView(context)
                            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            customView.textSize = 20F
                            customView.layoutParams = params

                            customView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
                            customView.setPadding(dipToPxInt(20), dipToPxInt(12), 0, 0)

                            customView.setTypeface(null, Typeface.BOLD)
                            customView.setText(R.string.indicator_messages)

                            val dialogBuilder = AlertDialogHelper.createAlertBuilder(context)
                            dialogBuilder.setCustomTitle(customView)

                            val ada: AledtDialogAdapter = AledtDialogAdapter(context, data.contact, AledtDialogAdapter.ListType.ZANGI_CONTACTS)
                            // Choosing an entry selects that number across the whole list, and the
                            // listener is told even when the chosen entry has no number.
                            dialogBuilder.setAdapter(ada) { dialog, which ->
                                if (ada.zangiNumbers[which].number != null) {
                                    selectNumber(ada.zangiNumbers[which].number)
                                }
                                delegate?.get()?.onItemCheckedChanged(position, item.isChecked)
                            }

                            val dialog: AlertDialog = dialogBuilder.create()
                            dialog.show()

                            val window: Window = dialog.window!!
                            window.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
                        }
                        data.contact!!.contactNumbers.size == 1 -> {
                            selectNumber(data.contact!!.contactNumbers[0].number)
                            delegate?.get()?.onItemCheckedChanged(position, item.isChecked)
                            return
                        }
                    }
                } else {
                    // A selected row with a partial pick toggles only its first picked number;
                    // with no picked number nothing changes and the listener is not called.
                    val number = data.numbers.firstOrNull()
                    if (number != null) {
                        if (data.contact!!.contactNumbers.any { it.number == number }) {
                            deselectNumber(number)
                        } else {
                            selectNumber(number)
                        }
                        delegate?.get()?.onItemCheckedChanged(position, item.isChecked)
                    }
                    return
                }
            } else if (data.contact!!.contactNumbers.size == 1){
                if (data.selected) {
                    deselectNumber(data.contact!!.firstContactNumber!!.number)
                } else {
                    selectNumber(data.contact!!.firstContactNumber!!.number)
                }
                delegate?.get()?.onItemCheckedChanged(position, item.isChecked)
            }
        } else {
            // Conversation rows take the view's checked state as the new selection and use the
            // conversation JID as the number, so a contact row holding the same value is updated
            // too.
            data.selected = item.isChecked
            if (data.selected) {
                selectNumber(data.conversation?.getConversationJid())
            } else {
                deselectNumber(data.conversation?.getConversationJid())
            }
            delegate?.get()?.onItemCheckedChanged(position, item.isChecked)
        }
    }

    fun setDataSource(dataSource: List<ForwardItemInfo>) {
        this.dataSource = dataSource
        notifyDataSetChanged()
    }

    fun getDelegate(): WeakReference<ForwardSelectionListener>? {
        return delegate
    }

    fun setDelegate(delegate: WeakReference<ForwardSelectionListener>?) {
        this.delegate = delegate
    }

    fun setLayoutManager(layoutManager: WeakReference<LinearLayoutManager>?) {
        layoutManagerRef = layoutManager
    }

    interface ForwardSelectionListener {

        fun onCreateContactRequested()

        fun onItemCheckedChanged(position: Int, checked: Boolean)

    }

    /**
     * Marks every row that owns the number: contact rows by any matching contact number, other
     * rows by conversation JID. Each match gets the number added once, its visible checkbox
     * ticked, and is offered to addSelectedItem. For example, selecting a JID that is both a chat
     * row and a contact's number ticks both rows, but only the first one reached lands in
     * selectedItems.
     */
    private fun selectNumber(number: String?) {
        if (number == null) {
            return
        }

        for (data in dataSource) {
            if (data.contact != null) {
                if (data.contact?.contactNumbers != null && data.contact!!.contactNumbers.size > 0) {
                    for (realPosition in data.contact!!.contactNumbers) {
                        if (realPosition.number == number) {
                            data.selected = true

                            if (!data.numbers.any { it == number }) {
                                data.numbers.add(number)
                            }

                            val position: Int = dataSource.indexOf(data)
                            val item = layoutManagerRef?.get()?.findViewByPosition(position) as ForwardListItem?
                            item?.isChecked = true

                            addSelectedItem(data)
                        }
                    }
                }
            } else if (data.conversation?.getConversationJid() == number) {
                data.selected = true

                if (!data.numbers.any { it == number }) {
                    data.numbers.add(number)
                }

                val position: Int = dataSource.indexOf(data)

                val item = layoutManagerRef?.get()?.findViewByPosition(position) as ForwardListItem?
                item?.isChecked = true

                addSelectedItem(data)
            }
        }
    }

    /**
     * Keeps at most one entry per recipient number. For example, if a chat row for x is already
     * selected, a contact row whose numbers include x is left out.
     */
    private fun addSelectedItem(data: ForwardItemInfo) {
        // Skip items that are already selected or share a number with a selected item
        val contains = selectedItems.any {
            it == data || data.numbers.any { number -> it.numbers.contains(number) }
        }
        if (!contains) {
            selectedItems.add(data)
        }
    }

    /**
     * Removes the number from every row that owns it, matched as in selectNumber. A row is
     * unticked and dropped from selectedItems only when its numbers list becomes empty: a contact
     * with numbers a and b both picked stays checked after a is deselected, and clears after b.
     */
    private fun deselectNumber(number: String?) {
        if (number == null) {
            return
        }
        for (data in dataSource) {
            if (data.contact != null) {
                if (data.contact?.contactNumbers != null && data.contact!!.contactNumbers.size > 0) {
                    for (realPosition in data.contact!!.contactNumbers) {
                        if (realPosition.number == number) {
                            data.numbers.remove(number)
                            if (data.numbers.size == 0) {
                                data.selected = false
                                val position: Int = dataSource.indexOf(data)
                                val item = layoutManagerRef?.get()?.findViewByPosition(position) as ForwardListItem?
                                item?.isChecked = false
                                selectedItems.remove(data)
                            }
                        }
                    }
                }
            } else {
                if (data.conversation?.getConversationJid() == number) {

                    data.numbers.remove(number)
                    if (data.numbers.size == 0) {
                        data.selected = false
                        val position: Int = dataSource.indexOf(data)
                        val item = layoutManagerRef?.get()?.findViewByPosition(position) as ForwardListItem?
                        item?.isChecked = false
                        selectedItems.remove(data)
                    }
                }
            }
        }
    }

    /**
     * Keeps an entry when at least one of number, fullNumber and email is non-empty; a null list
     * gives an empty result.
     */
    private fun filterValidNumbers(list: List<ContactNumber>?): ArrayList<ContactNumber> {
        val res = ArrayList<ContactNumber>()
        if (list == null) {
            return res
        }

        for (contactNumber in list) {
            if(!(TextUtils.isEmpty(contactNumber.number) && TextUtils.isEmpty(contactNumber.fullNumber) && TextUtils.isEmpty(contactNumber.email))){
                res.add(contactNumber)
            }
        }

        return res
    }
}
