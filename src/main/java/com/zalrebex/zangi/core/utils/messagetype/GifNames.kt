/*
 * Extension and folder name that AnimationPathResolver uses for GIF files.
 */
package com.zalrebex.zangi.core.utils.messagetype

object GifNames {
    val gifExtension = ".gif"
    val animationsFolder: String = "animations"
}
