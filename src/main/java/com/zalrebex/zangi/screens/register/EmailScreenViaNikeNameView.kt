/*
 * Builds an email-entry screen in code inside one FrameLayout, with a toolbar, a title, an email
 * field, a hidden subtitle and a forward floating button. The constructor creates and adds the
 * children in a fixed order. onMeasure wraps the title and subtitle text into StaticLayouts at the
 * content width and measures each child. onLayout then stacks toolbar, title, field and subtitle
 * from the top using those heights. When isSettingPage is true the toolbar and title are hidden
 * and take no height, so the field moves up.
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

/**
 * isSettingPage is read in init and in onLayout, so changing it later affects only the title
 * height on the next layout pass.
 */
class EmailScreenViaNikeNameView(context: Context, var isSettingPage: Boolean) : FrameLayout(context) {
    /**
     * Fixed 50dp height used for the email field in both onMeasure and onLayout.
     */
    private val WIGET_HEIGHT = 50.dipToPxInt()
    /**
     * Recomputed on every onLayout, so this starting value is overwritten before the title is
     * positioned.
     */
    private var TITLE_HEIGHT = 30.dipToPxInt()

    /**
     * Stays 0 on the settings page, so content there starts 16dp from the top edge.
     */
    private var toolBarHeight: Int = 0
    var mContext: Context = context
    var emailEditText: EditText? = null
    var subTitle: TextView? = null
    var floatingActionButton: FloatingActionButton? = null
    var subTitleStaticLayout: StaticLayout? = null
    var titleStaticLayout: StaticLayout? = null
    var topTitle: TextView? = null
    lateinit var tollBar: Toolbar

    init {
        if (!isSettingPage) {
            // Falls back to 56dp when the action bar height resolves to 0.
            toolBarHeight = UiUtils.getActionBarHeight(context).takeIf { it != 0 } ?: 56.dipToPxInt()
        }
        // tollBar is lateinit and onMeasure calls it directly, so it must be created here.
        // Children draw in the order they are added, so the button, added last, draws above the
        // rest.
        createToolBar()
        createTopTitleText()
        createEmailEditText()
        createSubTitleText()
        createFloatingActionButton()
    }

    private fun createFloatingActionButton() {

        floatingActionButton = FloatingActionButton(context)
        floatingActionButton?.apply {
            setImageResource(R.drawable.ic_arrow_forward)
        }

        val params = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)

        params.gravity = Gravity.END or Gravity.BOTTOM
        params.setMargins(16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt())
        floatingActionButton?.layoutParams = params

