package com.zalrebex.zangi.core.services.impl

/**
 * Both methods synchronize on this instance, one monitor per object.
 */
class SyncMonitor {
    var sessionId: String? = null
    private val timeoutMillis: Long = 20000L

    fun acquire() {
        synchronized(this) {
        }
    }

    fun release() {
        synchronized(this) {
        }
    }
}
