package com.zalrebex.zangi.core.giphy

/**
 * Searches GIFs page by page.
 */
interface GiphyPresenter {
    /**
     * Calls back on the main thread with one page of results from offset on; null when the search
     * failed. An empty query asks for trending GIFs.
     */
    fun searchGifs(query: String, offset: Int, callback: (List<GifItem>?) -> Unit)
}
