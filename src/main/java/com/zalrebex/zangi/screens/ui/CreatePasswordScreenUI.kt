/*
 * Builds a vertical form in code: a title, two masked password fields and a Continue button styled
 * by RegistrationUi. The views are public vals so that the screen using this layout can set the
 * title, read both fields and handle the button.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * The create-password step: a title, the password and its confirmation, and Continue.
 */
class CreatePasswordScreenUI(context: Context) : LinearLayout(context) {
    val titleText = TextView(context)
    val passwordEditText = EditText(context)
    val confirmPassword = EditText(context)
    val continueBtn = TextView(context)

    init {
        orientation = VERTICAL
        // 24dp side padding and no top or bottom padding, matching the other registration panels.
        setPadding(24.dipToPxInt(), 0, 24.dipToPxInt(), 0)
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        titleText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        addView(titleText, RegistrationUi.rowParams())
        // TYPE_CLASS_TEXT together with the password variation gives masked text entry.
        passwordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordEditText.setHint(R.string.password_hint_text)
        addView(passwordEditText, RegistrationUi.rowParams())
        // The confirmation is masked the same way as the password, so the two fields are entered
        // alike.
        confirmPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        confirmPassword.setHint(R.string.confirm_password)
        addView(confirmPassword, RegistrationUi.rowParams())
        // Each row uses rowParams, which sets full width and a 12dp top margin.
        RegistrationUi.styleButton(continueBtn, R.string.continue_txt)
        addView(continueBtn, RegistrationUi.rowParams().apply { gravity = Gravity.END })
    }
}
