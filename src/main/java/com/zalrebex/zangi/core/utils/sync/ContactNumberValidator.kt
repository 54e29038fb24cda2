package com.zalrebex.zangi.core.utils.sync

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import com.zalrebex.zangi.core.utils.ContactHelper
import com.zalrebex.zangi.utils.UiHelper

/**
 * Tells a number-only name from a real one, and gives the screen measures stored with the
 * settings.
 */
object ContactNumberValidator {

    /** True when the text, without a leading plus, is a whole number. */
    @JvmStatic
    fun isNumber(text: String?): Boolean = text != null && ContactHelper.isNumeric(text)

    @JvmStatic
    fun getStatusBarHeight(): Int = UiHelper.getStatusBarHeight()

    /** Width and height in pixels of the area apps draw in. */
    fun getScreenSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    /** Width and height in pixels of the whole display, system bars included. */
    @Suppress("DEPRECATION")
    fun getRealScreenSize(context: Context): IntArray {
        val metrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    fun getDensityDpi(context: Context): Int = context.resources.displayMetrics.densityDpi
}
