/*
 * Searches a GIF service over HTTP and turns its JSON into lists of GifItem. searchGifs runs
 * request and parse on a new thread and posts the result to the main thread, or null on failure.
 * request builds the URL from the configured base and key, using the trending path for an empty
 * query and the search path otherwise. gifUrl resolves one GIF id to its file URL through the same
 * get helper.
 */
package com.zalrebex.zangi.core.giphy

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.animation.AnimationConfig
import com.zalrebex.zangi.core.utils.Logger
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Searches a GIPHY-style GIF service. Its base URL and key are settings (GIPHY_BASE_URL,
 * GIPHY_API_KEY), so a run can point them at a server on this machine.
 */
class GiphyPresenterImpl : GiphyPresenter {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun searchGifs(query: String, offset: Int, callback: (List<GifItem>?) -> Unit) {
        // Each call starts a new thread, so two searches in flight may call back in either order.
        Thread {
            // Any Exception from the network or the parsing becomes a null result, and the
            // callback still runs.
            val result = try {
                parse(request(query, offset))
            } catch (e: Exception) {
                Logger.error(TAG, "gif search failed: " + e.message)
                null
            }
            mainHandler.post { callback(result) }
        }.start()
    }

    private fun request(query: String, offset: Int): String {
        val settings = ZangiEngine.getServices().getConfigurationService()
        val base = settings.getString(BASE_URL_KEY, DEFAULT_BASE_URL)
        // appendPath adds a segment after the base. For query "cats" and offset 50, the default
        // gives .../v1/gifs/search?api_key=...&limit=25&offset=50&q=cats, with Uri.Builder
        // encoding each parameter.
        val builder = Uri.parse(base).buildUpon()
            .appendPath(if (query.isEmpty()) "trending" else "search")
            .appendQueryParameter("api_key", settings.getString(API_KEY_KEY, ""))
            .appendQueryParameter("limit", PAGE_SIZE.toString())
            .appendQueryParameter("offset", offset.toString())
        if (query.isNotEmpty()) builder.appendQueryParameter("q", query)
        return get(builder.build().toString())
    }

    private fun parse(json: String): List<GifItem> {
        // A response without a data array gives an empty list rather than null, the same as a
        // search with no matches.
        val data = JSONObject(json).optJSONArray("data") ?: return emptyList()
        val result = ArrayList<GifItem>()
        for (i in 0 until data.length()) {
            val entry = data.getJSONObject(i)
            // Entries without images or without a fixed_height rendition are skipped, so a page
            // can hold fewer than PAGE_SIZE items.
            val images = entry.optJSONObject("images") ?: continue
            val animated = images.optJSONObject("fixed_height") ?: continue
            val still = images.optJSONObject("fixed_height_still")
            // When there is no still rendition, the animated URL doubles as the preview. Width and
            // height arrive as strings, and a missing or non-numeric value becomes 0.
            result.add(GifItem(
                entry.getString("id"),
                animated.getString("url"),
                still?.optString("url") ?: animated.getString("url"),
                animated.optString("width", "0").toFloatOrNull() ?: 0f,
                animated.optString("height", "0").toFloatOrNull() ?: 0f,
                AnimationConfig.createDefault()))
        }
        return result
    }

    companion object {
        private const val TAG = "GiphyPresenterImpl"
        private const val BASE_URL_KEY = "GIPHY_BASE_URL"
        private const val API_KEY_KEY = "GIPHY_API_KEY"
        private const val DEFAULT_BASE_URL = "https://api.giphy.com/v1/gifs"
        /**
         * Sent as limit on every search request.
         */
        private const val PAGE_SIZE = 25

        /** The file url of the GIF with this id (GET <base>/<id>): a GIF message names only its GIF's id. */
        @JvmStatic
        fun gifUrl(id: String): String {
            val settings = ZangiEngine.getServices().getConfigurationService()
            val uri = Uri.parse(settings.getString(BASE_URL_KEY, DEFAULT_BASE_URL)).buildUpon().appendPath(id)
                .appendQueryParameter("api_key", settings.getString(API_KEY_KEY, "")).build()
            val data = JSONObject(get(uri.toString())).getJSONObject("data")
            // Throws JSONException when data, images or fixed_height is missing.
            return data.getJSONObject("images").getJSONObject("fixed_height").getString("url")
        }

        private fun get(url: String): String {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                // Reading responseCode sends the request. Any code outside 200 to 299 is thrown as
                // an exception and the body is not read.
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException("HTTP " + connection.responseCode)
                }
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Runs after the body has been read in full, or after a failure.
                connection.disconnect()
            }
        }
    }
}
