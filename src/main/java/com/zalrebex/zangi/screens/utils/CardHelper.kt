package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.FileUtils
import java.io.File

/**
 * Card helper that ConversationAdapterHelper creates for its context.
 */
class CardHelper(val context: Context) {

    /** Sticker names that are shown as another sticker: a msgInfo found here stands for its value. */
    private val stickerMap = HashMap<String?, String?>()

    fun getStickerMap(): HashMap<String?, String?> = stickerMap

    /** The size of the sticker named msgInfo (packs 1000 to 1999), read without decoding it. */
    fun getOptions(msgInfo: String?): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        stickerFile(msgInfo)?.let { BitmapFactory.decodeFile(it.path, options) }
        return options
    }

    /** Shows the sticker named msgInfo, or the placeholder resource when its file is missing. */
    fun loadImage(msgInfo: String?, imageView: ImageView?, placeholder: Int) {
        showStickerFile(stickerFile(msgInfo), imageView, placeholder)
    }

    private fun stickerFile(msgInfo: String?): File? {
        val ref = msgInfo?.let { ZangiEngine.getInstance().stickerService.getStickerSet(it) } ?: return null
        return File(StoragePaths.instance.getStickersDir() + ref.packageId + FileUtils.getLocaleTag(context) + "/" + ref.getFileName(true))
    }
}
