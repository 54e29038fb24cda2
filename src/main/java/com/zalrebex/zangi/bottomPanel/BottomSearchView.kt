/*
 * Lays out a white horizontal bar of 48dp image buttons: back at the left, then a weighted empty
 * view that pushes the up and down arrows to the right end. Each button passes its tap to the
 * listener given to setDelegate, which is held only weakly. A tap before setDelegate, or after the
 * listener has been garbage-collected, does nothing.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import java.lang.ref.WeakReference

/**
 * Takes the place of the input row while the chat is searched: a back button that leaves the
 * search, and arrows that step to the previous and the next result.
 */
class BottomSearchView(context: Context) : LinearLayout(context) {

    interface BottomSearchListener {
        fun arrowUpClick()
        fun arrowDownClick()
        fun backFromSearch()
    }

    private var delegate: WeakReference<BottomSearchListener>? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        addButton(R.drawable.ic_arrow_back) { delegate?.get()?.backFromSearch() }
        // Zero width with weight 1 lets this spacer take all the width the three buttons leave.
        addView(View(context), LayoutParams(0, 1, 1f))
        addButton(android.R.drawable.arrow_up_float) { delegate?.get()?.arrowUpClick() }
        addButton(android.R.drawable.arrow_down_float) { delegate?.get()?.arrowDownClick() }
    }

    private fun addButton(image: Int, click: () -> Unit) {
        val button = ImageView(context)
        button.setImageResource(image)
        button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        button.setOnClickListener { click() }
        addView(button, LayoutParams(dipToPxInt(48), dipToPxInt(48)))
    }

    fun setDelegate(listener: WeakReference<BottomSearchListener>) {
        delegate = listener
    }
}
