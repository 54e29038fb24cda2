/*
 * Lays out one history row in code: a weighted type label followed by the time and the duration.
 * configure fills the row from one RecentCall each time it is bound. The missed status decides
 * both the label colour and whether a duration is shown.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.recent.CallStatus
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.DateTimeUtils

/**
 * One call of a contact's call history: its direction (or "missed"), its time, and for answered
 * calls its length.
 */
class RecentInfoItem(context: Context) : LinearLayout(context) {
    private val typeTextView = TextView(context)
    private val timeTextView = TextView(context)
    private val durationTextView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dipToPxInt(44)
        setPadding(dipToPxInt(18), 0, dipToPxInt(18), 0)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        typeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        // Weight 1 lets the label fill the leftover width, which pushes the time and duration to
        // the end of the row.
        addView(typeTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        addView(timeTextView)
        durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        durationTextView.setPadding(dipToPxInt(12), 0, 0, 0)
        addView(durationTextView)
    }

    fun configure(item: RecentCall) {
        // Both the single and the group missed status count as missed.
        val missed = item.status == CallStatus.MISSED || item.status == CallStatus.MISSED_GROUP_CALL
        typeTextView.setText(when (item.status) {
            CallStatus.MISSED, CallStatus.MISSED_GROUP_CALL -> R.string.missed_call_title
            CallStatus.OUTGOING, CallStatus.GROUP_OUTGOING -> R.string.status_outgoing
            CallStatus.CALL_OUT -> R.string.call_out
            else -> R.string.status_incoming
        })
        // Colour is set on every bind in both directions, so a reused row does not keep the missed
        // colour.
        typeTextView.setTextColor(ContextCompat.getColor(context, if (missed) R.color.screen_recent_missed_text_color else R.color.color_black))
        timeTextView.text = DateTimeUtils.getTimeForConversation(item.date, context)
        // Cleared to empty text instead of hidden. A missed call shows no length whatever its
        // duration, and so does an answered call with a duration of 0 or less.
        durationTextView.text = if (missed || item.duration <= 0) "" else DateTimeUtils.millisToShortDHMS(item.duration)
    }
}
