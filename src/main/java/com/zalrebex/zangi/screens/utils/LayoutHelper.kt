package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * Layout helper that ConversationAdapterHelper creates for its context.
 */
class LayoutHelper(val context: Context) {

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

    /**
     * Shows the sticker of message from the default pack (id 0) and returns its size; while the
     * file is missing the placeholder is shown and null returned.
     */
    fun loadStickerImage(message: ZangiMessage, imageView: ImageView?, placeholder: Int): BitmapFactory.Options? {
        val msgInfo = message.msgInfo
        val file = if (msgInfo.isNullOrEmpty()) null else ZangiEngine.getInstance().stickerService.getStickerDir(msgInfo, context)
        return showStickerFile(file, imageView, placeholder)
    }
}
