/*
 * Builds the whole view tree in init, adding children in this order so that later ones draw above
 * earlier ones: animation, pager, close button, dots, then the back and next buttons. Only dp
 * sizes, gravities and margins place them. The side margin is 48dp on a tablet and 16dp otherwise,
 * and it applies to the close and arrow buttons. Init fills each field once; they are nullable
 * vars that callers read.
 */
package com.zalrebex.zangi.utils.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.rd.PageIndicatorView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * The "why" screen: the animation fills the upper part, the page pager lies over it, and the
 * close button, the page dots and the previous and next buttons sit on top. A tablet gets wider
 * margins.
 */
class WhyZangiFragmentActivityUI(context: Context, isTablet: Boolean) : FrameLayout(context) {

    var animationView: LottieAnimationView? = null
    var viewPager: ViewPager? = null
    var pageIndicator: PageIndicatorView? = null
    var closeImageView: ImageView? = null
    var previewBtn: TextView? = null
    var nextBtn: TextView? = null

    init {
        val margin = dipToPxInt(if (isTablet) 48 else 16)
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))

        animationView = LottieAnimationView(context).also {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                // The animation stops 160dp above the bottom, which leaves a strip at the bottom
                // for the full-size pager's page text and for the controls.
                bottomMargin = dipToPxInt(160)
            })
        }
        viewPager = ViewPager(context).also {
            // A FragmentPagerAdapter needs the pager to have an id
            it.id = View.generateViewId()
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        closeImageView = ImageView(context).also {
            // the activity tells its buttons apart by these ids
            it.id = R.id.close_button
            it.setImageResource(R.drawable.ic_close_action)
            addView(it, LayoutParams(dipToPxInt(48), dipToPxInt(48), Gravity.TOP or Gravity.END).apply {
                topMargin = margin
                marginEnd = margin
            })
        }
        pageIndicator = PageIndicatorView(context).also {
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, dipToPxInt(24), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = dipToPxInt(24)
            })
        }
        // The back button gets no text here and shows only its arrow, while the next button also
        // gets its label.
        previewBtn = button(R.drawable.ic_arrow_back, Gravity.BOTTOM or Gravity.START, margin).also { it.id = R.id.preview_button_id }
        nextBtn = button(R.drawable.ic_arrow_forward, Gravity.BOTTOM or Gravity.END, margin).also {
            it.id = R.id.next_button_id
            it.setText(R.string.next_btn)
        }
    }

    private fun button(iconRes: Int, gravity: Int, margin: Int): TextView = TextView(context).also {
        it.gravity = Gravity.CENTER
        it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        it.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        // END shares some bits with START, so the test requires all of START's bits. Otherwise a
        // BOTTOM|END button would also match and get its icon before the text instead of after it.
        if ((gravity and Gravity.START) == Gravity.START) {
            it.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
        } else {
            it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconRes, 0)
        }
        // Each button is 48dp tall and as wide as its content, sitting 12dp above the bottom. The
        // margin is set on both sides, but only the side its gravity pins it to has an effect.
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, dipToPxInt(48), gravity).apply {
            bottomMargin = dipToPxInt(12)
            marginStart = margin
            marginEnd = margin
        })
    }
}
