/*
 * Compresses media before transfer. Images go straight to FileUtils. Videos run a CompressTask
 * through TransferManager while the calling thread blocks until the task's listener reports back.
 * The video path returned is the compressed file on success, the original input on failure, and
 * null on cancel, on timeout, or when the worker has failed or been cancelled in the meantime.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.IncomingMessageHandler
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.compress.CompressTask
import com.zalrebex.zangi.core.utils.transfer.TransferManager

import java.io.File
import java.io.IOException

object FileTransferCompress {

    /**
     * Stops a running task by the id TransferManager assigned to it.
     */
    fun cancelVideoCompress(id: String) {
        TransferManager.getInstance().cancel(id)
    }

    @Throws(IOException::class)
    fun compressImage(message: ZangiMessage, model: FileTransferBean): String {
        // A photo has no file name: its copy is named after the message, as getTmpCompressFilePath names it.
        val fileName = message.fileName ?: File(message.tmpCompressFilePath).name
        return FileUtils.compressFile(MainApplication.getAppContext(), message, fileName, model.fileUrl)
    }

    fun compressVideoAndChangeMessageStatusToCompress(worker: FileWorker, m: String, message: ZangiMessage): String? {
        message.changeTransferStatus(MessageTransferStatus.transferCompress)
        IncomingMessageHandler.removeMessage(message)
        var path: String? = null
        // The done flag lets the waiting thread skip wait() when a listener has already fired, so
        // an early notify is not lost.
        val lock = Object()
        var done = false
        val h = CompressTask()
        h.outputPath = message.tmpCompressFilePath
        h.inputPath = m
        h.message = message
        h.setListener(object : CompressTask.TransferRequestListener {
            // Cancel leaves path null, so the caller gets null.
            override fun onCancel() {
                synchronized(lock) {
                    done = true
                    lock.notify()
                }
            }

            // Compression failure falls back to the uncompressed input and records that file's
            // length as the message size.
            override fun onFail() {
                path = m
                message.fileSize = File(m).length()
                synchronized(lock) {
                    done = true
                    lock.notify()
                }
            }

            override fun onFinish() {
                path = message.tmpCompressFilePath
                message.fileSize = File(path!!).length()
                synchronized(lock) {
                    done = true
                    lock.notify()
                }
            }
        })
        // The task is registered under the input path, then given an id, and only then started.
        TransferManager.getInstance().addTask(h, m)
        h.taskId = TransferManager.getInstance().createTaskId(h)
        TransferManager.getInstance().start(h)
        // blocks until the listener above reports the compress result
        synchronized(lock) {
            // If the timeout passes with no callback, path is still null.
            if (!done) lock.wait(45000000L)
        }
        // A failed or cancelled worker discards the result, even when compression itself finished.
        if (worker.state == FileWorkerState.faild || worker.state == FileWorkerState.cancel) {
            path = null
            Logger.error(TAG, "faild from compress put path to null " + worker.id)
        }
        return path
    }
}
