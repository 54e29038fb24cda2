/*
 * Holds bitmaps in one process-wide LRU cache keyed by string, with sizes counted in kilobytes so
 * eviction follows memory use. putBitmap keeps the first bitmap stored under a key until that key
 * is removed or evicted.
 */
package com.zalrebex.zangi.core.utils

import android.graphics.Bitmap
import androidx.collection.LruCache

object BitmapCache {

    /** This object, for the Java callers that reach it as BitmapCache.instance. */
    @JvmField
    val instance: BitmapCache = this

    private val maxCacheKb = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    /**
     * The cache gets a sixth of the heap limit in KB; a 256 MB limit gives 262144 / 6 = 43690 KB.
     */
    private val cacheSizeKb = maxCacheKb / 6

    private val cache = object : LruCache<String, Bitmap>(cacheSizeKb) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int = bitmap.byteCount / 1024
    }

    fun putBitmap(key: String, bitmap: Bitmap?) {
        if (bitmap == null) return
        if (getBitmap(key) == null) {
            cache.put(key, bitmap)
        }
    }

    fun getBitmap(key: String): Bitmap? {
        return cache.get(key)
    }

    fun clear() {
        cache.evictAll()
    }

    fun remove(data: String?) = removeBitmap(data)

    fun removeBitmap(data: String?) {
        if (data == null) return
        cache.remove(data)
    }
}
