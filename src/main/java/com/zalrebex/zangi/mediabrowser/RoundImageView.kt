package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view whose picture can be cut at the top and bottom and given round corners; the zoom
 * animation changes these as the picture grows or shrinks.
 */
class RoundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private var topClip = 0f
    private var bottomClip = 0f
    private var cornerRadius = 0f
    private val clipPath = Path()
    private val clipRect = RectF()

    fun setTopClip(clip: Float) {
        topClip = clip
        invalidate()
    }

    fun setBottomClip(clip: Float) {
        bottomClip = clip
        invalidate()
    }

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (topClip == 0f && bottomClip == 0f && cornerRadius == 0f) {
            super.onDraw(canvas)
            return
        }
        clipRect.set(0f, topClip, width.toFloat(), height - bottomClip)
        clipPath.reset()
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restore()
    }
}
