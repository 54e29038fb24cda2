/*
 * An upload begins in start, which asks the event for the file to send, builds or reloads the
 * parts and hands over to the cutter. startTransferParts then does the sending. It has unsigned
 * ready parts signed on a background thread, and it sends signed parts while canSendRequest
 * allows. Each part that succeeds is stored as finished and loses its temp file, the next part is
 * cut, and startTransferParts runs again until every part is finished. Changes to parts are made
 * under the per-id lock, while reTransferParts has its own lock.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.filemanager.IntPair
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.runOnBackgroundThread
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends a file (or in-memory data) to the server: the cutter writes each part, encrypted when
 * security is on, to its temp file; each cut part is signed and sent with a PUT, and the next
 * part is cut as one is done.
 */
class FileUploadWorker : FileWorker() {
    /**
     * The worker link set in init is weak, so the cutter does not keep the worker alive.
     */
    private val cutter = FileWorkerCuter()
    /**
     * These are the numbers of parts whose temp file was missing after a failed upload and that
     * must be cut again. A number leaves the set once its part is uploaded.
     */
    private val reTransferParts = HashSet<Int>()

    /**
     * Because a part is ready once encrypted, getSignUrls signs parts as soon as the cutter has
     * written them.
     */
    override val partReadyState: FileWorkerState
        get() = FileWorkerState.encrypted

    init {
        cutter.worker = WeakReference(this)
    }

    fun isPartNumberExistInReTransferArray(number: Int): Boolean {
        return synchronized(reTransferParts) { reTransferParts.contains(number) }
    }

    /**
     * Drops the parts, so the next start cuts the file again.
     */
    fun reset() {
        removeAllParts()
        synchronized(reTransferParts) { reTransferParts.clear() }
        // With isPrepared false, the next start or prepare builds the parts again.
        isPrepared = false
    }

    private fun createParts() {
        // A missing file reads as size 0, which still gives one part with range (0, 0).
        val size = data?.size ?: File(filePath ?: "").length().toInt()
        length = size
        // Example: with part size P and a size of 2.5P, count is 3 and the ranges are (0,P),
        // (P,2P) and (2P,2.5P).
        count = if (option.isPartsEnable) maxOf(1, (size + FileWorkerOption.partSize - 1) / FileWorkerOption.partSize) else 1
        synchronized(FileWorkerStatic.getSyncObj(id)) {
            parts.clear()
            for (i in 0 until count) {
                var part = FileWorkerPart()
                part.number = i
                // Setting the key also fixes the part's temp file path, which the next line's
                // folder is made for.
                part.key = getPartKey(user.remotePath, part.name)
                File(part.filePath).parentFile?.mkdirs()
                part.range = if (option.isPartsEnable) IntPair(i * FileWorkerOption.partSize, minOf((i + 1) * FileWorkerOption.partSize, size)) else IntPair(0, size)
                part.chunkLength = part.range.second - part.range.first
                part.fileSizeForTransfer = part.chunkLength
                // A part stored by an earlier run of this transfer keeps its state.
                FileWorkerDao.insert(part)?.let { part = it }
                // A part stored while in progress was cut off mid-send, so it is sent again. A
                // stored finished part counts in full, so treatmentBytes starts at the right
                // total.
                if (part.state == FileWorkerState.inProgress) part.state = FileWorkerState.encrypted
                if (part.state == FileWorkerState.finish) part.progess = part.fileSizeForTransfer
                parts.add(part)
            }
        }
        isPrepared = true
    }

    override fun prepare() {
        super.prepare()
        // A failed or cancelled worker is set back to none here, so start no longer refuses it.
        state = FileWorkerState.none
        if (!isPrepared && (data != null || filePath != null)) {
            createParts()
        }
    }

    override fun start() {
        // A worker that only saves never uploads.
        if (option.onlySave || state == FileWorkerState.faild || state == FileWorkerState.cancel) return
        setConnectionsMaxCount()
        event?.getFileUrl { url ->
            if (data == null) {
                // In-memory data ignores the url; only a file upload needs one.
                if (url == null) {
                    faild(FileWorkerError.filePath)
                    return@getFileUrl
                }
                // A compressed copy replaces the file the parts were cut from.
                if (url != filePath) {
                    // reset drops the old cut's stored parts and temp files, so createParts below
                    // cuts the new file.
                    reset()
                    filePath = url
                }
            }
            if (!isPrepared || parts.isEmpty()) createParts()
            cutter.cut()
        }
    }

