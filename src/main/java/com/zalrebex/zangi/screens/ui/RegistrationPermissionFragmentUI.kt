/*
 * Builds a permission request panel in code. It is a centred vertical column with a 120dp image,
 * an 18sp title, a centred description and a Continue button. The views are public vals, so the
 * screen can set the picture and texts and handle Continue.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * A permission request during registration: picture, title, why it is needed, and Continue.
 * heightView is where the screen places this panel from the top.
 */
class RegistrationPermissionFragmentUI(context: Context) : LinearLayout(context) {
    val imageView = ImageView(context)
    val titleTextView = TextView(context)
    val permissionDesc = TextView(context)
    val continueBtn = TextView(context)
    val heightView = 60.dipToPxInt()

    init {
        orientation = VERTICAL
        // CENTER_HORIZONTAL centres the 120dp image, which is narrower than the column; the
        // full-width rows below centre their own text instead.
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(24.dipToPxInt(), 0, 24.dipToPxInt(), 0)
        // A fixed 120dp square for the picture, with no top margin, unlike the rows below that use
        // rowParams.
        addView(imageView, LayoutParams(120.dipToPxInt(), 120.dipToPxInt()))
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        titleTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        titleTextView.gravity = Gravity.CENTER
        addView(titleTextView, RegistrationUi.rowParams())
        // Centred text keeps a description that wraps over several lines lined up with the centred
        // title.
        permissionDesc.gravity = Gravity.CENTER
        addView(permissionDesc, RegistrationUi.rowParams())
        RegistrationUi.styleButton(continueBtn, R.string.continue_txt)
        addView(continueBtn, RegistrationUi.rowParams())
    }
}
