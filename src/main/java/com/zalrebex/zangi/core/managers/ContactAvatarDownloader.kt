/*
 * Downloads a contact avatar by setting the model's local path from its remote path under the
 * contact-avatar media type and marking it as an image. The callback is wrapped so only the
 * success flag reaches the caller.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.FileTransferBean
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.messagetype.MediaType

class ContactAvatarDownloader {
    fun downloadAvatar(model: FileTransferBean, completition: (Boolean) -> Unit) {
        model.fileUrl = StoragePaths.instance.getPathByType(model.fileRemotePath, MediaType.contactAvatar)
        model.messageType = MessageType.image
        model.completition = { success, _ ->
            completition(success)
        }
        FileTransferManager.downloadFile(model)
    }

}
