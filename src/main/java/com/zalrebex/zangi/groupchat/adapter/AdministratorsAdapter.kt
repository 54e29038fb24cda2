/*
 * Binds a mutable list of ChatMember entries to IGAdministratorsItemView rows, passing each row
 * the editable flag, group id and screen type. A row's dot button reports its current position,
 * member and button view to an optional AdministratorsClickListener. Callers change members
 * themselves and then call removeItem or scrollToMember to refresh rows.
 */
package com.zalrebex.zangi.groupchat.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.iGospel.components.IGAdministratorsItemView
import com.zalrebex.zangi.iGospel.fragments.ChannelMembersFragment
import com.zalrebex.zangi.items.ItemViewHolder

 class AdministratorsAdapter(
    private val context: Context,
    list: MutableList<ChatMember>,
    private var isEditable: Boolean = true,
    private val groupId: Int?,
    private val itemListener: ChannelMembersFragment.MembersScreenType?
) : RecyclerView.Adapter<ItemViewHolder>() {
    var listener: AdministratorsClickListener? = null
    /**
     * Public and reassignable; removeItem and scrollToMember act on whatever list it holds at the
     * time.
     */
    var members = list

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val item = IGAdministratorsItemView(context)
        item.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        return ItemViewHolder(item)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = holder.itemView as IGAdministratorsItemView
        item.configure(members[position], isEditable, groupId, itemListener)
        item.dotButton?.let {
            it.setOnClickListener {
                // The position is read when the tap happens, not captured at bind time, so it
                // stays correct after earlier rows are removed; NO_POSITION means the holder is no
                // longer tied to a row, and the tap is dropped.
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    listener?.onDotButtonClicked(pos, members[pos], item.dotButton!!)
                }
            }
        }
    }

     // Refreshes every row whose member matches the given number or JID
     fun scrollToMember(number: String) {
         // Notifications are posted to the main handler rather than issued directly, so matching
         // rows are redrawn on the main thread whichever thread calls this.
         for (i in 0 until members.size) {
            if (members[i].number == number || members[i].memberJid == number) {
                MainApplication.getMainHandler().post {
                    notifyItemChanged(i)
                }
            }
        }
    }

    /** Redraws the list after the member at position has been taken out of members. */
    fun removeItem(position: Int) {
        notifyItemRemoved(position)
    }

    override fun getItemCount(): Int = members.size
}
