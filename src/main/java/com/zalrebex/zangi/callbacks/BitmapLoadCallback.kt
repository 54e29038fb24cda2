package com.zalrebex.zangi.callbacks

import android.graphics.Bitmap

/**
 * Told when a conversation background has been loaded, and when a background change is done.
 */
interface BitmapLoadCallback {

    fun onBitmapLoaded(bitmap: Bitmap?) {}

    fun onComplete() {}
}
