package com.zalrebex.zangi.core.FileWorker

/**
 * State of a file worker and of each of its parts. The part table stores the name.
 */
enum class FileWorkerState {
    none,
    readyForDownload,
    inProgress,
    encrypted,
    finish,
    saved,
    faild,
    cancel
}
