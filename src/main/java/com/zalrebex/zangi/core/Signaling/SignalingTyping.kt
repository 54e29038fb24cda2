package com.zalrebex.zangi.core.Signaling

/**
 * Typing state of a user; is_group is non-zero when the typing happens in the group groupId.
 */
class SignalingTyping : SignalingBase() {
    var from: String? = null
    var email: String? = null
    var groupId: String? = null
    var is_group: Int = 0
}
