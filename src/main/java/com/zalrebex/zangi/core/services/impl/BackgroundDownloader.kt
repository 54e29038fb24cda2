/*
 * Downloads background image archives from the "ellobackgrounds" bucket and hands the results to
 * one weakly held UpdateListener. clearListeners and requestVersion each build a DownloadItem with
 * a remote key, a local zip path and an unzip folder, then pass it to the private TransferManager.
 * Its fetchTransferInfo prepares an empty local file on a pool thread and reports one
 * FileTransferInfo on the main handler. On success, onDownloadComplete unzips .zip items and
 * removes the archive, or reads any other file as text for versionCheckFinished. A listener must
 * be added before a download completes, or the result is dropped.
 */
package com.zalrebex.zangi.core.services.impl

import android.os.AsyncTask
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.api.ConnectionListener
import com.zalrebex.zangi.core.api.Startable
import com.zalrebex.zangi.core.api.UpdateListener
import com.zalrebex.zangi.core.filetransfer.FileTransferInfo
import com.zalrebex.zangi.core.filetransfer.TransferManager
import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback
import com.zalrebex.zangi.core.api.filetransfer.callbacks.FetchTransferHelper
import com.zalrebex.zangi.core.model.sticker.DownloadItem
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.ref.WeakReference

class BackgroundDownloader : Startable, ConnectionListener {

    private val TAG = ConnectionListener::class.java.canonicalName
    /**
     * Holds at most one listener: a second addListener replaces the first, and once the listener
     * is garbage collected every callback is skipped.
     */
    private var delegateRef: WeakReference<UpdateListener>? = null
    private val fetchTransfer: TransferManager<DownloadItem, String>

    init {
        this.fetchTransfer = FileFetchTransfer()
    }

    /**
     * Picks the branch with a case-insensitive ".zip" check on the name. For thumbnails.zip the
     * archive path is thumbBackgroundsDir + "thumbnails.zip", which equals outputUnzipFile +
     * fileName, so the archive itself is what gets deleted after a good unzip.
     */
    private fun onDownloadComplete(file: DownloadItem?) {
        if (file == null) return
        val downloadedName = file.fileName.lowercase()
        if (downloadedName.contains(".zip")) {
            if (FileUtils.unzip(file.zipFilePath, file.outputUnzipFile)) {
                val tempZip = File(file.outputUnzipFile + file.fileName)
                if (tempZip.exists()) {
                    val isdeleted = tempZip.delete()
                    Logger.debug(TAG, "onDownloadComplete isdeleted = $isdeleted")
                }
                // Only the thumbnails archive calls downloadCompeted, so requestVersion items stay
                // silent unless screenDestination is "thumbnails".
                if (file.fileName == "thumbnails.zip") {
                    delegateRef?.get()?.downloadCompeted()
                }
            } else {
                // A failed unzip removes the downloaded file, which fetchTransferInfo bound to
                // zipFilePath.
                val isdeleted = file.downloadingFile.delete()
                Logger.debug(TAG, "onDownloadComplete isdeleted = $isdeleted")
            }
        } else {
            try {
                // Starts as "" rather than null so the loop is entered. Lines are joined with no
                // separator, so a file holding "1\n2" reaches versionCheckFinished as "12".
                var line: String? = ""
                val path = file.downloadingFile.absolutePath

                val fstream = FileInputStream(path)
                val input = BufferedReader(InputStreamReader(fstream))
                val strLine: StringBuilder = StringBuilder()
                while (line != null) {
                    strLine.append(line)
                    line = input.readLine()
                }
                input.close()
                delegateRef?.get()?.versionCheckFinished(strLine.toString())
            } catch (ex: Exception) {
                Logger.error(TAG, ex.message)
            }

        }
    }

    override fun addListener(delegate: UpdateListener) {
        delegateRef = WeakReference(delegate)
    }

    /**
     * Leaves the listener in place and starts the thumbnails.zip download into
     * thumbBackgroundsDir. The archive is extracted there, and downloadCompeted is called when
     * that finishes.
     */
    override fun clearListeners() {
        val path = StorageService.instance.thumbBackgroundsDir + "thumbnails.zip"
        val outputUnzipFile = StorageService.instance.thumbBackgroundsDir
        val file = DownloadItem()
        file.setBucket("ellobackgrounds")
        file.setKey("android_new_background/thumbnails/thumbnails.zip")
        file.setZipFilePath(path)
        file.setOutputUnzipFile(outputUnzipFile)
        file.setFileName("thumbnails.zip")

        fetchTransfer.download(file, object : SendCallback {
            override fun onSuccess(index: Int, _filePath: String) {
                onDownloadComplete(file)
            }

            // Only success is handled. Start, error, progress and cancel are ignored, so a failed
            // download gives the listener no callback.
            override fun onStart(index: Int) {}

            override fun onError(index: Int) {}

            override fun onProgress(index: Int, progress: Long) {}

            override fun onCancel() {}
        })
    }

