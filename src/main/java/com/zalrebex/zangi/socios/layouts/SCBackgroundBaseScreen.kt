/*
 * A FrameLayout that fills itself with a dark colour, draws a lighter, shadowed, rounded panel
 * over the lower 70% of its height, and puts a logo in the strip above it. onLayout recomputes
 * bgFrame from the current size and then lays the logo out to end at bgFrame.top, so bgFrame has
 * to be set first. dispatchDraw paints the panel before the children, so the logo draws over it.
 * Subclasses may change the protected bgFrame after calling super.onLayout.
 */
package com.zalrebex.zangi.socios.layouts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.FrameLayout

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.socios.components.ZImageView

open class SCBackgroundBaseScreen constructor(context: Context) : FrameLayout(context) {
    /**
     * Empty until the first layout, so nothing visible is drawn before then.
     */
    protected var bgFrame = RectF()
    private lateinit var logoImageView: ZImageView
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setBackgroundColor(resources.getColor(R.color.sc_dark_bg_color))
        bgPaint.setColor(resources.getColor(R.color.sc_light_bg_color))
        createLogoImageView()
    }

    private fun createLogoImageView() {
        logoImageView = ZImageView(context)
        // The id lets subclasses reach the logo with findViewById.
        logoImageView.setId(R.id.sc_logo_image_view_id)
        logoImageView.setImage(R.drawable.sc_ic_trans_white_logo_kopie)
        addView(logoImageView)
    }

    private  fun getBackgroundFrame(): RectF {
        var bgFrame: RectF = RectF()
        bgFrame.left = 0f
        // With a height of 1000 px, the panel starts at 300.
        bgFrame.top = height * 0.3f
        bgFrame.right = width.toFloat()
        // Reaching 50dp past the bottom edge, the same as the corner radius, pushes the lower
        // rounded corners out of view, so only the top corners show.
        bgFrame.bottom = height.toFloat() + 50.dipToPxInt()
        return bgFrame
    }

    private  fun getLogoImageViewFrame(): Rect {
        var logoImageViewFrame: Rect = Rect();
        logoImageViewFrame.left = 0
        logoImageViewFrame.top = 0
        logoImageViewFrame.right = width
        // The logo ends where the panel begins, truncated to whole pixels.
        logoImageViewFrame.bottom = bgFrame.top.toInt()
        return logoImageViewFrame
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Must run before the logo layout, which reads bgFrame.top.
        bgFrame = getBackgroundFrame()
        logoImageView.layout(getLogoImageViewFrame())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // super measures the children first, then the view's own size is replaced with the raw
        // spec sizes.
        setMeasuredDimension(resolveDefaultSize(widthMeasureSpec), resolveDefaultSize(heightMeasureSpec))
    }

    protected fun resolveDefaultSize(measureSpec: Int): Int {
        when (View.MeasureSpec.getMode(measureSpec)) {
            View.MeasureSpec.UNSPECIFIED -> return View.MeasureSpec.getSize(measureSpec)
            View.MeasureSpec.AT_MOST -> return View.MeasureSpec.getSize(measureSpec)
            View.MeasureSpec.EXACTLY -> return View.MeasureSpec.getSize(measureSpec)
        }
        return View.MeasureSpec.getSize(measureSpec)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // 20dp blur and 5dp downward offset, set again on each draw.
        bgPaint.setShadowLayer(20f.dipToPx(), 0f.dipToPx(), 5f.dipToPx(), Color.BLACK)
        canvas?.drawRoundRect(bgFrame, 50f.dipToPx(), 50f.dipToPx(), bgPaint);
        // Children are drawn after the panel, on top of it.
        super.dispatchDraw(canvas)
    }
}
