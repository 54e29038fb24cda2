/*
 * Folder name that ContactAvatarPathResolver uses as its subdirectory.
 */
package com.zalrebex.zangi.core.utils.messagetype

object ContactAvatarFolderName {
    val folderName: String = "ContactAvatar"
}
