/*
 * Lists forward targets, each row a TransferContactListItem configured with its item and index.
 * The adapter is every row's delegate, so a selection made in a row comes back through
 * onItemSelected and is passed on to the callback.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.items.TransferContactListItem
import com.zalrebex.zangi.utils.ForwardItemInfo

class TransferContactAdapter(
    private val activity: Activity,
    dataSource: List<ForwardItemInfo>
) :
    RecyclerView.Adapter<TransferContactViewHolder>(), TransferContactListItem.Delegate {
    private var callback: TransferContactCallback? = null
    var dataSource: List<ForwardItemInfo> = dataSource
        private set

    override fun onBindViewHolder(holder: TransferContactViewHolder, i: Int) {
        val view = holder.itemView
        (view as TransferContactListItem).configureItem(dataSource[i], i)
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): TransferContactViewHolder {
        val item = TransferContactListItem(activity)
        item.setDelegate(this)
        return TransferContactViewHolder(item)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * With no callback set, the selection is dropped.
     */
    override fun onItemSelected(position: Int?) {
        callback?.onContactSelected(position)
    }

    fun setCallback(callback: TransferContactCallback?) {
        this.callback = callback
    }

    /**
     * Replaces the whole list and redraws every row; the new list is kept by reference, not
     * copied.
     */
    fun updateDataSource(newComeData: List<ForwardItemInfo>) {
        this.dataSource = newComeData
        this.notifyDataSetChanged()
    }

    interface TransferContactCallback {
        fun onContactSelected(position: Int?)
    }
}
