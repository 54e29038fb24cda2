package com.zalrebex.zangi.core.Signaling

/**
 * A chat message as the signalling channel delivers it. An edit (msgType "EDITE_MSG") names the
 * message it changes in rel.
 */
class SignalingMessage : SignalingBase() {
    var msgId: String? = null
    var rel: String? = null
    var msgType: String? = null
    var msg: String? = null
    var msgInfo: String? = null
    var time: Long = 0
    var isEdit: Boolean = false
}
