/*
 * Draws a cached check-mark bitmap centred in the view, offset by half of a 40dp box on each axis.
 * The bitmap is read once from DrawableCache when the view is built.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.DrawableCache

class CheckIconView(context: Context) : View(context)  {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF = RectF()
    /**
     * If this is null at construction, onDraw throws on the !!.
     */
    private var bitmap: Bitmap? = DrawableCache.igCheckBlueBitmap
    val viewWidth: Int
        get() = dipToPxInt(40)

    val viewHeight: Int
        get() = dipToPxInt(40)

    override fun onDraw(canvas: Canvas?) {
        if (canvas != null) {
            // Top-left is the view centre minus 20dp per axis; a 120x120px view with 1dp as 2px
            // draws at (20, 20).
            canvas.drawBitmap(
                bitmap!!,
                width / 2.0f - viewWidth / 2.0f,
                height / 2.0f - viewHeight / 2.0f,
                paint
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        rectF.left = left.toFloat()
        rectF.top = top.toFloat()
        rectF.right = right.toFloat()
        rectF.bottom = bottom.toFloat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
