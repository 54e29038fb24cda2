/*
 * Resolves GIF paths: named ones go under the animations folder of the hidden copy directory, and
 * message ones go under zangiDir, named by the message's extra.
 */
package com.zalrebex.zangi.core.utils.messagetype

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File
import java.io.IOException

class AnimationPathResolver : MediaPathBase(), MediaPathResolver {
    override fun getSubDir(): String {
        return GifNames.animationsFolder
    }

    /**
     * Creates zangiDir when it is missing; an IOException is only printed, and the path is still
     * returned.
     */
    private fun getCacheDir(): String {
        val zangiDir = File(StoragePaths.instance.zangiDir)
        if(!zangiDir.exists()) {
            try {
                zangiDir.mkdirs()
                zangiDir.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return zangiDir.absolutePath
    }

    override fun resolvePath(path: String?): String {
        if(path == null) {
            return ""
        }
        var newPath = path
        // Example: 'cat' becomes 'cat.gif', returned as base + '/' + 'cat.gif'; a name already
        // ending in '.gif' is kept.
        if(!newPath.endsWith(GifNames.gifExtension)) {
            newPath += GifNames.gifExtension
        }
        ensureDirs(newPath)
        return getBaseDir() + "/" + newPath
    }

    override fun resolveMessagePath(message: ZangiMessage?): String {
        // When the message has no extra, the stored message found by msgId is asked instead; an
        // empty string means neither had one.
        var extra: String? = message?.extra
        val msgId = message?.msgId
        if(extra == null) {
            val messageService = ZangiEngine.getInstance().messageRepository
            extra = messageService.getMessageById(msgId)?.extra
            if(extra == null) {
                return ""
            }
        }
        return getCacheDir() + "/" + extra + GifNames.gifExtension
    }
}
