/*
 * Maps an image message to msgId + '.jpg', preferring the hidden copy directory when that file
 * exists and otherwise the incoming directory, which is not checked. Named paths use the inherited
 * resolvePath, with no subfolder.
 */
package com.zalrebex.zangi.core.utils.messagetype

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.filemanager.FileUtils
import com.zalrebex.zangi.core.services.impl.StoragePaths

class ImagePathResolver : MediaPathBase(), MediaPathResolver {
    override fun resolveMessagePath(message: ZangiMessage?): String {
        if(message?.msgId == null) {
            return ""
        }
        val msgId = message.msgId
        val storagePaths = StoragePaths.instance
        val messagePath = storagePaths.incomingDirHiddenCopy + msgId + JpgExtension.jpgExtension
        val isFileExist = FileUtils.fileExists(messagePath)
        return if (!isFileExist) storagePaths.incomingDir + msgId + JpgExtension.jpgExtension else messagePath
    }
}
