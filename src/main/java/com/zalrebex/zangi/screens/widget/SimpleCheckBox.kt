/*
 * Draws a square checkbox from two bitmaps supplied by the caller, sized widthHeight on both sides
 * whatever the parent allows; assigning isChecked picks the matching bitmap and redraws.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.zalrebex.zangi.dipToPxInt

class SimpleCheckBox(context: Context) : View(context) {
    var checkBoxChecked: Bitmap? = null
    var checkBoxUnChecked: Bitmap? = null
    private var checkBoxDrawable: Bitmap? = null

    var isChecked = false
        set(value) {
            // Both bitmaps must be set before isChecked is assigned, since they are read only
            // here; a null choice draws nothing.
            checkBoxDrawable = if (value) {
                checkBoxChecked
            } else {
                checkBoxUnChecked
            }
            field = value
            invalidate()
        }

    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var widthHeight = dipToPxInt(24)

    override fun onDraw(canvas: Canvas?) {
        checkBoxDrawable?.let {
            canvas?.drawBitmap(it, 0f, 0f, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthHeight, widthHeight)
    }
}
