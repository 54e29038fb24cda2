/*
 * Extension and folder name that VideoPathResolver uses for video files.
 */
package com.zalrebex.zangi.core.utils.messagetype

object VideoNames {
    val videoExtension = ".mp4"
    val videosFolder: String = "videos"
}
