/*
 * Receives member selection and loading changes relayed by RoomMembersAdapter.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomMembersDelegate {
    fun onMemberSelected(position: Int,item: RoomMemberItem)
    fun setLoading(checked: Boolean)
}
