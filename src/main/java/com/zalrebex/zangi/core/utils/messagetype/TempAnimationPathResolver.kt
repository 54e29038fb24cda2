/*
 * Places temporary GIFs under animations/temp of the hidden copy directory, adding '.gif' to names
 * that lack it.
 */
package com.zalrebex.zangi.core.utils.messagetype

import com.zalrebex.zangi.core.model.sms.ZangiMessage

class TempAnimationPathResolver : MediaPathBase(), MediaPathResolver {
    override fun getSubDir(): String {
        return AnimationNames.animationsName + "/" + AnimationNames.tempName
    }

    override fun resolvePath(path: String?): String {
        if(path == null) {
            return ""
        }
        var newPath = path
        if(!newPath.endsWith(AnimationNames.gifExtension)) {
            newPath += AnimationNames.gifExtension
        }
        ensureDirs(newPath)
        return getBaseDir() + "/" + newPath
    }

    /**
     * A message is resolved by its extra through resolvePath, so this also creates the folders; a
     * null or empty extra gives an empty string.
     */
    override fun resolveMessagePath(message: ZangiMessage?): String {
        if(message?.extra == null || message.extra == "") {
            return ""
        }
        return resolvePath(message.extra)
    }
}
