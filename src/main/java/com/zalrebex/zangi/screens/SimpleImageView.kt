/*
 * A builder collects what to load and at what size. A SimpleLoadTask built from it runs on
 * whatever thread executes it. It loads a bitmap from a path or link, a file-type icon or a
 * sticker set's file, scales it, optionally caches it, and posts it to the main thread for the
 * view. The task holds only weak references to the view and the context. A cancel flag, checked
 * before loading, before posting and again on the main thread, keeps a stale result off the view.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.screens.utils.FileTypeIconRenderer
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An avatar view that can also show a picture from a path or link, a file-type icon or a sticker,
 * loaded off the main thread by a SimpleLoadTask.
 */
open class SimpleImageView(context: Context) : AvatarImageView(context) {

    /**
     * A load task kept with the view; calling cancel() on it keeps its bitmap off the view.
     */
    var simpleTask: SimpleHelper.SimpleLoadTask? = null

    object SimpleHelper {

        enum class ScaleType {
            CENTER_CROP, FIT_CENTER
        }

        /** What to load and how: exactly one of image URL, local type and sticker id is set. */
        class SimpleLoadTaskBuilder {
            internal var useCache = false
            internal var imageUrl: String? = null
            internal var localType: String? = null
            internal var stickerId: String? = null
            internal var width = 0
            internal var height = 0
            internal var downloadEnabled = false
            internal var scaleType = ScaleType.FIT_CENTER
            /**
             * Weak, so a queued task does not keep an activity or view alive; a cleared reference
             * makes the load or the delivery quietly do nothing.
             */
            internal var context: WeakReference<Context>? = null
            internal var view: WeakReference<SimpleImageView>? = null

            fun setUseCache(value: Boolean) { useCache = value }
            fun setImageUrl(value: String?) { imageUrl = value }
            fun setLocalType(value: String?) { localType = value }
            fun setStickerId(value: String?) { stickerId = value }
            fun setWidth(value: Int) { width = value }
            fun setHeight(value: Int) { height = value }
            fun setDownloadEnabled(value: Boolean) { downloadEnabled = value }
            fun setScaleType(value: ScaleType) { scaleType = value }
            fun setContext(value: WeakReference<Context>?) { context = value }
            fun setView(value: WeakReference<SimpleImageView>?) { view = value }
        }

        class SimpleLoadTask(private val builder: SimpleLoadTaskBuilder) : Runnable {
            private val cancelled = AtomicBoolean(false)

            fun cancel() {
                cancelled.set(true)
            }

            override fun run() {
                if (cancelled.get()) return
                // The cache key follows the same order load() uses: URL first, then local type,
                // then sticker id; with none of them set, nothing runs.
                val key = builder.imageUrl ?: builder.localType ?: builder.stickerId ?: return
                val bitmap = load()?.let { scale(it) } ?: return
                // The bitmap is cached even when the task is cancelled after loading, because the
                // next cancel check comes only after this step.
                if (builder.useCache) {
                    BitmapCache.putBitmap(key, bitmap)
                }
                if (cancelled.get()) return
                MainApplication.getMainHandler().post {
                    // Checked once more on the main thread, because cancel() can arrive between
                    // the post and its run.
                    if (!cancelled.get()) builder.view?.get()?.setBitmapToView(bitmap)
                }
            }

            private fun load(): Bitmap? {
                builder.imageUrl?.let { return loadUrl(it) }
                builder.localType?.let { type ->
                    val context = builder.context?.get() ?: return null
                    return FileTypeIconRenderer(context).createIcon(FileUtils.getFileExtensionType(type), context)
                }
                builder.stickerId?.let { info ->
                    val context = builder.context?.get() ?: return null
                    val stickers = ZangiEngine.getInstance().getStickerService()
                    val ref = stickers.getStickerSet(info) ?: return null
                    val file = stickers.getStickerFile(ref.getFileName(true), context)
                    return if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
                }
                return null
            }

            /** A local file, or a link downloaded when downloading is enabled. */
            private fun loadUrl(url: String): Bitmap? {
                val file = File(url)
                if (file.exists()) return BitmapFactory.decodeFile(file.absolutePath)
                // A path that is not an existing file is fetched only when downloading is on and
                // the path starts with "http", which also covers https.
                if (!builder.downloadEnabled || !url.startsWith("http")) return null
                val connection = URL(url).openConnection() as HttpURLConnection
                return try {
                    // Read or decode failures give null instead of throwing, and the connection is
                    // closed either way.
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    null
                } finally {
                    connection.disconnect()
                }
            }

            private fun scale(bitmap: Bitmap): Bitmap {
                // A zero or negative width or height keeps the bitmap at its loaded size.
                if (builder.width <= 0 || builder.height <= 0) return bitmap
                return when (builder.scaleType) {
                    ScaleType.CENTER_CROP -> ThumbnailUtils.extractThumbnail(bitmap, builder.width, builder.height)
                    ScaleType.FIT_CENTER -> {
                        // FIT_CENTER keeps the aspect ratio inside the box: a 200x100 bitmap
                        // fitted into 50x50 gives ratio min(0.25, 0.5) = 0.25 and a 50x25 result,
                        // with each side at least 1 pixel.
                        val ratio = Math.min(builder.width.toFloat() / bitmap.width, builder.height.toFloat() / bitmap.height)
                        Bitmap.createScaledBitmap(bitmap, Math.max(1, (bitmap.width * ratio).toInt()), Math.max(1, (bitmap.height * ratio).toInt()), true)
                    }
                }
            }
        }
    }
}
