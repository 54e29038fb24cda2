package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatCheckBox

/**
 * A check box with a label, placed by explicit frames. Text sizes are in pixels.
 */
class ZCheckBox(context: Context) : AppCompatCheckBox(context) {

    fun setTextSize(size: Int) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    fun setTextStyle(typeface: Typeface) {
        this.typeface = typeface
    }

    fun layout(frame: Rect) {
        layout(frame.left, frame.top, frame.right, frame.bottom)
    }
}
