package com.zalrebex.zangi.core.pending

/**
 * Told when pending signalling may be sent again: on each tick of the flush timer while
 * messages wait.
 */
interface ConnectionListener {
    fun onConnectionChanged()
}
