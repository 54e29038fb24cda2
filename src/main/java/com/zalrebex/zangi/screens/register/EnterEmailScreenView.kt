/*
 * Builds the sign-up screen in code for a single mode chosen at construction: a toolbar, a padded
 * form below it and a floating button over the bottom end. The mode decides which views join the
 * form and how etText is typed, and views meant for the other mode stay out of the tree. Taps on
 * the country name or the email link go to delegate. The Done key on the field becomes a click on
 * the floating button, so both paths end in the same click handler, which is set from outside.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The sign-up field, by phone or by email. In phone mode a country row (name, which opens the
 * country list, and dialling code) sits above the number field and a link switches to email; in
 * email mode only the email field shows. The button at the bottom end sends the entry.
 */
class EnterEmailScreenView(ctx: Context?, screenType: LoginActivity.ScreenEnum) : FrameLayout(ctx!!) {
    val tollBar = Toolbar(context)
    val tvCountry = TextView(context)
    val countryCode = EditText(context)
    val etText = EditText(context)
    /**
     * A nullable var, so setup and the Done key use ?. and do nothing once it is set to null.
     */
    var floatingActionButton: FloatingActionButton? = FloatingActionButton(context)

    /** Told when the user asks for the country list (onCancel) or switches to email (onContinue). */
    var delegate: SignUpCallbacks? = null

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        val isPhone = screenType == LoginActivity.ScreenEnum.Phone

        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        tollBar.id = R.id.toolbar
        tollBar.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        column.addView(tollBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 56.dipToPxInt()))

        val form = LinearLayout(context)
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(24.dipToPxInt(), 24.dipToPxInt(), 24.dipToPxInt(), 0)
        column.addView(form, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        tvCountry.setText(R.string.choose_country)
        tvCountry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        tvCountry.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvCountry.setPadding(0, 12.dipToPxInt(), 0, 12.dipToPxInt())
        // delegate is read at tap time, so it can be set after construction, and a tap is dropped
        // while it is null.
        tvCountry.setOnClickListener { delegate?.onCancel() }

        val numberRow = LinearLayout(context)
        numberRow.orientation = LinearLayout.HORIZONTAL
        countryCode.inputType = InputType.TYPE_CLASS_PHONE
        countryCode.hint = "+"
        // countryCode is added to numberRow in both modes, but numberRow joins the form only in
        // phone mode.
        numberRow.addView(countryCode, LinearLayout.LayoutParams(80.dipToPxInt(), LinearLayout.LayoutParams.WRAP_CONTENT))

        if (isPhone) {
            // etText takes the rest of the row after the 80dp code field.
            numberRow.addView(etText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            etText.inputType = InputType.TYPE_CLASS_PHONE
            form.addView(tvCountry)
            form.addView(numberRow)
            val useEmail = TextView(context)
            useEmail.setText(R.string.email_sign_in)
            useEmail.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            useEmail.gravity = Gravity.CENTER
            useEmail.setPadding(0, 16.dipToPxInt(), 0, 16.dipToPxInt())
            useEmail.setOnClickListener { delegate?.onContinue() }
            form.addView(useEmail)
        } else {
            etText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            etText.setHint(R.string.email)
            form.addView(etText)
        }
        etText.imeOptions = EditorInfo.IME_ACTION_DONE
        etText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                floatingActionButton?.performClick()
                true
            } else false
        }

        floatingActionButton?.setImageResource(R.drawable.ic_arrow_forward)
        // The button is added to the FrameLayout itself, after the column, so it floats over the
        // form at the bottom end with 16dp margins.
        val fabParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
        fabParams.setMargins(16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt())
        addView(floatingActionButton, fabParams)
    }
}
