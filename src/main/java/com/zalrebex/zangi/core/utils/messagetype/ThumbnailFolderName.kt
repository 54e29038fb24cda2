/*
 * Folder name that ThumbnailPathResolver creates under the hidden copy directory.
 */
package com.zalrebex.zangi.core.utils.messagetype

object ThumbnailFolderName {
    val folderName: String = "thumbnail"
}
