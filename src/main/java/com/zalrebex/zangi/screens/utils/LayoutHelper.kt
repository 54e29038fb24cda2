package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * Layout helper that ConversationAdapterHelper creates for its context.
 */
class LayoutHelper(context: Context) : StickerImageHelper(context) {

    /**
     * Shows the sticker of message from the default pack (id 0) and returns its size; while the
     * file is missing the placeholder is shown and null returned.
     */
    override fun loadStickerImage(message: ZangiMessage, imageView: ImageView?, placeholder: Int): BitmapFactory.Options? {
        val msgInfo = message.msgInfo
        val file = if (msgInfo.isNullOrEmpty()) null else ZangiEngine.getInstance().stickerService.getStickerDir(msgInfo, context)
        return showStickerFile(file, imageView, placeholder)
    }
}
