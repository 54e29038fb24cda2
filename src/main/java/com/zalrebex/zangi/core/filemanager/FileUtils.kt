/*
 * Static helpers over java.io for file creation, copying, moving, reading, appending and deletion.
 * createFile splits a path into directory and name, makes the directories and writes only when the
 * file is new; appendToFile builds on createFile and moveFile builds on copyFile. Most problems
 * are logged or skipped rather than thrown: copyFile and readFileBytes throw, the rest return
 * quietly.
 */
package com.zalrebex.zangi.core.filemanager

import com.zalrebex.zangi.core.utils.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {

    /**
     * Synchronized so concurrent callers do not create the same tree at once; mkdirs makes every
     * missing parent, and its result is not checked.
     */
    @Synchronized
    fun createDirectories(filePath: String?) {
        if (filePath != null) {
            val dirFile = File(filePath)
            if (!dirFile.exists()) {
                dirFile.mkdirs()
            }
        }
    }

    fun createFile(path: String, byteArray: ByteArray? = null) {
        Logger.info(TAG, "start create file in path $path , content length = ${byteArray?.size ?: 0}")
        // For "a/b/c.txt" fileName is "c.txt" and filePath "a/b/"; a path ending in "/" gives
        // fileName "" and is treated whole as a directory.
        val fileName: String? = path.split("/").toTypedArray().lastOrNull()
        // directory part: the path with the trailing file name removed
        val filePath: String = path.removeSuffix(fileName ?: "")
        createDirectories(filePath)
        // With null content no file is written, so createFile(path, null) only makes the
        // directories.
        writeBytesToNewFile(path, byteArray)
        Logger.info(TAG, "end create file in path $path")
    }

    private fun writeBytesToNewFile(filePath: String, data: ByteArray?) {
        val isFileExist = fileExists(filePath)
        // An existing file is never overwritten.
        if (isFileExist == false && data != null) {
            FileOutputStream(filePath).use { stream ->
                stream.write(data)
            }
        } else {
            Logger.info(TAG, "can't create file in path, file already exist $filePath")
        }
    }

    fun copyFile(source: String?, destination: String?) {
        if (source == null || destination == null) {
            return
        }
        try {
            val sourceFile = File(source)
            // A null or missing source returns silently; an existing destination is truncated and
            // overwritten. An I/O error is passed on, so no caller takes a part copy for the whole.
            if (!sourceFile.exists()) {
                return
            }
            val destFile = File(destination)
            FileInputStream(sourceFile).use { srcFis ->
                FileOutputStream(destFile).use { dstFos ->
                    val buf = ByteArray(1024)
                    var len: Int
                    // Copies in 1024-byte chunks until read returns -1.
                    while (srcFis.read(buf).also { len = it } > 0) {
                        dstFos.write(buf, 0, len)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        }
    }

    fun fileExists(filePath: String?): Boolean {
        if (filePath == null) {
            return false
        }
        val file = File(filePath)
        return file.exists()
    }

    @Throws(Exception::class)
    fun readFileBytes(path: String): ByteArray {
        val file = File(path)
        if (!file.exists()) {
            throw Exception("file not found")
        }
        // The buffer is sized from file.length() cast to Int.
        val size = file.length().toInt()
        val bytes = ByteArray(size)
        FileInputStream(file).use {
            it.read(bytes)
        }
        return bytes
    }

    fun getFileSize(filePath: String?): Long? {
        if (filePath == null) {
            return null
        }
        val file = File(filePath)
        if (!file.exists()) {
            Logger.error(TAG, "Static getFileSize err: file not exist at path $filePath")
        }
        // File.length() is 0 for a missing file, so a missing file and an empty one return the
        // same size; only the log tells them apart.
        return file.length()
    }

    fun moveFile(source: String?, destination: String?) {
        if (source == null || destination == null) {
            return
        }
        try {
            copyFile(source, destination)
            val sourceFile = File(source)
            // The source is deleted after copyFile returns, only when the destination holds as many bytes.
            if (File(destination).length() == sourceFile.length()) {
                sourceFile.delete()
            }
        } catch (e: IOException) {
            // The IOException is printed, not rethrown, so the caller cannot tell that the move
            // failed; the source is kept.
            e.printStackTrace()
        }
    }

    fun removeFile(path: String?) {
        Logger.info(TAG, "start remove file in path $path")
        if (path == null) {
            Logger.info(TAG, "can't remove file, path is null")
            return
        }
        val file = File(path)
        if (file.exists()) {
            file.delete()
        } else {
            Logger.info(TAG, "can't remove file in path $path , file not exist")
        }
        Logger.info(TAG, "end remove file in path $path")
    }

    fun appendToFile(data: ByteArray, path: String) {
        val dstFile = File(path)
        if (!dstFile.exists()) {
            // This only makes the parent directories; opening the append stream below creates the
            // file itself.
            createFile(path, null)
        }
        FileOutputStream(path, true).use { stream ->
            stream.write(data)
        }
    }

}
