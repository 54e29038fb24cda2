package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.items.ItemViewHolder

/**
 * The group's members with check boxes for picking who to call. A tap on a row goes to the
 * selection listener, which decides what is selected; the selection is the live list it edits.
 */
class GroupMemberSelectionAdapter(private val context: Context) : RecyclerView.Adapter<ItemViewHolder>() {

    interface SelectionListener {
        fun onItemChecked(position: Int, v: GroupMemberItemView)
    }

    private var members: List<ChatMember> = emptyList()
    private val selectedMembers: MutableList<ChatMember> = ArrayList()
    private var selectionListener: SelectionListener? = null

    fun setSelectionListener(listener: SelectionListener?) {
        selectionListener = listener
    }

    fun setMembers(members: List<ChatMember>?) {
        this.members = members ?: emptyList()
        selectedMembers.retainAll(this.members)
        notifyDataSetChanged()
    }

    fun getSelectedMembers(): MutableList<ChatMember> = selectedMembers

    override fun getItemCount(): Int = members.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(GroupMemberItemView(context))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val view = holder.itemView as GroupMemberItemView
        val member = members[position]
        view.configure(member, selectedMembers.contains(member))
        view.setOnClickListener {
            val current = holder.adapterPosition
            if (current != RecyclerView.NO_POSITION) selectionListener?.onItemChecked(current, view)
        }
    }
}
