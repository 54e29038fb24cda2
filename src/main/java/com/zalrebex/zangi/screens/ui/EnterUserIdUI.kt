/*
 * Builds the first registration step in code as a FrameLayout. A padded vertical column holds the
 * subtitle, the country name, a row for the country code and number, the email field and a switch
 * link. A floating action button sits over the bottom end corner. All parts are public vals, so
 * the screen can fill them and react to them.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The first registration step: the country (tap to choose), its code and the phone number, or
 * the email field; a link switches between the two, and the button at the bottom end sends.
 */
class EnterUserIdUI(context: Context) : FrameLayout(context) {
    val tvSubTitle = TextView(context)
    val countryName = TextView(context)
    val countryCode = EditText(context)
    val userId = EditText(context)
    val enterUserEmail = EditText(context)
    val switchScreenButton = TextView(context)
    val floatingActionButton: FloatingActionButton? = FloatingActionButton(context)

    init {
        // The column is a child of the FrameLayout, so the action button added later is drawn on
        // top of it rather than after it.
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.setPadding(24.dipToPxInt(), 0, 24.dipToPxInt(), 0)
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        column.addView(tvSubTitle, RegistrationUi.rowParams())

        countryName.setText(R.string.choose_country)
        countryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        countryName.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        countryName.setPadding(0, 12.dipToPxInt(), 0, 12.dipToPxInt())
        column.addView(countryName, RegistrationUi.rowParams())

        // A LinearLayout is horizontal by default, so the code field and the number field sit side
        // by side.
        val numberRow = LinearLayout(context)
        countryCode.inputType = InputType.TYPE_CLASS_PHONE
        countryCode.hint = "+"
        // The country code gets a fixed 80dp width; the "+" hint shows where the code goes.
        numberRow.addView(countryCode, LinearLayout.LayoutParams(80.dipToPxInt(), LinearLayout.LayoutParams.WRAP_CONTENT))
        userId.inputType = InputType.TYPE_CLASS_PHONE
        // Width 0 with weight 1 gives the number field all the width the code field leaves.
        numberRow.addView(userId, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        column.addView(numberRow, RegistrationUi.rowParams())

        // Both the number row and the email field are always added, so both are in the layout from
        // the start.
        enterUserEmail.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        enterUserEmail.setHint(R.string.email)
        column.addView(enterUserEmail, RegistrationUi.rowParams())

        RegistrationUi.styleButton(switchScreenButton, R.string.registration_screen_swich_button_email)
        // A fixed id so the switch link can be found by id as well as through this property.
        switchScreenButton.id = R.id.switch_registration_email_or_phone_page
        column.addView(switchScreenButton, RegistrationUi.rowParams())

        floatingActionButton?.setImageResource(R.drawable.ic_arrow_forward)
        // Gravity BOTTOM or END pins the button to the lower trailing corner of this frame, which
        // is the lower left in a right-to-left layout.
        val fabParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
        // 16dp on every side keeps the button off the frame's edges.
        fabParams.setMargins(16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt())
        addView(floatingActionButton, fabParams)
    }
}
