/*
 * Converts dp to whole pixels by passing the call to UiHelper.
 */
package com.zalrebex.zangi.utils

object ScreenUtils {

    @JvmStatic
    fun dpToPxInt(dp: Int): Int = UiHelper.dpToPxInt(dp)
}
