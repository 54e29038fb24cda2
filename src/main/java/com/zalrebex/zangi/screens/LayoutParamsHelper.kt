package com.zalrebex.zangi.screens

import android.widget.RelativeLayout

/**
 * Layout-direction fixes for views placed by hand.
 */
object LayoutParamsHelper {
    /** Puts the view at the parent's left edge, the end side in a right-to-left layout. */
    @JvmStatic
    fun adjustForRtl(params: RelativeLayout.LayoutParams) {
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
    }
}
