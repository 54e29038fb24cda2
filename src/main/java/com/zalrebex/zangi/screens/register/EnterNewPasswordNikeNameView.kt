/*
 * Builds a password reset screen in code: a toolbar, an instruction text, new and confirm password
 * fields and a floating forward button, all created once in init and added in that order. Four of
 * the five children are placed by hand: onMeasure builds a StaticLayout of the title at the
 * available width, and onLayout reads its height to stack the title and both fields below the
 * toolbar. onMeasure must run before onLayout for the title height to match the current text;
 * until then a 30dp default is used. The floating button is the only child left to FrameLayout's
 * own gravity and margin placement.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.UiUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton

class EnterNewPasswordNikeNameView(context: Context) : FrameLayout(context) {
    var topTitle: TextView? = null
    /**
     * Rebuilt on every measure pass and read by onLayout to size the title, so its height depends
     * on the last measured width.
     */
    var titleStaticLayout: StaticLayout? = null
    var newPass: EditText? = null
    var confirmPass: EditText? = null
    /**
     * Starts at 30dp but is overwritten in each onLayout from titleStaticLayout.
     */
    private var TITLE_HEIGHT = dipToPxInt(30)
    /**
     * Fixed height shared by both password fields, used in both measure and layout so the two
     * passes agree.
     */
    private val WIGET_HEIGHT = dipToPxInt(50)
    var mContext: Context
    var floatingActionButton: FloatingActionButton? = null
    private var toolBarHeight: Int = 0
    /**
     * Assigned in createToolBar during init, so onMeasure and onLayout can use it without a null
     * check.
     */
    lateinit var tollBar: Toolbar

    init {
        mContext = context
        toolBarHeight = UiUtils.getActionBarHeight(mContext)
        // fall back to a default toolbar height when none is available
        if (toolBarHeight == 0) {
            toolBarHeight = dipToPxInt(56)
        }
        createToolBar()
        createTopTitleText()
        createNewPAssEditText()
        createConfirmEditText()
        // Children are drawn in the order they are added, so the button added last is drawn over
        // the fields.
        createFloatingActionButton()
    }

    private fun createFloatingActionButton() {
        floatingActionButton = FloatingActionButton(context)
        floatingActionButton?.setImageResource(com.zalrebex.elloapp.R.drawable.ic_arrow_forward)
        val flp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Because onLayout only repositions the other four children, this gravity and the 16dp
        // margins decide where the button ends up.
        flp.gravity = Gravity.END or Gravity.BOTTOM
        flp.setMargins(dipToPxInt(16), dipToPxInt(16), dipToPxInt(16), dipToPxInt(16))
        floatingActionButton?.layoutParams = flp
        addView(floatingActionButton)
    }

    private fun createLayout(width: Int, view: TextView?): StaticLayout {
        // Wraps the view's current text at the given width with normal spacing and no extra
        // padding; empty text gives a length of 0.
        return StaticLayout(view?.text, 0, view?.text?.length ?: 0, view!!.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
    }

    private fun createToolBar() {
        tollBar = Toolbar(context)
        tollBar.id = R.id.toolbar
        tollBar.popupTheme = R.style.AppTheme_PopupOverlay
        tollBar.title = "Forgot Password"
        tollBar.setBackgroundColor(ContextCompat.getColor(MainApplication.context, com.zalrebex.elloapp.R.color.app_main_color))
        tollBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        tollBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        addView(tollBar)
    }

    fun createConfirmEditText() {
        confirmPass = EditText(mContext)
        confirmPass?.hint = mContext.getString(com.zalrebex.elloapp.R.string.confirm_password_text_fild)
        confirmPass?.setTextColor(ContextCompat.getColor(mContext, com.zalrebex.elloapp.R.color.color_black_text_color))
        confirmPass?.setHintTextColor(ContextCompat.getColor(mContext, com.zalrebex.elloapp.R.color.reg_edit_text_hint_color))
        confirmPass?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // The web password variation masks the typed characters.
        confirmPass?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        // Keeps the default left padding, clears top and right, and adds 10dp below the text.
        confirmPass?.setPadding(confirmPass?.paddingLeft ?: 0, 0, 0, dipToPxInt(10))
        addView(confirmPass)
    }

    fun createNewPAssEditText() {
        newPass = EditText(mContext)
        newPass?.hint = "New Password"
        newPass?.setTextColor(ContextCompat.getColor(mContext, com.zalrebex.elloapp.R.color.color_black_text_color))
        newPass?.setHintTextColor(ContextCompat.getColor(mContext, com.zalrebex.elloapp.R.color.reg_edit_text_hint_color))
        newPass?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        newPass?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        newPass?.setPadding(newPass?.paddingLeft ?: 0, 0, 0, dipToPxInt(10))
        addView(newPass)
    }

    fun createTopTitleText() {
        topTitle = TextView(mContext)
        topTitle?.text = "Please enter new password and confirm it"
        topTitle?.setTextColor(ContextCompat.getColor(mContext, com.zalrebex.elloapp.R.color.color_dark_gray))
        // The size is in sp; a configured scale of 1.25 gives 20sp, and the default of 1.0 gives
        // 16sp.
        topTitle?.textSize = NotificationHelper.getInstance().getConfigService().getFloat("FONT_SCALE_SIZE", 1.0f) * 16
        topTitle?.typeface = Typeface.SANS_SERIF
        addView(topTitle)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super.onLayout positions every child by FrameLayout rules first; the calls below then
        // move all children except the floating button.
        super.onLayout(changed, left, top, right, bottom)
        val w = right - left
        val padding = dipToPxInt(16)
        var startTop = 0
        tollBar.layout(0, 0, w, toolBarHeight)
        startTop += toolBarHeight
        startTop += padding
        val tp = dipToPxInt(10)
        // The extra 2dp is added whether or not a title layout exists, matching onMeasure.
        TITLE_HEIGHT = (titleStaticLayout?.height ?: dipToPxInt(30)) + dipToPxInt(2)
        // Example at density 1 with a 56px toolbar: startTop is 72, so a 40px title layout gives
        // TITLE_HEIGHT 42 and a title from 72 to 114.
        topTitle?.layout(padding, startTop, w - dipToPxInt(16), startTop + TITLE_HEIGHT)
        // Continuing the example: 114 + 10 gives a top of 124 and a bottom of 174.
        newPass?.layout(padding, startTop + TITLE_HEIGHT + tp, w - dipToPxInt(16), startTop + TITLE_HEIGHT + tp + WIGET_HEIGHT)
        // Continuing the example: a 16px gap after 174 gives a top of 190 and a bottom of 240.
        confirmPass?.layout(padding, startTop + TITLE_HEIGHT + tp + WIGET_HEIGHT + dipToPxInt(16), w - dipToPxInt(16), startTop + TITLE_HEIGHT + tp + WIGET_HEIGHT + dipToPxInt(16) + WIGET_HEIGHT)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        // The toolbar height is forced to toolBarHeight so it matches the fixed slot used in
        // onLayout.
        tollBar.measure(View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(toolBarHeight, View.MeasureSpec.EXACTLY))
        titleStaticLayout = createLayout(widthSize - dipToPxInt(32), topTitle)
        // The height is measured with the same formula onLayout uses, so the measured and laid-out
        // title sizes match.
        topTitle!!.measure(View.MeasureSpec.makeMeasureSpec(widthSize - dipToPxInt(32), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec((titleStaticLayout?.height ?: dipToPxInt(30)) + dipToPxInt(2), View.MeasureSpec.EXACTLY))
        confirmPass!!.measure(View.MeasureSpec.makeMeasureSpec(widthSize - dipToPxInt(16), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))
        newPass!!.measure(View.MeasureSpec.makeMeasureSpec(widthSize - dipToPxInt(16), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))
    }


}
