/*
 * Draws one fixed-height settings row: a one-line title, a one-line description, a loading
 * animation created on first use, and a bottom divider. configureItem fills the texts from a
 * GroupCommandItem, stores position and source, starts or stops the animation and sets the enabled
 * state. A tap hands the row itself to the delegate. onLayout puts the title on the left and the
 * description on the right, and swaps them for right-to-left.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.setHidden
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.utils.MediaFileUtils

/**
 * Implements the click interface itself; the click lambda calls this row's onItemClicked, which
 * passes the row to the delegate.
 */
class RoomSettingsAdapterItem constructor(context: Context, private val delegate: RoomSettingsItemClickListener) : ViewGroup(context), RoomSettingsItemClickListener {
    private var textView: TextView = TextView(context)
    private var descTextView: TextView = TextView(context)
    private var dividerView: View = View(context)
    private val itemHeight: Int = 52.dipToPxInt()
    private var isRtl : Boolean = RtlUtils.isRtl
    /**
     * Null until an item is first in progress. onMeasure and onLayout check this field, so they
     * never create the view.
     */
    private var _progressBar: LottieAnimationView? = null
    private val progressBarWidth = 30.dipToPxInt()
    private val progressBarLeftMargin = 10.dipToPxInt()

    // Created and added to the layout on first use
    private val progressBar: LottieAnimationView
        get() {
            if (_progressBar == null) {
                _progressBar = LottieAnimationView(context)
                _progressBar!!.setAnimation("blue_loading_animation.json")
                addView(_progressBar)
            }
            return _progressBar!!
        }

    /**
     * Unlike in the member row, this is not passed with the tap; it is only readable from the row
     * the delegate receives.
     */
    var position = 0
    /**
     * Set by configureItem; because it is lateinit, reading it before the first call throws.
     */
    lateinit var source: GroupCommandItem

    init {

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        textView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        textView.maxLines = 1
        textView.setSingleLine(true)
        textView.ellipsize = TextUtils.TruncateAt.END
        addView(textView)

        descTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_property_text_size))
        descTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        descTextView.maxLines = 1
        descTextView.setSingleLine(true)
        descTextView.ellipsize = TextUtils.TruncateAt.END
        addView(descTextView)

        dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
        addView(dividerView)

        this.setOnClickListener {
            // `this` inside the lambda is the row, which is what the delegate receives.
            onItemClicked(this)
        }

        val typeValue = TypedValue()
        val theme = context.theme
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typeValue, true)
        setBackgroundResource(typeValue.resourceId)
    }

    fun configureItem(position: Int, item: GroupCommandItem) {
        this.position = position
        this.source = item
        textView.text = item.title
        descTextView.text = item.description
        if (item.inProgress) {
            progressBar.setHidden(false)
            progressBar.loop(true)
            progressBar.playAnimation()
        } else {
            // An animation view that was never created is left alone rather than built just to be
            // hidden.
            if (_progressBar != null) {
                progressBar.setHidden(true)
                progressBar.loop(false)
                progressBar.cancelAnimation()
            }
        }
        // Applied last. A disabled row keeps its texts and animation state but does not fire its
        // click listener.
        setEnabled(item.enabled)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = measuredWidth
        val h = measuredHeight
        // Each branch starts from the centred top of the view it places first: the description in
        // right-to-left, the title otherwise.
        var top = if (isRtl) (h - descTextView.measuredHeight) / 2 else (h - textView.measuredHeight) / 2
        var left = 0
        if (isRtl) {
            descTextView.layout(left, top, left + descTextView.measuredWidth, top + descTextView.measuredHeight)
            if (_progressBar != null) {
                val progressBarTop = (h - progressBar.measuredHeight) / 2
                // Right-to-left: the description is flush left, and the animation follows it after
                // a 10dp gap.
                val progressBarLeft = descTextView.measuredWidth + progressBarLeftMargin
                progressBar.layout(progressBarLeft, progressBarTop, progressBarLeft + progressBar.measuredWidth, progressBarTop + progressBar.measuredHeight)
                // The title is aligned with the progress bar when one is shown
                top = progressBarTop
            }
            left = w - textView.measuredWidth
            textView.layout(left, top, left + textView?.measuredWidth!!, top + textView.measuredHeight)
        } else {
            textView.layout(left, top, left + textView?.measuredWidth!!, top + textView.measuredHeight)

            if (_progressBar != null) {
                val progressBarTop = (h - progressBar.measuredHeight) / 2
                // Example in pixels: w 360, a 100 description, a 30 animation and a 10 margin put
                // the animation at 210, so it ends 20 short of the description at 260.
                val progressBarLeft = w - descTextView.measuredWidth - progressBar.measuredWidth - progressBarLeftMargin * 2
                progressBar.layout(progressBarLeft, progressBarTop, progressBarLeft + progressBar.measuredWidth, progressBarTop + progressBar.measuredHeight)
            }

            var otherTop = (h - descTextView.measuredHeight) / 2
            left = w - descTextView.measuredWidth
            // Keep the description from overlapping the title
            if (left < textView?.measuredWidth!!) {
                left = textView.measuredWidth + 10.dipToPxInt()
            }
            descTextView.layout(left, otherTop, left + descTextView.measuredWidth, otherTop + descTextView.measuredHeight)
        }
        // The divider is 1 pixel tall, full width and placed along the bottom edge.
        val dividerViewTop = h - dividerView.measuredHeight
        dividerView.layout(0, dividerViewTop, 0 + dividerView.measuredWidth, dividerViewTop + dividerView.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        textView?.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(MediaFileUtils.getTextHeight(textView.text.toString(), textView.paint) + 5.dipToPxInt(), MeasureSpec.EXACTLY))
        val theW = MediaFileUtils.getTextWidth(textView.text.toString(), textView.paint)
        // The value passed as the description's width bound is the incoming width spec minus the
        // title's text width and 2dp.
        descTextView?.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec - theW - 2.dipToPxInt(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(MediaFileUtils.getTextHeight(descTextView.text.toString(), descTextView.paint) + 5.dipToPxInt(), MeasureSpec.EXACTLY))
        if (_progressBar != null) {
            progressBar.measure(MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY))
        }
        dividerView?.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY))
        // The row height is fixed at 52dp regardless of heightMeasureSpec.
        setMeasuredDimension(widthMeasureSpec, itemHeight)
    }

    override fun onItemClicked(item: RoomSettingsAdapterItem) {
        delegate.onItemClicked(item)
    }
}
