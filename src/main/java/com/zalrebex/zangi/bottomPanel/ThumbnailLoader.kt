/*
 * Loads square gallery thumbnails for photo and video entries. It checks BitmapCache by the item's
 * id, and on a miss it runs a ThumbnailTask on a shared pool, or on a single message queue below
 * API 16. The task fetches or decodes the image, crops it to a 105dp square, rotates photos using
 * EXIF data and caches the result. It then posts the bitmap to the main handler, where
 * bitmapCallback hands it to the weakly held listener. Each new request cancels the previous task,
 * which checks its cancelled flag before work, after work and again on the main thread before
 * delivering.
 */
package com.zalrebex.zangi.bottomPanel

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.utils.MessageThread
import com.zalrebex.zangi.utils.UiHelper
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ThumbnailLoader(context: Context) {
    private var currentTask: ThumbnailSizer.ThumbnailTask? = null

    var callbackRef: WeakReference<ThumbnailResultListener>? = null

    private val bitmapCallback = object : ThumbnailCallback {
        override fun onBitmapLoaded(bitmap: Bitmap?) {
            callbackRef?.get()?.bitmapResult(bitmap)
        }
    }

    fun loadThumbnail(galleryItem: GalleryObject, context: Context) {

        // The cache key is the id alone as a string, e.g. videoId 42 gives "42", matching the key
        // the task stores under.
        val bitmap = if (galleryItem is VideoEntry)
            BitmapCache.getBitmap("${galleryItem.videoId}")
        else
            BitmapCache.getBitmap("${(galleryItem as PhotoEntry).imageId}")

        // The previous task is cancelled on every API level, so it does not report through the
        // same bitmapCallback.
        currentTask?.cancel()

        if (bitmap != null) {
            // A cache hit is delivered synchronously on the caller's thread.
            callbackRef?.get()?.bitmapResult(bitmap)
        } else {
            val currentTask = ThumbnailSizer.ThumbnailTask(context, galleryItem, bitmapCallback)
            this.currentTask = currentTask
            if (Build.VERSION.SDK_INT < 16) {
                queue.post(currentTask)
            } else {
                executorService.execute(currentTask)
            }
        }
    }

    interface ThumbnailResultListener {
        fun bitmapResult(bitmap: Bitmap?)
    }

    interface ThumbnailCallback {
        fun onBitmapLoaded(bitmap: Bitmap?)
    }

    companion object ThumbnailSizer {
        private lateinit var queue: MessageThread
        private lateinit var executorService: ThreadPoolExecutor

        init {
            // Below API 16 tasks run on a single message queue, otherwise on a thread pool
            if (Build.VERSION.SDK_INT < 16) {
                queue = MessageThread("ContactImageView")
            } else {
                // The pool is sized as in ContactImageLoader, 10 core threads and at least 10
                // maximum, with an inline factory that makes normal-priority threads.
                executorService = ThreadPoolExecutor(10, Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1), 500, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadFactory { runnable ->
                    Thread(runnable).apply { priority = Thread.NORM_PRIORITY }
                })
            }
        }

        /**
         * Counts how many 105dp cells fit across the screen using integer division, e.g. 1080px at
         * about 276px per cell gives 3. The context must be an Activity, and the screen must be at
         * least one cell wide, otherwise getColumns divides by zero.
         */
        private fun computeColumns(context: Context?): Int {
            val metrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
            val width = metrics.widthPixels
            return width / UiHelper.dpToPxInt(105)
        }

        /**
         * Returns the screen width divided by the column count, which is a cell width in pixels,
         * e.g. 1080 / 3 = 360.
         */
        fun getColumns(context: Context): Int {
            val metrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
            val width = metrics.widthPixels
            return width / computeColumns(context)
        }


        private class ThumbnailTask(private val context: Context, private val galleryItem: GalleryObject, val callback: ThumbnailCallback) : Runnable {
            /**
             * Recorded only below API 16, where tasks share one queue thread that cancel can
             * interrupt.
             */
            private var workerThread: Thread? = null
            private val cancelled = AtomicBoolean(false)

            /**
             * Always sets the flag that run checks; below API 16 it also interrupts the queue
             * thread, but only once run has recorded it.
             */
            fun cancel() {
                try {
                    cancelled.set(true)
                    if (Build.VERSION.SDK_INT < 16) {
                        if (workerThread == null) {
                            return
                        }
                        workerThread?.interrupt()
                    }

                } catch (e: Exception) {
                    // Cancellation is best effort
                }

            }

            override fun run() {
                if (Build.VERSION.SDK_INT < 16) {
                    workerThread = Thread.currentThread()
                    // Clears any interrupt left by cancelling an earlier task on the same queue
                    // thread, so it does not carry over into this one.
                    Thread.interrupted()

                }
                // A task cancelled before it starts does no work at all.
                if (cancelled.get()) {
                    return
                }
                var thumb: Bitmap? = null
                // Thumbnails are cropped to a 105dp square, the same cell size computeColumns
                // uses.
                val size = UiHelper.dpToPxInt(105)
                val resOptions = BitmapFactory.Options()
                val columns = getColumns(context)
                resOptions.outHeight = columns
                resOptions.outWidth = columns
                resOptions.inSampleSize = 1
                resOptions.inPreferredConfig = Bitmap.Config.RGB_565
                if (Build.VERSION.SDK_INT < 21) {
                    resOptions.inPurgeable = true
                    resOptions.inInputShareable = true
                }
                resOptions.inDither = false

                if (galleryItem is VideoEntry) {
                    val contentResolver: ContentResolver = context.contentResolver
                    // The MINI_KIND thumbnail can be null. Only the cropped copy goes into the
                    // cache, while thumb itself, the uncropped MediaStore bitmap, is what this run
                    // delivers.
                    thumb = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, galleryItem.videoId.toLong(), MediaStore.Images.Thumbnails.MINI_KIND, null)
                    if (thumb != null) {
                        BitmapCache.putBitmap("${galleryItem.videoId}", ThumbnailUtils.extractThumbnail(thumb, size, size))
                    }
                } else {
                    // The file is decoded at full size with default options; an unreadable file
                    // gives null, and null is then delivered.
                    thumb = BitmapFactory.decodeFile((galleryItem as PhotoEntry).path)
                    // extractThumbnail scales and centre-crops to exactly size by size.
                    thumb = if (thumb != null) ThumbnailUtils.extractThumbnail(thumb, size, size) else null
                    if (thumb != null) {
                        val orientation: Int = galleryItem.orientation
                        // A non-zero orientation only triggers rotation; the actual angle is read
                        // from the file's EXIF tag in rotateThumbnail.
                        if (orientation != 0) {
                            try {
                                thumb = rotateThumbnail(context, thumb, galleryItem.imageId)
                            } catch (e: IOException) {
                                // On an I/O failure the unrotated crop is kept, cached and
                                // delivered.
                                Logger.error("AlbumsThumbnailsLoader", "Ex = $e")
                            }

                        }
                    }
                    if (thumb != null) {
                        BitmapCache.putBitmap("${galleryItem.imageId}", thumb)
                    }
                }

                // A cancel during decoding stops delivery, but the cache has already been filled
                // for the next request.
                if (cancelled.get()) {
                    return
                }

                val finalThumb = thumb
                MainApplication.getMainHandler().post {
                    // Checked again on the main thread, because cancel can arrive between the post
                    // and this runnable running.
                    if (cancelled.get()) {
                        return@post
                    }
                    callback.onBitmapLoaded(finalThumb)
                }
            }

            /**
             * Looks up the file path for imageId through MediaStore and reads its EXIF
             * orientation. Only the 90, 180 and 270 values rotate; with no matching row or any
             * other value, an unrotated copy is returned. The ExifInterface constructor can throw
             * IOException.
             */
            @Throws(IOException::class)
            fun rotateThumbnail(context: Context, thumb: Bitmap, imageId: Int): Bitmap {
                val contentResolver: ContentResolver = context.contentResolver
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val cursor = contentResolver.query(uri, projection, "_id=?", arrayOf("" + imageId), null)
                var orientation = 0
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    val fullPath = cursor.getString(0)
                    // The cursor is closed on both branches before any EXIF read that might throw.
                    cursor.close()
                    val exifInterface = ExifInterface(fullPath)
                    orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                } else {
                    cursor?.close()
                }

                val matrix = Matrix()
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                }


                // Builds a filtered copy through the matrix; a 90 or 270 rotation swaps width and
                // height, though the square crop keeps them equal.
                return Bitmap.createBitmap(thumb, 0, 0, thumb.width, thumb.height, matrix, true)
            }
        }
    }
}
