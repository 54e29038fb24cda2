package com.zalrebex.zangi.core.FileWorker

import java.util.TimerTask

/**
 * The tick of the transfer timeout timer.
 */
internal class RefreshTimerTask : TimerTask() {
    override fun run() {
        ZFileWorkerManager.onTimerFired()
    }
}
