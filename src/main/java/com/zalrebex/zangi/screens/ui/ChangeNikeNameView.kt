/*
 * Builds a form of three children stacked top to bottom inside a FrameLayout: a title TextView, a
 * single-line name EditText and a message TextView below it. The constructor creates and adds the
 * children in that order. onMeasure builds a StaticLayout over each text view's current text and
 * sizes the view from it, then onLayout reads those stored layouts to compute vertical offsets, so
 * the measured heights only apply once measure has run. changeBottomText swaps the lower message
 * and its colour, and the next measure pass rebuilds its layout.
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

class ChangeNikeNameView(context: Context) : FrameLayout(context) {


    var bottomNikeNameText: TextView? = null
    var nikeNameEditText: EditText? = null
    var topNikeNameText: TextView? = null
    /**
     * Fixed 50dp height that onMeasure forces on the EditText and that onLayout uses as its row
     * height.
     */
    private val WIGET_HEIGHT = dipToPxInt(50)
    /**
     * Overwritten in onLayout as the title layout height plus 3dp before it is read, so this
     * initial value is never used for positioning.
     */
    private var TITLE_HEIGHT =  dipToPxInt(30)
    /**
     * Built in onMeasure from the title text at the content width; onLayout reads its height and
     * uses 30dp while it is still null.
     */
    var titleStaticLayout: StaticLayout? = null
    var bottomStaticLayout: StaticLayout? = null
    var mContext = context
    private var toolBarHeight = 0
    init {
        // Uses 56dp when the reported action bar height is 0.
        toolBarHeight = UiUtils.getActionBarHeight(context).let { if (it == 0) dipToPxInt(56) else it }
        // Children are added in this order, so the title, field and message sit at FrameLayout
        // indices 0, 1 and 2.
        createTopNikeNameText()
        createNikeNameEditText()
        createBottomNikeNameText()
    }

    /**
     * Wraps the view's full text with its own paint at the given width, left-aligned, with spacing
     * multiplier 1 and no extra spacing, so the layout height is the height the wrapped text
     * needs; a null view makes the !! throw.
     */
    private fun createLayout(width: Int, view: TextView?): StaticLayout {
        val tview: TextView = view!!
        return StaticLayout(tview.text, 0, tview.text.length, tview.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,false)
    }

    /**
     * true shows the name-taken message in red, false the unique-name hint in dark gray; the
     * description set at creation shows only until the first call.
     */
    fun changeBottomText(isError: Boolean){
        if (isError){
            bottomNikeNameText?.setText(mContext.getString(R.string.user_name_already_token_please_choose_another))
            bottomNikeNameText?.setTextColor(ContextCompat.getColor(context, R.color.app_red_1))
        }else{
            bottomNikeNameText?.setText(mContext.getString(R.string.enter_unique_nike_name))
            bottomNikeNameText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_gray))
        }
    }

    fun createBottomNikeNameText() {
        bottomNikeNameText = TextView(mContext)
        bottomNikeNameText?.text = mContext.getString(R.string.change_nikename_desc)
        bottomNikeNameText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_gray))
        // Size is 16sp times the stored FONT_SCALE_SIZE, or 1.0 when none is stored; a stored 1.25
        // gives 20sp.
        bottomNikeNameText?.setTextSize(16f * ZangiEngine.getInstance().getStorageService().getFloat("FONT_SCALE_SIZE", 1.0f))
        bottomNikeNameText?.typeface = Typeface.SANS_SERIF
        addView(bottomNikeNameText)
    }

    fun createNikeNameEditText() {
        nikeNameEditText = EditText(mContext)
        nikeNameEditText?.hint = mContext.getString(R.string.user_name)
        nikeNameEditText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black_text_color))
        nikeNameEditText?.setHintTextColor(ContextCompat.getColor(mContext, R.color.reg_edit_text_hint_color))
        // Fixed 18dp, not multiplied by FONT_SCALE_SIZE like the two text views.
        nikeNameEditText?.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            18f
        )
        // Keeps the default left padding, clears the top and right padding and sets a 10dp bottom
        // padding.
        nikeNameEditText?.setPadding(
            nikeNameEditText?.paddingLeft ?: 0,
            0,
            0,
            dipToPxInt(10)
        )
        nikeNameEditText?.ellipsize = TextUtils.TruncateAt.END
        nikeNameEditText?.maxLines = 1
        nikeNameEditText?.inputType = InputType.TYPE_CLASS_TEXT
        addView(nikeNameEditText)
    }

    fun createTopNikeNameText() {
        topNikeNameText = TextView(mContext)
        topNikeNameText?.text = mContext.getString(R.string.change_user_name)
        topNikeNameText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_gray))
        topNikeNameText?.setTextSize(16f * ZangiEngine.getInstance().getStorageService().getFloat("FONT_SCALE_SIZE", 1.0f))
        topNikeNameText?.typeface = Typeface.SANS_SERIF
        addView(topNikeNameText)
    }

    /**
     * Stacks the children 16dp in from the left, right and top, with 10dp gaps. If 1dp were 3px
     * and the title layout 60px tall: TITLE_HEIGHT is 69, the title spans 48..117, the field
     * 147..297 and the message starts at 327 and ends at 327 plus its layout height plus 30.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // FrameLayout positions the children first; the explicit layout calls below replace those
        // positions.
        super.onLayout(changed, left, top, right, bottom)
        val width = right - left
        val startL = dipToPxInt(16)
        val startR = width - dipToPxInt(16)
        val startTop = dipToPxInt(16)
        val padding = dipToPxInt(10)

        TITLE_HEIGHT = (titleStaticLayout?.height ?: dipToPxInt(30)) + dipToPxInt(3)

        topNikeNameText?.layout(startL, startTop, startR, startTop + TITLE_HEIGHT)
        nikeNameEditText?.layout(
            startL,
            startTop + TITLE_HEIGHT + padding,
            startR,
            startTop + TITLE_HEIGHT + padding + WIGET_HEIGHT
        )
        // The message gets 10dp of room below its text height, and 30dp stands in for the text
        // height when no layout has been built yet.
        bottomNikeNameText?.layout(
            startL,
            startTop + TITLE_HEIGHT + padding + WIGET_HEIGHT + padding,
            startR,
            startTop + TITLE_HEIGHT + padding + WIGET_HEIGHT + padding + (bottomStaticLayout?.height ?: dipToPxInt(30)) + padding
        )

    }

    /**
     * FrameLayout measures the children first; each one is then measured again with the exact
     * height onLayout will give it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // The text views get the parent width minus 16dp per side, and the title height is its
        // wrapped text height plus 3dp, the same value onLayout uses for TITLE_HEIGHT.
        titleStaticLayout = createLayout(w - dipToPxInt(32), topNikeNameText)
        topNikeNameText!!.measure(
            MeasureSpec.makeMeasureSpec(
                w - dipToPxInt(32),
                MeasureSpec.AT_MOST
            ), MeasureSpec.makeMeasureSpec((titleStaticLayout?.height ?: dipToPxInt(30)) + dipToPxInt(3), MeasureSpec.EXACTLY))
        nikeNameEditText!!.measure(
            MeasureSpec.makeMeasureSpec(
                w - dipToPxInt(16),
                MeasureSpec.AT_MOST
            ), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        // Rebuilt on every measure so a message changed by changeBottomText gets its new wrapped
        // height.
        bottomStaticLayout = createLayout(w - dipToPxInt(32), bottomNikeNameText)
        // Because + binds tighter than ?:, the extra 5dp applies only to the 30dp fallback; when a
        // layout exists the height is exactly its height.
        bottomNikeNameText!!.measure(
            MeasureSpec.makeMeasureSpec(
                w - dipToPxInt(32),
                MeasureSpec.AT_MOST
            ), MeasureSpec.makeMeasureSpec(
                bottomStaticLayout?.height ?: dipToPxInt(30) + dipToPxInt(5),
                MeasureSpec.EXACTLY
            )
        )
    }

}
