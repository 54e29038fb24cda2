package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.filemanager.FileUtils

/**
 * Helpers the workers share: one lock object per worker id, and file sizes.
 */
object FileWorkerStatic {
    private val syncObjects = HashMap<String, Any>()

    @Synchronized
    fun getSyncObj(id: String): Any {
        return syncObjects.getOrPut(id) { Any() }
    }

    /**
     * Size of the file at path in bytes; null for a null path, 0 for a missing file.
     */
    fun getFileLenght(path: String?): Long? {
        return FileUtils.getFileSize(path)
    }
}
