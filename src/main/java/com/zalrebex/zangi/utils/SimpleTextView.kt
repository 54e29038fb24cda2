/*
 * Draws text from a single StaticLayout, with an optional bitmap on each side. onMeasure builds
 * the layout at the given width and takes the text height unless the height is exact. onLayout
 * then sets wasLayout, after which text changes rebuild the layout at once instead of asking for a
 * layout pass. calcOffset turns gravity into a horizontal shift that onDraw applies, while
 * textHeightPaint and textWidthPaint estimate the size from paint metrics without a layout.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.zalrebex.zangi.dipToPxInt

class SimpleTextView : View, Drawable.Callback {
    /**
     * True from onLayout until detach; recreateLayoutMaybe uses it to choose between rebuilding
     * now and calling requestLayout.
     */
    private var wasLayout: Boolean = false
    var layout: Layout? = null
    private var leftBitmap: Bitmap? = null
    private var rightBitmap: Bitmap? = null
    var multiLine = false
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var gravity = Gravity.START or Gravity.TOP
    private var offsetX: Int = 0
    /**
     * Applied only together with offsetX, inside the translate that onDraw does when offsetX is
     * non-zero.
     */
    var offsetY: Float = 0.toFloat()
    /**
     * Width of the first line, rounded up, and height to the bottom of the first line, or of the
     * last line when multiLine is set; onMeasure uses textHeight as the measured height.
     */
    var textWidth: Int = 0
    var textHeight: Int = 0
    /**
     * When set, the text is cut to the view width with a trailing ellipsis before the layout is
     * built.
     */
    var isElipSizeEnd = true
    var align = Layout.Alignment.ALIGN_OPPOSITE
    private val rightBitmapPadding = dipToPxInt(2)
    var leftBitmapPadding: Int = 0

    /**
     * A value of -1 means the height is not computed yet. The text and size setters reset it.
     */
    var _textHeightPaint: Int = -1


    var isBold: Boolean
        get() = textPaint.isFakeBoldText
        set(value) {
            textPaint.isFakeBoldText = value
        }

    var textColor: Int
        get() = textPaint.color
        set(value) {
            textPaint.color = value
        }

    /**
     * The setter passes size through dipToPxInt but the getter returns the paint's size as is, so
     * a value read back can differ from the one set; an unchanged size skips the relayout.
     */
    var textSize: Int
        get() = textPaint.textSize.toInt()
        set(size) {
            val value = dipToPxInt(size).toFloat()
            if (value == textPaint.textSize) {
                return
            }
            textPaint.textSize = value
            _textHeightPaint = -1
            layout = null
            requestLayout()
        }

    var typeface: Typeface
        get() = textPaint.typeface
        set(value) {
            textPaint.typeface = value
        }

    var text: CharSequence? = null
        set(value) {
            // Equal text is ignored, so setting the same string again builds no layout.
            if (field == value) {
                return
            }
            _textHeightPaint = -1
            field = value
            recreateLayoutMaybe()
        }

    // Function forms of the properties above, as Kotlin callers write them.
    @JvmName("applyText") fun setText(text: CharSequence?) { this.text = text }
    @JvmName("applyTextColor") fun setTextColor(color: Int) { textColor = color }
    @JvmName("applyTextSize") fun setTextSize(size: Int) { textSize = size }
    @JvmName("applyTypeface") fun setTypeface(typeface: Typeface) { this.typeface = typeface }
    @JvmName("applyElipSizeEnd") fun setElipSizeEnd(elipSizeEnd: Boolean) { isElipSizeEnd = elipSizeEnd }
    @JvmName("applyGravity") fun setGravity(gravity: Int) { this.gravity = gravity }


    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    constructor(context: Context) : super(context) {
        leftBitmapPadding = dipToPxInt(4)
    }

    /**
     * Needs a non-null layout. With the default START gravity, masking gives LEFT (3), and the
     * first line is moved to x = 0. Other gravities right-align when the line starts at 0, or else
     * shift by -8dp to undo the extra width the layout is built with. The left padding is added
     * last.
     */
    private fun calcOffset(width: Int) {
        val textLayout = layout
        if (textLayout!!.lineCount > 0) {
            textWidth = Math.ceil(textLayout.getLineWidth(0).toDouble()).toInt()

            if (!multiLine) {
                textHeight = textLayout.getLineBottom(0)
            } else {
                textHeight = textLayout.getLineBottom(textLayout.lineCount - 1)
            }

            if ((gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                offsetX = -textLayout.getLineLeft(0).toInt()
            } else if (textLayout.getLineLeft(0) == 0f) {
                offsetX = width - textWidth
            } else {
                offsetX = dipToPxInt(-8)
            }
            offsetX += paddingLeft
        }
    }

    /**
     * A layout is reused when its text is the same and its width is either width or width + 8dp,
     * the width it is built with; otherwise the text is ellipsized to width and laid out again. A
     * failed build keeps the previous layout. Null text clears the layout and both sizes.
     */
    private fun createLayout(width: Int): Boolean {
        if (text != null) {
            val oldlayout = layout
            val sameText = oldlayout?.text == text
            val standardLayout = sameText && oldlayout?.width == width
            val autoLayout = sameText && oldlayout?.width == width + dipToPxInt(8)

            if (!standardLayout && !autoLayout) {
                try {
                    val t = text
                    var string = t
                    if (isElipSizeEnd) {
                        string = TextUtils.ellipsize(text, textPaint, width.toFloat(), TextUtils.TruncateAt.END)
                    }
                    layout = StaticLayout(string!!, 0, string.length, textPaint, width + dipToPxInt(8), align, 1.0f, 0.0f, false)
                    calcOffset(width)
                } catch (e: Exception) {
                }
            }

        } else {
            layout = null
            textHeight = 0
            textWidth = 0
        }
        invalidate()
        return true
    }

    private fun recreateLayoutMaybe(): Boolean {
        if (wasLayout) {
            return createLayout(measuredWidth)
        } else {
            requestLayout()
        }
        return true
    }

    val textHeightPaint: Int
        get() {
            if (_textHeightPaint == -1) {
                if (text == null || text == "") {
                    _textHeightPaint = 0
                } else {
                    var hh = 0
                    text?.let {
                        // The line height the layout draws, ascent to descent, plus the
                        // background's top and bottom padding.
                        val lineHeight = textPaint.fontMetricsInt.let { m -> m.descent - m.ascent }
                        // Example: ascent -15, descent 4 and a background padding of 2 at top and
                        // 2 at bottom give 19 + 4 = 23.
                        val lp = background
                        if (lp != null) {
                            val originalPadding = Rect()
                            lp.getPadding(originalPadding)
                            hh = originalPadding.top + originalPadding.bottom + lineHeight
                        } else {
                            hh = lineHeight
                        }
                    }
                    _textHeightPaint = hh
                }
            }
            return _textHeightPaint
        }
    /**
     * Not cached: each read adds up the bitmap widths with their paddings, the background's left
     * and right padding and the truncated text width. Example: a 20px left bitmap, an 8px
     * leftBitmapPadding and text measuring 100.7 give 128.
     */
    val textWidthPaint: Int
        get() {
            var wh = 0
            if (text === null || text == "") {
                return 0
            } else {
                val leftD = leftBitmap
                if (leftD != null) {
                    wh += leftBitmapPadding + leftD.width
                }
                val rightD = rightBitmap
                if (rightD != null) {
                    wh += rightBitmap!!.width + rightBitmapPadding
                }
                val lp = background
                if (lp != null) {
                    val originalPadding = Rect()
                    lp.getPadding(originalPadding)
                    wh += originalPadding.left + originalPadding.right + textPaint.measureText(text?.toString()).toInt()
                } else {
                    wh += textPaint.measureText(text?.toString()).toInt()
                }
                return wh
            }
        }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        wasLayout = false
    }

    override fun onDraw(canvas: Canvas) {
        if (layout == null) {
            return
        }

        var rx: Float = 0f

        val rightD = rightBitmap
        val leftD = leftBitmap
        // With only a right bitmap, the text is drawn unshifted and the bitmap sits at the right
        // edge; with both bitmaps, the text starts past the left padding plus 10dp. Both cases
        // overwrite the value calcOffset set.
        if (rightD != null && leftD == null) {
            offsetX = 0
            rx = (measuredWidth - rightD.width).toFloat()
        }
        else if (rightD != null && leftD != null) {
            offsetX = leftBitmapPadding + dipToPxInt(10)
            rx = (measuredWidth - rightD.width - leftD.width - leftBitmapPadding).toFloat()
        }



        val leftB = leftBitmap
        if (leftB != null) {
            // Centers the left bitmap on the first line: a 40px line bottom and a 24px bitmap give
            // y = 20 - 12 = 8.
            val height = layout!!.getLineBottom(0) / 2 - leftB.height / 2
            canvas.drawBitmap(leftB, 0F, height.toFloat(), paint)
        }

        if (offsetX != 0) {
            canvas.save()
            canvas.translate(offsetX.toFloat(), offsetY)
        }

        val rightB = rightBitmap
        if (rightB != null) {
            canvas.drawBitmap(rightB, rx, dipToPxInt(2).toFloat(), paint)
        }

        val leftBmp = leftBitmap
        if (leftBmp != null) {
            canvas.translate(leftBmp.width + leftBitmapPadding.toFloat(), 0f)
        }

        layout!!.draw(canvas)

        if (offsetX != 0) {
            canvas.restore()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        wasLayout = true
    }

    /**
     * The width is always the spec size, whatever the mode; with a non-exact height the view takes
     * textHeight, which is 0 when text is null.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        createLayout(width)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val textHeight = if (heightMode == MeasureSpec.EXACTLY) height else textHeight
        setMeasuredDimension(width, textHeight)
    }

    /**
     * Only invalidates, so the layout and measured size stay as they are, while textWidthPaint
     * reflects the new bitmaps on its next read.
     */
    fun setCompoundDrawablesWithIntrinsicBounds(left: Bitmap?, right: Bitmap?) {
        leftBitmap = left
        rightBitmap = right
        invalidate()
    }
}
