/*
 * A full-size FrameLayout whose only child is a full-size FrameLayout with the id frame_container.
 * PremiumActivity swaps its fragments into that container.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zalrebex.elloapp.R

class PremiumActivityView(context: Context): FrameLayout(context) {

    private lateinit var fragmentContainer: FrameLayout

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createFragmentContainer()
    }

    private fun createFragmentContainer() {
        fragmentContainer = FrameLayout(context)
        // Fragment transactions find the container by this id.
        fragmentContainer.setId(R.id.frame_container)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        fragmentContainer.setLayoutParams(layoutParams)
        this.addView(fragmentContainer)
    }
}
