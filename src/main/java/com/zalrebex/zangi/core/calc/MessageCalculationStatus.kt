package com.zalrebex.zangi.core.calc

import android.graphics.Typeface
import com.zalrebex.zangi.MainApplication

/**
 * Text style of the date and status line under a message bubble.
 */
object MessageCalculationStatus {
    /** Text size in px: 11sp. */
    val fontSize: Int
        get() = (11 * MainApplication.getContext().resources.displayMetrics.scaledDensity).toInt()

    val typeface: Typeface = Typeface.DEFAULT
}
