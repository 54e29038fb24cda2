/*
 * Paints a panel of two shadowed rounded rectangles, with a triangle image above them at a
 * horizontal position that callers can set. Setting trianglePosX or calling configure stores that
 * position and requests a layout. onLayout then centres the triangle image on the position and
 * recomputes both rectangle frames, which the draw methods read. The rectangle frames are lateinit
 * and are assigned only in onLayout, so drawing before the first layout throws.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.socios.screens.HomeCardItem

class ZOtherView(context: Context, list: List<HomeCardItem>? = null) :
    FrameLayout(context) {

    /**
     * The triangle image's centre x, in this view's pixels.
     */
    private var _trianglePosX = 0
    var trianglePosX: Int
        get() = _trianglePosX
        set(value) {
            _trianglePosX = value
            requestLayout()
        }
    lateinit var triangleImageView: ZImageView
    private val trianglePaint =
        Paint(Paint.ANTI_ALIAS_FLAG)
    private val topRectanglePaint =
        Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottomRectanglePaint =
        Paint(Paint.ANTI_ALIAS_FLAG)
    private val trangleFrame = Rect()
    private val trianglePath = Path()
    private lateinit var rectangleTopFrame: RectF
    private lateinit var rectangleBottomFrame: RectF

    init {
        createTriangleView()
        trianglePaint.strokeWidth = dipToPx(3f)
        trianglePaint.color = ContextCompat.getColor(context, R.color.sc_text_field_border_color)
        topRectanglePaint.color = ContextCompat.getColor(context, R.color.sc_other_view_color)
        bottomRectanglePaint.color = ContextCompat.getColor(context, R.color.sc_light_bg_color)
        topRectanglePaint.setShadowLayer(dipToPx(15f), dipToPx(0f), dipToPx(5f), Color.BLACK)
        bottomRectanglePaint.setShadowLayer(dipToPx(15f), dipToPx(0f), dipToPx(5f), Color.BLACK)
    }

    private fun createTriangleView() {
        triangleImageView = ZImageView(context)
        triangleImageView.setImage(R.drawable.ic_sc_ic_triangle)
        addView(triangleImageView)
    }

    private fun getCollectionViewFrame(): Rect {
        val rect = Rect()
        rect.left = 0
        rect.top = 0
        rect.right = width
        rect.bottom = height
        return rect
    }

    private fun getRectangleBottomFrame(): RectF {
        val rect = RectF()
        rect.left = 0f
        // The lower rectangle starts at 80% of the height, for example at 400 in a view 500 pixels
        // tall.
        rect.top = height * .8f
        rect.right = width.toFloat()
        // Extending 100 dip past the view's height puts the lower rounded corners below the view's
        // bottom edge.
        rect.bottom = height + dipToPx(100f)
        return rect
    }

    private fun getRectangleTopFrame(): RectF {
        val rect = RectF()
        rect.left = 0f
        // The upper rectangle starts 9 dip above the triangle image's bottom edge, so the triangle
        // must already be laid out when this runs.
        rect.top = triangleImageView.bottom - dipToPxInt(9).toFloat()
        rect.right = width.toFloat()
        rect.bottom = height + dipToPx(100f)
        return rect
    }

    private fun getTriangleFrame(): Rect {
        val rect = Rect()
        // Centres the image on _trianglePosX: a position of 100 and a frame width of 40 give left
        // 80 and right 120, with fractions truncated.
        rect.left = (_trianglePosX - triangleImageView.frameWidth() / 2).toInt()
        rect.top = 0
        rect.right = (rect.left + triangleImageView.frameWidth()).toInt()
        rect.bottom = (rect.top + triangleImageView.frameHeight()).toInt()
        return rect
    }

    private fun resolveDefaultSize(measureSpec: Int): Int {
        return when (View.MeasureSpec.getMode(measureSpec)) {
            View.MeasureSpec.EXACTLY, View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.AT_MOST -> {
                View.MeasureSpec.getSize(measureSpec)
            }

            else -> {
                View.MeasureSpec.getSize(measureSpec)
            }
        }
    }

    /**
     * Has the same effect as setting trianglePosX: it stores the centre x and requests a layout,
     * so that onLayout moves the triangle.
     */
    fun configure(position: Int) {
        _trianglePosX = position

        requestLayout()
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // The rectangles are painted before super.dispatchDraw so that the triangle child is drawn
        // over them; the lower rectangle, drawn second, covers the part of the upper one that it
        // overlaps.
        canvas?.drawRoundRect(rectangleTopFrame, dipToPx(30f), dipToPx(30f),topRectanglePaint)
        canvas?.drawRoundRect(rectangleBottomFrame, dipToPx(30f), dipToPx(30f), bottomRectanglePaint)
        super.dispatchDraw(canvas)
    }

    override fun onDraw(canvas: Canvas?) {
        // Paints the same two rectangles, applying each shadow layer again just before that
        // rectangle is drawn.
        topRectanglePaint.setShadowLayer(dipToPx(15f), dipToPx(0f), dipToPx(5f), Color.BLACK)
        canvas?.drawRoundRect(rectangleTopFrame, dipToPx(30f), dipToPx(30f),topRectanglePaint)
        bottomRectanglePaint.setShadowLayer(dipToPx(15f), dipToPx(0f), dipToPx(5f), Color.BLACK)
        canvas?.drawRoundRect(rectangleBottomFrame, dipToPx(30f), dipToPx(30f), bottomRectanglePaint)
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The order matters, because getRectangleTopFrame reads the triangle's bottom edge, which
        // exists only after the triangle has been laid out.
        val triangleImageViewFrame = getTriangleFrame()
        triangleImageView.layout(triangleImageViewFrame)
        rectangleTopFrame = getRectangleTopFrame()
        rectangleBottomFrame = getRectangleBottomFrame()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = resolveDefaultSize(widthMeasureSpec)
        val h = resolveDefaultSize(heightMeasureSpec)
        // The triangle is measured with a fixed 45 dip value, whatever specs the parent passes.
        triangleImageView.measure(dipToPxInt(45), dipToPxInt(45))
        setMeasuredDimension(w, h)
    }
}
