package com.zalrebex.zangi.utils.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * One page of the getting started pager: its title over the "learn more" link, at the bottom,
 * under the animation the pager's screen shows above the pages.
 */
open class GettingStartedPageUI(context: Context, titleRes: Int) : LinearLayout(context) {

    val titleView: TextView = TextView(context).apply {
        setText(titleRes)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
        setTextColor(ContextCompat.getColor(context, R.color.color_black))
    }

    val learnMoreButton: TextView = TextView(context).apply {
        id = R.id.learn_more_button
        setText(R.string.virtual_network_learn_more_link)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        setPadding(0, dipToPxInt(12), 0, dipToPxInt(12))
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        setPadding(dipToPxInt(24), 0, dipToPxInt(24), dipToPxInt(64))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(learnMoreButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}

/** The privacy page. */
class GettingStartedFirstPageUI(context: Context) : GettingStartedPageUI(context, R.string.privacy_settings)

/** The data usage page. */
class GettingSartedSecondPageUi(context: Context) : GettingStartedPageUI(context, R.string.low_bandwidch_mode_title)

/** The voice and video calls page. */
class GettingStartedThirdPageUI(context: Context) : GettingStartedPageUI(context, R.string.video_call)
