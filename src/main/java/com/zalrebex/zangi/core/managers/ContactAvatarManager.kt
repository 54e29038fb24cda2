/*
 * Keeps one avatar image per contact identifier, stored locally as <identifier>/image.png under
 * the contact-avatar media path and remotely through the sender, remover and downloader helpers.
 * Each network call moves off the main thread and hands the work to a helper. Only when the helper
 * reports true is the change mirrored locally: a successful upload writes the bitmap and a
 * successful server removal deletes the local file. Completion callbacks are invoked from inside
 * the helper's callback, not on the caller's thread.
 */
package com.zalrebex.zangi.core.managers

import android.graphics.Bitmap
import com.zalrebex.zangi.core.FileWorker.FileTransferBean
import com.zalrebex.zangi.core.filemanager.FileUtils
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.messagetype.MediaType
import com.zalrebex.zangi.core.utils.runOffMainThread
import java.io.ByteArrayOutputStream

object ContactAvatarManager {
    /**
     * Helpers are created once and shared by every call made through this object.
     */
    private val sender = ContactAvatarSender()
    private val remover = ContactAvatarRemover()
    private val downloader = ContactAvatarDownloader()

    /**
     * The relative name is the identifier plus "/image.png" ("abc" becomes "abc/image.png"),
     * resolved by StoragePaths for the contactAvatar type; saveImageToDirectory builds the same
     * name, so both methods address one file.
     */
    fun removeImageFromDirectory(path: String) {
        val imagePath = path + "/" + "image.png"
        val filePath = StoragePaths.getPathByType(fileName = imagePath, type = MediaType.contactAvatar)
        FileUtils.removeFile(path = filePath)
    }

    fun saveImageToDirectory(path: String, bitmap: Bitmap) {
        // Any earlier avatar at the same path is removed before the new bytes are written.
        removeImageFromDirectory(path = path)
        val imagePath = path + "/" + "image.png"
        val filePath = StoragePaths.getPathByType(fileName = imagePath, type = MediaType.contactAvatar)
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so Android ignores the quality value of 100; the whole bitmap is
        // encoded into memory before anything touches disk.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        // Closing a ByteArrayOutputStream has no effect and the bytes were already copied out, so
        // the catch only logs.
        try {
            byteArrayOutputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        FileUtils.createFile(path = filePath, byteArray = byteArray)
    }

    /**
     * The result goes straight through to the caller; nothing is saved locally here.
     */
    fun downloadContactAvatar(identifire: String, completition: ((result: Boolean) -> Unit)) {
        runOffMainThread {
            val bean = FileTransferBean()
            bean.configureForInternalContactAvatar(identifire)
            downloader.downloadAvatar(bean, completition)
        }
    }

    fun removeContactAvatarFromServer(identifire: String, completition: ((result: Boolean) -> Unit)) {
        runOffMainThread {
            // The local file is deleted only after the server reports true, and the caller gets
            // that same result either way.
            remover.removeContactAvatarFromServer(identifire) { result ->
                if (result) {
                    removeImageFromDirectory(identifire)
                }
                completition(result)
            }
        }
    }

    fun sendContactAvatarToServer(identifire: String, image: Bitmap, completition: ((result: Boolean) -> Unit)) {
        runOffMainThread {
            // The bitmap is written locally only after the upload reports true.
            sender.sendContactAvatarToServer(identifire, image) { result ->
                if (result) {
                    saveImageToDirectory(identifire, image)
                }
                completition(result)
            }
        }
    }
}
