package com.zalrebex.zangi

import android.view.View
import com.zalrebex.zangi.utils.UiHelper

fun View.hide() {
    this.visibility = View.GONE
}

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.hidden(hidden: Boolean) {
    if (hidden) {
        this.visibility = View.GONE
    } else {
        this.visibility = View.VISIBLE
    }
}

fun View.isHide(): Boolean {
    // Counts INVISIBLE as hidden too, although hide() only ever sets GONE.
    return this.visibility == View.GONE || this.visibility == View.INVISIBLE
}

fun View.isShow(): Boolean {
    return this.visibility == View.VISIBLE
}

fun dipToPxInt(dp: Int): Int  = UiHelper.dpToPxInt(dp)
fun dipToPx(dp: Float): Float = UiHelper.dpToPxSystem(dp)

fun spToPxInt(sp: Int):Int  = UiHelper.spToPxInt(sp)
fun spToPx(sp: Float): Float  = UiHelper.spToPxDefault(sp)

fun pxToDipInt(px: Int):Int  = UiHelper.pxToDp(px)

/**
 * surface 0 gives a, 1 gives b; e.g. lerp(0.2, 0.4, 0.5) = 0.3. Values outside 0 to 1 extrapolate.
 */
fun lerp(a: Float, b: Float, surface: Float) = a + surface * (b - a)