        addView(floatingActionButton)
    }

    /**
     * Wraps the view's current text with its own paint at the given width, with line spacing 1 and
     * no extra spacing, so the layout height is just the wrapped text height. A null view throws.
     */
    private fun createLayout(width: Int, view: TextView?): StaticLayout {
        val build: StaticLayout

        val layout = view!!

        build = StaticLayout(layout.text, 0, layout.text.length, layout.paint,
                width, Layout.Alignment.ALIGN_NORMAL, 1f,
                0.0f, false)
        return build
    }

    private fun createToolBar() {
        tollBar = Toolbar(context)
        tollBar.id = R.id.toolbar
        tollBar.popupTheme = R.style.AppTheme_PopupOverlay
        tollBar.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(),
                R.color.app_main_color))
        tollBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        tollBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        if (isSettingPage) {
            tollBar.visibility = View.GONE
        }
        addView(tollBar)
    }

    fun createEmailEditText() {
        emailEditText = EditText(mContext)

        emailEditText?.apply {
            hint = mContext.getString(R.string.email)
            setTextColor(ContextCompat.getColor(mContext, R.color.color_black_text_color))
        }
        emailEditText?.apply {
            setHintTextColor(ContextCompat.getColor(mContext, R.color.reg_edit_text_hint_color))
        }
        emailEditText?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        }
        emailEditText?.apply {
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        emailEditText?.apply {
            // Keeps the existing left padding, clears top and right, and sets a 10dp bottom
            // padding.
            setPadding(emailEditText?.paddingLeft ?: 0, 0, 0, 10.dipToPxInt())
        }
        addView(emailEditText)
    }

    fun createSubTitleText() {
        subTitle = TextView(mContext)

        subTitle?.apply {
            text = mContext.getString(R.string.email_screen_via_nikename_sub_title)
        }
        subTitle?.apply {
            setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_gray))
        }
        subTitle?.apply {
            // Base size of 16sp is multiplied by the stored FONT_SCALE_SIZE (default 1). A value
            // of 1.25 gives 20sp.
            setTextSize(16 * NotificationHelper.getInstance().getSettings().getFloat("FONT_SCALE_SIZE", 1f))
        }
        subTitle?.apply {
            typeface = Typeface.SANS_SERIF
        }
        // Hidden from the start, though onMeasure and onLayout still size and position it below
        // the field.
        subTitle?.apply {
            visibility = View.GONE
        }
        addView(subTitle)
    }

    fun createTopTitleText() {
        topTitle = TextView(mContext)

        topTitle?.apply {
            text = mContext.getString(R.string.email_screen_via_nikename_title)
        }
        topTitle?.apply {
            setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_gray))
        }
        topTitle?.apply {
            setTextSize(16 * NotificationHelper.getInstance().getSettings().getFloat("FONT_SCALE_SIZE", 1f))
        }
        topTitle?.apply {
            typeface = Typeface.SANS_SERIF
        }
        if (isSettingPage) {
            topTitle?.apply {
                visibility = View.GONE
            }
        }

        addView(topTitle)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The superclass pass positions the floating button by its gravity. The other children are
        // then placed by hand below.
        super.onLayout(changed, left, top, right, bottom)

        val parentLeft: Int = 0
        val maxWidth = right - left
        val progresSize = 16.dipToPxInt()
        tollBar?.layout(parentLeft, parentLeft, maxWidth, toolBarHeight)

        // Content begins 16dp below the toolbar.
        var top = toolBarHeight + 16.dipToPxInt()
        val buttonMargin = 10.dipToPxInt()

        // Title height is 0 on the settings page, otherwise the wrapped text height plus 5dp. For
        // example, two 24px lines give 48px plus 5dp. The 60dp fallback applies only if no layout
        // was built yet.
        TITLE_HEIGHT = if (isSettingPage) 0.dipToPxInt() else (titleStaticLayout?.height ?: 60.dipToPxInt()) + 5.dipToPxInt()
        topTitle?.layout(progresSize, top, maxWidth - (16.dipToPxInt()), top + TITLE_HEIGHT)
        top += TITLE_HEIGHT + buttonMargin
        // The field sits 10dp below the title, spans from 16dp to width minus 16dp and is 50dp
        // tall.
        emailEditText?.layout(progresSize, top, maxWidth - 16.dipToPxInt(), top + WIGET_HEIGHT)
        top += WIGET_HEIGHT + 10.dipToPxInt()
        // The subtitle starts 10dp below the field, and its height is the wrapped text height plus
        // 3dp.
        subTitle?.layout(progresSize, top, maxWidth - 16.dipToPxInt(), top + (subTitleStaticLayout?.height
                ?: 30.dipToPxInt()) + 3.dipToPxInt())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The superclass pass sets this view's size and measures every child, including the
        // button. The text children are then re-measured with explicit specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val mWidth: Int = MeasureSpec.getSize(widthMeasureSpec)
        val mHeight: Int = MeasureSpec.getSize(heightMeasureSpec)

        tollBar.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(toolBarHeight, MeasureSpec.EXACTLY))

        // Subtracting 32dp leaves 16dp on each side, matching the horizontal bounds used in
        // onLayout.
        titleStaticLayout = createLayout(mWidth - 32.dipToPxInt(), topTitle)
        // The exact height uses the same formula as onLayout's non-settings case, so the measured
        // and laid-out title heights agree.
        topTitle!!.measure(MeasureSpec.makeMeasureSpec(mWidth - 32.dipToPxInt(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec((titleStaticLayout?.height ?: 60.dipToPxInt()) + 5.dipToPxInt(), MeasureSpec.EXACTLY))

        emailEditText!!.measure(MeasureSpec.makeMeasureSpec(mWidth - (16.dipToPxInt()), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        subTitleStaticLayout = createLayout(mWidth - 32.dipToPxInt(), subTitle)
        subTitle!!.measure(MeasureSpec.makeMeasureSpec(mWidth - 32.dipToPxInt(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec((subTitleStaticLayout?.height ?: 30.dipToPxInt()) + 3.dipToPxInt(), MeasureSpec.EXACTLY))
    }
}
