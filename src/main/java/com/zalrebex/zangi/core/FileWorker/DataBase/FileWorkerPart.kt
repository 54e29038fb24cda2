package com.zalrebex.zangi.core.FileWorker.DataBase

import com.zalrebex.zangi.core.FileWorker.FileDownloadRequset
import com.zalrebex.zangi.core.FileWorker.FileWorkerState
import com.zalrebex.zangi.core.filemanager.IntPair
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File

/**
 * One part of a transferred file: its number, its key on the server and the signed path to it,
 * the temp file that holds it here, the byte range it covers in the whole file, its state and how
 * many bytes of it are transferred. Parts are stored by key so a transfer can go on after a
 * restart.
 */
class FileWorkerPart {
    var number: Int = 0

    /**
     * Setting the key also gives the part its temp file, unless it has one.
     */
    var key: String = ""
        set(value) {
            field = value
            if (filePath == "") {
                filePath = StoragePaths.instance.getTempDirCopy() + File.separator + "parts" + File.separator + value.replace('/', '_')
            }
        }
    var filePath: String = ""
    var serverPath: String? = null
    var state: FileWorkerState = FileWorkerState.none
    var chunkLength: Int = 0
    var fileSizeForTransfer: Int = 0
    var progess: Int = 0
    var range: IntPair = IntPair(0, 0)
    var downloadRequest: FileDownloadRequset? = null

    val name: String
        get() = "part$number"
}
