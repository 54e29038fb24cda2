/*
 * Builds the password step in code: a masked password field, a show-password checkbox, Continue,
 * forgot-password and a change link. isRtl sets the field's text alignment and the checkbox's
 * layout direction. loginType picks the change link's text and whether it is shown at all.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.register.LoginActivity

/**
 * The password step of sign-in: the password field, a show-password box, Continue, the
 * forgot-password link and, when signing in by phone or email, the link to change it.
 * heightView is where the screen places this panel from the top.
 */
class EnterPasswordScreenUI(context: Context, isRtl: Boolean, loginType: LoginActivity.ScreenEnum?) : LinearLayout(context) {
    val passwordEditText = EditText(context)
    val showPasswordCheckBox: CheckBox? = CheckBox(context)
    val continueBtn = TextView(context)
    val forgotPassword = TextView(context)
    val changeNumber = TextView(context)
    val heightView = 60.dipToPxInt()

    init {
        orientation = VERTICAL
        setPadding(24.dipToPxInt(), 0, 24.dipToPxInt(), 0)
        passwordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // END aligns the text right in right-to-left mode and START aligns it left otherwise, so
        // entry starts on the reading side.
        passwordEditText.gravity = if (isRtl) Gravity.END else Gravity.START
        addView(passwordEditText, RegistrationUi.rowParams())
        // Sets the checkbox's layout direction explicitly so its box and label swap sides together
        // with isRtl.
        showPasswordCheckBox?.layoutDirection = if (isRtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        addView(showPasswordCheckBox, RegistrationUi.rowParams())
        RegistrationUi.styleButton(continueBtn, R.string.continue_txt)
        addView(continueBtn, RegistrationUi.rowParams().apply { gravity = Gravity.END })
        RegistrationUi.styleButton(forgotPassword, R.string.forgot_password)
        addView(forgotPassword, RegistrationUi.rowParams())
        // Email gives the change-email text; any other value, null included, gives the
        // change-number text.
        RegistrationUi.styleButton(changeNumber, if (loginType == LoginActivity.ScreenEnum.Email) R.string.change_email else R.string.change_number)
        // With no loginType the link is GONE and takes no space; any non-null type shows it.
        changeNumber.visibility = if (loginType == null) View.GONE else View.VISIBLE
        addView(changeNumber, RegistrationUi.rowParams())
    }
}
