package com.zalrebex.zangi.core.filemanager

/**
 * File moves of the start-up tasks; FileUtils does the copying.
 */
object FileManager {

    @JvmStatic
    fun moveFile(source: String?, destination: String?) = FileUtils.moveFile(source, destination)
}
