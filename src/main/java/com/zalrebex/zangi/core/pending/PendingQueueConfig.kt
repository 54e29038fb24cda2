package com.zalrebex.zangi.core.pending

val queueName = "PendingQueue"
/**
 * Only this file can change the flag; everywhere else it is read-only.
 */
var isEnabled = true
    private set
