/*
 * Builds a horizontal row of a bold cache-usage label, a size text and a 24dp spinner, with the
 * label and the size splitting the free width equally by weight. When isRTL is true the three
 * children are added in reverse order, so the spinner comes first and the label last; a null isRTL
 * counts as false. The three child views are public, so the owner can reach them after
 * construction.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.SimpleTextView

/**
 * The total-cache row: a label, then the formatted size, or a spinner while the size is computed.
 * isRTL swaps the label and the size.
 */
class FooterView(context: Context, isRTL: Boolean?) : LinearLayout(context) {

    val footerText: SimpleTextView = SimpleTextView(context).apply {
        text = context.resources.getString(R.string.cache_usage)
        typeface = Typeface.DEFAULT_BOLD
    }
    val footerSizeText: SimpleTextView? = SimpleTextView(context).apply {
        gravity = if (isRTL == true) Gravity.START else Gravity.END
    }
    val progressBar: ProgressBar? = ProgressBar(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(16.dipToPxInt(), 0, 16.dipToPxInt(), 0)
        minimumHeight = 50.dipToPxInt()
        // Zero width with weight 1 gives the label and the size each half of what is left after
        // the fixed 24dp spinner and the 16dp side paddings.
        val label = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        val size = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        val spinner = LayoutParams(24.dipToPxInt(), 24.dipToPxInt())
        if (isRTL == true) {
            addView(progressBar, spinner)
            addView(footerSizeText, size)
            addView(footerText, label)
        } else {
            addView(footerText, label)
            addView(footerSizeText, size)
            addView(progressBar, spinner)
        }
    }
}
