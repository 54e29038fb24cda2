/*
 * Draws one premium item as a custom view with a fixed height of 120dp. The title sits on top, the
 * price and its period are stacked in a column on one side, and the description wraps in a
 * StaticLayout three quarters of the view's width. onMeasure builds the layout and measures the
 * bounds of each string for the current width. onDraw then chooses the mirrored arrangement when
 * RtlUtils.isRtl was set. configureItem only stores the item and invalidates, so the text bounds
 * for a new item come from the next measure pass.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.managers.TextPaintHolder

class MyPremiumsAdapterItemView(context: Context) : View(context) {

    /**
     * Text bounds filled in by createRects. Drawing checks that titleRect is initialized before
     * using any of them.
     */
    private lateinit var titleRect: Rect
    private lateinit var descriptionRect: Rect

    private lateinit var priceTextRect: Rect
    private lateinit var priceTextTimeRect: Rect

    private var item: PremiumItem? = null

    private val itemHeight: Int = dipToPxInt(120)

    private val titlePaint: TextPaint = TextPaintHolder.getBodyTextPaint()
    private val descriptionPaint: TextPaint = TextPaintHolder.getSubscriptionTextPaint()

    private var staticLayout: StaticLayout? = null

    /**
     * Read once when the view is built, so a later direction change does not affect this view.
     */
    private var isRTL: Boolean = RtlUtils.isRtl

    /**
     * Makes fresh rects on each measure. If no item is set yet, they stay empty.
     */
    private fun createRects(size: Int) {
        titleRect = Rect()
        descriptionRect = Rect()
        priceTextRect = Rect()
        priceTextTimeRect = Rect()

        item?.let {
            titlePaint.getTextBounds(it.title, 0, it.title.length, titleRect)
            descriptionPaint.getTextBounds(it.description, 0, it.description.length, descriptionRect)
            titlePaint.getTextBounds(it.price, 0, it.price.length, priceTextRect)
            descriptionPaint.getTextBounds(it.priceTime, 0, it.priceTime.length, priceTextTimeRect)
        }
    }

    private fun createStaticLayout(size: Int) {
        item?.let {
            // Uses integer math. For example, a width of 1080 px gives 1080 / 4 * 3 = 810 px, with
            // a line spacing multiplier of 1 and no extra spacing.
            staticLayout = StaticLayout(it.description, 0, it.description.length, descriptionPaint, size / 4 * 3, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
    }

    private fun leftDraw(premiumItem: PremiumItem, canvas: Canvas) {
        // Skips drawing until a measure pass has created the rects.
        if (::titleRect.isInitialized) {
            canvas.drawText(premiumItem.title, (width - titleRect.width()).toFloat(), titleRect.height().toFloat(), titlePaint)

            // Baseline of the second row: the title's height plus a 12dp gap.
            val topY = titleRect.height() + dipToPxInt(12)

            // Centers the price over the period column, which starts at x 0. For example, a period
            // 100 px wide and a price 60 px wide gives x = 20.
            canvas.drawText(premiumItem.price, ((priceTextTimeRect.width() - priceTextRect.width()) / 2).toFloat(), topY + priceTextRect.height().toFloat(), titlePaint)
            // The period's baseline sits one more price height plus 12dp below the price's
            // baseline.
            canvas.drawText(premiumItem.priceTime, 0f, topY + 2 * priceTextRect.height() + dipToPx(12f), descriptionPaint)

            // Right-aligns the description. For example, a view width of 1080 and a layout width
            // of 810 shift it to x 270.
            canvas.translate((width - staticLayout!!.width).toFloat(), topY.toFloat())
            staticLayout?.draw(canvas)
        }
    }

    private fun rightDraw(premiumItem: PremiumItem, canvas: Canvas) {
        if (::titleRect.isInitialized) {
            canvas.drawText(premiumItem.title, 0f, titleRect.height().toFloat(), titlePaint)

            val topY = titleRect.height() + dipToPxInt(12)

            // Same centering as the other side, but the period column starts at width minus the
            // period's width, so it hugs the right edge.
            canvas.drawText(premiumItem.price, (width - priceTextTimeRect.width()).toFloat() + (priceTextTimeRect.width() - priceTextRect.width()) / 2, topY + priceTextRect.height().toFloat(), titlePaint)
            canvas.drawText(premiumItem.priceTime, (width - priceTextTimeRect.width()).toFloat(), topY + 2 * priceTextRect.height() + dipToPx(12f), descriptionPaint)

            // The description starts at the left edge, below the title row.
            canvas.translate(0f, topY.toFloat())
            staticLayout?.draw(canvas)
        }
    }

    fun configureItem(premiumItem: PremiumItem) {
        item = premiumItem
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        if (item == null || canvas == null) {
            super.onDraw(canvas)
            return
        }

        // RTL uses leftDraw, which right-aligns the title and the description and puts the price
        // column at the left. Otherwise rightDraw mirrors this.
        if(isRTL){
            leftDraw(item!!, canvas)
        }else{
            rightDraw(item!!, canvas)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the width from the spec as given and ignores heightMeasureSpec, so the height is
        // always itemHeight.
        var width = MeasureSpec.getSize(widthMeasureSpec)

        createStaticLayout(width)
        createRects(width)

        setMeasuredDimension(width, itemHeight)
    }
}
