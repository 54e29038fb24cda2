package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.filemanager.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import java.util.Timer
import kotlin.concurrent.schedule

internal const val TAG = "FileWorker"

/**
 * What a worker tells the one that started it: where the file is, how far the transfer got, and
 * how it ended.
 */
interface FileWorkerEvent {
    fun getFileUrl(completion: (String?) -> Unit)

    fun progress(length: Int, treatmentBytes: Int)

    fun addProgress(listener: (String, Int, Int) -> Unit)

    fun partTransferComplete(part: FileWorkerPart)

    fun faildPart()

    fun faild()

    fun finish()
}

/**
 * Moves one file to or from the server in parts. Each part gets a signed server path first (through
 * the engine, or over HTTP when that fails), then at most as many parts run at once as the
 * transaction controller grants. A failing part is retried a few times, with fewer connections,
 * before the whole worker fails.
 */
abstract class FileWorker : IFileWorkerTransaction {
    lateinit var user: FileWorkerUser
    var option = FileWorkerOption()
    var event: FileWorkerEvent? = null
    var state: FileWorkerState = FileWorkerState.none
    var error: FileWorkerError = FileWorkerError.none
    val parts = ArrayList<FileWorkerPart>()
    var filePath: String? = null
    var data: ByteArray? = null

    /**
     * Size of the whole file in bytes.
     */
    var length: Int = 0

    /**
     * Number of parts.
     */
    var count: Int = 1
    var isPrepared = false
    var preparedInProgress = false
    var partNumberForDownload = -1
    var notFoundPart = -1
    var spoildPartNumber = -1
    var isStopTransfer = false

    private var retryCount = MAX_RETRY_COUNT
    private var connectionsMaxCount = FileWorkerOption.fileTransferConnectionsCount
    private var signing = false

    /**
     * The state a part has once it may be transferred (and is signed): ready for a download, cut
     * and encrypted for an upload.
     */
    protected open val partReadyState: FileWorkerState = FileWorkerState.readyForDownload

    val id: String
        @JvmName("workerId") get() = user.id

    /**
     * Bytes transferred over all parts.
     */
    val treatmentBytes: Int
        get() = parts.sumOf { it.progess }

    val isAllPartReadyForDownload: Boolean
        get() = parts.isNotEmpty() && parts.none { it.state == FileWorkerState.none }

    override fun getId(): String = user.id

    override fun getTransactionsCount(): Int {
        return parts.count { it.state != FileWorkerState.saved && it.state != FileWorkerState.finish }.coerceAtLeast(1)
    }

    override fun getMaxTransactionsCount(): Int = connectionsMaxCount

    override fun startTransaction() {
        startTransferParts()
    }

    abstract fun sendRequest(part: FileWorkerPart)

    abstract fun startTransferParts()

    abstract fun getHttpRequest(paths: ArrayList<String>): RequestService?

    abstract fun getRequest(paths: ArrayList<String>): RequestService?

    open fun prepare() {
        error = FileWorkerError.none
        isStopTransfer = false
        retryCount = MAX_RETRY_COUNT
    }

