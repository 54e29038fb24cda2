package com.zalrebex.zangi.core.managers

import android.graphics.Bitmap
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.utils.Logger

private const val TAG : String = "ContactAvatarSender"
class ContactAvatarSender {
    fun sendContactAvatarToServer(identifire: String, image: Bitmap, completition: ((result: Boolean) -> Unit)) {
        Logger.info(TAG, "send Contact avatar")
        val model = ImageTransferModel()
        model.setImage(image)
        // Remote path and bucket must match those that ContactAvatarRemover deletes from.
        model.setConversationId("123456789")
        model.setFileRemotePath(identifire + "/" + "image.png")
        model.setConversationTransfer(false)
        model.setCompress(false)
        model.setBucket("ellocontactavatar")
        // The result is passed on unchanged, and a failure is only logged.
        model.setCompletition { result, _ ->
            if (!result) {
                Logger.error(TAG, "Thumb image failed to upload")
            }
            completition(result)
        }
        model.createMessageToDBAndSendFile()
    }
}
