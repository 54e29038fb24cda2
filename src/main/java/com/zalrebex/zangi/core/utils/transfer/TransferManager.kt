package com.zalrebex.zangi.core.utils.transfer

import com.zalrebex.zangi.core.utils.compress.CompressTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs the video compressions before upload, one at a time, and cancels them by id.
 */
class TransferManager private constructor() {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val tasks = ConcurrentHashMap<String, CompressTask>()
    private val queued = ConcurrentHashMap<CompressTask, String>()
    private val nextId = AtomicLong()

    /** Queues the task for the file at path; it runs once started. */
    fun addTask(task: CompressTask, path: String?) {
        if (task.inputPath == null) {
            task.inputPath = path
        }
        queued[task] = path ?: ""
    }

    fun createTaskId(task: CompressTask): String {
        val id = task.message?.msgId ?: ("compress_" + nextId.incrementAndGet())
        tasks[id] = task
        return id
    }

    fun start(task: CompressTask) {
        queued.remove(task)
        executor.execute {
            try {
                task.run()
            } finally {
                task.taskId?.let { tasks.remove(it) }
            }
        }
    }

    /** Cancels the compression of that id, if one is queued or running. */
    fun cancel(id: String?) {
        if (id == null) {
            return
        }
        tasks.remove(id)?.let {
            queued.remove(it)
            it.cancel()
        }
    }

    fun cancelTransfer(id: String?) = cancel(id)

    companion object {
        private val instance = TransferManager()

        @JvmStatic
        fun getInstance(): TransferManager = instance
    }
}
