package com.zalrebex.zangi.utils.link

interface LinkDetectListener {

    /** data is null, and error true, when the page could not be read. */
    fun onLinkDetected(data: LinkMetadata?, error: Boolean)
}
