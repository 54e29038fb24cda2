package com.zalrebex.zangi.screens.sms.gallery

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * The editor screen's views: the pages of the picked items, the strip of their thumbnails with the
 * button back to the gallery, the send bar, and the drawing tools (colour and width sliders, the
 * cancel, turn and done buttons). Button taps and colour picks go to the delegate; the pen is
 * drawPaint.
 */
class ImageEditActivityUi(context: Context) : FrameLayout(context) {

    interface Delegate {
        fun clickFunctionality(id: Int)

        /**
         * Returns whether the colour was taken (by the text being written).
         */
        fun changeColor(color: Int): Boolean
    }

    /**
     * A pager that can be stopped from turning while a page is edited or zoomed.
     */
    class PagingViewPager(context: Context) : ViewPager(context) {
        private var pagingEnabled = true

        fun setPagingEnabled(enabled: Boolean) {
            pagingEnabled = enabled
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onInterceptTouchEvent(ev)

        override fun onTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onTouchEvent(ev)
    }

    /**
     * A dot as wide as the pen, in the pen's colour.
     */
    private inner class StrokeWidthView(context: Context) : View(context) {
        private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            dotPaint.color = drawPaint.color
            canvas.drawCircle(width / 2f, height / 2f, minOf(drawPaint.strokeWidth / 2f, minOf(width, height) / 2f), dotPaint)
        }
    }

    private var delegate: Delegate? = null

    val drawPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = DEFAULT_STROKE_WIDTH.toFloat()
        style = Paint.Style.STROKE
    }

    /**
     * Whether the picked items go as one message instead of one message each.
     */
    var sendAsSingleMessage = false

    val mViewPager = PagingViewPager(context)
    val mRecyclerView = RecyclerView(context)
    val galleryButton = ImageView(context)
    val bottomBar = LinearLayout(context)
    val tvConfirm = TextView(context)
    val drawButtonsMenu = LinearLayout(context)
    val rotateImageBtn = ImageView(context)
    val colorPaletteSeekBar = SeekBar(context)
    val strokeWidthSeekBar = SeekBar(context)
    val strokeWidthShow: View = StrokeWidthView(context)

    val mDrawButtonsMenu: LinearLayout get() = drawButtonsMenu
    val mColorPaletteSeekBar: SeekBar get() = colorPaletteSeekBar
    val mStrokeWidthSeekBar: SeekBar get() = strokeWidthSeekBar
    val mStrokeWidthShow: View get() = strokeWidthShow

    init {
        setBackgroundColor(Color.BLACK)
        mViewPager.id = View.generateViewId()
        addView(mViewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val tools = LinearLayout(context)
        tools.orientation = LinearLayout.VERTICAL

        val widthRow = LinearLayout(context)
        widthRow.gravity = Gravity.CENTER_VERTICAL
        widthRow.addView(strokeWidthShow, LinearLayout.LayoutParams(dipToPxInt(40), dipToPxInt(40)))
        strokeWidthSeekBar.max = MAX_STROKE_WIDTH
        strokeWidthSeekBar.progress = DEFAULT_STROKE_WIDTH
        strokeWidthSeekBar.setOnSeekBarChangeListener(object : SimpleSeekBarListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                drawPaint.strokeWidth = maxOf(1, progress).toFloat()
                strokeWidthShow.invalidate()
            }
        })
        widthRow.addView(strokeWidthSeekBar, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        tools.addView(widthRow)

        colorPaletteSeekBar.max = PALETTE_STEPS
        colorPaletteSeekBar.setOnSeekBarChangeListener(object : SimpleSeekBarListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                val color = paletteColor(progress)
                drawPaint.color = color
                strokeWidthShow.invalidate()
                delegate?.changeColor(color)
            }
        })
        tools.addView(colorPaletteSeekBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val strip = LinearLayout(context)
        strip.gravity = Gravity.CENTER_VERTICAL
        galleryButton.id = R.id.gallery_button
        galleryButton.setImageResource(R.drawable.ic_send_gallery)
        galleryButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
        strip.addView(galleryButton, LinearLayout.LayoutParams(dipToPxInt(56), dipToPxInt(64)))
        mRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        strip.addView(mRecyclerView, LinearLayout.LayoutParams(0, dipToPxInt(64), 1f))
        tools.addView(strip)

        drawButtonsMenu.gravity = Gravity.CENTER_VERTICAL
        addButton(drawButtonsMenu, ImageView(context), R.id.cancel_draw_btn, android.R.drawable.ic_menu_close_clear_cancel)
        addButton(drawButtonsMenu, rotateImageBtn, R.id.rotate_btn, android.R.drawable.ic_menu_rotate)
        addButton(drawButtonsMenu, ImageView(context), R.id.done_draw_btn, android.R.drawable.ic_menu_save)
        tools.addView(drawButtonsMenu, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dipToPxInt(56)))

        bottomBar.gravity = Gravity.CENTER_VERTICAL
        val cancel = TextView(context)
        cancel.setText(R.string.cancel)
        addButton(bottomBar, cancel, R.id.bottom_bar_cancle, 0)
        tvConfirm.setText(R.string.ok)
        addButton(bottomBar, tvConfirm, R.id.bottom_bar_confirm, 0)
        tools.addView(bottomBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dipToPxInt(56)))

        addView(tools, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        colorPaletteSeekBar.visibility = View.GONE
        strokeWidthSeekBar.visibility = View.GONE
        strokeWidthShow.visibility = View.GONE
        drawButtonsMenu.visibility = View.GONE
        rotateImageBtn.visibility = View.GONE
    }

    private fun addButton(parent: LinearLayout, button: View, id: Int, icon: Int) {
        button.id = id
        if (button is ImageView) {
            button.setImageResource(icon)
            button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        if (button is TextView) {
            button.gravity = Gravity.CENTER
            button.setTextColor(Color.WHITE)
            button.textSize = 16f
        }
        button.setOnClickListener { delegate?.clickFunctionality(id) }
        parent.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
    }

    fun setDelegate(delegate: Delegate) {
        this.delegate = delegate
    }

    /**
     * Sets the pen's colour and moves the palette to it.
     */
    fun setColorChange(color: Int) {
        drawPaint.color = color
        colorPaletteSeekBar.progress = paletteProgress(color)
        strokeWidthShow.invalidate()
    }

    /**
     * Sets the pen's width; a negative width leaves it as it is.
     */
    fun setStrokeWidthChange(width: Int) {
        if (width < 0) return
        drawPaint.strokeWidth = width.toFloat()
        strokeWidthSeekBar.progress = width
        strokeWidthShow.invalidate()
    }

    private abstract class SimpleSeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    companion object {
        private const val DEFAULT_STROKE_WIDTH = 12
        private const val MAX_STROKE_WIDTH = 60
        private const val PALETTE_STEPS = 360
        private const val PALETTE_EDGE = 10

        /**
         * The palette runs white, then the hues from red round to red, then black.
         */
        private fun paletteColor(progress: Int): Int = when {
            progress < PALETTE_EDGE -> Color.WHITE
            progress > PALETTE_STEPS - PALETTE_EDGE -> Color.BLACK
            else -> Color.HSVToColor(floatArrayOf((progress - PALETTE_EDGE) * 360f / (PALETTE_STEPS - 2 * PALETTE_EDGE), 1f, 1f))
        }

        private fun paletteProgress(color: Int): Int {
            if (color == Color.WHITE) return 0
            if (color == Color.BLACK) return PALETTE_STEPS
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            return PALETTE_EDGE + (hsv[0] / 360f * (PALETTE_STEPS - 2 * PALETTE_EDGE)).toInt()
        }
    }
}
