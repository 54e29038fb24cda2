package com.zalrebex.zangi

import android.view.View
import androidx.appcompat.widget.Toolbar

/**
 * View helpers for Kotlin screens that name them through an object.
 */
object ViewUtils {
    fun dpToPx(dp: Int): Int = dipToPxInt(dp)

    fun hideToolbar(toolbar: Toolbar) {
        toolbar.visibility = View.GONE
    }

    fun showToolbar(toolbar: Toolbar) {
        toolbar.visibility = View.VISIBLE
    }
}
