/*
 * Converts dp to device pixels by the screen density, truncating: at density 1.5, 3 dp gives 4.
 */
package com.zalrebex.zangi.core.utils

import android.content.Context
import android.util.TypedValue

object DimensionUtils {

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
}
