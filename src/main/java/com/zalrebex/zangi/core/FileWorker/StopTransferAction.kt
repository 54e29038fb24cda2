/*
 * Runs the manager's idle-timeout stop of transfers; onTimerFired posts it to a background thread.
 */
package com.zalrebex.zangi.core.FileWorker

internal object StopTransferAction: () -> Unit {
    override fun invoke() {
        ZFileWorkerManager.stopTransferFromTimer()
    }

}
