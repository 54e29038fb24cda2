package com.zalrebex.zangi.core.Signaling

import com.zalrebex.zangi.core.model.sms.ChatMember

/**
 * A group as the server describes it: its uid and name, its members, and who may administer,
 * add members, rename it or change its avatar (as AdminState / MemberConfigeState values).
 */
class SignalingGroupInfo : SignalingBase() {
    var roomUid: String? = null
    var roomName: String? = null
    var members: ArrayList<ChatMember>? = null
    var allAdmins: Int = 0
    var memberAddMember: Int = 0
    var memberEditName: Int = 0
    var memberEditAvatar: Int = 0
}
