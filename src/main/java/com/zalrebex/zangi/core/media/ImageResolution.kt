package com.zalrebex.zangi.core.media

/**
 * Width and height of an image or video, in pixels. The empty resolution is 0 x 0.
 */
class ImageResolution(var width: Float = 0f, var height: Float = 0f) {
    companion object {
        fun empty(): ImageResolution = ImageResolution()
    }
}
