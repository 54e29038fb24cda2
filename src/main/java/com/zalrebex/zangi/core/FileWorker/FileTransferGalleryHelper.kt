/*
 * Handles a transfer's media file around sending and receiving. Received media may be copied to
 * the gallery, and outgoing image and video paths are optionally compressed before the stored
 * message is updated. For outgoing images, the message's file path, transfer status, thumbnails,
 * size and part count are rewritten and persisted before the path is returned. For videos, the
 * resulting path is handed to a completion callback instead. Status moves to transferCompress
 * while compression runs and to transferSending after it.
 */
package com.zalrebex.zangi.core.FileWorker

import android.graphics.Bitmap
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.IncomingMessageHandler
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import java.io.ByteArrayOutputStream
import java.io.File

object FileTransferGalleryHelper {

    private fun saveToGalleryCompleted(albumName: String, path: String) {}

    fun saveImageToGalleryIfNeeded(message: ZangiMessage, image: Bitmap) {}

    /** A received photo or video goes to the gallery folder at once while chat settings' autosave is on. */
    fun saveImageToGalleryIfNeeded(message: ZangiMessage, imageUrl: String) {
        // The flag under key "AUSTOSAVE_SETTINGS" defaults to false, so nothing is saved until
        // that setting has been stored as true.
        if (ZangiEngine.getInstance().configurationService.getBoolean("AUSTOSAVE_SETTINGS", false)) FileUtils.saveToGallery(message)
    }

    /**
     * Videos follow exactly the same autosave rule as images.
     */
    fun saveVideoToGalleryIfNeeded(message: ZangiMessage, videoUrl: String) = saveImageToGalleryIfNeeded(message, videoUrl)

    fun getFileUrlForSend(model: FileTransferBean, fileWorker: FileWorker): String? = model.fileUrl

    /**
     * Encodes the bean's bitmap as PNG and returns the bytes, or null when no bitmap is set. PNG
     * is lossless, so the quality value of 100 has no effect.
     */
    fun getImageDataForSend(model: FileTransferBean): ByteArray? {
        if (model.image == null) return null
        val image = model.image!!
        val stream = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Returns a file path, not bytes. It returns null when the bean has no fileUrl. It returns the
     * original path when the message is not found, compression is off, or compression throws.
     * Otherwise it returns the compressed path, which is also written back to model.fileUrl.
     */
    fun getImageDataForSendAndCreatMessageThumbnail(model: FileTransferBean, fileWorker: FileWorker): String? {
        var imageUrl: String? = model.fileUrl ?: return null
        var currentMessage: ZangiMessage? = ZangiEngine.getInstance().zangiMessageModel().getMessageById(model.msgId)
        if (currentMessage != null) {
            currentMessage.filePath = model.fileUrl ?: currentMessage.filePath

            if (fileWorker.option.isCompress) {
                currentMessage.changeTransferStatus(MessageTransferStatus.transferCompress)
                try {
                    val fileCPath = FileTransferCompress.compressImage(currentMessage, model)
                    imageUrl = fileCPath
                    model.fileUrl = fileCPath
                    // After compression the message is looked up again by fileWorker.id, so the
                    // later updates apply to that stored copy. If this lookup finds nothing, the
                    // earlier object is kept.
                    val message = ZangiEngine.getInstance().zangiMessageModel().getMessageById(fileWorker.id)
                    if (message != null) {
                        currentMessage = message
                    }
                    currentMessage.filePath = fileCPath
                } catch (e: Exception) {
                    Logger.error(TAG, "Crash.................................................")
                }
                currentMessage?.changeTransferStatus(MessageTransferStatus.transferSending)
            }
            currentMessage?.createThumbnails()
            // A null file path becomes File(""), whose length() is 0.
            currentMessage?.fileSize = File(currentMessage?.filePath ?: "").length()
            currentMessage?.partCount = fileWorker.count
            currentMessage?.let { BitmapCache.removeBitmap(it.msgId) }
            currentMessage?.let { ZangiEngine.getInstance().zangiMessageModel().updateMessage(it) }
        }
        return imageUrl
    }

    /**
     * Calls completion exactly once and synchronously on every path. It passes null when there is
     * no fileUrl or when compression returns null, and the final path otherwise. A message with a
     * non-empty rel switches compression off by changing the worker's option itself.
     */
    fun getVideoUrlForSendAndCreatMessageThumbnail(model: FileTransferBean, fileWorker: FileWorker, completion: (String?) -> Unit) {
        if (model.fileUrl == null) {
            completion(null)
            return
        }
        var message: ZangiMessage? = ZangiEngine.getInstance().zangiMessageModel().getMessageById(fileWorker.id)
        if (message?.rel != null && message.rel != "") {
            fileWorker.option.isCompress = false
        }
        if (message != null) {
            val m = message
            if (fileWorker.option.isCompress) {
                m.changeTransferStatus(MessageTransferStatus.transferCompress)
                IncomingMessageHandler.removeMessage(m)
                model.fileUrl = FileTransferCompress.compressVideoAndChangeMessageStatusToCompress(fileWorker, model.fileUrl!!, m)
                val newMsg = ZangiEngine.getInstance().zangiMessageModel().getMessageById(fileWorker.id)
                if (newMsg != null) {
                    message = newMsg
                }
                // A null path from compression marks the message failed. A message without a chat
                // is then removed from the handler; one with a chat is updated there.
                if (model.fileUrl == null) {
                    Logger.error(TAG, "failed from compress path is null " + fileWorker.id)
                    message?.changeTransferStatus(MessageTransferStatus.transferFailed)
                    if (message?.chat == null) {
                        IncomingMessageHandler.removeMessage(message)
                    } else {
                        message?.let { IncomingMessageHandler.updateMessage(it) }
                    }
                    completion(null)
                    return
                }
                message?.changeTransferStatus(MessageTransferStatus.transferSending)
            }
            message?.fileSize = File(model.fileUrl).length()
            message?.partCount = fileWorker.count
            message?.let { IncomingMessageHandler.removeMessage(it) }
        }
        completion(model.fileUrl)
    }
}
