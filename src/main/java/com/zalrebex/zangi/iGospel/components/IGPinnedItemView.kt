/*
 * Draws a pinned-message banner: a white strip, a thin rounded accent bar on the left, a bold
 * fixed title, a one-line ellipsized message below the title and a cancel icon on the right.
 * onLayout first fixes the accent bar's rectangle, then places the children relative to it and to
 * each other. dispatchDraw paints the strip and the bar before the children, so the text and icon
 * sit on top. configure only swaps the message text.
 */
package com.zalrebex.zangi.iGospel.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt

class IGPinnedItemView(context: Context) : FrameLayout(context) {

    /**
     * Bounds of the accent bar. They are set in onLayout and read both by dispatchDraw and when
     * placing the title.
     */
    private lateinit var rectF : RectF

    /**
     * paint fills the accent bar in the app's main color; backgroundPaint fills the white strip
     * behind the children.
     */
    private lateinit var paint : Paint
    private lateinit var backgroundPaint : Paint

    lateinit var titleTextView : TextView
    lateinit var messageTextView : TextView
    lateinit var cancelImageView : ImageView

    init {
        setBackgroundColor(Color.WHITE)
        rectF = RectF()

        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.color = ContextCompat.getColor(context, R.color.color_white)
        paint.color = ContextCompat.getColor(context, R.color.app_main_color)

        createTitleTextView()
        createMessageTextView()
        createCancelImageView()
    }

    private fun createCancelImageView() {
        cancelImageView = ImageView(context)
        cancelImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.cancel_button))

        addView(cancelImageView)
    }

    private fun createMessageTextView() {
        messageTextView = TextView(context)

        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        messageTextView.maxLines = 1
        messageTextView.ellipsize = TextUtils.TruncateAt.END
        messageTextView.isSingleLine = true

        addView(messageTextView)
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context)

        titleTextView.text = context.getString(R.string.ig_pinned_message_text)
        titleTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD)

        addView(titleTextView)

    }

    private fun getCancelImageViewRect() : Rect {
        var rect : Rect = Rect()

        // The icon keeps its current width and sits 10dp in from the right edge. It spans the full
        // height, so the ImageView's default fit-center scaling centers the drawable vertically.
        rect.right = width - dipToPxInt(10)
        rect.left = rect.right - cancelImageView.width
        rect.top = 0
        rect.bottom = height

        return rect
    }

    private fun getMessageTextViewRect() : Rect {
        var rect : Rect = Rect()

        // The message aligns with the title and starts 4dp under it, so the title must already be
        // laid out. Its width is a fixed 300dp whatever this view's width is.
        rect.left = titleTextView.left
        rect.top = titleTextView.bottom + dipToPxInt(4)
        rect.right = rect.left + dipToPxInt(300)
        rect.bottom = rect.top + messageTextView.height

        return rect
    }

    private fun getTitleTextViewRect() : Rect {
        var rect : Rect = Rect()


        // The title begins 15dp past the accent bar; for example, a bar spanning 10–13dp puts the
        // title's left edge at 28dp. rectF must be set before this runs.
        rect.left = (rectF.right + dipToPxInt(15)).toInt()
        rect.top = dipToPxInt(12)
        rect.right = rect.left + titleTextView.width
        rect.bottom = rect.top + titleTextView.height

        return rect
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // The white strip stops 1dp short of the top and bottom edges, leaving those bands to the
        // view's own background.
        canvas?.drawRect(0f,dipToPx(1f),width.toFloat(), height.toFloat() - dipToPxInt(1).toFloat(),backgroundPaint)

        // A corner radius far beyond the bar's 3dp width rounds its short ends fully.
        canvas?.drawRoundRect(rectF, 100.toFloat(), 100.toFloat(), paint)

        super.dispatchDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The accent bar is 3dp wide and inset 10dp from the left, top and bottom, so its length
        // follows the view's height.
        rectF.left = dipToPx(10f)
        rectF.top = dipToPx(10f)
        rectF.right = rectF.left + dipToPx(3f)
        rectF.bottom = height - dipToPx(10f)

        var rect : Rect = getTitleTextViewRect()
        titleTextView.layout(rect.left, rect.top, rect.right, rect.bottom)

        rect = getMessageTextViewRect()
        messageTextView.layout(rect.left, rect.top, rect.right, rect.bottom)

        rect = getCancelImageViewRect()
        cancelImageView.layout(rect.left, rect.top, rect.right, rect.bottom)
    }

    private fun resolveDefaultSize(spec: Int) : Int {
        when(View.MeasureSpec.getMode(spec)) {
            MeasureSpec.UNSPECIFIED -> {
                return View.MeasureSpec.getSize(spec)
            }

            MeasureSpec.AT_MOST -> {
                return View.MeasureSpec.getSize(spec)
            }

            MeasureSpec.EXACTLY -> {
                return View.MeasureSpec.getSize(spec)
            }

        }

        return View.MeasureSpec.getSize(spec)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var width = resolveDefaultSize(widthMeasureSpec)
        var height = resolveDefaultSize(heightMeasureSpec)

        titleTextView.measure(dipToPxInt(100), dipToPxInt(25))
        // The message may take at most this view's width less 56dp; the title and icon get fixed
        // values.
        messageTextView.measure(View.MeasureSpec.makeMeasureSpec(width - dipToPxInt(56), View.MeasureSpec.AT_MOST), dipToPxInt(25))
        cancelImageView.measure(dipToPxInt(30), dipToPxInt(30))

        setMeasuredDimension(width, height)
    }

    /**
     * Only the message text changes; the title keeps its string resource.
     */
    fun configure(index : Int, item : ZangiMessage) {
        messageTextView.text = item.msg
    }
}
