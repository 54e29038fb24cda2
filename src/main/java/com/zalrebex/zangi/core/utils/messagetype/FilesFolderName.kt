/*
 * Folder name that file messages use as their subdirectory.
 */
package com.zalrebex.zangi.core.utils.messagetype

object FilesFolderName {
    val folderName: String = "files"
}
