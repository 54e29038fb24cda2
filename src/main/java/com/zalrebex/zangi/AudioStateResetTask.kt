package com.zalrebex.zangi

/**
 * Run on the executor for each ringer mode change broadcast.
 */
object AudioStateResetTask : Runnable {
    override fun run() {
        // Mode -1 keeps the current audio mode; it is set before reset is called.
        NotificationHelper.getInstance().audioState.setAudioMode(-1)
        NotificationHelper.getInstance().audioState.reset()
    }

}
