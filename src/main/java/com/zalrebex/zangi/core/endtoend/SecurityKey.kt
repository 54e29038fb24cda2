package com.zalrebex.zangi.core.endtoend

/**
 * The session key kept for one peer, as the native engine returns it from receivingSession.
 */
class SecurityKey
