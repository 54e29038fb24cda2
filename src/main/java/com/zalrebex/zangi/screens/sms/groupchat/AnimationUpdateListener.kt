package com.zalrebex.zangi.screens.sms.groupchat

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * Collapses the info screen's app bar while the animator runs from 1 to 0: the offset moves from
 * startOffset (where the bar is now) to -destHeight (fully out of sight).
 */
internal class AnimationUpdateListener(
    private val startOffset: Int,
    private val destHeight: Int,
    fragment: GroupInfoFragmentView
) : ValueAnimator.AnimatorUpdateListener {
    private val appBarLayout: AppBarLayout? = findAppBar(fragment.view)

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val appBar = appBarLayout ?: return
        val ratio = animation.animatedValue as Float
        val newOffset = (startOffset * ratio - destHeight * (1 - ratio)).toInt()
        val params = appBar.layoutParams as? CoordinatorLayout.LayoutParams ?: return
        (params.behavior as AppBarLayout.Behavior?)?.setTopAndBottomOffset(newOffset)
        appBar.requestLayout()
    }

    private fun findAppBar(view: View?): AppBarLayout? {
        if (view is AppBarLayout) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findAppBar(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}
