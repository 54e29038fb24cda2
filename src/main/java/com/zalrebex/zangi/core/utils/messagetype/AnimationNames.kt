/*
 * Names for the animations folder, its temp subfolder and GIF files.
 */
package com.zalrebex.zangi.core.utils.messagetype

object AnimationNames {
    val animationsName = "animations"
    val tempName = "temp"
    val gifExtension = ".gif"
}
