package com.zalrebex.zangi.core.Signaling

/**
 * The online status of a user, as the signalling channel delivers it.
 */
class SignalingUserStatus : SignalingBase()
