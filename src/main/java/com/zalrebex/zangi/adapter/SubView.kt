/*
 * Draws one bold label in a row of fixed height, inset by a margin from the left edge, or from the
 * right edge when isRTL is true. The label's size comes from a base of 14 times the font scale
 * stored in the notification settings, and measuring and layout both use the label's painted width
 * and height. The view takes whatever width its parent offers.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.SimpleTextView

class SubView : FrameLayout {

    val MARGIN = 16.dipToPxInt()
    val VIEW_HEIGHT = 50.dipToPxInt()

    var isRTL: Boolean? = false
    var _context: Context
    var subText: SimpleTextView? = null

    constructor(_context: Context, isRTL: Boolean?) : super(_context) {
        this._context = _context
        this.isRTL = isRTL

        createSubText()
    }

    private fun createSubText() {
        subText = SimpleTextView(_context).apply {
            id = R.id.cache_sub_text
            text = _context.resources.getString(R.string.indicator_messages)
            isElipSizeEnd = false
            typeface = Typeface.DEFAULT_BOLD
            textColor = ContextCompat.getColor(_context, R.color.app_main_color)
            // A stored scale of 1.25 gives 17.5, which toInt cuts to 17; a missing setting counts
            // as 1, giving 14.
            val scaledSize = 14f * NotificationHelper.getInstance().getSettings().getFloat("FONT_SCALE_SIZE", 1f)
            textSize = scaledSize.toInt()
            addView(this)
        }
    }

    /**
     * Centres the label in the fixed height: a 50dp row with 20dp text starts it at 15dp. The
     * bottom is extended by 2dp, and isRTL must be non-null by the time layout runs.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left

        val textTop = (VIEW_HEIGHT - subText!!.textHeightPaint) / 2

        if (isRTL!!) {
            val textLeft = w - MARGIN - subText!!.textWidthPaint
            subText!!.layout(
                textLeft,
                textTop,
                textLeft + subText!!.textWidthPaint,
                textTop + subText!!.textHeightPaint + 2.dipToPxInt()
            )
        } else {
            subText!!.layout(MARGIN,
                textTop,
                MARGIN + subText!!.textWidthPaint,
                textTop + subText!!.textHeightPaint + 2.dipToPxInt())
        }
    }

    /**
     * Height is always VIEW_HEIGHT regardless of the spec, and the label is measured to exactly
     * its painted size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewWidth = MeasureSpec.getSize(widthMeasureSpec)

        subText?.let {
            val widthSize = MeasureSpec.makeMeasureSpec(subText!!.textWidthPaint, MeasureSpec.EXACTLY)
            val heightSize = MeasureSpec.makeMeasureSpec(subText!!.textHeightPaint, MeasureSpec.EXACTLY)
            subText!!.measure(widthSize, heightSize)
        }

        setMeasuredDimension(viewWidth, VIEW_HEIGHT)
    }
}
