package com.zalrebex.zangi.core.pending

object PendingQueueConfig {
    val queueName = "PendingQueue"
    /**
     * Only this object can change the flag; everywhere else it is read-only.
     */
    var isEnabled = true
        private set
}