    /**
     * Parts waiting to be cut again are cut first; the cutter then goes on with the transfer.
     */
    override fun restart() {
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) return
        if (parts.any { it.state == FileWorkerState.none }) cutter.cut() else startTransferParts()
    }

    override fun cancel() {
        // Parts sending at this moment see cancel at their next buffer and stop. The owner hears
        // of it through faild, just as for a failure.
        state = FileWorkerState.cancel
        error = FileWorkerError.none
        onCancel()
        event?.faild()
    }

    override fun finish() {
        for (part in parts) {
            // Finished parts are dropped from the store, so a later run of the same id starts
            // fresh.
            FileWorkerDao.delete(part.key)
            removePartFile(part)
        }
        event?.finish()
    }

    override fun getRequest(paths: ArrayList<String>): RequestService? {
        // getHttpRequest gives null, so a failed signing goes straight to
        // decrementMaxCountOrRetryCount.
        return GetFileTransferPaths(urls = paths, bucket = user.bucket, method = FileTransferPathsMethod.put)
    }

    override fun getHttpRequest(paths: ArrayList<String>): RequestService? {
        return null
    }

    override fun startTransferParts() {
        // The check that a part is encrypted and its switch to inProgress happen under the per-id
        // lock. Threads ending parts at the same moment therefore cannot send one part twice.
        synchronized(FileWorkerStatic.getSyncObj(id)) {
            if (state == FileWorkerState.faild || state == FileWorkerState.cancel) return
            // The isNotEmpty check keeps an empty list, for which all() is true, from counting as
            // finished.
            if (parts.isNotEmpty() && parts.all { it.state == FileWorkerState.finish }) {
                FileWorkerTransactionController.removeWorker(this)
                state = FileWorkerState.finish
                finish()
                return
            }
            if (parts.any { it.state == FileWorkerState.encrypted && it.serverPath == null }) {
                // getSignUrls sends nothing while a signing request is still out.
                runOnBackgroundThread { getSignUrls() }
            }
            // A prepare-only worker is never registered with the transaction controller.
            if (!option.onlyForPrepare) {
                FileWorkerTransactionController.addWorker(this)
            }
            for (part in parts) {
                if (part.state != FileWorkerState.encrypted || part.serverPath == null) continue
                // Parts left waiting here go out on a later startTransferParts, after a part ends
                // or when the controller starts a transaction.
                if (!canSendRequest()) return
                // The part is marked inProgress before sending, so canSendRequest counts it.
                part.state = FileWorkerState.inProgress
                sendRequest(part)
            }
        }
    }

    /**
     * Sends the part file to its signed path with a PUT on a background thread.
     */
    override fun sendRequest(part: FileWorkerPart) {
        val serverPath = part.serverPath ?: return
        runOnBackgroundThread {
            var sent = 0
            val start = System.currentTimeMillis()
            var connection: HttpURLConnection? = null
            try {
                val file = File(part.filePath)
                connection = URL(serverPath).openConnection() as HttpURLConnection
                connection.requestMethod = "PUT"
                connection.doOutput = true
                // The Content-Length is the temp file's size on disk.
                connection.setFixedLengthStreamingMode(file.length())
                connection.outputStream.use { output ->
                    FileInputStream(file).use { input ->
                        val buffer = ByteArray(16384)
                        while (true) {
                            // Returning here still runs the finally block, which closes the
                            // connection.
                            if (state == FileWorkerState.faild || state == FileWorkerState.cancel) return@runOnBackgroundThread
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            sent += read
                            part.progess += read
                            // Progress is over the whole file. Example: with length 3000, a
                            // finished part of 1000 and 500 sent of the next, 1500/3000 gives 0.5.
                            event?.progress(length, treatmentBytes)
                        }
                    }
                }
                // The status is read only once the whole body is written. A non-2xx status is
                // thrown, so it takes the same retry path as an I/O error.
                val status = connection.responseCode
                connection.disconnect()
                if (status / 100 != 2) throw IllegalStateException("upload answered $status")
                FileWorkerTransactionController.calculateTransferSpeed(System.currentTimeMillis() - start, sent.toDouble())
                onPartUploaded(part)
            } catch (e: Exception) {
                Logger.error(TAG, "upload of part ${part.number} failed: $e id = $id")
                // Bytes from the failed attempt are taken back out of the part's progress.
                part.progess -= sent
                if (state == FileWorkerState.faild || state == FileWorkerState.cancel) return@runOnBackgroundThread
                // The part is first signed again, since its path may have expired, at the cost of
                // one retry. Only when no retries are left, or it has no path, does it go to
                // onPartUploadError.
                if (resendServerRequestIfNeeded(part)) return@runOnBackgroundThread
                onPartUploadError(part)
            } finally {
                connection?.disconnect()
            }
        }
    }

    private fun onPartUploaded(part: FileWorkerPart) {
        part.state = FileWorkerState.finish
        part.progess = part.fileSizeForTransfer
        // The part is stored as finished before its temp file is deleted, so after a restart
        // createParts finds it done and does not send it again.
        FileWorkerDao.update(part)
        removePartFile(part)
        synchronized(reTransferParts) { reTransferParts.remove(part.number) }
        event?.partTransferComplete(part)
        // The controller's slot is freed before the next cut and send look for room.
        FileWorkerTransactionController.removeTransaction(id)
        // Cutting the next part and then calling startTransferParts either sends what is ready or
        // finishes the worker once every part is done.
        cutter.cutNextPart()
        startTransferParts()
    }

    /**
     * A part whose file is gone is cut again; otherwise it is sent again later.
     */
    private fun onPartUploadError(part: FileWorkerPart) {
        if (File(part.filePath).exists()) {
            part.state = FileWorkerState.encrypted
        } else {
            part.state = FileWorkerState.none
            // Its number goes into the set so the part is cut again; restart cuts parts in state
            // none before sending anything.
            synchronized(reTransferParts) { reTransferParts.add(part.number) }
        }
        FileWorkerDao.update(part)
        FileWorkerTransactionController.removeTransaction(id)
        // This either lowers the connection count and restarts at once, or retries after a delay
        // and fails once the retries run out.
        decrementMaxCountOrRetryCount()
    }
}
