package com.zalrebex.zangi.items

/**
 * A row that can show a running animation while the action started from it is in progress.
 */
interface AnimationControl {
    fun startAnimation()
    fun stopAnimation()
}
