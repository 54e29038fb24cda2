package com.zalrebex.zangi.callui

/**
 * Told by ImageLoader when the image for key could not be loaded.
 */
fun interface LoadListener {
    fun onLoaded(key: Any?)
}
