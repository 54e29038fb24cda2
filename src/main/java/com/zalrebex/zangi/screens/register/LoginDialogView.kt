/*
 * Stacks a full-width message above an OK button aligned to the end edge. Both views are public
 * and no text or click handler is set for the message, so the dialog code that uses this view
 * fills the message and decides what OK does.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * Body of the login dialogs: a message and an OK button.
 */
class LoginDialogView(context: Context) : LinearLayout(context) {
    val infoMessage = TextView(context)
    val okButton = Button(context)

    init {
        orientation = VERTICAL
        setPadding(24.dipToPxInt(), 24.dipToPxInt(), 24.dipToPxInt(), 16.dipToPxInt())
        infoMessage.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        addView(infoMessage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        okButton.setText(R.string.ok)
        val buttonParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // In a vertical LinearLayout, a child's gravity sets its horizontal placement, so only the
        // button moves to the end edge.
        buttonParams.gravity = Gravity.END
        buttonParams.topMargin = 16.dipToPxInt()
        addView(okButton, buttonParams)
    }
}
