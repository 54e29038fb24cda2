/*
 * Row view types, which RoomMembersAdapter compares by each constant's ordinal, 0 or 1.
 */
package com.zalrebex.zangi.screens.sms.groupchat

enum class RoomMemberViewType(value: Int) {
    ADMIN_TYPE(0),
    MEMBER_TYPE(1)
}
