package com.zalrebex.zangi

/**
 * Run on the executor for each ringer mode change broadcast.
 */
object AudioStateResetTask : Runnable {
    override fun run() {
        // Mode is set to -1 before reset is called.
        NotificationHelper.getInstance().audioState.mode = -1
        NotificationHelper.getInstance().audioState.reset()
    }

}
