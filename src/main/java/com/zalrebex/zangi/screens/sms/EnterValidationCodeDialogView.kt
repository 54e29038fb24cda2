/*
 * Builds a dialog body in code as a single RelativeLayout column: a bold title, a description, a
 * password field, a hint under the field, an info line, and then OK and Cancel buttons. Each child
 * after the title is placed BELOW the view before it by resource id, so the ids set in the create
 * methods are what hold the column together. The constructor assigns every public lateinit field,
 * so callers can read them right after construction to set text or click handlers.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Every child view is exposed as a public lateinit property, and the constructor initializes all
 * of them.
 */
class EnterValidationCodeDialogView : RelativeLayout {
    lateinit var title: TextView
    lateinit var tvDescription: TextView
    lateinit var etText: TextInputEditText
    lateinit var textInputLayout: TextInputLayout
    lateinit var etTextDescription: TextView
    lateinit var infoText: TextView
    lateinit var okButton: TextView
    lateinit var cancelButton: TextView

    /**
     * This is the only constructor, so the view is built in code and cannot be inflated from XML
     * attributes.
     */
    constructor(context: Context) : super(context) {
        // Asks to fill the parent; a container that adds this view with its own params replaces
        // these.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createTitle()
        createTvDescription()
        createEditText()
        createEtTextDescription()
        createInfoText()
        createCancelButton()
        createOkButton()
    }

    private fun createCancelButton() {
        cancelButton = TextView(context)
        var params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Cancel sits below the view with id ok, which makes it the last row; it has no id because
        // nothing is anchored to it.
        params.addRule(BELOW, R.id.ok)
        params.addRule(CENTER_HORIZONTAL)
        // Cancel is the only child with a bottom margin here, which leaves space at the end of the
        // dialog.
        params.setMargins(dipToPxInt(18), 0, dipToPxInt(18), dipToPxInt(18))
        cancelButton.layoutParams = params
        cancelButton.text = context.getString(R.string.cancel)
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        addView(cancelButton)
    }

    private fun createEditText() {
        textInputLayout = TextInputLayout(context)
        // The id pin_code is the anchor that etTextDescription uses for its BELOW rule.
        textInputLayout.id = R.id.pin_code
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            dipToPxInt(60)
        )
        params.addRule(BELOW, R.id.description_text)
        params.leftMargin = dipToPxInt(16)
        params.rightMargin = dipToPxInt(18)
        params.topMargin = dipToPxInt(12)
        textInputLayout.layoutParams = params
        textInputLayout.isPasswordVisibilityToggleEnabled = true
        // The visibility toggle uses a custom drawable to show or hide the masked code.
        textInputLayout.setPasswordVisibilityToggleDrawable(R.drawable.show_password_checkbox)
        etText = TextInputEditText(context)
        // TextInputLayout is a LinearLayout subclass, so its child takes LinearLayout params.
        val paramsA = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        etText.layoutParams = paramsA
        etText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24F)
        etText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // The text class combined with the web-password variation masks the typed characters until
        // the toggle above reveals them.
        etText.inputType = InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD or InputType.TYPE_CLASS_TEXT
        etText.requestFocus()

        textInputLayout.addView(etText)
        addView(textInputLayout)
    }

    private fun createEtTextDescription() {
        etTextDescription = TextView(context)
        // The id description_edit_text is the anchor that infoText uses for its BELOW rule.
        etTextDescription.id = R.id.description_edit_text
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.setMargins(dipToPxInt(18), dipToPxInt(4), dipToPxInt(18), 0)
        params.addRule(BELOW, R.id.pin_code)
        etTextDescription.layoutParams = params
        etTextDescription.text = context?.getString(R.string.enter_your_password_reg)
        etTextDescription.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        etTextDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        addView(etTextDescription)
    }

    private fun createInfoText() {
        infoText = TextView(context)
        // No text is set here, so the line stays empty until a caller fills infoText; the OK
        // button still anchors below it through info_text.
        infoText.id = R.id.info_text
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.setMargins(dipToPxInt(18), dipToPxInt(12), dipToPxInt(18), 0)
        params.addRule(BELOW, R.id.description_edit_text)
        infoText.layoutParams = params
        infoText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        addView(infoText)
    }

    private fun createOkButton() {
        okButton = TextView(context)
        // The id ok is what the Cancel button's BELOW rule points to.
        okButton.id = R.id.ok
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(BELOW, R.id.info_text)
        // CENTER_HORIZONTAL centers OK regardless of its wrap width; a left margin of 18 and a
        // right margin of 18 keep it symmetric.
        params.addRule(CENTER_HORIZONTAL)
        params.setMargins(dipToPxInt(18), dipToPxInt(12), dipToPxInt(18), dipToPxInt(12))
        okButton.layoutParams = params
        okButton.text = context.getString(R.string.subscribe)
        okButton.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        okButton.gravity = Gravity.CENTER
        // The white text relies on this background drawable for contrast.
        okButton.setBackgroundResource(R.drawable.subscribe_channel_dialog_button_bck)
        addView(okButton)
    }

    private fun createTitle() {
        title = TextView(context)
        // The title has no BELOW rule, so it is placed at the parent's top-left, offset by its
        // margins; the id title_id anchors tvDescription.
        title.id = R.id.title_id
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.topMargin = dipToPxInt(18)
        params.leftMargin = dipToPxInt(18)
        title.layoutParams = params
        title.gravity = Gravity.CENTER
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        title.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        title.text = context?.getString(R.string.channel_subscription)
        title.typeface = Typeface.DEFAULT_BOLD
        addView(title)
    }

    private fun createTvDescription() {
        tvDescription = TextView(context)
        // The id description_text is the anchor that the input layout uses for its BELOW rule.
        tvDescription.id = R.id.description_text
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.topMargin = dipToPxInt(12)
        params.leftMargin = dipToPxInt(18)
        params.rightMargin = dipToPxInt(18)
        params.addRule(BELOW, R.id.title_id)
        tvDescription.layoutParams = params
        tvDescription.gravity = Gravity.CENTER_VERTICAL
        tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        tvDescription.text =
            context?.getString(R.string.subscribe_channel_dialog_description)
        addView(tvDescription)
    }
}
