/*
 * Adapter subclass that adds nothing to RoomMembersAdapter's behavior.
 */
package com.zalrebex.zangi.screens.sms.groupchat

class DefaultRoomMembersAdapter(delegate: RoomMembersDelegate, itemInfo: List<RoomMemberItem>): RoomMembersAdapter(delegate, itemInfo)
