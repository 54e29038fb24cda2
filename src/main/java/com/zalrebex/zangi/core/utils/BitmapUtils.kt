package com.zalrebex.zangi.core.utils

import android.graphics.Bitmap

/**
 * Conversation backgrounds as bitmaps; FileUtils.loadBitmap finds and decodes them.
 */
object BitmapUtils {

    @JvmStatic
    fun decodeBitmap(path: String?, fullSize: Boolean): Bitmap? = FileUtils.loadBitmap(path, fullSize)
}