    open fun start() {
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) return
        startTransferParts()
    }

    open fun restart() {
        startTransferParts()
    }

    open fun cancel() {
        state = FileWorkerState.cancel
        error = FileWorkerError.none
        event?.faild()
    }

    open fun finish() {
        event?.finish()
    }

    /**
     * Fails the worker once: its requests stop, it gives up its connections and its owner is told.
     */
    open fun faild(error: FileWorkerError) {
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) return
        Logger.error(TAG, "worker $id failed: $error")
        this.error = error
        state = FileWorkerState.faild
        for (part in parts) {
            part.downloadRequest?.cancelRequest()
        }
        FileWorkerTransactionController.removeWorker(this)
        event?.faild()
    }

    open fun makePartsToReadyForDownload() {
        for (i in 0 until parts.size) {
            makePartToReadyForDownload(i)
        }
    }

    fun makePartToReadyForDownload(number: Int) {
        val part = parts.getOrNull(number) ?: return
        if (part.state == FileWorkerState.none || part.state == FileWorkerState.faild) {
            part.state = partReadyState
            FileWorkerDao.update(part)
        }
    }

    /**
     * A file sent in several parts keeps each part under its own key beside the file's path; a
     * single part is the file itself.
     */
    fun getPartKey(remotePath: String, name: String): String {
        return if (option.isPartsEnable && count > 1) "$remotePath/$name" else remotePath
    }

    fun setConnectionsMaxCount() {
        connectionsMaxCount = if (option.isPartsEnable) option.fileTransferConnectionsCount else 1
    }

    /**
     * True while fewer parts run than this worker may run and the controller grants.
     */
    fun canSendRequest(): Boolean {
        val running = parts.count { it.state == FileWorkerState.inProgress }
        val granted = FileWorkerTransactionController.getFreeTransactionsCountForWorker(id)
        return running < minOf(connectionsMaxCount, granted)
    }

    /**
     * Asks for the signed server paths of the parts that may go and have none; parts reset to
     * none up to partNumberForDownload become ready again. Done, the transfer goes on.
     */
    fun getSignUrls() {
        val unsigned = synchronized(FileWorkerStatic.getSyncObj(id)) {
            if (signing) return
            parts.filter {
                it.serverPath == null && (it.state == partReadyState ||
                        (it.state == FileWorkerState.none && it.number <= partNumberForDownload))
            }.also { if (it.isNotEmpty()) signing = true }
        }
        if (unsigned.isEmpty()) return
        val keys = ArrayList(unsigned.map { it.key })
        val request = getRequest(keys)
        if (request == null) {
            signing = false
            return
        }
        request.sendRequestAsync { response, error, _ ->
            if (error != null) {
                val httpRequest = getHttpRequest(keys)
                if (httpRequest == null) {
                    signing = false
                    decrementMaxCountOrRetryCount()
                    return@sendRequestAsync
                }
                httpRequest.sendRequestAsync { httpResponse, httpError, _ ->
                    signing = false
                    if (httpError != null) decrementMaxCountOrRetryCount() else onSignUrls(unsigned, httpResponse)
                }
            } else {
                signing = false
                onSignUrls(unsigned, response)
            }
        }
    }

    private fun onSignUrls(unsigned: List<FileWorkerPart>, response: Any?) {
        val urls = response as? List<*>
        if (urls == null || urls.size != unsigned.size) {
            Logger.error(TAG, "signed paths do not match the parts id = $id")
            decrementMaxCountOrRetryCount()
            return
        }
        synchronized(FileWorkerStatic.getSyncObj(id)) {
            for (i in unsigned.indices) {
                val part = unsigned[i]
                part.serverPath = urls[i] as? String
                if (part.state == FileWorkerState.none) part.state = partReadyState
                FileWorkerDao.update(part)
            }
        }
        restart()
    }

    /**
     * After a failed request the worker first runs fewer parts at once, then retries a second
     * later, and fails once its retries are used up.
     */
    fun decrementMaxCountOrRetryCount() {
        if (connectionsMaxCount > 1) {
            connectionsMaxCount--
            restart()
            return
        }
        retryCount--
        if (retryCount < 0) {
            faild(FileWorkerError.request)
        } else {
            val timer = Timer()
            timer.schedule(RETRY_DELAY) {
                timer.cancel()
                restart()
            }
        }
    }

    /**
     * A part whose signed path may have expired is signed again, while retries are left.
     */
    fun resendServerRequestIfNeeded(part: FileWorkerPart): Boolean {
        if (retryCount <= 0 || part.serverPath == null) return false
        retryCount--
        part.serverPath = null
        part.state = partReadyState
        part.downloadRequest = null
        FileWorkerDao.update(part)
        FileWorkerTransactionController.removeTransaction(id)
        getSignUrls()
        return true
    }

    fun removePartFile(part: FileWorkerPart) {
        FileUtils.removeFile(part.filePath)
    }

    /**
     * Stops the requests that still run and gives the connections back.
     */
    fun onCancel() {
        for (part in parts) {
            part.downloadRequest?.cancelRequest()
        }
        FileWorkerTransactionController.removeWorker(this)
    }

    fun removeAllParts() {
        synchronized(FileWorkerStatic.getSyncObj(id)) {
            for (part in parts) {
                removePartFile(part)
                FileWorkerDao.delete(part.key)
            }
            parts.clear()
        }
    }

    companion object {
        private const val MAX_RETRY_COUNT = 3
        private const val RETRY_DELAY = 1000L
    }
}
