package com.zalrebex.zangi.core.FileWorker

/**
 * A view that shows the progress of a transfer, from 0.0 to 1.0.
 */
interface FileTransferManagerProgressModel {
    fun onProgressChanged(progress: Double)
}
