package com.zalrebex.zangi.bottomPanel

import android.view.View

/**
 * Animator bound to the view it sweeps.
 */
internal class SweepingAnimator(private val view: View) {
    var voiceHeaderView: View? = null
}
