/*
 * Creates the manager's timer under timerSyncObj only when none exists, running a RefreshTimerTask
 * at once and then every 1000 ms.
 */
package com.zalrebex.zangi.core.FileWorker

import java.util.Timer

internal object RefreshTimerAction: () -> Unit {
    override fun invoke() {
        synchronized(ZFileWorkerManager.timerSyncObj) {
            if (ZFileWorkerManager.timer == null) {
                ZFileWorkerManager.timer = Timer()
                ZFileWorkerManager.timer?.schedule(RefreshTimerTask(), 0L, 1000L)
            }
        }
    }

}
