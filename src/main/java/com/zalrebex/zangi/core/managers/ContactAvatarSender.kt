/*
 * Uploads a contact avatar bitmap by filling an ImageTransferModel and handing it off through
 * createMessageToDBAndSendFile. The outcome returns through the model's completion.
 */
package com.zalrebex.zangi.core.managers

import android.graphics.Bitmap
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.utils.Logger

private const val TAG : String = "ContactAvatarSender"
class ContactAvatarSender {
    fun sendContactAvatarToServer(identifire: String, image: Bitmap, completition: ((result: Boolean) -> Unit)) {
        Logger.info(TAG, "send Contact avatar")
        val model = ImageTransferModel()
        model.image = image
        model.conversationId = "123456789"
        // Same remote key that ContactAvatarRemover deletes and ContactAvatarManager uses locally.
        model.fileRemotePath = identifire + "/" + "image.png"
        // Sent as a non-conversation transfer, uncompressed, into the same bucket the remover
        // targets.
        model.isConversationTransfer = false
        model.isCompress = false
        model.bucket = "ellocontactavatar"
        // Logs failures, then forwards the result unchanged; the second argument is ignored.
        model.completition = { result, _ ->
            if (!result) {
                Logger.error(TAG, "Thumb image failed to upload")
            }
            completition(result)
        }
        model.createMessageToDBAndSendFile()
    }
}
