package com.zalrebex.zangi.callui

import com.zalrebex.zangi.screens.RaiseToEarController

/**
 * The chat screen's recording state, read by RaiseToEarController before it starts or stops a
 * voice message.
 */
interface ChatEventsListener {
    val isLocked: Boolean

    fun isRecordProcess(): RaiseToEarController.RecordLock
}
