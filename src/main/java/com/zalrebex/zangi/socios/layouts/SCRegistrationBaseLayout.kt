package com.zalrebex.zangi.socios.layouts

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.socios.components.ZImageView
import java.lang.ref.WeakReference

/**
 * Base of the registration steps: on the background screen it adds a back arrow at the top, a
 * main button near the bottom of the card and a secondary text button under it. The steps give
 * the buttons their titles and actions and may move them vertically; by default they are
 * centred, the main one 120dp above the bottom.
 */
open class SCRegistrationBaseLayout(context: Context) : SCBackgroundBaseScreen(context) {
    val backBtn = ZImageView(context)
    val nextBtn = ActionButton(context)
    val skipBtn = ActionButton(context)
    var registrationDelegate: WeakReference<RegistrationDelegate>? = null

    /** The screen width in pixels; wide screens place the step titles differently. */
    protected val displayWidth: Int
        get() = resources.displayMetrics.widthPixels

    init {
        backBtn.setImage(R.drawable.ic_back)
        backBtn.setOnClickListener { (context as? Activity)?.onBackPressed() }
        addView(backBtn)

        nextBtn.setBackgroundColor(ContextCompat.getColor(context, R.color.sc_brown_color))
        nextBtn.setTextColor(ContextCompat.getColor(context, R.color.sc_title_text_white_color))
        addView(nextBtn)

        skipBtn.setTextColor(ContextCompat.getColor(context, R.color.sc_hint_and_skip_text_color))
        addView(skipBtn)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        backBtn.measure(View.MeasureSpec.makeMeasureSpec(dipToPxInt(48), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dipToPxInt(48), View.MeasureSpec.EXACTLY))
        nextBtn.measure(View.MeasureSpec.makeMeasureSpec(dipToPxInt(280), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dipToPxInt(52), View.MeasureSpec.EXACTLY))
        skipBtn.measure(View.MeasureSpec.makeMeasureSpec(dipToPxInt(280), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dipToPxInt(30), View.MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        backBtn.layout(dipToPxInt(8), dipToPxInt(8), dipToPxInt(8) + backBtn.measuredWidth, dipToPxInt(8) + backBtn.measuredHeight)
        val buttonLeft = (width - nextBtn.measuredWidth) / 2
        val nextTop = height - dipToPxInt(120)
        nextBtn.layout(buttonLeft, nextTop, buttonLeft + nextBtn.measuredWidth, nextTop + nextBtn.measuredHeight)
        val skipTop = nextBtn.bottom + dipToPxInt(16)
        skipBtn.layout(buttonLeft, skipTop, buttonLeft + skipBtn.measuredWidth, skipTop + skipBtn.measuredHeight)
    }

    /** The step's answer to its buttons. */
    interface RegistrationDelegate {
        fun onNext()
        fun onSkip()
    }

    /** A centred text button; addTarget sets what a tap does. */
    class ActionButton(context: Context) : AppCompatTextView(context) {
        init {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }

        fun addTarget(action: () -> Unit) {
            setOnClickListener { action() }
        }

        fun layout(frame: Rect) {
            layout(frame.left, frame.top, frame.right, frame.bottom)
        }
    }
}
