package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.utils.runOnMainThread

/**
 * The progress of one transfer and the view showing it; each change is shown on the main thread.
 */
class FileTransferManagerProgress {
    var model: FileTransferManagerProgressModel? = null

    var progress: Double = 0.0
        set(value) {
            field = value
            val current = model ?: return
            runOnMainThread { current.onProgressChanged(value) }
        }

    fun set_progress(value: Double) {
        progress = value
    }
}
