package com.zalrebex.zangi.core.endtoend

/**
 * A peer's end-to-end subscription, as stored for that peer.
 */
class UserSubscription
