/*
 * Holds one string with its text paint and a bounds rectangle, and draws the string on a canvas at
 * the rectangle's top-left corner. A StaticLayout built from the same text and paint supplies the
 * reported width and height. updateLayout rebuilds that layout at a measure-spec width, aligned by
 * the text's base direction. The setters change the text or paint without rebuilding the layout,
 * so updateLayout must follow them before the sizes reflect the change.
 */
package com.zalrebex.zangi.screens.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import java.text.Bidi

class TextLabel {

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var text = ""
    private val bounds = Rect()
    private var layout: StaticLayout? = null

    /**
     * getTextWidth() reads layout, which is still null here, so this first layout is built for the
     * empty string at width 0.
     */
    init {
        layout = StaticLayout(
            text,
            paint,
            getTextWidth(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false
        )
    }

    fun draw(canvas: Canvas?) {
        canvas?.let {
            // drawText takes its y value as the baseline, so the glyphs rise above bounds.top; the
            // StaticLayout plays no part in drawing.
            it.drawText(
                text,
                bounds.left.toFloat(),
                bounds.top.toFloat(),
                paint
            )
        }
    }

    fun getTextHeight(): Int {
        return layout?.height ?: 0
    }

    fun getTextWidth(): Int {
        return layout?.width ?: 0
    }

    fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        bounds.let {
            bounds.left = left
            bounds.top = top
            bounds.right = right
            bounds.bottom = bottom
        }
    }

    fun updateLayout(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // baseLevel is 0 for a left-to-right paragraph, and text with no strong direction, such as
        // digits, also counts as left-to-right under this default; an odd level, such as 1 for
        // Hebrew text, selects ALIGN_OPPOSITE.
        layout = if (Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0) {
            StaticLayout(
                text,
                paint,
                View.MeasureSpec.getSize(widthMeasureSpec),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                false
            )
        } else {
            StaticLayout(
                text,
                paint,
                View.MeasureSpec.getSize(widthMeasureSpec),
                Layout.Alignment.ALIGN_OPPOSITE,
                1.0f,
                0.0f,
                false
            )
        }
    }

    fun setBackgroundColor(bgColor: Int) {
        paint.bgColor = bgColor
    }

    fun setTextColor(color: Int) {
        paint.color = color
    }

    fun setText(text: String) {
        this.text = text
    }

    fun setTextSize(size: Float) {
        paint.textSize = size
    }
}
