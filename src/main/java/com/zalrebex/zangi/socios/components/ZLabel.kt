/*
 * Draws one block of text through a StaticLayout instead of a child TextView. Changing the text,
 * colour, size, alignment or typeface requests a new layout, because onMeasure rebuilds the
 * StaticLayout at the measured width. Changing the background colour or the gravity only
 * invalidates. onLayout stores the frame and computes bgFrame from the width of the first line,
 * and dispatchDraw uses bgFrame to shift the text when gravity is CENTER.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

open class ZLabel(context: Context) :
    FrameLayout(context) {

    /**
     * Stays null until the first onMeasure, and onLayout dereferences it with !!, so a measure
     * must come before any layout.
     */
    protected var staticLayout: StaticLayout? = null
    val paint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    protected val bgPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val frame = Rect()
    protected val bgFrame: RectF = RectF()

    init {
        bgPaint.color = Color.TRANSPARENT
    }

    var bgColor: Int
        get() = bgPaint.color
        set(value) {
            bgPaint.color = value
            invalidate()
        }

    var text: String = ""
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * JvmName renames the generated setter so that it does not clash on the JVM with the explicit
     * setTextColor function below; textSize, align and textStyle are renamed for the same reason.
     */
    @set:JvmName("assignTextColor")
    var textColor: Int
        get() = paint.color
        set(value) {
            paint.color = value
            requestLayout()
        }

    @set:JvmName("assignTextSize")
    var textSize: Float
        get() = paint.textSize
        set(value) {
            paint.textSize = value
            requestLayout()
        }

    var gravity: Int = Gravity.LEFT
        set(value) {
            field = value
            invalidate()
        }

    @set:JvmName("assignAlign")
    var align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
        set(value) {
            field = value
            requestLayout()
        }

    @set:JvmName("assignTextStyle")
    var textStyle: Typeface
        get() = paint.typeface
        set(value) {
            paint.typeface = value
            requestLayout()
        }

    /**
     * Writes the same paint typeface as textStyle, so the two properties always read back the same
     * value.
     */
    var typeface: Typeface
        get() = paint.typeface
        set(value) {
            paint.typeface = value
            requestLayout()
        }

    var fontFamily: Typeface? = Typeface.SERIF

    fun setTextColor(color: Int) {
        textColor = color
    }

    fun setTextSize(size: Float) {
        textSize = size
    }

    fun setTextStyle(typeface: Typeface) {
        textStyle = typeface
    }

    fun setAlign(alignment: Layout.Alignment) {
        align = alignment
    }

    /**
     * Lays out the whole text at the given width, with a line spacing multiplier of 1.0, no extra
     * spacing and no font padding.
     */
    private fun createLayout(
        width: Int,
    ) {
        staticLayout = StaticLayout(
            text, 0, text.length, paint, width, align, 1.0f, 0.0f, false
        )
    }


    fun layout(frame: Rect) {
        layout(frame.left, frame.top, frame.right, frame.bottom)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super receives the frame stored by the previous layout pass
        super.onLayout(changed, frame.left, frame.top, frame.right, frame.bottom)
        frame.left = left
        frame.top = top
        frame.right = right
        frame.bottom = bottom
        bgFrame.left = width / 2 - staticLayout!!.getLineWidth(0) / 2
        bgFrame.top = 0f
        bgFrame.right = width.toFloat()
        bgFrame.bottom = (bottom - top).toFloat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)
        createLayout(width)
        setMeasuredDimension(width, height)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        // With CENTER gravity the canvas moves to bgFrame.left and to the vertical middle, so a
        // height of 100 and a layout 40 tall give a y offset of 30; any other gravity draws at the
        // origin.
        if (gravity == Gravity.CENTER && canvas != null) {
            canvas.translate(bgFrame.left, (height / 2 - (staticLayout?.height ?: 0) / 2).toFloat())
        }
        staticLayout?.draw(canvas)
    }

    /**
     * Returns the spec's size whatever the mode; the method is open so that subclasses can size
     * themselves differently.
     */
    protected open fun resolveDefaultSize(measureSpec: Int): Int {
        return when (View.MeasureSpec.getMode(measureSpec)) {
            View.MeasureSpec.EXACTLY, View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.AT_MOST -> {
                View.MeasureSpec.getSize(measureSpec)
            }

            else -> {
                View.MeasureSpec.getSize(measureSpec)
            }
        }
    }
}
