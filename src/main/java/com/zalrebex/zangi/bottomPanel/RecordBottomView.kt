/*
 * Builds the voice-recording bar in code as a RelativeLayout holding a mic icon, a 00:00 timer, a
 * centred cancel label and a Lottie lock animation. isLeftHanded mirrors the arrangement: the mic
 * goes to the parent's end edge when left-handed and to its start edge otherwise, and the timer
 * sits beside it on the inner side. Children are placed by RelativeLayout rules that refer to each
 * other by id, so their add order only sets drawing order. The public fields let callers update
 * the timer, the cancel text and the lock animation after construction.
 */
package com.zalrebex.zangi.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dpToPxInt
import com.zalrebex.zangi.managers.RtlUtils

@SuppressLint("ViewConstructor")
class RecordBottomView(context: Context, private val isLeftHanded: Boolean) : RelativeLayout(context) {
    private val mContext: Context = context
    private var isRtl = RtlUtils.isRtl
    private var recordCancel: RelativeLayout? = null
    var recordCancelText: TextView? = null
    var recordMicIcon: ImageView? = null
    var recordTimerText: TextView? = null
    var recordLockView: LottieAnimationView? = null

    init {
        // A fixed id lets parent layouts and lookups by id find this bar.
        this.id = R.id.bottom_record_layout
        this.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        this.minimumHeight = 40.dpToPxInt()
        // A clickable parent consumes touches on empty parts of the bar instead of letting them
        // reach views underneath.
        this.isClickable = true
        // The creation order differs only in which child is drawn over which; the timer's START_OF
        // or END_OF rule still resolves even when the mic is added after it, because rules are
        // applied at layout time.
        if (isLeftHanded) {
            createRecordCancel()
            createRecordTimerText()
            createRecordMicIcon()
        } else {
            createRecordMicIcon()
            createRecordTimerText()
            createRecordCancel()
        }
        // Added last, so the lock is drawn above every other child.
        createRecordLockView()
    }

    /** The lock shown over the mic's side; its last frames are the locked recording's stop button. */
    private fun createRecordLockView() {
        recordLockView = LottieAnimationView(mContext)
        val params = LayoutParams(26.dpToPxInt(), 26.dpToPxInt())
        // The lock is a 26dp square on the parent's start edge when left-handed and on its end
        // edge otherwise.
        params.addRule(if (isLeftHanded) RelativeLayout.ALIGN_PARENT_START else RelativeLayout.ALIGN_PARENT_END)
        recordLockView?.layoutParams = params
        // The animation is parsed synchronously on the constructing thread; if parsing fails,
        // value is null and the view is left with no composition.
        LottieCompositionFactory.fromAssetSync(mContext, "record_lock.json").value?.let { recordLockView?.setComposition(it) }
        addView(recordLockView)
    }

    private fun createRecordCancel() {
        recordCancel = RelativeLayout(mContext)

        // A full-width container centred in the bar keeps the cancel label in the middle whatever
        // the handedness.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        recordCancel?.layoutParams = params

        createRecordCancelText()
        addView(recordCancel)
    }

    private fun createRecordCancelText() {
        recordCancelText = TextView(mContext)

        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        recordCancelText?.layoutParams = params
        recordCancelText?.id = R.id.cancel_recording_tv
        recordCancelText?.text = resources.getString(R.string.cancel_recording_text)
        recordCancelText?.textSize = 15f
        recordCancelText?.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        // This padding only takes effect once a compound drawable is set on the label.
        recordCancelText?.compoundDrawablePadding = 8.dpToPxInt()
        recordCancelText?.setTextColor(ContextCompat.getColor(context, R.color.slide_to_cancel_color))

        recordCancel?.addView(recordCancelText)
    }

    private fun createRecordMicIcon() {
        recordMicIcon = ImageView(mContext)

        // The mic is 44dp wide, and minimumWidth below keeps it at least that wide.
        val params = LayoutParams(44.dpToPxInt(), LayoutParams.WRAP_CONTENT)
        if (!isLeftHanded) {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            // START and END rules exist from API 17; below that LEFT and RIGHT are used, which do
            // not flip for right-to-left layouts.
            if (Build.VERSION.SDK_INT >= 17) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
        } else {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= 17) {
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
        }
        recordMicIcon?.layoutParams = params
        recordMicIcon?.id = R.id.record_mic_icon
        recordMicIcon?.minimumWidth = 44.dpToPxInt()
        recordMicIcon?.setImageResource(R.drawable.mic_icon_active)
        // Clickable and enabled so the icon receives touches itself.
        recordMicIcon?.isClickable = true
        recordMicIcon?.isEnabled = true

        addView(recordMicIcon)
    }

    @SuppressLint("SetTextI18n")
    private fun createRecordTimerText() {
        recordTimerText = TextView(mContext)

        val params = LayoutParams(100.dpToPxInt(), LayoutParams.WRAP_CONTENT)
        // The timer goes on the start side of the mic when left-handed, with END gravity so
        // the digits sit next to the icon. Otherwise it goes on the end side. It relies on the
        // mic's id, record_mic_icon.
        if (isLeftHanded) {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= 17) {
                params.addRule(RelativeLayout.START_OF, R.id.record_mic_icon)
            } else {
                params.addRule(RelativeLayout.LEFT_OF, R.id.record_mic_icon)
            }
            recordTimerText?.gravity = Gravity.END
        } else {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= 17) {
                params.addRule(RelativeLayout.END_OF, R.id.record_mic_icon)
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, R.id.record_mic_icon)
            }
        }
        recordTimerText?.layoutParams = params
        recordTimerText?.id = R.id.record_timer_text
        recordTimerText?.textSize = 15f
        // The timer starts at 00:00 and callers overwrite it; the lint suppression covers this
        // hard-coded text.
        recordTimerText?.text = "00:00"
        recordTimerText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        recordTimerText?.isClickable = true
        recordTimerText?.isEnabled = true

        addView(recordTimerText)
    }

}
