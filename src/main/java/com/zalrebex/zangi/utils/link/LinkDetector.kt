package com.zalrebex.zangi.utils.link

import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.core.utils.Logger
import org.jsoup.Jsoup
import java.net.URL
import java.util.concurrent.Executors

/**
 * Reads a web page off the main thread and hands its preview data to the listener on the main
 * thread: the Open Graph title, description and image when the page has them, else its title,
 * description meta tag and images.
 */
class LinkDetector {

    fun detect(listener: LinkDetectListener, url: String) {
        executor.execute {
            val data = try {
                read(if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url")
            } catch (e: Exception) {
                Logger.error(TAG, "Cannot read " + url + ": " + e.message)
                null
            }
            mainHandler.post { listener.onLinkDetected(data, data == null) }
        }
    }

    private fun read(url: String): LinkMetadata {
        val response = Jsoup.connect(url).userAgent(USER_AGENT).timeout(TIMEOUT_MS).followRedirects(true).execute()
        val document = response.parse()
        val finalUrl = response.url().toString()
        val address = URL(finalUrl)
        // Tries the names in the order given and returns the first non-blank content found in
        // either a property or a name attribute. For example, a page whose og:title is empty but
        // which has a twitter:title falls through to the twitter value.
        fun meta(vararg names: String): String? = names.asSequence().mapNotNull { name ->
            document.select("meta[property=$name], meta[name=$name]").firstOrNull()?.attr("content")?.takeIf { it.isNotBlank() }
        }.firstOrNull()

        val images = ArrayList<String>()
        meta("og:image", "twitter:image")?.let { images.add(it) }
        // The meta image goes first, then every img src in page order. Blank and repeated entries
        // are dropped below, and relative paths are kept as written.
        document.select("img[src]").mapTo(images) { it.attr("src") }
        return LinkMetadata(
                url = finalUrl,
                host = address.host.removePrefix("www."),
                baseUrl = address.protocol + "://" + address.host,
                title = meta("og:title", "twitter:title") ?: document.title().takeIf { it.isNotBlank() },
                description = meta("og:description", "description", "twitter:description"),
                text = document.body()?.text()?.take(TEXT_LENGTH),
                imageUrls = images.filter { it.isNotBlank() }.distinct().toMutableList()
        )
    }

    companion object {
        private const val TAG = "LinkDetector"
        private const val TIMEOUT_MS = 15000
        private const val TEXT_LENGTH = 300
        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile"
        private val executor = Executors.newFixedThreadPool(2)
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
