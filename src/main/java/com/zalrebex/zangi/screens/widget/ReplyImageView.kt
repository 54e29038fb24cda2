/*
 * Small image view that takes its bitmap from BitmapCache when it can and otherwise posts a load
 * task to AvatarImageView.messageThread. Each load method builds a cache key and tries the cache.
 * On a miss it cancels the pending task of the same kind before creating and posting a new one.
 * Avatar loads keep their task in task, while thumbnails, local types and stickers share
 * simpleTask, so an avatar load never cancels an image load or the reverse.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.SimpleImageView
import java.lang.ref.WeakReference

class ReplyImageView(context: Context) : SimpleImageView(context) {

    fun loadContactAvatarWithNumber(number: String, width: Int, height: Int) {
        // The cache key joins the number with the size for avatarSizeType, so the same contact at
        // another size is a separate entry.
        bitmap = BitmapCache.getBitmap(number + AvatarManager.getAvatarSize(avatarSizeType))
        if (bitmap == null) {
            if (task != null) {
                task!!.cancel()
            }
            val workerItem = AvatarImageView.AvatarHelper.WorkerItem()
            workerItem.isCache2 = true
            workerItem.identifier = number
            // The view and context are held weakly, so a queued task does not keep them from being
            // garbage collected.
            workerItem.view = WeakReference(this)
            workerItem.context = WeakReference(context)
            workerItem.sizeType = avatarSizeType
            task = AvatarImageView.AvatarHelper.AvatarLoadTask(workerItem)
            AvatarImageView.messageThread.post(task!!)
        }
    }

    fun loadImageThumb(imageUrl: String?, width: Int, height: Int) {
        bitmap = BitmapCache.getBitmap(imageUrl ?: "")
        if (bitmap == null) {
            if (simpleTask != null) {
                simpleTask!!.cancel()
            }
            // On a miss, the thumbnail is fetched by URL with download allowed and center-cropped
            // to the requested width and height.
            val builder = SimpleImageView.SimpleHelper.SimpleLoadTaskBuilder()
            builder.setUseCache(true)
            builder.setImageUrl(imageUrl)
            builder.setWidth(width)
            builder.setHeight(height)
            builder.setDownloadEnabled(true)
            builder.setScaleType(SimpleImageView.SimpleHelper.ScaleType.CENTER_CROP)
            builder.setContext(WeakReference(context))
            builder.setView(WeakReference(this))
            simpleTask = SimpleImageView.SimpleHelper.SimpleLoadTask(builder)
            AvatarImageView.messageThread.post(simpleTask!!)
        }
    }

    fun loadImageWithType(type: String, width: Int, height: Int) {
        bitmap = BitmapCache.getBitmap(type)
        if (bitmap == null) {
            if (simpleTask != null) {
                simpleTask!!.cancel()
            }
            val builder = SimpleImageView.SimpleHelper.SimpleLoadTaskBuilder()
            builder.setUseCache(true)
            builder.setWidth(width)
            builder.setHeight(height)
            // Here the type string itself is the cache key, and the task loads it as a local type
            // rather than from a URL.
            builder.setLocalType(type)
            builder.setContext(WeakReference(context))
            builder.setView(WeakReference(this))
            simpleTask = SimpleImageView.SimpleHelper.SimpleLoadTask(builder)
            AvatarImageView.messageThread.post(simpleTask!!)
        }
    }

    fun loadStickerWithId(stickerInfo: String, width: Int, height: Int) {
        bitmap = BitmapCache.getBitmap(stickerInfo)
        if (bitmap == null) {
            if (simpleTask != null) {
                simpleTask!!.cancel()
            }
            val builder = SimpleImageView.SimpleHelper.SimpleLoadTaskBuilder()
            builder.setUseCache(true)
            builder.setWidth(width)
            builder.setHeight(height)
            // The sticker string serves as both the cache key and the sticker id passed to the
            // task.
            builder.setStickerId(stickerInfo)
            builder.setContext(WeakReference(context))
            builder.setView(WeakReference(this))
            simpleTask = SimpleImageView.SimpleHelper.SimpleLoadTask(builder)
            AvatarImageView.messageThread.post(simpleTask!!)
        }
    }
}
