package com.zalrebex.zangi.core.Signaling

/**
 * A delivery or seen status of a message, as the signalling channel delivers it.
 */
class SignalingStatus : SignalingBase()
