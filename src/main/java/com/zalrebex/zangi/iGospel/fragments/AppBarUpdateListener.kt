/*
 * Runs one frame of an app-bar animation that moves from -channelLimit to startOffset while the
 * nested scroll view fades, slides and sits below the bar.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.zangi.dipToPxInt
import com.google.android.material.appbar.AppBarLayout

internal class AppBarUpdateListener(
    private val startOffset: Int,
    private val endMargin: Int,
    private val view: ChannelInfoFragmentView
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val animationRatio = animation.animatedValue as Float
        val reversedRatio = 1.0f - animationRatio
        // With startOffset -40 and channelLimit 200, ratio 0.25 gives -40 + (-160 × 0.75) = -160,
        // and ratio 1 gives -40.
        val newOffset = startOffset + ((-getChannelLimit(view) - startOffset) * reversedRatio).toInt()

        val params = getAppBarLayout(view).layoutParams as CoordinatorLayout.LayoutParams
        (params.behavior as AppBarLayout.Behavior?)?.setTopAndBottomOffset(newOffset)
        getAppBarLayout(view).requestLayout()

        // Alpha tops out at 0.4 and stays below zero until ratio 0.6.
        getNestedScrollView(view).alpha = animationRatio - 0.6f
        val nestedParams = getNestedScrollView(view).layoutParams as CoordinatorLayout.LayoutParams
        // bottom comes from the last finished layout, since requestLayout above does not lay out
        // at once.
        nestedParams.topMargin = endMargin - getAppBarLayout(view).bottom
        getNestedScrollView(view).x = dipToPxInt(100) * reversedRatio
    }
}
