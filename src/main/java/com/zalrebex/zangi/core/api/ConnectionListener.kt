package com.zalrebex.zangi.core.api

/**
 * The background images service: fetches the thumbnails and the images of one screen, and tells
 * its listener when they are in place.
 */
interface ConnectionListener {
    fun addListener(delegate: UpdateListener)

    fun clearListeners()

    fun requestVersion(screenDestination: String)
}
