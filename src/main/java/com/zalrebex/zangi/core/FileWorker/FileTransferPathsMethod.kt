package com.zalrebex.zangi.core.FileWorker

/**
 * What the signed transfer paths are asked for; value is what the engine expects.
 */
enum class FileTransferPathsMethod(val value: Int) {
    get(0),
    put(1),
    delete(2)
}
