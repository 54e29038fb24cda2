package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import java.io.File

/**
 * Message bubble helper that ConversationAdapterHelper creates for its context.
 */
class BubbleHelper(context: Context) : StickerImageHelper(context) {

    /**
     * Shows the sticker of message from its downloaded pack (ids from 2000) and returns its size;
     * while the file is missing the placeholder is shown and null returned.
     */
    override fun loadStickerImage(message: ZangiMessage, imageView: ImageView?, placeholder: Int): BitmapFactory.Options? {
        val service = ZangiEngine.getInstance().stickerService
        val ref = message.msgInfo?.let { service.getStickerSet(it) }
        return showStickerFile(ref?.let { service.getStickerFile(it.getFileName(true), context) }, imageView, placeholder)
    }
}

/** What the sticker helpers share: the placeholder's size and loading with a progress bar. */
abstract class StickerImageHelper(val context: Context) {

    /** The placeholder's size, read without decoding it. */
    fun getPlaceholderOptions(resId: Int): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(context.resources, resId, options)
        return options
    }

    /** As loadStickerImage, with progressBar shown while the sticker file is still missing. */
    fun loadWithProgress(progressBar: ProgressBar, message: ZangiMessage, imageView: ImageView?, placeholder: Int): BitmapFactory.Options? {
        val options = loadStickerImage(message, imageView, placeholder)
        progressBar.visibility = if (options == null) View.VISIBLE else View.GONE
        return options
    }

    /** Shows the sticker of message and returns its size; null while its file is missing. */
    abstract fun loadStickerImage(message: ZangiMessage, imageView: ImageView?, placeholder: Int): BitmapFactory.Options?
}

/**
 * Shows the image file in imageView and returns its size. A missing or unreadable file shows the
 * placeholder and gives null.
 */
internal fun showStickerFile(file: File?, imageView: ImageView?, placeholder: Int): BitmapFactory.Options? {
    val bitmap = if (file != null && file.exists()) BitmapFactory.decodeFile(file.path) else null
    if (bitmap == null) {
        imageView?.setImageResource(placeholder)
        return null
    }
    imageView?.setImageBitmap(bitmap)
    val options = BitmapFactory.Options()
    options.outWidth = bitmap.width
    options.outHeight = bitmap.height
    return options
}
