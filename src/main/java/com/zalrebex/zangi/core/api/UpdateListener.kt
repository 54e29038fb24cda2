package com.zalrebex.zangi.core.api

/**
 * Hears from the background downloader: the version file's text, and the end of the thumbnails
 * download.
 */
interface UpdateListener {
    fun versionCheckFinished(version: String)

    fun downloadCompeted()
}
