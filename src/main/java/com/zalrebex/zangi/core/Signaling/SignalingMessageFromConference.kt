package com.zalrebex.zangi.core.Signaling

/**
 * A group call event, as the conference part of the signalling event delivers it.
 */
class SignalingMessageFromConference : SignalingBase()
