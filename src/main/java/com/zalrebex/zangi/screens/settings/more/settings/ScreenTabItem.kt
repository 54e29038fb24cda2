/*
 * A settings row that places an icon, a title, an optional description, a separator line and an
 * optional progress spinner by hand. onMeasure works out the row height from the description's
 * wrapped text and stores it in PARENT_VIEW_HEIGHT, and onLayout reads that stored height.
 * onLayout mirrors the placement through isLeft or isRight, depending on RtlUtils.isRtl.
 * configureItem fills in content after construction. startAnimation creates the spinner on first
 * use and shows it, and stopAnimation hides it.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.AnimationControl
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.pxToDipInt
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UiHelper

class ScreenTabItem(context: Context) : FrameLayout(context), AnimationControl {
    var itemIcon: ImageView? = null
    var itemText: SimpleTextView? = null
    var itemDescription: TextView? = null
    var itemLine: View? = null
    /**
     * Side of the square spinner, used by both onMeasure and onLayout.
     */
    private val progressBarWidthHeight: Int
    /**
     * Stays null until getProgressBar first runs, which only startAnimation triggers. While it is
     * null, onMeasure and onLayout skip the spinner and stopAnimation does nothing.
     */
    private var _progressBar: ProgressBar? = null
    val IMAGE_SIZE: Int
    val LINE_HEIGHT: Int
    val MARGIN_TOP: Int
    /**
     * Row height. onMeasure rewrites it on every pass, and onLayout uses it for the description's
     * bottom edge and the separator position. It starts at 50dp.
     */
    var PARENT_VIEW_HEIGHT: Int
    /**
     * Rebuilt by createLayout on each measure pass in which the description is visible.
     */
    private var descriptionLayout: StaticLayout? = null

    init {
        progressBarWidthHeight = dipToPxInt(24)
        IMAGE_SIZE = dipToPxInt(36)
        LINE_HEIGHT = pxToDipInt(1)
        MARGIN_TOP = dipToPxInt(8)
        PARENT_VIEW_HEIGHT = dipToPxInt(50)
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createItemIcon()
        createItemText()
        createItemDescription()
        // Children are added in a fixed order: icon, title, description, line. Later children draw
        // over earlier ones in a FrameLayout.
        createLine()
    }

    /**
     * Wraps the whole description text at the given width, using the view's paint, a spacing
     * multiplier of 1 and no extra spacing. The layout's height is the wrapped text height. The
     * Boolean result is always true.
     */
    private fun createLayout(width: Int, itemDescription: TextView): Boolean {
        descriptionLayout = StaticLayout(
            itemDescription.text,
            0,
            itemDescription.text.length,
            itemDescription.paint,
            width,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false
        )
        return true
    }

    private fun createProgressBar() {
        _progressBar = ProgressBar(getContext())
        // Starts GONE so that adding the spinner shows nothing until startAnimation runs. It is
        // added last, so it draws above the other children.
        _progressBar!!.visibility = View.GONE
        addView(_progressBar)
    }

    /**
     * Measures a throwaway TextView that may be at most deviceWidth wide and has unbounded height,
     * then returns its measured height.
     */
    private fun getHeight(context: Context, text: String, textSize: Int, deviceWidth: Int): Int {
        val textView = TextView(context)
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        val widthMeasureSpec = MeasureSpec.makeMeasureSpec(
            deviceWidth,
            MeasureSpec.AT_MOST
        )
        val heightMeasureSpec = MeasureSpec.makeMeasureSpec(
            0,
            MeasureSpec.UNSPECIFIED
        )
        textView.measure(widthMeasureSpec, heightMeasureSpec)
        return textView.measuredHeight
    }

    /**
     * Creates the spinner on demand, so the result is never null.
     */
    private fun getProgressBar(): ProgressBar {
        if (_progressBar == null) {
            createProgressBar()
        }
        return _progressBar!!
    }

    fun configureItem(
        title: CharSequence?, description: CharSequence?, icon: Int?,
        descriptionVisibility: Int?, lineVisibility: Int?, isShow: Boolean?
    ) {
        // Every argument except title and description is dereferenced with !!, so a null there
        // throws a NullPointerException.
        itemText?.setText(title)
        itemDescription?.text = description
        // This visibility picks the branch taken in onMeasure and onLayout. VISIBLE grows the row
        // to fit the text, and GONE fixes the height at 50dp.
        itemDescription?.visibility = descriptionVisibility!!
        // When isShow is true the description uses the app's main color; otherwise it uses the
        // sub-text color.
        if (isShow!!) {
            itemDescription?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            invalidate()
        } else {
            itemDescription?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        }
        itemIcon?.setImageResource(icon!!)
        itemLine?.visibility = lineVisibility!!
    }

    fun createItemDescription() {
        itemDescription = TextView(context)
        // Text size is set in pixels from a dimension resource and falls back to 0 if the context
        // or resources are null.
        itemDescription!!.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(
                R.dimen.more_desc_size
            )?.toFloat() ?: 0.0f
        )
        // Hidden by default, so a fresh row measures at the fixed 50dp height.
        itemDescription!!.visibility = View.GONE
        addView(itemDescription)
    }

    fun createItemIcon() {
        itemIcon = ImageView(context)
        // A placeholder icon, replaced when configureItem is called.
        itemIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_low_data_usage))
        addView(itemIcon)
    }

    fun createItemText() {
        itemText = SimpleTextView(context)
        itemText!!.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // The base size 17 is scaled by the FONT_SCALE_SIZE setting (default 1.0) and truncated.
        // For example, a scale of 1.3 gives 22.1, which becomes 22.
        itemText!!.setTextSize((17 * ZangiEngine.getInstance().getConfigService().getFloat("FONT_SCALE_SIZE", 1.0F)).toInt())
        itemText!!.setElipSizeEnd(false)
        itemText!!.setText(context.resources.getString(R.string.low_bandwidch_mode_title))
        itemText!!.setGravity(Gravity.TOP)
        addView(itemText)
    }

    fun createLine() {
        itemLine = View(context)
        itemLine!!.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        addView(itemLine)
    }

    /**
     * Used for right-to-left layouts. The icon sits 18dp in from the right edge, and the title
     * ends 72dp in from it, which is 18 + 36 + 18.
     */
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentViewWidth = right - left
        if (itemDescription != null && itemDescription!!.visibility == GONE) {
            var y = MARGIN_TOP
            itemIcon?.layout(parentViewWidth - dipToPxInt(18) - IMAGE_SIZE, y, parentViewWidth - dipToPxInt(18), y + IMAGE_SIZE);
            // Centers the title using textSize. For example, a row height of 100 and a textSize of
            // 34 give y = 33, and the title is then drawn 2dp higher than that.
            y = (PARENT_VIEW_HEIGHT - itemText!!.textSize) / 2
            itemText?.layout(
                parentViewWidth - dipToPxInt(72) - (itemText!!.textWidthPaint),
                y - dipToPxInt(2),
                parentViewWidth - dipToPxInt(72),
                y + itemText!!.textHeightPaint + dipToPxInt(3)
            )
        } else {
            val y = MARGIN_TOP
            itemIcon?.layout(parentViewWidth - dipToPxInt(18) - IMAGE_SIZE, y, parentViewWidth - dipToPxInt(18), y + IMAGE_SIZE);
            itemText?.layout(
                parentViewWidth - dipToPxInt(72) - itemText!!.textWidthPaint,
                y,
                parentViewWidth - dipToPxInt(72),
                y + itemText!!.textHeightPaint + dipToPxInt(2)
            )
            // The second assignment overwrites the first, so the gravity ends as RIGHT and the
            // text stays against the right edge.
            itemDescription?.gravity = (Gravity.END)
            itemDescription?.gravity = (Gravity.RIGHT)
            // Spans from 16dp on the left to 72dp from the right edge, the same width onMeasure
            // gives it. It starts just below the title and ends at the row height.
            itemDescription?.layout(
                dipToPxInt(16),
                y + (itemText!!.textHeightPaint + dipToPxInt(2)),
                parentViewWidth - dipToPxInt(72),
                PARENT_VIEW_HEIGHT
            )
        }
        // The separator runs from the left edge to the title's right end and sits just above the
        // row's bottom.
        itemLine?.layout(
            0,
            PARENT_VIEW_HEIGHT - pxToDipInt(2),
            parentViewWidth - dipToPxInt(72),
            PARENT_VIEW_HEIGHT + LINE_HEIGHT
        )
    }

    /**
     * Used for left-to-right layouts. The icon sits 18dp from the left, and the title starts at
     * IMAGE_SIZE + 36dp, clear of the icon.
     */
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentViewWidth = right - left
        if (itemDescription != null && itemDescription!!.visibility == GONE) {
            var y = MARGIN_TOP
            if (itemIcon != null) {
                itemIcon?.layout(dipToPxInt(18), y, dipToPxInt(18) + IMAGE_SIZE, y + IMAGE_SIZE)
            }
            // Centers the title using its paint height. For example, a row height of 100 and a
            // text height of 40 give y = 30.
            y = (PARENT_VIEW_HEIGHT - itemText!!.textHeightPaint) / 2
            itemText?.layout(
                IMAGE_SIZE + dipToPxInt(18) * 2,
                y,
                IMAGE_SIZE + dipToPxInt(18) * 2 + itemText!!.textWidthPaint,
                y + itemText!!.textHeightPaint + dipToPxInt(3)
            )
        } else {
            val y = MARGIN_TOP
            if (itemIcon != null) {
                itemIcon?.layout(dipToPxInt(18), y, dipToPxInt(18) + IMAGE_SIZE, y + IMAGE_SIZE)
            }
            itemText?.layout(
                IMAGE_SIZE + dipToPxInt(18) * 2,
                y,
                IMAGE_SIZE + dipToPxInt(18) * 2 + itemText!!.textWidthPaint,
                y + itemText!!.textHeightPaint + dipToPxInt(2)
            )
            itemDescription?.layout(
                IMAGE_SIZE + dipToPxInt(18) * 2,
                y + (itemText!!.textHeightPaint + dipToPxInt(2)),
                parentViewWidth,
                PARENT_VIEW_HEIGHT
            )
        }
        // Starts under the title, at 36dp + 2 × 18dp. Its right end lies past the row's right
        // edge.
        itemLine?.layout(
            dipToPxInt(36) + dipToPxInt(18) * 2,
            PARENT_VIEW_HEIGHT - pxToDipInt(2),
            dipToPxInt(36) + dipToPxInt(18) * 2 + parentViewWidth,
            PARENT_VIEW_HEIGHT + LINE_HEIGHT
        )
    }

    /**
     * Right-to-left layouts go through isLeft, which puts the icon on the right.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (RtlUtils.isRtl)
            isLeft(changed, left, top, right, bottom)
        else
            isRight(changed, left, top, right, bottom)
        if (_progressBar != null) {
            val dipToPxInt = dipToPxInt(20)
            // The spinner is centered vertically and placed 20dp from the right edge. For example,
            // a measured height of 100 and a spinner size of 48 give top = 26.
            val top = (measuredHeight - progressBarWidthHeight) / 2
            val left = measuredWidth - progressBarWidthHeight - dipToPxInt
            getProgressBar().layout(left, top, left + progressBarWidthHeight, top + progressBarWidthHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An unspecified width arrives as 0, and in that case the display width is used instead.
        var width = MeasureSpec.getSize(widthMeasureSpec)
        if (width <= 0)
            width = UiHelper.getDisplaySizePoint().x
        val parentViewWidth = width
        itemIcon?.measure(
            MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY)
        )
        // The title is measured to exactly its own paint width and height, matching the bounds
        // that onLayout gives it.
        itemText?.measure(
            MeasureSpec.makeMeasureSpec(itemText!!.textWidthPaint, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(itemText!!.textHeightPaint, MeasureSpec.EXACTLY)
        )
        // The height set here is kept in PARENT_VIEW_HEIGHT. A later pass with the description
        // hidden resets it to 50dp.
        if (itemDescription != null && itemDescription!!.visibility == VISIBLE) {
            // The wrap width is the row width minus the 72dp icon column and a 16dp margin.
            createLayout(parentViewWidth - dipToPxInt(72) - dipToPxInt(16), itemDescription!!)
            // The else branch gives the 50dp base plus the wrapped text height. For example, two
            // lines of 30 make 50dp + 60.
            PARENT_VIEW_HEIGHT = if (descriptionLayout!!.width < parentViewWidth - dipToPxInt(72) - dipToPxInt(16)) {
                dipToPxInt(60);
            } else {
                dipToPxInt(50) + descriptionLayout!!.height
            }
            // Measured exactly at the wrap width, with the layout's height as the upper limit.
            itemDescription?.measure(
                MeasureSpec.makeMeasureSpec(parentViewWidth - dipToPxInt(72) - dipToPxInt(16), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(descriptionLayout!!.height, MeasureSpec.AT_MOST)
            )
        } else {
            PARENT_VIEW_HEIGHT = dipToPxInt(50)
        }
        itemLine?.measure(
            MeasureSpec.makeMeasureSpec(parentViewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY)
        )
        if (_progressBar != null) {
            getProgressBar().measure(progressBarWidthHeight, progressBarWidthHeight)
        }
        // Sets the measured height to the computed row height and ignores heightMeasureSpec.
        setMeasuredDimension(parentViewWidth, PARENT_VIEW_HEIGHT)
    }

    override fun startAnimation() {
        // The first call creates the spinner; later calls only make it visible.
        getProgressBar().visibility = View.VISIBLE
    }

    override fun stopAnimation() {
        // Does not create the spinner; it only hides one that already exists.
        _progressBar?.visibility = View.GONE
    }
}
