package com.zalrebex.zangi.screens.groupcall

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.sms.ChatMember

/**
 * Works out how the in-call grid changed between two member lists. Newcomers are marked to rise
 * from the bottom and moved members to slide to their new cell (InCallAnimatedAdapter plays the
 * marks when it binds); commit then hands the row changes to the grid's adapter, refresh rebinds
 * every row instead.
 */
object InCallMembersDiffer {

    @JvmStatic
    val instance: InCallMembersDiffer
        get() = this

    private var pending: DiffUtil.DiffResult? = null
    private var recyclerView: RecyclerView? = null

    /**
     * fromIndex is the first cell that changed; members before it keep their place.
     */
    fun animateChanges(oldMembers: List<ChatMember>, newMembers: List<ChatMember>, rv: RecyclerView?, fromIndex: Int) {
        recyclerView = rv
        for ((newIndex, member) in newMembers.withIndex()) {
            val oldIndex = oldMembers.indexOfFirst { it.memberJid == member.memberJid }
            member.animType = when {
                oldIndex == -1 -> ChatMember.AnimationType.BOTTOM_ANIMATION
                newIndex < fromIndex || newIndex == oldIndex -> member.animType
                newIndex < oldIndex -> ChatMember.AnimationType.LEFT_ANIMATION
                else -> ChatMember.AnimationType.RIGHT_ANIMATION
            }
        }
        pending = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldMembers.size

            override fun getNewListSize() = newMembers.size

            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                oldMembers[oldPosition].memberJid == newMembers[newPosition].memberJid

            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                areItemsTheSame(oldPosition, newPosition) && oldPosition == newPosition &&
                        oldMembers[oldPosition].callState == newMembers[newPosition].callState
        })
    }

    fun commit() {
        val adapter = recyclerView?.adapter
        if (adapter != null) pending?.dispatchUpdatesTo(adapter)
        pending = null
    }

    fun refresh() {
        recyclerView?.adapter?.notifyDataSetChanged()
        pending = null
    }
}
