package com.zalrebex.zangi.mediabrowser

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View

/**
 * Where a zoom animation starts: the bitmap shown, the view that shows it and the frame of the
 * bitmap inside that view.
 */
interface AnimatorView {
    val bitmap: Bitmap?
    val view: View?
    val rect: Rect?
}
