/*
 * Delivers a contact image for a path and text pair. It first looks in BitmapCache, and on a miss
 * it runs a ThumbnailTask in the background that reports through bitmapCallback. Results go to the
 * listener held weakly in callbackRef, so it must be set before loadImage. If that listener has
 * been collected, the result is dropped. Each loader tracks only its latest task, while the
 * companion's queue or pool is created once and shared by all instances.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.utils.MessageThread
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ContactImageLoader {
    /**
     * Holds only the latest task, so a new request can cancel the one before it.
     */
    private var currentTask: ThumbnailTask? = null

    var callbackRef: WeakReference<ContactImageResultListener>? = null

    /**
     * Forwards task results to the weakly held listener; a null callbackRef or a collected
     * listener silently drops the bitmap.
     */
    private val bitmapCallback = object : ContactImageCallback {
        override fun onBitmapLoaded(bitmap: Bitmap?) {
            callbackRef?.get()?.bitmapResult(bitmap)
        }
    }

    fun loadImage(path: String, text: String, context: Context) {
        // The cache key is the plain concatenation: path "/a.jpg" with text "AB" looks up
        // "/a.jpgAB".
        val bitmap = BitmapCache.getBitmap(path + text)

        // The previous task is cancelled, so its late result cannot replace this image.
        currentTask?.cancel()

        if (bitmap != null) {
            // A cache hit is delivered synchronously on the caller's thread, with no task started.
            callbackRef?.get()?.bitmapResult(bitmap)
        } else {
            val currentTask = ThumbnailTask(context, path, text, bitmapCallback)
            this.currentTask = currentTask
            if (Build.VERSION.SDK_INT < 16) {
                queue.post(currentTask)
            } else {
                executorService.execute(currentTask)
            }
        }
    }



    interface ContactImageResultListener {
        fun bitmapResult(bitmap: Bitmap?)
    }

    interface ContactImageCallback {
        fun onBitmapLoaded(bitmap: Bitmap?)
    }

    companion object {
        private lateinit var queue: MessageThread
        private lateinit var executorService: ThreadPoolExecutor

        init {
            // Below API 16 tasks run on a single message queue, otherwise on a thread pool
            if (Build.VERSION.SDK_INT < 16) {
                queue = MessageThread("ContactImageView")
            } else {
                // Core size is 10; the maximum is 2×cores−1 but never below 10, e.g. 8 cores gives
                // 15 and 4 cores gives 10.
                executorService = ThreadPoolExecutor(10, Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1), 500, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), PriorityThreadFactory)
            }
        }
    }
}
