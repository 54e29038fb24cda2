package com.zalrebex.zangi.core.services.impl

/**
 * Both methods synchronize on this instance, one monitor per object: release waits for the
 * answer, up to timeoutMillis, and acquire wakes it once the answer is stored.
 */
@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
class SyncMonitor {
    var sessionId: String? = null
    private val timeoutMillis: Long = 20000L

    fun acquire() {
        synchronized(this) {
            (this as Object).notifyAll()
        }
    }

    fun release() {
        synchronized(this) {
            val end = System.currentTimeMillis() + timeoutMillis
            while (sessionId == null && System.currentTimeMillis() < end) {
                (this as Object).wait(end - System.currentTimeMillis())
            }
        }
    }
}