    override fun requestVersion(screenDestination: String) {
        // Example: screenDestination "x" gives the key android_new_background/x/x.zip, the local
        // file tempDir + "x/x.zip" and the unzip folder tempDir + "x/", so the archive is
        // extracted beside itself and then deleted.
        val path = StorageService.instance.tempDir + screenDestination + "/" + screenDestination + ".zip"
        val outputUnzipFile = StorageService.instance.tempDir + screenDestination + "/"
        val file = DownloadItem()
        file.setBucket("ellobackgrounds")
        file.setKey("android_new_background/" + screenDestination + "/" + screenDestination + ".zip")
        file.setZipFilePath(path)
        file.setOutputUnzipFile(outputUnzipFile)
        file.setFileName(screenDestination + ".zip")

        fetchTransfer.download(file, object : SendCallback {
            override fun onSuccess(index: Int, _filePath: String) {
                onDownloadComplete(file)
            }

            override fun onStart(index: Int) {}

            override fun onError(index: Int) {}

            override fun onProgress(index: Int, progress: Long) {}

            override fun onCancel() {}
        })
    }

    companion object {
        /**
         * Created eagerly when the class is loaded, and getInstance always returns this object.
         */
        private val instance = BackgroundDownloader()

        fun getInstance(): BackgroundDownloader {
            return instance
        }

    }

    private class FileFetchTransfer : TransferManager<DownloadItem, String>() {
        /**
         * Returns without calling the listener when the item is null, so that request never
         * reports back.
         */
        override fun fetchTransferInfo(file: DownloadItem?, isNational: Boolean, fetchTransferListener: FetchTransferHelper.FetchCallback) {
            if (file == null) return
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                val fetchedInfoArray = ArrayList<FileTransferInfo>()
                if (!FileUtils.isExternalStorageAvailable()) {
                    Logger.error(FetchTransferHelper.TAG, "CAN NOT ACCESS STORAGE")
                    // An empty list is still delivered on the main thread, so the listener hears
                    // back even when storage is missing.
                    MainApplication.getMainHandler().post { fetchTransferListener.onFetched(fetchedInfoArray) }
                    return@execute
                }
                val outputFile = File(file.zipFilePath)
                // Creates the unzip folder first. In both builders it is the parent of
                // zipFilePath, so createNewFile below can succeed.
                val directory = File(file.outputUnzipFile)
                if (!directory.exists()) {
                    val isdirectorycreated = directory.mkdirs()
                    Logger.debug(FetchTransferHelper.TAG, "fetchTransferInfo isdirectorycreated = $isdirectorycreated")
                }
                try {
                    val createdFlg = outputFile.createNewFile()
                    // When the file already exists, opening a FileOutputStream on it and closing
                    // it truncates it to zero bytes, which clears a leftover earlier download.
                    if (!createdFlg) {
                        var output: OutputStream? = null
                        try {
                            output = BufferedOutputStream(FileOutputStream(outputFile))
                        } catch (ex: Exception) {
                            Logger.error(FetchTransferHelper.TAG, "Exception = $ex")
                        }

                        if (output != null) {
                            output.close()
                        }
                    }
                } catch (ex: IOException) {
                    Logger.error(FetchTransferHelper.TAG, "IOException = $ex")
                }

                file.downloadingFile = outputFile
                val info = FileTransferInfo()
                info.setRegion(file.bucket)
                info.setBucket(file.bucket)
                info.setRemoteUrl(file.key)
                info.file = file.downloadingFile
                info.setKey(file.key)
                info.isOverwrite = false
                fetchedInfoArray.add(info)
                MainApplication.getMainHandler().post { fetchTransferListener.onFetched(fetchedInfoArray) }
            }
        }

        /**
         * Keys the transfer by its local zip path, and gives null for a null item.
         */
        override fun getId(file: DownloadItem?): String? {
            return file?.zipFilePath
        }
    }
}
