/*
 * Places avatar files under the ContactAvatar folder of the hidden copy directory; messages have
 * no avatar path, so resolveMessagePath always returns an empty string.
 */
package com.zalrebex.zangi.core.utils.messagetype

import com.zalrebex.zangi.core.model.sms.ZangiMessage

class ContactAvatarPathResolver : MediaPathBase(), MediaPathResolver {
    override fun resolveMessagePath(message: ZangiMessage?): String {
        return ""
    }

    override fun resolvePath(path: String?): String {
        if(path == null) {
            return ""
        }
        ensureDirs(path)
        return getBaseDir() + path
    }

    override fun getSubDir(): String {
        return ContactAvatarFolderName.folderName
    }
}
