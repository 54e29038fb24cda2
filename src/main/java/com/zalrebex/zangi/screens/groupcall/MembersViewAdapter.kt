/*
 * Lists MemberListItem rows and turns their taps into InCallListener calls. The adapter is the
 * delegate of each row view, and the row's in-call, cancel and mute actions map to mute-request,
 * video-request and mute-change events.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ItemViewHolder
import java.lang.ref.WeakReference

class MembersViewAdapter(private val context: Context) : RecyclerView.Adapter<ItemViewHolder>(), MembersViewRecyclerItemView.ItemActionListener {
    /**
     * Assigning a new list redraws every row.
     */
    var items: List<MemberListItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var listener: WeakReference<InCallListener>? = null
    /**
     * Handed unchanged to every row when it is configured.
     */
    var mode = 0

    override fun onBindViewHolder(holder: ItemViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val v = holder.itemView as MembersViewRecyclerItemView
        v.configureItem(items!![position], position, mode)
        // Taps on the row are forwarded only for selected items, using the position captured when
        // the row was bound.
        v.setOnClickListener {
            if (!items!![position].isSelected()) return@setOnClickListener
            listener?.get()?.onMemberClicked(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val v = MembersViewRecyclerItemView(context)
        v.delegate = this
        return ItemViewHolder(v)
    }

    override fun onInCallItemClick(position: Int) {
        listener?.get()?.onMemberMuteRequested(position)
    }

    override fun onCancelClick(position: Int) {
        listener?.get()?.onVideoRequested(position)
    }

    override fun onMuteChanged(position: Int, mute: String) {
        listener?.get()?.onMemberMuteChanged(position, mute)
    }

    override fun getItemCount() = items?.size ?: 0
}
