/*
 * Builds paths under the hidden incoming copy directory and creates the folders they need. The
 * constructor calls getBaseDir, and so the subclass's getSubDir, before the subclass is
 * initialized; every override here returns only object constants.
 */
package com.zalrebex.zangi.core.utils.messagetype

import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.filemanager.FileUtils
import com.zalrebex.zangi.core.services.impl.StoragePaths

open class MediaPathBase {

    init {
        initDirs()
    }

    private fun initDirs() {
        val pathDir = getBaseDir()
        if(!FileUtils.fileExists(pathDir)) {
            FileUtils.createDirectories(pathDir)
        }
    }

    open fun resolvePath(path: String?): String {
        if(path == null) {
            return ""
        }
        ensureDirs(path)
        return getBaseDir() + path
    }

    /**
     * Treats the piece after the last '/' as a file name. Example: 'a/b/c.gif' creates base + 'a/'
     * and then base + 'a/b/'.
     */
    fun ensureDirs(key: String) {
        val items = key.split("/")
        var currentBase = getBaseDir()
        if (!FileUtils.fileExists(currentBase)) {
            FileUtils.createDirectories(currentBase)
        }
        for (i in 0 until items.count() - 1) {
            currentBase += items[i] + "/"
            val isExist = FileUtils.fileExists(currentBase)
            if (!isExist) {
                FileUtils.createDirectories(currentBase)
            }
            if(i == items.count() - 1) {
                break
            }
        }
    }

    fun getBaseDir(): String {
        var subDir = getSubDir()
        // An empty subDir gives the copy directory itself.
        if(subDir != "") {
            subDir += "/"
        }
        return StoragePaths.instance.incomingDirHiddenCopy + subDir
    }

    open fun getSubDir(): String {
        return ""
    }
}
