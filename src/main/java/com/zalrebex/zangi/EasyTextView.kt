/*
 * Draws one string on a single line with a lazily built TextPaint and sizes itself from the text's
 * measured bounds; setting different text only triggers a redraw.
 */
package com.zalrebex.zangi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R

class EasyTextView(context: Context) : View(context) {
    var text: String? = null
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    
    /**
     * Built on first access from textSize, textColorRes and typeface as they are at that moment;
     * later changes to those fields do not reach the paint.
     */
    val paint: TextPaint by lazy {
        val value = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            density = resources.displayMetrics.density
            color = ContextCompat.getColor(context, textColorRes)
            textSize = this@EasyTextView.textSize.toFloat()
            drawableState = this@EasyTextView.drawableState
            isFakeBoldText = false
            textSkewX = 0f
        }
        typeface?.let {
            value.typeface = it
        }

        value
    }

    var textSize: Int = 17
        set(value) {
            // The setter converts dp to pixels; the initial 17 bypasses the setter and so stays
            // unconverted.
            field = value.dipToPxInt()
        }

    var typeface: Typeface? = null

    var textColorRes: Int = R.color.color_black

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val text = text ?: return
        canvas?.drawText(text, 0f, 15f.dipToPx(), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        with(Rect()) {
            // Incoming measure specs are ignored: the size is the text bounds plus padding, so
            // 100×20 px bounds give 110×45, and null text gives 10×25.
            paint.getTextBounds(text.orEmpty(), 0, text?.length ?: 0, this)
            val height = height() + 25
            val width = width() + 10
            super.onMeasure(width, height)
            setMeasuredDimension(width, height)
        }
    }
}
