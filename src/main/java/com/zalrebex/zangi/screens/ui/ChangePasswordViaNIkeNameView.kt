/*
 * Builds a password form inside a FrameLayout: a title TextView above two single-line password
 * fields, the second for re-entering the first. The constructor creates and adds the children top
 * to bottom. onMeasure builds a StaticLayout over the title text to size it and fixes each field
 * at 50dp, and onLayout reads that stored layout to place the fields beneath the title.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.UiUtils

class ChangePasswordViaNIkeNameView(context: Context) : FrameLayout(context) {
    var confirmPasswordEditText: EditText? = null
    var passwordEditText: EditText? = null
    var topText: TextView? = null
    /**
     * Height that both fields are measured and laid out with.
     */
    private val WIGET_HEIGHT = dipToPxInt(50)
    /**
     * Replaced in onLayout by the title layout height plus 3dp before it is read.
     */
    private var TITLE_HEIGHT =  dipToPxInt(30)
    var titleStaticLayout: StaticLayout? = null
    var mContext = context
    private var toolBarHeight = 0
    init {
        // Uses 56dp when the reported action bar height is 0.
        toolBarHeight = UiUtils.getActionBarHeight(context).let { if (it == 0) dipToPxInt(56) else it }
        createtopText()
        createpasswordEditText()
        createconfirmPasswordEditText()
    }

    /**
     * Wraps the view's whole text at the given width with its paint, so the layout height is what
     * the text needs at that width; a null view makes the !! throw.
     */
    private fun createLayout(width: Int, view: TextView?): StaticLayout {
        val tview: TextView = view!!
        return StaticLayout(tview.text, 0, tview.text.length, tview.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,false)
    }

    fun createconfirmPasswordEditText() {
        confirmPasswordEditText = EditText(mContext)
        confirmPasswordEditText?.hint = mContext.getString(R.string.re_enther_pass)
        confirmPasswordEditText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black_text_color))
        confirmPasswordEditText?.setHintTextColor(ContextCompat.getColor(mContext, R.color.reg_edit_text_hint_color))
        confirmPasswordEditText?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            18f
        )
        // Left padding kept; 10dp bottom padding and no top or right padding.
        confirmPasswordEditText?.setPadding(
            confirmPasswordEditText?.paddingLeft ?: 0,
            0,
            0,
            dipToPxInt(10)
        )
        confirmPasswordEditText?.ellipsize = TextUtils.TruncateAt.END
        confirmPasswordEditText?.maxLines = 1
        // The text class combined with the web-password variation makes the field mask what is
        // typed.
        confirmPasswordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        addView(confirmPasswordEditText)
    }

    fun createpasswordEditText() {
        passwordEditText = EditText(mContext)
        passwordEditText?.hint = mContext.getString(R.string.password_hint_text)
        passwordEditText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black_text_color))
        passwordEditText?.setHintTextColor(ContextCompat.getColor(mContext, R.color.reg_edit_text_hint_color))
        passwordEditText?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            18f
        )
        passwordEditText?.setPadding(
            passwordEditText?.paddingLeft ?: 0,
            0,
            0,
            dipToPxInt(10)
        )
        passwordEditText?.ellipsize = TextUtils.TruncateAt.END
        passwordEditText?.maxLines = 1
        passwordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        addView(passwordEditText)
    }

    fun createtopText() {
        topText = TextView(mContext)
        topText?.text = mContext.getString(R.string.my_account_change_password_title)
        topText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_gray))
        // 16sp times the stored FONT_SCALE_SIZE, or 1.0 if unset, while the two fields keep a
        // fixed 18dp.
        topText?.setTextSize(16f * ZangiEngine.getInstance().getStorageService().getFloat("FONT_SCALE_SIZE", 1.0f))
        topText?.typeface = Typeface.SANS_SERIF
        addView(topText)
    }

    /**
     * Content sits 16dp from the left, right and top, with 10dp between rows. With 1dp as 2px and
     * a 40px title layout: TITLE_HEIGHT is 46, the title spans 32..78, the password field 98..198
     * and the confirm field 218..318.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // FrameLayout positions the children first; the layout calls below replace those
        // positions.
        super.onLayout(changed, left, top, right, bottom)
        val width = right - left
        val startL = dipToPxInt(16)
        val startR = width - dipToPxInt(16)
        val startTop = dipToPxInt(16)
        val padding = dipToPxInt(10)

        TITLE_HEIGHT = (titleStaticLayout?.height ?: dipToPxInt(30)) + dipToPxInt(3)

        topText?.layout(startL, startTop, startR, startTop + TITLE_HEIGHT)
        passwordEditText?.layout(
            startL,
            startTop + TITLE_HEIGHT + padding,
            startR,
            startTop + TITLE_HEIGHT + padding + WIGET_HEIGHT
        )
        confirmPasswordEditText?.layout(
            startL,
            startTop + TITLE_HEIGHT + padding + WIGET_HEIGHT + padding,
            startR,
            startTop + TITLE_HEIGHT + padding + WIGET_HEIGHT + padding + WIGET_HEIGHT
        )

    }

    /**
     * FrameLayout measures the children, then each is measured again with the exact height
     * onLayout gives it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Has to be built here for onLayout to use the real wrapped title height; until it exists
        // the 30dp fallback applies.
        titleStaticLayout = createLayout(w - dipToPxInt(32), topText)
        topText!!.measure(
            MeasureSpec.makeMeasureSpec(
                w - dipToPxInt(32),
                MeasureSpec.AT_MOST
            ), MeasureSpec.makeMeasureSpec((titleStaticLayout?.height ?: dipToPxInt(30)) + dipToPxInt(3), MeasureSpec.EXACTLY))
        passwordEditText!!.measure(
            MeasureSpec.makeMeasureSpec(
                w - dipToPxInt(16),
                MeasureSpec.AT_MOST
            ), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        confirmPasswordEditText!!.measure(
            MeasureSpec.makeMeasureSpec(
                w - dipToPxInt(16),
                MeasureSpec.AT_MOST
            ), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )
    }

}
