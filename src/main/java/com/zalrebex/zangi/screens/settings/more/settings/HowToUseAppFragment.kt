/*
 * A fragment whose whole view is a HowToUseAppScreen, created in onCreateView and stretched to
 * fill the container through MATCH_PARENT frame layout params. The screen is kept in a nullable
 * field, and onDestroyView only delegates to the superclass.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zalrebex.zangi.screens.BaseZangiFragment

class HowToUseAppFragment : BaseZangiFragment() {

    private var screen: HowToUseAppScreen? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // context!! throws if the fragment has no host context at this point.
        screen = HowToUseAppScreen(context!!)
        screen?.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        )
        return screen
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
