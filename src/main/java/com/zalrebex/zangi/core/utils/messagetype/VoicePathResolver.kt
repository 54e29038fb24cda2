/*
 * Resolves voice-note paths the way videos are resolved, with '.m4a' and the voices folder.
 */
package com.zalrebex.zangi.core.utils.messagetype

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.filemanager.FileUtils
import com.zalrebex.zangi.core.services.impl.StoragePaths

class VoicePathResolver : MediaPathBase(), MediaPathResolver {
    override fun resolveMessagePath(message: ZangiMessage?): String {
        if(message?.msgId == null) {
            return ""
        }
        val msgId = message.msgId
        val storagePaths = StoragePaths.instance
        // Prefers the hidden copy directory when the file exists there; otherwise the incoming
        // directory path comes back unchecked.
        val voicePath = storagePaths.incomingDirHiddenCopy + msgId + VoiceNames.voiceExtension
        val isFileExist = FileUtils.fileExists(voicePath)
        return if (!isFileExist) storagePaths.incomingDir + msgId + VoiceNames.voiceExtension else voicePath
    }

    override fun resolvePath(path: String?): String {
        if(path == null) {
            return ""
        }
        var voiceName = path
        if(!voiceName.endsWith(VoiceNames.voiceExtension)) {
            voiceName += VoiceNames.voiceExtension
        }
        // The base directory is read before ensureDirs; both read the same constant folder, so the
        // order does not change the result. Example: 'note' gives dir + '/note.m4a'.
        val dir = getBaseDir()
        ensureDirs(voiceName)
        return  "$dir/$voiceName"
    }

    override fun getSubDir(): String {
        return VoiceNames.voicesFolder
    }
}
