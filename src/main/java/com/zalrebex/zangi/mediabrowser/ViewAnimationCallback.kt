/*
 * Supplies ImageZoomAnimator with views, the thumbnail bitmap, the starting scale and browser
 * actions; the animator delegates to one implementation and calls it during construction and at
 * animation start and end.
 */
package com.zalrebex.zangi.mediabrowser

import android.graphics.Bitmap
import android.view.View

interface ViewAnimationCallback {
    fun getAnimationHolder(): AnimatorView?
    fun getAnimatorView(): RoundImageView
    fun getRootView(): View
    fun getThumbnailBitmap(): Bitmap?
    fun getInitialScale(): Float
    fun closeBrowser()
    fun animateBackgroundAlpha(min: Float, max: Float, duration: Long)
    fun setBackgroundAlpha(alpha: Float)
    fun setCurrentPosition(pos: Int)
    fun setToolbarVisibility(visibility: Int)
    fun getTopInset(): Int
}
