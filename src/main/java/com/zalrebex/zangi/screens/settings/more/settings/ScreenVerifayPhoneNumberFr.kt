/*
 * Builds, entirely in code, a vertical settings screen that shows account email details and a
 * tappable row for phone number verification. The init block adds the children in a fixed
 * top-to-bottom order: an explanatory text, the email block, the verification row and a closing
 * text, with a one-dip divider after each of the four. Each create method builds one view, sets
 * its margins in dip through dipToPxInt, and attaches it either to this layout or to a container
 * built just before it. Taps on the verification row go to the optional delegate, and a flag in
 * the shared engine preferences decides whether that row shows a badge.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dipToPxInt

class ScreenVerifayPhoneNumberFr(context: Context) : LinearLayout(context) {

    lateinit var emailLayout : LinearLayout
    lateinit var tvEmail : TextView
    lateinit var tvEmailValue : TextView
    lateinit var tvText : TextView
    lateinit var tvVerifayPhoneNumaberTextView : TextView
    lateinit var tvVerifyPhoneNumberIcon : TextView
    lateinit var verifayPhoneNumberLayout : RelativeLayout
    lateinit var verifayPhoneNumberText : TextView
    /**
     * Holds only the most recently built divider, because each createView call overwrites it;
     * after init it refers to the fourth divider, the one below tvText.
     */
    lateinit var view : View
    /**
     * Stays null unless a caller assigns it, and while it is null, taps on the verification row do
     * nothing.
     */
    var delegate : VerifyPhoneNumberListener? = null

    init {
        orientation = VERTICAL
        layoutParams = ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // These calls set the on-screen order, because each create method ends with addView on
        // this layout. Moving a call moves its block, and also changes which divider follows it.
        createVerifayPhoneNumberText()
        createView()
        createEmailLayout()
        createView()
        createVerifayPhoneNumberLayout()
        createView()
        createTvText()
        createView()
    }

    private fun createEmailLayout() {
        // A nested vertical container stacks the label and the value inside one shared 18 dip
        // margin box.
        emailLayout = LinearLayout(context)
        emailLayout.orientation = VERTICAL
        var params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = dipToPxInt(18)
        params.topMargin = dipToPxInt(18)
        params.rightMargin = dipToPxInt(18)
        params.leftMargin = dipToPxInt(18)
        emailLayout.layoutParams = params
        // These calls must run after emailLayout is assigned, since both add into it. Calling them
        // earlier would read an uninitialized lateinit property and throw.
        createTvEmail()
        createTvEmailValue()
        addView(emailLayout)
    }

    private fun createTvEmail() {
        tvEmail = TextView(context)
        tvEmail.text = "Email"
        tvEmail.textSize = 16f
        tvEmail.setTextColor(ContextCompat.getColor(context, R.color.verify_phone_text_color))
        // Inside this LinearLayout subclass, LayoutParams resolves to LinearLayout.LayoutParams,
        // which matches emailLayout as the parent.
        var params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        tvEmail.layoutParams = params
        emailLayout.addView(tvEmail)
    }

    private fun createTvEmailValue() {
        tvEmailValue = TextView(context)
        tvEmailValue.textSize = 16f
        tvEmailValue.text = "user@mail.example"
        tvEmailValue.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        var params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        tvEmailValue.layoutParams = params
        emailLayout.addView(tvEmailValue)
    }

    private fun createTvText() {
        tvText = TextView(context)
        tvText.textSize = 14f
        tvText.text  = context.getString(R.string.By_also_verifying_your_phone_number)
        tvText.setTextColor(ContextCompat.getColor(context, R.color.verify_phone_text_color))
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.rightMargin = dipToPxInt(18)
        params.leftMargin = dipToPxInt(18)
        params.bottomMargin = dipToPxInt(18)
        params.topMargin = dipToPxInt(18)
        tvText.layoutParams = params
        addView(tvText)
    }

    private fun createTvVerifayPhoneNumberTextView() {
        tvVerifayPhoneNumaberTextView = TextView(context)
        tvVerifayPhoneNumaberTextView.textSize = 16f
        tvVerifayPhoneNumaberTextView.text  = context.getString(R.string.verifay_phone_number)
        tvVerifayPhoneNumaberTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        // RelativeLayout params are needed because the parent is verifayPhoneNumberLayout.
        // CENTER_VERTICAL keeps the label on the same line as the right-aligned badge.
        val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.bottomMargin = dipToPxInt(10)
        tvVerifayPhoneNumaberTextView.layoutParams = params
        // Requires verifayPhoneNumberLayout to be assigned already; createVerifayPhoneNumberLayout
        // calls this method only after creating it.
        verifayPhoneNumberLayout.addView(tvVerifayPhoneNumaberTextView)
    }

    private fun createTvVerifyPhoneNumberIcon() {
        tvVerifyPhoneNumberIcon = TextView(context)
        tvVerifyPhoneNumberIcon.textSize = 15f
        tvVerifyPhoneNumberIcon.text = "1"
        tvVerifyPhoneNumberIcon.gravity = Gravity.CENTER
        tvVerifyPhoneNumberIcon.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        tvVerifyPhoneNumberIcon.setBackgroundResource(R.drawable.verify_phone_bg)
        var params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Pins the badge to the right edge of the row, opposite the label, which has no horizontal
        // rule and so sits at the left.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        tvVerifyPhoneNumberIcon.layoutParams = params
        verifayPhoneNumberLayout.addView(tvVerifyPhoneNumberIcon)
    }

    private fun createVerifayPhoneNumberLayout() {
        verifayPhoneNumberLayout = RelativeLayout(context)
        // The listener sits on the whole row. The child TextViews are not made clickable, so a tap
        // anywhere in the row, including on the label or the badge, reaches the delegate.
        verifayPhoneNumberLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                delegate?.onVerifyPhoneNumberClick()
            }
        })
        var params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.bottomMargin = dipToPxInt(18)
        params.topMargin = dipToPxInt(18)
        params.rightMargin = dipToPxInt(18)
        params.leftMargin = dipToPxInt(18)
        verifayPhoneNumberLayout.layoutParams = params
        createTvVerifayPhoneNumberTextView()
        // the "1" badge is shown only while the "verifyPhoneNumberIcon" flag is unset
        val preferences = ZangiEngine.getInstance().preferences
        // The flag is read only once, at construction, and a missing key counts as false, so the
        // badge is shown. If the flag changes later, the badge appears or disappears only when a
        // new instance of this screen is built.
        val isIconWasClicked = preferences.getBoolean("verifyPhoneNumberIcon", false)
        if (!isIconWasClicked) {
            createTvVerifyPhoneNumberIcon()
        }
        // The row is attached only after its children are built, and it lands below the divider
        // that follows the email block.
        addView(verifayPhoneNumberLayout)
    }

    private fun createVerifayPhoneNumberText() {
        verifayPhoneNumberText = TextView(context)
        verifayPhoneNumberText.setTextColor(ContextCompat.getColor(context, R.color.verify_phone_text_color))
        verifayPhoneNumberText.text = context.getString(R.string.You_have_verified_your_account_with_the_following_email_address)
        verifayPhoneNumberText.textSize = 14f
        var params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.rightMargin = dipToPxInt(18)
        params.leftMargin = dipToPxInt(18)
        params.topMargin = dipToPxInt(24)
        params.bottomMargin = dipToPxInt(24)
        verifayPhoneNumberText.layoutParams = params
        addView(verifayPhoneNumberText)
    }

    /**
     * Unlike the other builders, this method is public. Each call appends another 1 dip divider at
     * the current end of this layout, with 18 dip side margins and no vertical margin.
     */
    fun createView() {
        view = View(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dipToPxInt(1))
        params.rightMargin = dipToPxInt(18)
        params.leftMargin = dipToPxInt(18)
        view.layoutParams = params
        addView(view)
    }

    /**
     * Implemented by whatever object is assigned to delegate. The single callback takes no
     * arguments, so the receiver learns only that the row was tapped.
     */
    interface VerifyPhoneNumberListener {
        fun onVerifyPhoneNumberClick()
    }
}
