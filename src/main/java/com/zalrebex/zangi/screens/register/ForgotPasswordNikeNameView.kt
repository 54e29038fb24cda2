/*
 * Builds a forgot-password screen in code: a toolbar, a title, a nickname field, a hidden email
 * field and a forward button, all children of one FrameLayout. The init block creates and adds
 * each child. onMeasure sizes them and wraps the title text in a StaticLayout, which it stores in
 * titleStaticLayout. onLayout reads that layout's height to place the title and the two fields
 * beneath it, so it falls back to 30dp if measuring has not run yet. The button is never placed by
 * hand; FrameLayout's own gravity handling in super.onLayout positions it.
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
import android.view.ViewGroup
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

class ForgotPasswordNikeNameView @JvmOverloads constructor(context: Context) : FrameLayout(context) {
    /**
     * Fixed height of each input field, used as the exact measured height and as the laid-out
     * height, so the two passes agree.
     */
    private val WIGET_HEIGHT = dipToPxInt(50)
    /**
     * Recomputed in every onLayout before it is read, so this starting value is always
     * overwritten.
     */
    private var TITLE_HEIGHT = dipToPxInt(30)
    /**
     * Set once in init and then used as the toolbar's exact height in both measure and layout.
     */
    private var toolBarHeight: Int = 0
    var mContext: Context = context
    lateinit var tollBar: Toolbar
    var floatingActionButton: FloatingActionButton? = null
    var nikeNameEditText: EditText? = null
    var emailEditText: EditText? = null
    var topTitle: TextView? = null
    var titleStaticLayout: StaticLayout? = null

    init {
        val actionBarHeight = UiUtils.getActionBarHeight(context)
        // Fall back to 56dp when no action bar height is available
        toolBarHeight = if (actionBarHeight == 0) dipToPxInt(56) else actionBarHeight
        // The order of creation sets the child order, so the button, added last, draws above every
        // other child.
        createToolBar()
        createTopTitleText()
        createNikeNameEditText()
        createEmailEditText()
        createFloatingActionButton()
    }

    private fun createFloatingActionButton() {
        floatingActionButton = FloatingActionButton(context)
        floatingActionButton?.setImageResource(R.drawable.ic_arrow_forward)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.BOTTOM or Gravity.END
        layoutParams.setMargins(dipToPxInt(16), dipToPxInt(16), dipToPxInt(16), dipToPxInt(16))
        floatingActionButton?.layoutParams = layoutParams
        addView(floatingActionButton)
    }

    /**
     * Wraps the view's text at the given width with plain spacing (multiplier 1, no extra, no font
     * padding), so the result's height is the height of the wrapped lines; a null textView makes
     * the !! throw.
     */
    private fun createLayout(width: Int, textView: TextView?): StaticLayout {
        val staticLayout: StaticLayout
        staticLayout = StaticLayout(textView?.text, 0, textView?.text?.length ?: 0, textView!!.paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        return staticLayout
    }

    private fun createToolBar() {
        tollBar = Toolbar(context)
        tollBar.setId(R.id.toolbar)
        tollBar.setTitle(mContext.getString(R.string.forgot_password))
        tollBar.setPopupTheme(R.style.AppTheme_PopupOverlay)
        tollBar.setBackgroundColor(ContextCompat.getColor(MainApplication.getInstance(),R.color.app_main_color))
        tollBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        tollBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        addView(tollBar)
    }

    fun createEmailEditText() {
        emailEditText = EditText(mContext)
        emailEditText?.hint = mContext.getString(R.string.email)
        emailEditText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black_text_color))
        emailEditText?.setHintTextColor(ContextCompat.getColor(mContext, R.color.reg_edit_text_hint_color))
        emailEditText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        emailEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // Keeps the existing left padding, clears the top and right, and adds 10dp below the text.
        emailEditText?.setPadding(emailEditText?.paddingLeft ?: 0, 0, 0, dipToPxInt(10))
        // The field starts hidden, so it is not drawn even though onLayout still gives it bounds.
        emailEditText?.visibility = View.GONE
        addView(emailEditText)
    }

    fun createNikeNameEditText() {
        nikeNameEditText = EditText(mContext)
        nikeNameEditText?.hint = mContext.getString(R.string.user_name)
        nikeNameEditText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black_text_color))
        nikeNameEditText?.setHintTextColor(ContextCompat.getColor(mContext, R.color.reg_edit_text_hint_color))
        nikeNameEditText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        nikeNameEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        nikeNameEditText?.setPadding(nikeNameEditText?.paddingLeft ?: 0, 0, 0, dipToPxInt(10))
        addView(nikeNameEditText)

    }

    fun createTopTitleText() {
        topTitle = TextView(mContext)
        topTitle?.text = mContext.getString(R.string.forgot_pass_via_nike_name_title)
        topTitle?.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_gray))
        // The title scales with a stored factor that defaults to 1; for example, a factor of 1.25
        // gives 16 × 1.25 = 20sp, because setTextSize(float) takes sp.
        val fontScale = NotificationHelper.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)
        val txtSize = (16 * fontScale)
        topTitle?.setTextSize(txtSize)
        topTitle?.setTypeface(Typeface.SANS_SERIF)
        addView(topTitle)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super.onLayout first places every child by gravity; the calls below then override the
        // positions of all of them except the button.
        super.onLayout(changed, left, top, right, bottom)
        val layoutWidth = (right - left)
        val layoutMargin = dipToPxInt(16);
        // The toolbar spans the full width from the top edge.
        tollBar.layout(0, 0, layoutWidth, toolBarHeight)
        val topTitleLeft = layoutMargin;
        val toppTitleTop = toolBarHeight + dipToPxInt(16)
        val toppTitleRight = layoutWidth - dipToPxInt(16)
        val editTextSpaceMargin = dipToPxInt(10)

        // The title's height is the wrapped text height plus 14dp; at density 2, a two-line layout
        // of 80px gives 80 + 28 = 108px.
        TITLE_HEIGHT = ((titleStaticLayout?.height ?: dipToPxInt(30)) + dipToPxInt(14))
        topTitle?.layout(topTitleLeft, toppTitleTop, toppTitleRight, toppTitleTop + TITLE_HEIGHT)
        // The nickname field starts 10dp below the title and is 16dp in from each side.
        nikeNameEditText?.layout(topTitleLeft, toppTitleTop + TITLE_HEIGHT + editTextSpaceMargin, layoutWidth - dipToPxInt(16), toppTitleTop + TITLE_HEIGHT + editTextSpaceMargin + WIGET_HEIGHT)
        // The email field sits 16dp below the nickname field and has the same width and height.
        emailEditText?.layout(topTitleLeft, toppTitleTop + TITLE_HEIGHT + editTextSpaceMargin + WIGET_HEIGHT + dipToPxInt(16), layoutWidth - dipToPxInt(16), toppTitleTop + TITLE_HEIGHT + editTextSpaceMargin + WIGET_HEIGHT + dipToPxInt(16) + WIGET_HEIGHT)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // FrameLayout measures all children here first; the calls that follow re-measure the
        // toolbar, title and fields, so their last specs decide the sizes used.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMeasure = MeasureSpec.getSize(widthMeasureSpec)
        val heightMeasure = MeasureSpec.getSize(heightMeasureSpec)
        tollBar.measure(MeasureSpec.makeMeasureSpec(widthMeasure, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(toolBarHeight, MeasureSpec.EXACTLY))
        // The wrap width leaves room for the 16dp margins on both sides that onLayout applies to
        // the title.
        titleStaticLayout = createLayout(widthMeasure - dipToPxInt(32), topTitle)
        topTitle!!.measure(MeasureSpec.makeMeasureSpec(widthMeasure - dipToPxInt(32), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec((titleStaticLayout?.height ?: dipToPxInt(30)) + dipToPxInt(5), MeasureSpec.EXACTLY))
        emailEditText!!.measure(MeasureSpec.makeMeasureSpec(widthMeasure - dipToPxInt(16), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        nikeNameEditText!!.measure(MeasureSpec.makeMeasureSpec(widthMeasure - dipToPxInt(16), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
    }
}
