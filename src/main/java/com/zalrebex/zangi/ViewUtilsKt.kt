/*
 * View visibility shortcuts and conversions between dp, sp and pixels, all delegating to UiHelper,
 * plus a small interpolation helper; the receiver and alias forms add no behaviour of their own.
 */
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

/**
 * Counts INVISIBLE as hidden too, so isHide and isShow are exact opposites across the three
 * visibility states, while hide() only ever sets GONE.
 */
fun View.isHide(): Boolean {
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

// Receiver forms of the conversions above, e.g. 50.dipToPxInt() or 16f.dipToPx().
@JvmName("intDipToPxInt")
fun Int.dipToPxInt(): Int = dipToPxInt(this)
/**
 * Renamed for the JVM because this receiver form and the top-level dipToPx(Float) would otherwise
 * compile to the same static method signature in this file class.
 */
@JvmName("floatDipToPx")
fun Float.dipToPx(): Float = dipToPx(this)
fun Int.dpToPxInt(): Int = dipToPxInt(this)
val Int.dp: Int
    get() = dipToPxInt(this)
fun dpToPx(dp: Int): Int = dipToPxInt(dp)

fun View.setHidden(hidden: Boolean) = hidden(hidden)

fun View.isVisible(): Boolean = isShow()

fun isHidden(view: View): Boolean = view.isHide()

/**
 * Linear interpolation where surface 0 gives a and 1 gives b, e.g. lerp(0.2f, 0.4f, 0.5f) = 0.2 +
 * 0.5 × 0.2 = 0.3; values outside 0..1 extrapolate.
 */
fun lerp(a: Float, b: Float, surface: Float) = a + surface * (b - a)
