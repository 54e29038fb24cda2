package com.zalrebex.zangi.utils.link

/**
 * What a web page says about itself for a link preview.
 */
class LinkMetadata(
        val url: String,
        val host: String,
        /** Scheme and host, which relative image paths are read against. */
        val baseUrl: String,
        val title: String?,
        val description: String?,
        /** The first text of the page body. */
        val text: String?,
        val imageUrls: MutableList<String>
)
