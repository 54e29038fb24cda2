/*
 * Builds the getting-started screen as a vertical column. An animation view and a ViewPager share
 * the height by weight above a 56dp bottom bar. The bar holds the previous button at the start,
 * the page indicator in the centre and the next button at the end. isTablet only changes how the
 * height is split between the animation and the pager.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.rd.PageIndicatorView

/**
 * The getting-started pages: an animation above the swiped pages, the page dots, and the
 * previous and next buttons. On a tablet the animation takes less of the height.
 */
class GettingStartedScreenUI(context: Context, isTablet: Boolean) : LinearLayout(context) {
    val animationView: LottieAnimationView? = LottieAnimationView(context)
    val viewPager: ViewPager? = ViewPager(context)
    val pageIndicator: PageIndicatorView? = PageIndicatorView(context)
    val previewBtn: TextView? = TextView(context)
    val nextBtn: TextView? = TextView(context)

    init {
        orientation = VERTICAL
        // Height 0 with a weight splits the free height: on a phone 0.5 and 0.5, on a tablet 0.35
        // for the animation and 0.65 for the pager.
        addView(animationView, LayoutParams(LayoutParams.MATCH_PARENT, 0, if (isTablet) 0.35f else 0.5f))
        // Gives the pager a unique id, which ViewPager needs to save its state and to host
        // fragment pages.
        viewPager?.id = generateViewId()
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, 0, if (isTablet) 0.65f else 0.5f))

        val bottom = FrameLayout(context)
        // A fixed 56dp bar; the views inside it are placed by frame gravity, so they can overlap
        // only if they are wider than the bar.
        addView(bottom, LayoutParams(LayoutParams.MATCH_PARENT, 56.dipToPxInt()))
        RegistrationUi.styleButton(previewBtn!!, R.string.previous_info_from_login)
        previewBtn.id = R.id.preview_button_id
        // Full bar height with START gravity keeps the previous button at the leading edge; the
        // next button mirrors it at END.
        bottom.addView(previewBtn, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START))
        bottom.addView(pageIndicator, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        RegistrationUi.styleButton(nextBtn!!, R.string.next_btn)
        nextBtn.id = R.id.next_button_id
        bottom.addView(nextBtn, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END))
    }
}
