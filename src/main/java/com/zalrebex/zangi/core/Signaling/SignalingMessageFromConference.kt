package com.zalrebex.zangi.core.Signaling

/**
 * A group call event, as the conference part of the signalling event delivers it.
 */
class SignalingMessageFromConference : SignalingBase() {
    /** The member the event is about. */
    var member: String? = null
    /** "1" muted, "0" not. */
    var mute: String? = null
}
