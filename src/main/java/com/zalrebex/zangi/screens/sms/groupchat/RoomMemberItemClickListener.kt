/*
 * Row click callback giving the adapter position and the clicked row view.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomMemberItemClickListener {
    fun onItemClicked(position: Int,item: RoomMembersAdapterItem)
}
