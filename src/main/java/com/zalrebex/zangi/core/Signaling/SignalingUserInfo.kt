package com.zalrebex.zangi.core.Signaling

/**
 * The online status of one user, an entry of the status list.
 */
class SignalingUserInfo : SignalingBase()
