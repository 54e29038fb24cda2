/*
 * Downloads one remote file as numbered parts. Each part is streamed into its own part file, then
 * decrypted or copied, and appended in strict order to the target at filePath. start prepares the
 * parts, asks for signed URLs and waits for event.getFileUrl to supply filePath before the base
 * start runs. startTransferParts then sends requests, and the request callbacks feed
 * onDownloadProgress and onDownloadComplete, which calls decryptAndSaveDataToFile. Each part moves
 * through readyForDownload, inProgress, finish and saved, and every change is persisted through
 * FileWorkerDao. The parts list is guarded by the per-id lock from FileWorkerStatic.getSyncObj.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.extensions.string
import com.zalrebex.zangi.core.filemanager.FileUtils
import com.zalrebex.zangi.core.utils.Logger

class FileDownloadWorker : FileWorker() {
    /**
     * Guards only the error handling that follows decryption; it is separate from the per-id lock
     * that guards the parts list.
     */
    private val syncObj: Any = Any()
    private var spoildDecryption = true


    /**
     * A part can be appended only when it is downloaded but not yet saved (finish) and the part
     * before it is already saved. For example, with parts 0 saved, 1 finish and 2 finish, part 1
     * passes and part 2 fails until part 1 is saved.
     */
    private fun canDecryptData(number: Int): Boolean {
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) return false
        val part = this.parts[number]
        if (part.state != FileWorkerState.finish) return false
        if (number != 0) {
            val beforPart = this.parts[number-1]
            if (beforPart.state != FileWorkerState.saved) return false
        }
        return true
    }

    /**
     * Runs after getFileUrl sets filePath; it does nothing while filePath is null.
     */
    private fun createFolderIfNeed() {
        filePath?.let {
            FileUtils.createDirectories(it)
        }
    }

    /**
     * Builds count parts only when the list is empty, under the per-id lock so concurrent callers
     * cannot add them twice. A count of 0 only logs, while a negative count fails the worker.
     */
    private fun createParts() {
        val id = user.id ?: ""
        if (count == 0) {
            Logger.error(TAG, "parts count = 0 id = $id")
            return
        }
        if (count < 0) {
            Logger.error(TAG, "parts count < 0 id = $id")
            faild(FileWorkerError.cunt)
            return
        }
        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            val partCount = parts.count()
            if (partCount <= 0) {
                for (i: Int in 0 until count) {
                    var p = FileWorkerPart()
                    // Numbers parts 0 to count-1 in the order they are added.
                    p.number = parts.count()
                    p.key = getPartKey(user.remotePath, p.name)
                    // A non-null result from the DAO replaces the new part, so its stored state
                    // and fields are used from then on.
                    val dbPart = FileWorkerDao.insert(p)
                    dbPart?.let { p = dbPart }
                    // startTransferParts skips inProgress parts, so a stored inProgress state is
                    // reset here to let the part be requested again.
                    if (p.state == FileWorkerState.inProgress) {
                        p.state = FileWorkerState.readyForDownload
                    }
                    setTreatmentBytes(p)
                    parts.add(p)

                }
                Logger.info(TAG, "parts count ${parts.count()} id = $id")
            }
        }
    }

    /**
     * Walks the parts in order, skips saved ones and stops at the first part that cannot be
     * appended yet. A later completion therefore resumes where this call stopped. Any error is
     * kept in decryptError and handled after the lock is released.
     */
    private fun decryptAndSaveDataToFile() {
        val id = user.id ?: ""
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) {
            faild(FileWorkerError.none); return
        }
        var decryptError: FileTransferDecryptError? = null
        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            for (i: Int in 0 until parts.count()) {

                val part = this.parts[i]
                if (part.state == FileWorkerState.saved) continue
                if (!canDecryptData(i)) {
                    break
                }
                if (option.isPartsEnable || option.securityOn) {
                    try {
                        Logger.info(TAG, "Start decrypt and save part ${part.number} id = $id")
                        val cryptResp = decryptData(part)
                        // Before part 0 is appended, the target file is removed so the new data
                        // does not follow old content.
                        removeAlreadyDownloadedFileIfNeeded(i)
                        filePath?.let {
                            FileUtils.appendToFile(cryptResp, it)
                            part.chunkLength = cryptResp.count()
                            if (part.fileSizeForTransfer <= 0) {
                                part.fileSizeForTransfer = part.chunkLength
                            }
                            part.state = FileWorkerState.saved
                            FileWorkerDao.update(part)
                        } ?: kotlin.run { throw NullPointerException() }

                        Logger.info(TAG, "finish decrypt and save part ${part.number} id = $id")

                    } catch (e: Exception) {
                        // Exceptions other than FileTransferDecryptError count as fileNotFound. A
                        // server-side missing file is handled here: the part is reset to none and
                        // the error is cleared, so no failure is raised below. The next pass then
                        // stops, because this part is no longer saved.
                        decryptError = e as? FileTransferDecryptError ?: FileTransferDecryptError.fileNotFound
                        if (decryptError == FileTransferDecryptError.fileNotFoundInServer) {
                            fileNotFoundFaild(part)
                            removePartFile(part)
                            part.state = FileWorkerState.none
                            FileWorkerDao.update(part)
                            decryptError = null
                        }

                    }
                } else {
                    // With both parts and security off, the whole downloaded part file becomes the
                    // target. chunkLength is then taken from the target's length, falling back to
                    // the old value when the length is null.
                    FileUtils.copyFile(part.filePath, filePath)
                    FileUtils.removeFile(part.filePath)
                    val dataSize = FileWorkerStatic.getFileLenght(filePath)

                    part.chunkLength = dataSize?.toInt() ?: part.chunkLength
                    if (part.fileSizeForTransfer <= 0) {
                        part.fileSizeForTransfer = part.chunkLength
                    }
                    part.state = FileWorkerState.saved
                    FileWorkerDao.update(part)
                }
                // Continues with the next part only while no error is pending.
                decryptError ?: continue
                break
            }
        }

        // A decrypt failure is recovered rather than ending the download. The worker finds the
        // first spoiled part, fails with the decrypt error, then puts state back to none. It
        // resets the parts from the spoiled one onward, recomputes progress and asks for signed
        // URLs again. Any other error fails the worker with notFound.
        synchronized(syncObj) {
            decryptError?.let {
                Logger.error(TAG, "${it.localizedDescription} id = $id")
                if (it == FileTransferDecryptError.decryptFaild) {
                    if (state == FileWorkerState.faild || state == FileWorkerState.cancel) return@synchronized
                    setLastSpoildPartNumber()
                    faild(FileWorkerError.decrypt)
                    state = FileWorkerState.none
                    ressetSpoildParts()
                    refreashTreatmentBytes()
                    getSignUrls()
                } else {
                    faild(FileWorkerError.notFound)
                }
            }
        }


    }

    /**
     * Read errors turn into fileNotFound. When security is off, or CryptManager reports the data
     * as not encrypted, the raw bytes are returned unchanged.
     */
    private fun decryptData(part: FileWorkerPart): ByteArray {
        val path = part.filePath
        var fileData = try {
            FileUtils.readFileBytes(path)
        } catch (e: Exception) {
            Logger.error(TAG, "$e id = ${user.id ?: ""}")
            throw FileTransferDecryptError.fileNotFound
        }
        var enableSecurity = option.securityOn
        if (enableSecurity) {
            Logger.info(TAG, "ex -> decrypt part ${part.number} id = ${this.id}")
            val cryptResp = CryptManager.decryptData(fileData, user.number, false)
            if (cryptResp.isEncryption) {
                if (cryptResp.data != null) {
                    fileData = cryptResp.data as ByteArray
                } else {
                    // Encrypted data that cannot be decrypted is checked as text. Content
                    // containing "xml version" is treated as a server response instead of file
                    // data. Otherwise the user's security key is deleted and decryptFaild is
                    // thrown.
                    val fData = fileData ?: throw NullPointerException()

                    val str = fData.string
                    val valueToCheck = "xml version"
                    if (str != null && str.contains(valueToCheck)) {
                        throw FileTransferDecryptError.fileNotFoundInServer
                    } else {
                        user.number?.let { CryptManager.deleteSecurityKey(it) }
                        throw FileTransferDecryptError.decryptFaild
                    }
                }
            }

        }
        return fileData ?: throw NullPointerException()
    }

    /**
     * Stored part rows are deleted by key before finish checks the total size.
     */
    private fun downloadFinished() {
        Logger.info(TAG, "downloadRequest download completed id = ${user.id ?: ""}")
        for (part in this.parts) {
            FileWorkerDao.delete(part.key)
        }
        finish()
    }

    /**
     * Records which part was missing on the server and notifies the listener.
     */
    private fun fileNotFoundFaild(part: FileWorkerPart) {
        val id = user.id ?: ""
        Logger.info(TAG, "finish fileNotFoundInServer save part ${part.number} id = $id")
        notFoundPart = part.number
        event?.faildPart()
    }

    private fun hasDecryptPart(): Boolean {
        for (part in this.parts) {
            if (part.state == FileWorkerState.saved) {
                return true
            }
        }
        return false
    }

    /**
     * Marks the part as downloaded, persists it and tries to append every part that is now in
     * order. isDownloadFinished runs after that append, so the part just saved is counted.
     * Otherwise more requests are started. The transaction is removed in both cases.
     */
    private fun onDownloadComplete(part: FileWorkerPart) {
        val id = user.id ?: ""
        Logger.info(TAG, "downloadRequest, COMPLETED ${part.name} id = $id")

        part.state = FileWorkerState.finish
        part.progess = part.chunkLength
        part.downloadRequest = null
        FileWorkerDao.update(part)
        decryptAndSaveDataToFile()
        event?.partTransferComplete(part)
        if (isDownloadFinished()) {
            downloadFinished()
        } else {
            startTransferParts()
            Logger.info(TAG, "sendRequest download completed start next part id = $id")
        }

        FileWorkerTransactionController.removeTransaction(this.id)
    }

    /**
     * length is the status value from the stream callback: -1 leaves the state alone, and a
     * positive value sets both sizes of the part. treatmentBytes is added to the part's progress,
     * while the log and the event report the worker-wide totals.
     */
    private fun onDownloadProgress(part: FileWorkerPart, length: Int, treatmentBytes: Int) {
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) {
            part.downloadRequest?.cancelRequest()
            return
        }
        if (length != -1) {
            part.state = FileWorkerState.inProgress
        }
        if (length > 0) {
            part.chunkLength = length
            part.fileSizeForTransfer = length

        }
        part.progess = part.progess + treatmentBytes
        Logger.info(TAG, "download transfer progress length = ${this.length}, treatmentBytes = ${this.treatmentBytes} id = ${user.id}")
        event?.progress(this.length, this.treatmentBytes)
    }

    /**
     * When transfer is stopping, the part and the worker fail. Otherwise the part is re-queued as
     * readyForDownload and the retry counter is decremented.
     */
    private fun onDownloadRequestError(part: FileWorkerPart) {
        if (isStopTransfer) {
            part.state = FileWorkerState.faild
            removePartFile(part)
            faild(FileWorkerError.request)
        } else {
            part.state = FileWorkerState.readyForDownload
            part.downloadRequest = null
            decrementMaxCountOrRetryCount()
        }
        FileWorkerTransactionController.removeTransaction(this.id)
    }

    private fun refreashTreatmentBytes() {

        for (part in parts) {
            setTreatmentBytes(part)
        }
    }

    /**
     * Only part 0 clears the target, since later parts must append to it.
     */
    private fun removeAlreadyDownloadedFileIfNeeded(number: Int) {
        if (number == 0) {
            FileUtils.removeFile(filePath)
        }
    }

    /**
     * Does nothing unless option.isDeleteFileFromServer is set. It collects the part keys, or the
     * single remote path when parts are disabled, and asks for delete paths. It then sends a
     * FileDeleteRequest for each returned path and ignores the responses.
     */
    private fun removeFileFromServer() {
        if (!option.isDeleteFileFromServer) return
        var paths: ArrayList<String> = arrayListOf()
        val filePaths = arrayListOf<String>()
        if (option.isPartsEnable) {
            for (part in this.parts) {
                filePaths.add(part.key)
            }
        } else {
            filePaths.add(user.remotePath)
        }
        paths = filePaths


        when (paths.count()) {
            0 -> {
                Logger.error(TAG, "dont have part"); return
            }
        }
        val deleteReq = getDeleteRequest(paths)

        deleteReq?.sendRequestAsync(completion = { response, error, status ->
            val results = response as? ArrayList<String>
            results?.let {
                // Skips all deletes when the number of returned paths differs from the number
                // requested.
                if (results.count() != paths.count()) return@sendRequestAsync
                for (i: Int in 0 until results.count()) {
                    val remotePath = results[i]
                    val deletePartReq = FileDeleteRequest(remotePath)
                    deletePartReq.sendRequestAsync(completion = { response, error, status ->

                    })
                }
            }
        })

    }

    /**
     * Clears the state and server path of every part from spoildPartNumber onward.
     * startTransferParts skips parts that are none or have no server path, so these parts wait
     * until both change again.
     */
    private fun ressetSpoildParts() {
        for (part in this.parts) {
            if (part.number >= this.spoildPartNumber) {
                part.state = FileWorkerState.none
                part.serverPath = null
                FileWorkerDao.update(part)
            }
        }
    }

    /**
     * Sets the index of the first part after the leading run of saved parts. For saved, saved,
     * finish, the loop leaves 1 and the result is 2. When part 0 is not saved, -1 + 1 gives 0.
     */
    private fun setLastSpoildPartNumber() {
        spoildPartNumber = -1
        for (part in parts) {
            if (part.state == FileWorkerState.saved) {
                spoildPartNumber = part.number
            } else {
                break
            }
        }
        spoildPartNumber += 1
    }

    /**
     * Saved and finished parts count their whole transfer size as progress; other parts keep their
     * current value.
     */
    private fun setTreatmentBytes(part: FileWorkerPart) {
        if (part.state == FileWorkerState.saved || part.state == FileWorkerState.finish) {
            part.progess = part.fileSizeForTransfer
        }
    }

    /**
     * Cancels the open requests under the per-id lock, then marks the worker cancelled with no
     * error and tells the listener.
     */
    override fun cancel() {
        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            for (part in parts) {
                part.downloadRequest?.cancelRequest()
            }
        }
        this.state = FileWorkerState.cancel
        this.error = FileWorkerError.none
        event?.faild()
    }

    /**
     * Adds up chunkLength over the parts. The first unsaved part restarts the transfers and leaves
     * the method, which also releases the lock. A sum of at least length completes the download;
     * for example, parts of 600 and 400 bytes against a length of 1000 pass, while a shorter sum
     * fails with lngth.
     */
    override fun finish() {
        var size = 0
        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            for (part in parts) {
                if (part.state == FileWorkerState.saved) {
                    size += part.chunkLength
                } else {
                    startTransferParts()
                    return
                }
            }
        }
        if (size >= this.length) {
            event?.finish()
            removeFileFromServer()
        } else {
            val id = user.id
            faild(FileWorkerError.lngth)
            Logger.error(TAG, "file size not the same id = $id this.length = ${this.length} size = $size")
        }
    }

    fun getDeleteRequest(paths: ArrayList<String>): RequestService? {
        return GetFileTransferPaths(urls = paths, bucket = user.bucket, method = FileTransferPathsMethod.delete)
    }

    override fun getHttpRequest(paths: ArrayList<String>): RequestService? {
        return FileDownloadRequset(pathes = paths, bucket = user.bucket)
    }

    override fun getRequest(paths: ArrayList<String>): RequestService? {
        return GetFileTransferPaths(urls = paths, bucket = user.bucket, method = FileTransferPathsMethod.get)
    }

    /**
     * True when no part is in any state other than saved, which includes an empty parts list.
     */
    fun isDownloadFinished(): Boolean {
        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            val index = this.parts.indexOfFirst {
                it.state != FileWorkerState.saved
            }
            return index == -1
        }
    }

    /**
     * Before preparation finishes, points partNumberForDownload at the last part and makes sure
     * the parts exist before the base class runs.
     */
    override fun makePartsToReadyForDownload() {
        if (!isPrepared) {
            partNumberForDownload = count - 1
            createParts()
        }

        super.makePartsToReadyForDownload()
    }

    /**
     * preparedInProgress stays true while the base prepare runs and the parts are built. When the
     * part just made ready is the last one, every part is then made ready.
     */
    override fun prepare() {
        preparedInProgress = true
        super.prepare()
        state = FileWorkerState.none
        if (!isPrepared || parts.count() == 0) {
            createParts()
        }

        makePartToReadyForDownload(partNumberForDownload)
        preparedInProgress = false
        isPrepared = true
        if (partNumberForDownload == count - 1) {
            makePartsToReadyForDownload()
        }
    }

    /**
     * Ignored once the worker has failed or been cancelled.
     */
    override fun restart() {
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) return
        startTransferParts()
    }

    /**
     * Callbacks are dropped once the worker has failed or the request was cancelled. On success,
     * the missing progress is added first; for example, a chunkLength of 500 with a progress of
     * 450 adds 50. Completion then runs while holding the lock on this worker. On error, a resend
     * is tried before the part is re-queued or failed.
     */
    override fun sendRequest(part: FileWorkerPart) {
        val id = user.id ?: ""
        var downloadRequest: FileDownloadRequset? = part.downloadRequest
        Logger.info(TAG, "sendRequest START for part ${part.name} id = $id")
        downloadRequest?.sendRequestWithStreameAsync(progess = { response, error, status ->
            if (state == FileWorkerState.faild || (downloadRequest?.isCancel == true)) {
                return@sendRequestWithStreameAsync
            }
            onDownloadProgress(part, status.toInt(), response.toInt())

        }, completion = { response, error, status ->
            if (state == FileWorkerState.faild || (downloadRequest?.isCancel == true)) {
                return@sendRequestWithStreameAsync
            }
            error?.let {
                Logger.error(TAG, "downloadRequest, error: ${part.name} $error!! id = $id")
                if (resendServerRequestIfNeeded(part)) return@sendRequestWithStreameAsync
                onDownloadRequestError(part)
            } ?: kotlin.run {
                downloadRequest?.let {
                    FileWorkerTransactionController.calculateTransferSpeed(it.requestDuration, part.fileSizeForTransfer.toDouble())
                }
                if (part.chunkLength > 0) {
                    onDownloadProgress(part, part.chunkLength, part.chunkLength - part.progess)
                }
                synchronized(this) {
                    onDownloadComplete(part)
                }
            }
        })
    }

    /**
     * Does nothing for save-only, failed or cancelled workers. The base start runs only inside the
     * getFileUrl callback, so nothing is transferred when event is null.
     */
    override fun start() {
        if (option.onlySave || state == FileWorkerState.faild || state == FileWorkerState.cancel) return

        if (!isPrepared) {
            prepare()
        }
        setConnectionsMaxCount()
        getSignUrls()
        event?.getFileUrl {
            filePath = it
            createFolderIfNeed()
            super.start()
        }
    }

    /**
     * Goes through the parts in order under the per-id lock. It stops at a failed or cancelled
     * worker, an empty part path or a failed part. It skips parts that are already running or
     * done, that lack a server path or that are in state none. It sends requests while
     * canSendRequest allows. The early return when no request may be sent skips the final check
     * for a finished download.
     */
    override fun startTransferParts() {
        val id = user.id ?: ""
        Logger.info(TAG, "startTransferParts START id = $id")
        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            Logger.info(TAG, "startTransferParts START in syncronize id = $id")
            for (part in this.parts) {
                if (state == FileWorkerState.faild || state == FileWorkerState.cancel || part.filePath == "" || part.state == FileWorkerState.faild) {
                    Logger.info(TAG, "startTransferParts START break part = ${part.number} id = $id")
                    break
                }
                if (part.state == FileWorkerState.finish || part.state == FileWorkerState.inProgress || part.state == FileWorkerState.saved || part.serverPath == null || part.state == FileWorkerState.none) {
                    Logger.info(TAG, "startTransferParts START continue part = ${part.number} id = $id part state = ${part.state}")
                    continue
                }
                if (!option.onlySave && !option.onlyForPrepare) {
                    FileWorkerTransactionController.addWorker(this)
                }
                if (!canSendRequest()) {
                    Logger.info(TAG, "startTransferParts cant send request = ${part.number} id = $id")
                    return
                }
                val filePath = part.filePath
                val serverPath = part.serverPath ?: throw NullPointerException()
                // Without parts, the request is static and carries the whole file length.
                val isStatic = !option.isPartsEnable
                part.downloadRequest = FileDownloadRequset(filePath, serverPath, isStatic)
                if (!option.isPartsEnable) {
                    part.downloadRequest?.length = this.length
                }

                part.state = FileWorkerState.inProgress
                sendRequest(part)
                if (!canSendRequest()) {
                    break
                }

            }

            if (isDownloadFinished()) {
                downloadFinished()
            }
        }
    }
}
