/*
 * Builds the PIN step in code as a vertical column: a toolbar, then a centred content column with
 * the title, info, code field, timer, resend and change-number lines. The title, info and timer
 * get no text here. The owning screen fills them in and wires the clicks through the public vals,
 * while this view only sets layout, style and starting visibility.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * The PIN step: where the code was sent, the code field, the countdown until a new code may be
 * asked for, the resend button and the link back to change the number or email. In settings the
 * screen's own toolbar is hidden.
 */
class EnterPinScreenView(context: Context?, isSettingsPage: Boolean) : LinearLayout(context) {
    val toolBar = Toolbar(context!!)
    val infoTextTitleText = TextView(context)
    val infoText = TextView(context)
    val enterPinCode = EditText(context)
    val timerText = TextView(context)
    val recentButton = TextView(context)
    val changeNumber = TextView(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context!!, R.color.color_white))

        toolBar.id = R.id.toolbar
        toolBar.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        // GONE rather than INVISIBLE, so in settings the content moves up into the toolbar's 56dp.
        toolBar.visibility = if (isSettingsPage) View.GONE else View.VISIBLE
        addView(toolBar, LayoutParams(LayoutParams.MATCH_PARENT, 56.dipToPxInt()))

        val content = LinearLayout(context)
        content.orientation = VERTICAL
        content.gravity = Gravity.CENTER_HORIZONTAL
        content.setPadding(24.dipToPxInt(), 24.dipToPxInt(), 24.dipToPxInt(), 0)
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        infoTextTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        infoTextTitleText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextTitleText.gravity = Gravity.CENTER
        content.addView(infoTextTitleText, wrapWidthMatch())

        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        infoText.gravity = Gravity.CENTER
        content.addView(infoText, wrapWidthMatch())

        enterPinCode.inputType = InputType.TYPE_CLASS_NUMBER
        // A number keyboard and a 6-character cap: any typed or pasted input beyond six characters
        // is cut by the filter.
        enterPinCode.filters = arrayOf(InputFilter.LengthFilter(6))
        enterPinCode.gravity = Gravity.CENTER
        enterPinCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        // A fixed 160dp width keeps the centred code compact, with 24dp of space above it.
        content.addView(enterPinCode, LayoutParams(160.dipToPxInt(), LayoutParams.WRAP_CONTENT).apply { topMargin = 24.dipToPxInt() })

        timerText.gravity = Gravity.CENTER
        content.addView(timerText, wrapWidthMatch())

        recentButton.setText(R.string.resend_code)
        recentButton.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        recentButton.gravity = Gravity.CENTER
        recentButton.setPadding(0, 12.dipToPxInt(), 0, 12.dipToPxInt())
        // Resend starts hidden, and the timer line above it holds the countdown text until code
        // outside makes this button visible.
        recentButton.visibility = View.GONE
        content.addView(recentButton, wrapWidthMatch())

        changeNumber.setText(R.string.change_number)
        changeNumber.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        changeNumber.gravity = Gravity.CENTER
        changeNumber.setPadding(0, 12.dipToPxInt(), 0, 12.dipToPxInt())
        content.addView(changeNumber, wrapWidthMatch())
    }

    /**
     * Each call returns a new params object, so every full-width line gets its own params with 8dp
     * above it.
     */
    private fun wrapWidthMatch() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 8.dipToPxInt() }
}
