package com.zalrebex.zangi.core.calc

/**
 * Told when a message bubble's delivery state changes, to redraw its status.
 */
interface StatusListener {
    fun updateStatus()
}
