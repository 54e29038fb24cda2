package com.zalrebex.zangi.screens.ui

import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * Layout and button style shared by the registration screens built in code.
 */
internal object RegistrationUi {
    fun rowParams() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = 12.dipToPxInt()
    }

    /** A text button in the app colour, as Continue and Next are drawn. */
    fun styleButton(button: TextView, textRes: Int) {
        button.setText(textRes)
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        button.setTextColor(ContextCompat.getColor(button.context, R.color.app_main_color))
        button.gravity = Gravity.CENTER
        button.setPadding(16.dipToPxInt(), 12.dipToPxInt(), 16.dipToPxInt(), 12.dipToPxInt())
    }
}
