/*
 * Maps thumbnails to JPG files in the temp copy directory. The thumbnail folder is created only by
 * the base constructor, and neither method here creates folders.
 */
package com.zalrebex.zangi.core.utils.messagetype

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths

class ThumbnailPathResolver : MediaPathBase(), MediaPathResolver {

    override fun getSubDir(): String {
        return ThumbnailFolderName.folderName
    }

    override fun resolvePath(path: String?): String {
        // Only the last '/' piece is kept: 'a/b/123' gives tempDirCopy + '123.jpg'.
        val items = path?.split("/")
        val message = items?.last()
        return StoragePaths.instance.tempDirCopy + message + JpgExtension.jpgExtension
    }

    override fun resolveMessagePath(message: ZangiMessage?): String {
        if(message == null) {
            return ""
        }
        val path: String?
        if (message.isThumbnailMessage) {
            path = message.rel
        } else {
            if (message.isGif) {
                path = message.extra
            } else {
                path = message.msgId
            }
        }
        return StoragePaths.instance.tempDirCopy + path + JpgExtension.jpgExtension
    }
}
