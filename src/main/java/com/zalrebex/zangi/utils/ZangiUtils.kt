package com.zalrebex.zangi.utils

import android.graphics.Bitmap

object ZangiUtils {

    /** The avatar cut to a circle of its own size. */
    @JvmStatic
    fun getCroppedBitmap(bitmap: Bitmap): Bitmap = UiHelper.toCircleBitmapNoScale(bitmap)
}
