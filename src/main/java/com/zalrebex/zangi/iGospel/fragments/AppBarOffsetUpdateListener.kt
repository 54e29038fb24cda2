/*
 * Drives one frame of an app-bar animation: each update reads the animator's ratio, shifts the
 * AppBarLayout through its behavior, and fades, slides and re-margins the nested scroll view by
 * that same ratio.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.zangi.dipToPxInt
import com.google.android.material.appbar.AppBarLayout
import kotlin.reflect.KProperty

internal class AppBarOffsetUpdateListener(
    private val marginLazy: Lazy<Number>,
    private val property: KProperty<*>,
    private val view: ChannelInfoFragmentView
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must produce Float values, or this cast throws.
        val animationRatio = animation.animatedValue as Float
        // Runs from -channelLimit at ratio 0 to -memberLimit at ratio 1; with 200 and 50, ratio
        // 0.5 gives -100 - 25 = -125.
        val newOffset = (getChannelLimit(view) * (animationRatio - 1) - getMemberLimit(view) * animationRatio).toInt()

        val params = getAppBarLayout(view).layoutParams as CoordinatorLayout.LayoutParams
        (params.behavior as AppBarLayout.Behavior?)?.setTopAndBottomOffset(newOffset)
        getAppBarLayout(view).requestLayout()

        getNestedScrollView(view).alpha = animationRatio
        val nestedParams = getNestedScrollView(view).layoutParams as CoordinatorLayout.LayoutParams
        nestedParams.topMargin = (marginLazy.value.toFloat() * (1 - animationRatio)).toInt()
        // x falls from 100dp at ratio 0 to 0 at ratio 1, as the top margin shrinks to zero.
        getNestedScrollView(view).x = dipToPxInt(100) * (1.0f - animationRatio)
    }
}
