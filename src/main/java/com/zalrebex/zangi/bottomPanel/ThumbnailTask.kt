/*
 * Decodes an image file on a worker thread and caches the bitmap under the key path plus text. It
 * then posts the bitmap to the callback on the main thread. A shared atomic flag lets cancel stop
 * the task before decoding, after caching or just before delivery. Before JELLY_BEAN, cancel also
 * interrupts the thread running the task.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.utils.UiHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

internal class ThumbnailTask(context: Context, private var path: String, private val text: String, val bitmapCallBack: ContactImageLoader.ContactImageCallback) : Runnable {


    private val cancelled = AtomicBoolean(false)

    private var workerThread: Thread? = null

    fun cancel() {
        try {
            cancelled.set(true)

            // The worker thread is only interrupted on older platforms
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) return

            workerThread?.interrupt()
        } catch (ignored: Exception) {
        }

    }

    override fun run() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // The running thread is recorded so cancel can interrupt it. Thread.interrupted()
            // clears any interrupt left over on a reused thread.
            workerThread = Thread.currentThread()
            Thread.interrupted()
        }
        if (cancelled.get()) return
        val options = BitmapFactory.Options()
        // Decodes at full resolution with RGB_565, which uses 2 bytes per pixel instead of 4.
        options.inSampleSize = 1
        options.inPreferredConfig = Bitmap.Config.RGB_565
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            options.inPurgeable = true
            options.inInputShareable = true
        }
        options.inDither = false
        var bitmap = BitmapFactory.decodeFile(path, options)
        if (bitmap != null) {
            // Only images whose longer side is at most 400 px are rounded: 400x200 is rounded, but
            // 300x500 is not.
            if (max(bitmap.width, bitmap.height) <= 400) {
                bitmap = UiHelper.toRoundedBitmap(bitmap, 10)
            }
            // extractThumbnail is given the bitmap's own size, so the cached bitmap keeps its
            // dimensions. Nothing is cached when decoding returned null.
            BitmapCache.putBitmap(path + text, ThumbnailUtils.extractThumbnail(bitmap, bitmap.width, bitmap.height))
        }
        if (cancelled.get()) return

        MainApplication.getMainHandler().post(Runnable {
            if (cancelled.get()) return@Runnable
            // The callback still runs with null when decoding failed; it is skipped only on
            // cancellation.
            bitmapCallBack.onBitmapLoaded(bitmap)
        })
    }
}
