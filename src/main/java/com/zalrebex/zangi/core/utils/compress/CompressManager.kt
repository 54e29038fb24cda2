package com.zalrebex.zangi.core.utils.compress

import com.zalrebex.zangi.core.utils.transfer.TransferManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Compresses the videos that are sent, through TransferManager's queue.
 */
class CompressManager private constructor() {

    /** The tasks made by createTask, until they are submitted. */
    private val tasks = ConcurrentHashMap<EntryCompress, CompressTask>()

    /**
     * Measures the file: originalSize is its length, compressedSize what its video and audio
     * tracks alone take; both are equal when it can't be read, and then it is sent as it is.
     */
    fun registerTask(entry: EntryCompress, path: String?) {
        val length = if (path != null) File(path).length() else 0L
        entry.originalSize = length
        entry.compressedSize = path?.let { CompressTask.mediaTracksSize(it) } ?: length
    }

    /** The handle the entry's compression is cancelled by. */
    fun createTask(entry: EntryCompress): String {
        val task = taskOf(entry)
        TransferManager.getInstance().addTask(task, entry.filePath)
        return TransferManager.getInstance().createTaskId(task).also { task.taskId = it }
    }

    fun submitTask(entry: EntryCompress) {
        val task = tasks.remove(entry) ?: taskOf(entry).also {
            TransferManager.getInstance().addTask(it, entry.filePath)
            it.taskId = TransferManager.getInstance().createTaskId(it)
        }
        entry.taskHandle = task.taskId
        task.setListener(entry.listener)
        TransferManager.getInstance().start(task)
    }

    private fun taskOf(entry: EntryCompress): CompressTask {
        val task = CompressTask()
        task.inputPath = entry.filePath
        task.outputPath = entry.tmpFilePath
        task.message = entry.message
        tasks[entry] = task
        return task
    }

    companion object {
        private val instance = CompressManager()

        @JvmStatic
        fun getInstance(): CompressManager = instance
    }
}
