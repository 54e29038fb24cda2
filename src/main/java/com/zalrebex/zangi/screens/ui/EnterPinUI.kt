/*
 * Builds the PIN step as a centred vertical column whose views carry fixed resource ids. Those ids
 * are how the screen finds them. The helpers text and button set the layout params on the view
 * itself, so addView can be called without params. The code field takes up to six digits. The
 * too-many-attempts note starts hidden.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * The PIN step of registration. The screen finds its parts by id: the code field, the info and
 * sub-title texts, the countdown, the change-number link, the resend-by-email and audio-PIN
 * buttons, and the too-many-attempts note.
 */
class EnterPinUI(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(24.dipToPxInt(), 0, 24.dipToPxInt(), 0)
        addView(text(R.id.registration_pin_sub_title, 16f))
        addView(text(R.id.info_text, 14f))
        val pin = EditText(context)
        pin.id = R.id.pin_code
        pin.inputType = InputType.TYPE_CLASS_NUMBER
        // LengthFilter stops input at six characters; with the number input type these are digits
        // only.
        pin.filters = arrayOf(InputFilter.LengthFilter(6))
        pin.gravity = Gravity.CENTER
        pin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        // A fixed 160dp width with a 16dp top margin keeps the code field narrow and centred by
        // the column's CENTER_HORIZONTAL gravity.
        addView(pin, LayoutParams(160.dipToPxInt(), LayoutParams.WRAP_CONTENT).apply { topMargin = 16.dipToPxInt() })
        addView(text(R.id.timer_text, 14f))
        // Starts GONE so it takes no space until it is made visible.
        addView(text(R.id.to_manyAttemps_textView, 14f).apply { visibility = View.GONE })
        addView(button(R.id.send_email_btn, R.string.send_email))
        addView(button(R.id.send_audio_pin_btn, R.string.resend_code))
        addView(button(R.id.change_number_textview, R.string.change_number))
    }

    /**
     * Sets layoutParams on the view so that a plain addView keeps the full-width row with its 12dp
     * margin.
     */
    private fun text(viewId: Int, sizeSp: Float) = TextView(context).apply {
        id = viewId
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        layoutParams = RegistrationUi.rowParams()
    }

    /**
     * Gives the same row params as text and the shared button style, plus the id the screen looks
     * the button up by.
     */
    private fun button(viewId: Int, textRes: Int) = TextView(context).apply {
        id = viewId
        RegistrationUi.styleButton(this, textRes)
        layoutParams = RegistrationUi.rowParams()
    }
}
