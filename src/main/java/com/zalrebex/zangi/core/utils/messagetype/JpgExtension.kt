/*
 * Extension that the image and thumbnail resolvers append to file names.
 */
package com.zalrebex.zangi.core.utils.messagetype

object JpgExtension {
    val jpgExtension: String = ".jpg"
}
