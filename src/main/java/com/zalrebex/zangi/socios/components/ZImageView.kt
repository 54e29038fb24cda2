/*
 * Draws the image first and then strokes a circle inside the view on top of it. The circle uses a
 * paint that setBorderColor changes before it redraws the view. Callers place the view with
 * layout(Rect) and read its size with frameWidth and frameHeight, which return measured sizes and
 * so are zero until the view has been measured.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Color
import androidx.appcompat.widget.AppCompatImageView
import com.zalrebex.zangi.dipToPx

/**
 * An image placed by explicit frames, with an optional round border (transparent until a colour
 * is set).
 */
class ZImageView(context: Context) : AppCompatImageView(context) {
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f.dipToPx()
        color = Color.TRANSPARENT
    }

    fun setImage(resId: Int) {
        setImageResource(resId)
    }

    fun setBorderColor(color: Int) {
        borderPaint.color = color
        invalidate()
    }

    fun frameWidth(): Int = measuredWidth

    fun frameHeight(): Int = measuredHeight

    fun layout(frame: Rect) {
        layout(frame.left, frame.top, frame.right, frame.bottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is half the shorter side minus the stroke width. For example, a 100×80 px
        // view with a 4 px stroke gives a radius of 36 px.
        val radius = Math.min(width, height) / 2f - borderPaint.strokeWidth
        canvas.drawCircle(width / 2f, height / 2f, radius, borderPaint)
    }
}
