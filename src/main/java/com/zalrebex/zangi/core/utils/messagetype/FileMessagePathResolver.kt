/*
 * Finds where a received file message's file lives, checking the incoming copy directory first and
 * then the hidden incoming directory. The companion FileLocator holds the lookup so it can be
 * called without a resolver, and pathInDir keeps each candidate inside its directory.
 */
package com.zalrebex.zangi.core.utils.messagetype

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File

class FileMessagePathResolver : MediaPathBase(), MediaPathResolver {
    override fun resolveMessagePath(message: ZangiMessage?): String {
        if(message?.zangiFileInfo == null) {
            return ""
        }
        return FileLocator.findFile(message.msgId, message.zangiFileInfo!!.fileName, message.zangiFileInfo!!.fileType)
    }

    companion object FileLocator {
        /**
         * With a non-empty fileName the name is fileName + '.' + fileType, otherwise msgId and
         * fileType joined directly. When neither file exists, the copy-directory path is returned
         * anyway.
         */
        fun findFile(msgId: String?, fileName: String?, fileType: String?): String {
            val messagePath: String
            if(fileName != null && fileName != "") {
                messagePath = pathInDir(StoragePaths.instance.incomingDirCopy, fileName + "." + fileType)
            }
            else {
                messagePath = pathInDir(StoragePaths.instance.incomingDirCopy, msgId + fileType)
            }
            var file = File(messagePath)
            var result = messagePath
            if(!file.exists()) {
                val hiddenPath: String
                if(fileName != null && fileName != "") {
                    hiddenPath = pathInDir(StoragePaths.instance.incomingDirHidden, fileName + "." + fileType)
                }
                else {
                    hiddenPath = pathInDir(StoragePaths.instance.incomingDirHidden, msgId + fileType)
                }
                file = File(hiddenPath)
                result = if(file.exists()) {
                    hiddenPath
                } else {
                    messagePath
                }
            }
            return result
        }

        /**
         * Example: the name '../x' resolves outside base, so an empty string comes back. The
         * separator is appended so that a sibling such as base + '2' fails the prefix test.
         */
        private fun pathInDir(base: String, name: String): String {
            val path = base + name
            val basePath = File(base).canonicalPath
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            return if (File(path).canonicalPath.startsWith(prefix)) path else ""
        }
    }

    override fun getSubDir(): String {
        return FilesFolderName.folderName
    }
}
