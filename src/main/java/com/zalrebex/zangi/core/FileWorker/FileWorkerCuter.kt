/*
 * Splits an upload worker's source, either in-memory data or a file on disk, into part files,
 * encrypting each when the worker's security option is on. Each part written this way is marked
 * encrypted and saved through FileWorkerDao. Then the worker is asked to start transferring. Each
 * instance runs at most one cut pass at a time. A call made during a pass sets continueToCut, and
 * finishCut() then runs cut() again. A lock object per user id, shared across instances, guards
 * those flags and every part-file write. cutNextPart() lowers the count of parts in flight and
 * cuts more while unfinished parts remain.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.extensions.localizedDescription
import com.zalrebex.zangi.core.extensions.subdata
import com.zalrebex.zangi.core.filemanager.FileUtils
import com.zalrebex.zangi.core.filemanager.IntPair
import com.zalrebex.zangi.core.utils.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference

class FileWorkerCuter {

    /**
     * Opened by prepare() and closed by close(); chunk reads do not use it, since each one opens
     * its own FileInputStream.
     */
    private var inputStream: InputStream? = null
    /**
     * Read and written only while holding the per-user lock from getSyncObj.
     */
    private var isCutInProgress: Boolean = false
    private var continueToCut: Boolean = false
    /**
     * Number of parts cut in the current window. cut() stops once it reaches
     * fileTransferConnectionsCount, and cutNextPart() lowers it.
     */
    private var workerCutingPartCount = 0
    /**
     * Held weakly, so the cutter does not keep the worker reachable; once it is cleared, most
     * methods here do nothing or return null.
     */
    var worker: WeakReference<FileUploadWorker>? = null

    companion object {
        /**
         * Entries are created on first request and kept for the life of the process, so every
         * instance asking for the same id gets the same object.
         */
        private var syncronizationObjects: HashMap<String, Any> = HashMap()

        /**
         * Synchronized on the companion, so two threads racing on a new id still receive one
         * shared object. Callers pass "" when the worker or user is gone, and all of those share
         * one lock.
         */
        @Synchronized
        fun getSyncObj(id: String): Any {
            var obj = syncronizationObjects[id]
            if (obj == null) {
                obj = Any()
                syncronizationObjects[id] = obj
            }
            return obj
        }
    }

    /**
     * Fails the worker with notFound and drops its parts. finishCut() still runs, so a pass
     * requested meanwhile is started.
     */
    private fun cutFaild() {
        worker?.get()?.let{
            it.faild(FileWorkerError.notFound)
            it.removeAllParts()
        }
        finishCut()
    }

    /**
     * Ciphertext replaces the plain chunk on disk, and its size becomes fileSizeForTransfer. On
     * the plain paths that field is left as it was. An encryption failure throws to cut(), which
     * turns it into cutFaild().
     */
    private fun encryptData(data: ByteArray, part: FileWorkerPart) {
        worker?.get()?.apply {
            if (option.securityOn) {
                Logger.info(TAG, "start encrypt part = ${part.number} id = $id")
                val result = CryptManager.encryptData(data, user?.number)
                if (result.isEncryption && result.data != null) {
                    Logger.info(TAG, "encrypt data count = ${result.data!!.count()}" + " id = ${id}")
                    writeDataToPath(part.filePath, result.data!!)
                    part.fileSizeForTransfer = result.data!!.count()
                } else {
                    Logger.info(TAG, "crypt data is null" + " id = ${id}")
                    throw IllegalStateException("encryption of part ${part.number} failed")
                }
                Logger.info(TAG, "finish encrypt part = ${part.number} id = $id")
            } else {
                writeDataToPath(part.filePath, data)
            }
        } ?: writeDataToPath(part.filePath, data) // without a worker the data is written unencrypted
        // Reached on every path that does not throw. getNextPartForCut only picks parts still in
        // state none, so this stops the part from being cut again.
        part.state = FileWorkerState.encrypted
        FileWorkerDao.update(part)
    }

    /**
     * The pending flag is read and cleared under the lock, but cut() is called after the lock is
     * released.
     */
    private fun finishCut() {
        var needCut = false
        synchronized(getSyncObj(worker?.get()?.user?.id ?: "")) {
            isCutInProgress = false
            if (continueToCut) {
                continueToCut = false
                needCut = true
            }
        }
        if (needCut) {
            cut()
        }
    }

    /**
     * In-memory data wins over the file path when both are set. Returns null when the worker is
     * gone or has neither.
     */
    private fun getChunkData(range: IntPair): ByteArray? {
        worker?.get()?.let {
            if (it.data != null) {
                return it.data?.subdata(range)
            } else if (it.filePath != null) {
                  return getNextChunkDataFromInputStream(range)

            }
        }
        return null
    }

    /**
     * Parts listed in the worker's re-transfer array go through reGetChunkData, which reads the
     * source the same way as getChunkData.
     */
    private fun getDataForCut(part: FileWorkerPart): ByteArray? {
        worker?.get()?.let {
            if (it.isPartNumberExistInReTransferArray(part.number)) {
                return reGetChunkData(part.range)
            } else {
                return getChunkData(part.range)
            }
        }
        return null
    }

    /**
     * The !! throws if filePath is null; both callers check it first. A fresh stream per chunk
     * lets the read skip straight to range.first.
     */
    private fun getNextChunkDataFromInputStream(range: IntPair): ByteArray? {
        val file = File(worker?.get()?.filePath!!)
        val stream = FileInputStream(file)
        val data = read(stream, range)
        stream.close()
        return data
    }

    private fun getNextPartForCut(): FileWorkerPart? {
        worker?.get()?.apply {
            val parts = parts
            val part = parts.firstOrNull { it.state == FileWorkerState.none }
            part?.let {
                Logger.info(TAG, "part for cut ${part.number} id = $id")
                return it
            }
        }
        return null
    }

    private fun isCut(): Boolean {
        // True when any part is none or encrypted, that is, neither finished nor in progress.
        // False when the worker is gone.
        return worker?.get()?.parts?.any { it.state != FileWorkerState.finish && it.state != FileWorkerState.inProgress  } ?: false
    }

    private fun openStream() {
        worker?.get()?.filePath?.let {
            val file = File(it)
            inputStream = FileInputStream(file)
        }
    }

    private fun reGetChunkData(range: IntPair): ByteArray? {
        worker?.get()?.let {
            if (it.data != null) {
                return it.data?.subdata(range)
            } else if (it.filePath != null) {
                return getNextChunkDataFromInputStream(range)
            }
        }
        return null
    }

    /**
     * Returns true when this call claims the pass. Otherwise it records that another pass is
     * wanted, and the running pass picks that up in finishCut().
     */
    private fun setCutProcess(): Boolean {
        synchronized(getSyncObj(worker?.get()?.user?.id ?: "")) {
            if (!isCutInProgress) {
                isCutInProgress = true
                return true
            } else {
                continueToCut = true
                return false
            }
        }
    }

    @Throws
    private fun writeDataToPath(path: String, data: ByteArray) {
        var error: Exception? = null
        // The error is captured inside the lock and rethrown after it is released, so callers such
        // as encryptData and cut() see the original exception.
        synchronized(getSyncObj(worker?.get()?.user?.id ?: "")) {
            try {
                Logger.info(TAG, "start write file in path $path, length ${data.size}")
                FileUtils.removeFile(path)
                FileUtils.createFile(path, data)
                Logger.info(TAG, "finish write file in path $path, length ${data.size}")
            } catch (e: Exception) {
                error = e
                Logger.error(TAG, "cut, write faild ${e.localizedDescription()}" + " id = ${worker?.get()?.id}")
            }
        }
        error?.let {
            Logger.error(TAG, "failed to write file in path $path, error ${it.localizedDescription()}")
            throw it
        }
    }

    fun close() {
        inputStream?.close()
    }

    fun cut() {
        // A failed or cancelled worker gets faild(none) and no pass is claimed.
        if (worker?.get()?.state == FileWorkerState.faild || worker?.get()?.state == FileWorkerState.cancel) {
            worker?.get()?.faild(FileWorkerError.none)
            return
        }
        if (!setCutProcess()) {
            return
        }

        worker?.get()?.let {
            // Fast path used when parts are disabled, security is off and the source is a file.
            // The whole file is copied into the first part's path with no chunking. For example, a
            // 10 MB file becomes one 10 MB part.
            if (!it.option.isPartsEnable && !it.option.securityOn && it.data == null) {
                it.parts?.let {
                    if (it.count() > 0) {
                        run {
                            val worker = worker?.get()
                            if (worker?.filePath != null) {
                                val filePath = worker.filePath
                                if (filePath != null) {
                                    val part = it[0]
                                    // A part with an empty path is skipped and keeps its state.
                                    if (part.filePath != "") {
                                        FileUtils.removeFile(part.filePath)
                                        // A failed copy fails the cut as a failed write does.
                                        try {
                                            FileUtils.copyFile(filePath, part.filePath)
                                        } catch (e: Exception) {
                                            cutFaild()
                                            return
                                        }
                                        part.state = FileWorkerState.encrypted
                                        FileWorkerDao.update(part)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Locks on the worker object itself, or on a string literal when the worker is
                // gone.
                synchronized(worker?.get() ?: "") {
                    worker?.get()?.let {
                        // With 3 connections and a count of 0, three parts are cut and the loop
                        // ends. Each later cutNextPart() drops the count to 2, and cut() cuts one
                        // more.
                        while (workerCutingPartCount < it.option.fileTransferConnectionsCount) {
                            val part = getNextPartForCut()
                            part?.let{
                                workerCutingPartCount++
                                val range = it.range
                                Logger.info(TAG, "cut, Start ${part.name} id = ${worker?.get()?.id} range location = ${range.first}")
                                val data = getDataForCut(part)
                                // The count stays raised after this early return.
                                if (data == null) {
                                    Logger.error(TAG, "data from getChunkData is null id = ${worker?.get()?.id}")
                                    worker?.get()?.faild(FileWorkerError.notFound)
                                    finishCut()
                                    return
                                }
                                // A zero-length chunk is treated as a bad file path, and the
                                // worker is reset.
                                if (data.count() == 0) {
                                    finishCut()
                                    worker?.get()?.faild(FileWorkerError.filePath)
                                    worker?.get()?.reset()
                                    return
                                }
                                try {
                                    encryptData(data, it)
                                } catch (e: Exception) {
                                    Logger.error(TAG, "cut, error -> ${e.localizedDescription()} Faild ${part.name} id = ${worker?.get()?.id}")
                                    cutFaild()
                                    return
                                }
                                Logger.info(TAG, "cut, End ${part.name} id = ${worker?.get()?.id}")
                            } ?: break
                        }
                    }
                }
            }
        }
        // Also reached after the fast path and after the loop runs out of none parts.
        worker?.get()?.startTransferParts()
        finishCut()
    }

    fun cutNextPart() {
        // Kept from going below zero.
        if (workerCutingPartCount > 0) {
            workerCutingPartCount--
        }
        if (isCut()) {
            cut()
        }
    }

    fun prepare() {
        openStream()
    }

    fun read(range: IntPair) {
        getChunkData(range)
    }

    @Throws(IOException::class)
    private fun read(inputStream: InputStream, range: IntPair): ByteArray {
        val byteArray = ByteArrayOutputStream()
        val data = ByteArray(range.second - range.first)
        inputStream.skip(range.first.toLong())
        val read = inputStream.read(data, 0, data.size)
        if (read != -1) {
            byteArray.write(data, 0, read)
        }
        byteArray.flush()
        return byteArray.toByteArray()
    }
}
