package com.zalrebex.zangi.items.conversationAdapterItems

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.TextPaintHolder

/**
 * A small label drawn straight onto a media tile (file size, "canceled"): white text on a dark
 * rounded pill. It is not a View; the tile measures, places and draws it.
 */
class MediaTextView {
    private var text = ""
    private var hidden = false
    private val paint = TextPaintHolder.getWhiteTinyBoldPaint()
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x80000000.toInt() }
    private val padding = dipToPxInt(4)
    private val frame = Rect()
    private val textBounds = Rect()
    var textWidth = 0
        private set
    var textHeight = 0
        private set

    fun setText(text: String) {
        this.text = text
    }

    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    /** Sizes the pill to the current text. */
    fun measure() {
        paint.getTextBounds(text, 0, text.length, textBounds)
        textWidth = paint.measureText(text).toInt() + 2 * padding
        textHeight = textBounds.height() + 2 * padding
    }

    fun layout(left: Int, top: Int, right: Int, bottom: Int) {
        frame.set(left, top, right, bottom)
    }

    fun draw(canvas: Canvas?) {
        if (canvas == null || hidden || text.isEmpty()) return
        val radius = frame.height() / 2f
        canvas.drawRoundRect(RectF(frame), radius, radius, backgroundPaint)
        canvas.drawText(text, (frame.left + padding).toFloat(), (frame.bottom - padding - textBounds.bottom).toFloat(), paint)
    }
}
