/*
 * Resolves video paths: messages map to msgId + '.mp4', and named paths go under the videos
 * folder, with the folders created.
 */
package com.zalrebex.zangi.core.utils.messagetype

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.filemanager.FileUtils
import com.zalrebex.zangi.core.services.impl.StoragePaths

class VideoPathResolver : MediaPathBase(), MediaPathResolver {
    override fun resolveMessagePath(message: ZangiMessage?): String {
        if(message?.msgId == null) {
            return ""
        }
        val msgId = message.msgId
        val storagePaths = StoragePaths.instance
        // The hidden copy directory wins when the file exists there; otherwise the incoming
        // directory path is returned without a check.
        val messagePath = storagePaths.incomingDirHiddenCopy + msgId + VideoNames.videoExtension
        val isFileExist = FileUtils.fileExists(messagePath)
        return if (!isFileExist) storagePaths.incomingDir + msgId + VideoNames.videoExtension else messagePath
    }

    override fun resolvePath(path: String?): String {
        if(path == null) {
            return ""
        }
        var videoName = path
        // Example: 'clip' becomes base + '/' + 'clip.mp4'.
        if(!videoName.endsWith(VideoNames.videoExtension)) {
            videoName += VideoNames.videoExtension
        }
        ensureDirs(videoName)
        return getBaseDir() + "/" + videoName
    }

    override fun getSubDir(): String {
        return VideoNames.videosFolder
    }
}
