/*
 * Lists the two member categories, IG_ADMINS_MEMBER and ROOM_MEMBER.
 */
package com.zalrebex.zangi.screens.sms.groupchat

enum class RoomMemberType {
    IG_ADMINS_MEMBER,
    ROOM_MEMBER
}
