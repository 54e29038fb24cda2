/*
 * Copies a new member list into a shared list while holding a single lock, then tells the
 * RecyclerView adapter what to redraw. It does a full refresh when the list is null or its size
 * changed. Otherwise it refreshes a range that starts at the first changed index.
 */
package com.zalrebex.zangi.screens.groupcall

import androidx.recyclerview.widget.RecyclerView

object MembersListUpdater {
    private val lock = Object()

    fun updateMembersList(list: MutableList<MemberListItem>?, newList: List<MemberListItem>, view: RecyclerView?) {
        synchronized(lock) {
            list?.let {
                // This start is used when no pair of items compares as exactly 1. For example, two
                // identical lists of five items lead to notifyItemRangeChanged(2, 5).
                var position = 2
                // Stop at the first index where the old item compares as changed against the new one
                run loop@{
                    newList.forEachIndexed { index, appendItem ->
                        it.forEachIndexed { itemIndex, item ->
                            if ((index == itemIndex) && (item.compareTo(appendItem) == 1)) {
                                position = index
                                return@loop
                            }
                        }
                    }
                }

                val oldSize = it.size
                it.clear()
                it.addAll(newList)
                if (oldSize != newList.size) {
                    view?.adapter?.notifyDataSetChanged()
                } else {
                    view?.adapter?.notifyItemRangeChanged(position, newList.size)
                }

            } ?: run {
                view?.adapter?.notifyDataSetChanged()
            }
        }
    }
}
