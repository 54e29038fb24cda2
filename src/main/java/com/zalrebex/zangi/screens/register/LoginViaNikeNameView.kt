/*
 * Builds a sign-in / create-account form as a FrameLayout that places its children by hand. The
 * init block creates every child in a fixed order, and each create method adds one view. Setting
 * isHaveAccount clears the three input fields and swaps titles, texts and visibility between the
 * two modes. onMeasure builds StaticLayouts for the title and description text, and onLayout reads
 * their heights while it stacks the children down a running y cursor. Until the first measure,
 * onLayout falls back to fixed dp heights for those two blocks. The floating action button is
 * placed only by FrameLayout's own layout rules.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.isVisible
import com.zalrebex.zangi.show
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.socios.components.ZCheckBox
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UiUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The children are added in creation order, but their positions come from onLayout's running
 * offsets, not from layout params or gravity.
 */
class LoginViaNikeNameView(context: Context) : FrameLayout(context) {

    /**
     * Assigned in createToolBar during init; the isHaveAccount setter, onMeasure and onLayout all
     * use it, so none of them may run before init.
     */
    lateinit var tollBar: Toolbar

    /**
     * Fixed height of every input row; onMeasure and onLayout both use it, so the rows get the
     * same height in both passes.
     */
    private val WIGET_HEIGHT = dipToPxInt(50)
    /**
     * Recomputed on every onLayout: the title layout height plus 3dp in sign-in mode, and 0 in
     * create-account mode, where the title is not shown.
     */
    private var TITLE_HEIGHT = dipToPxInt(30)
    /**
     * Exact width of the terms link in both measure and layout, whatever the width of its text.
     */
    private var LINK_WIDTH = dipToPxInt(300)
    var checkBox: ZCheckBox? = null
    var haveAccountButton: SimpleTextView? = null
    var linkItem: TextView? = null

    var topNikeNameText: TextView? = null

    /**
     * Filled once in init and used for the toolbar's exact height and as the start of onLayout's
     * vertical cursor.
     */
    private var toolBarHeight = 0

    var nikeNameEditText: EditText? = null

    var bottomNikeNameText: SimpleTextView? = null

    var passwordEditText: EditText? = null

    var confirmPasswordEditText: EditText? = null

    var forgotPassword: SimpleTextView? = null

    var errorMessage: SimpleTextView? = null

    /**
     * Rebuilt in every onMeasure from the title view's current text and paint; while it is null,
     * onLayout assumes a 30dp title.
     */
    var titleStaticLayout: StaticLayout? = null
    /**
     * Rebuilt in every onMeasure from the description text; while it is null, measure and layout
     * assume a 100dp description.
     */
    var descriptionStaticLayout: StaticLayout? = null

    var mContext: Context = context


    var description: TextView? = null

    var floatingActionButton: FloatingActionButton? = null

    /**
     * True means sign-in mode, false means create-account mode. The initial true does not run the
     * setter, so the first visibility of each child comes from its create method.
     */
    var isHaveAccount = true
        set(isHaveAccount) {
            field = isHaveAccount
            // Clearing the fields on every switch keeps text typed in one mode out of the other.
            listOf(confirmPasswordEditText, passwordEditText, nikeNameEditText).forEach {
                it?.setText("")
            }
            // Sign-in shows the title and the forgot-password link and hides the fields that only
            // account creation needs.
            if (isHaveAccount) {
                tollBar.title = mContext.getString(R.string.sign_in)
                topNikeNameText?.show()
                topNikeNameText?.text = mContext.getString(R.string.registration_via_nikename_screen_title)
                bottomNikeNameText?.hide()
                confirmPasswordEditText?.hide()
                errorMessage?.hide()
                forgotPassword?.show()
                description?.hide()
                linkItem?.hide()
                checkBox?.hide()
                haveAccountButton?.setText(mContext.getString(R.string.register_for_free))
            } else {
                tollBar.title = mContext.getString(R.string.create_account)
                topNikeNameText?.hide()
                bottomNikeNameText?.hide()
                confirmPasswordEditText?.show()
                forgotPassword?.hide()
                description?.show()
                linkItem?.show()
                checkBox?.show()
                haveAccountButton?.setText(mContext.getString(R.string.already_an_account))
            }
            // onLayout picks its branch from this flag, so the positions follow the new mode once
            // a layout pass runs.
            invalidate()
        }

    init {
        val h = UiUtils.getActionBarHeight(context)
        // When no action bar height can be resolved, 0 comes back and a 56dp default is used
        // instead.
        if (h == 0) {
            toolBarHeight = dipToPxInt(56)
        } else {
            toolBarHeight = h
        }
        // A missing setting yields "default", which matches no language branch.
        val s = BaseScreen.getConfigurationService().getString(AppConstants.LANGUAGE_CODE, "default")
        if (s == "ru") {
            LINK_WIDTH = dipToPxInt(300)
        }
        // Order matters: createConfirmPasswordEditText copies nikeNameEditText's left padding, so
        // the name field must exist first.
        createToolBar()
        createTopNikeNameText()
        createNikeNameEditText()
        createBottomNikeNameText()
        createPasswordEditText()
        createConfirmPasswordEditText()
        createErrorMessage()
        createForgotPassword()
        createDescriptionItem()
        createLinkItem()
        createCheckBox()
        createHaveAccountButton()
        // Added last, so FrameLayout draws it above every other child.
        createFloatingActionButton()
    }

    /**
     * The checkbox starts hidden; only create-account mode shows it.
     */
    private fun createCheckBox() {
        checkBox = ZCheckBox(context)
        checkBox!!.id = R.id.sc_keep_this_private_check_box_id
        checkBox!!.text = mContext.getString(R.string.i_accept_terms)
        checkBox!!.setTextSize(dipToPxInt(14))
        checkBox!!.setTextColor(ContextCompat.getColor(context, R.color.sc_text_black_color))
        val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        checkBox!!.setTextStyle(typeface!!)
        checkBox!!.visibility = View.GONE
        addView(checkBox)
    }

    /**
     * onLayout never positions this button by hand; super.onLayout places it at the bottom end
     * corner with 16dp margins.
     */
    private fun createFloatingActionButton() {
        floatingActionButton = FloatingActionButton(context)
        floatingActionButton?.setImageResource(R.drawable.ic_arrow_forward)
        val fabLayoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        fabLayoutParams.gravity = Gravity.END or Gravity.BOTTOM
        fabLayoutParams.setMargins(
            dipToPxInt(16),
            dipToPxInt(16), dipToPxInt(16), dipToPxInt(16)
        )
        floatingActionButton?.layoutParams = fabLayoutParams
        addView(floatingActionButton)
    }

    /**
     * Wraps the view's full text to maxWidth with the view's own paint, so the resulting height
     * matches how the text will break. The view must not be null: the text range falls back to 0,
     * but the paint is read through a non-null assertion.
     */
    private fun createLayout(maxWidth: Int, contactName: TextView?): StaticLayout {
        val stringBuilder = contactName?.text
        return StaticLayout(
            stringBuilder, 0,
            contactName?.text?.length ?: 0,
            contactName!!.paint,
            maxWidth,
            Layout.Alignment.ALIGN_NORMAL, 1f, 0f,
            false
        )
    }

    private fun createToolBar() {
        tollBar = Toolbar(mContext)
        tollBar.setId(R.id.toolbar)
        tollBar.setPopupTheme(R.style.AppTheme_PopupOverlay)
        // The colour is resolved through the application context rather than this view's context.
        tollBar.setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color))
        tollBar.setSubtitleTextAppearance(mContext, R.style.ToolbarSubtitleAppearance)
        tollBar.setTitleTextAppearance(mContext, R.style.ToolbarTitleAppearance)
        addView(tollBar)
    }

    /**
     * Its text size is 16 times FONT_SCALE_SIZE, truncated to an int: a scale of 1.1 gives 17.6,
     * which becomes 17.
     */
    fun createBottomNikeNameText() {
        bottomNikeNameText = SimpleTextView(mContext)
        bottomNikeNameText?.setText(mContext.getString(R.string.username_main_account_text))
        bottomNikeNameText?.setElipSizeEnd(false)
        bottomNikeNameText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_gray))
        // With no stored scale, the factor is 1, so the size stays at 16.
        bottomNikeNameText?.setTextSize((16 * ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt())
        bottomNikeNameText?.setTypeface(Typeface.SANS_SERIF)
        addView(bottomNikeNameText)
    }

    fun createConfirmPasswordEditText() {
        confirmPasswordEditText = EditText(context)
        confirmPasswordEditText?.hint = mContext.getString(R.string.re_enther_pass)
        confirmPasswordEditText?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        confirmPasswordEditText?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        confirmPasswordEditText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // Copies the name field's left padding so both fields' text starts at the same x; the top
        // and right padding are zeroed and the bottom padding is 10dp.
        confirmPasswordEditText?.setPadding(nikeNameEditText?.paddingLeft ?: 0, 0, 0, dipToPxInt(10))
        // The web-password variation masks the typed characters.
        confirmPasswordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        addView(confirmPasswordEditText)
    }

    fun createDescriptionItem() {
        description = TextView(mContext)
        description?.text = mContext.getString(R.string.login_screen_description)
        description?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black))
        description?.textSize = 16f
        description?.setTypeface(Typeface.SANS_SERIF)
        description?.visibility = View.GONE
        addView(description)
    }

    /**
     * Hidden at first; onLayout reserves room for it only while it is visible, and then pushes the
     * terms link down by its height.
     */
    fun createErrorMessage() {
        errorMessage = SimpleTextView(mContext)
        errorMessage?.setText(mContext.getString(R.string.password_dont_match))
        errorMessage?.setElipSizeEnd(false)
        errorMessage?.setTextColor(ContextCompat.getColor(mContext, R.color.app_red_1))
        errorMessage?.setTextSize((16 * ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt())
        errorMessage?.setTypeface(Typeface.SANS_SERIF)
        errorMessage?.visibility = View.GONE
        addView(errorMessage)
    }

    /**
     * Hidden at first; the isHaveAccount setter shows it in sign-in mode, where onLayout sizes it
     * to its measured text.
     */
    fun createForgotPassword() {
        forgotPassword = SimpleTextView(mContext)
        forgotPassword?.setText(mContext.getString(R.string.forgot_pass))
        forgotPassword?.setElipSizeEnd(false)
        forgotPassword?.setTextColor(ContextCompat.getColor(mContext, R.color.app_main_color))
        forgotPassword?.setTextSize((16 * ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt())
        forgotPassword?.setTypeface(Typeface.SANS_SERIF)
        forgotPassword?.visibility = View.GONE
        addView(forgotPassword)
    }

    /**
     * Starts with the create-mode text; the setter swaps it for the register text in sign-in mode.
     */
    fun createHaveAccountButton() {
        haveAccountButton = SimpleTextView(mContext)
        haveAccountButton?.setText(mContext.getString(R.string.already_an_account))
        haveAccountButton?.setElipSizeEnd(false)
        haveAccountButton?.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_gray))
        haveAccountButton?.setTextSize((16 * ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt())
        haveAccountButton?.setTypeface(Typeface.SANS_SERIF)
        addView(haveAccountButton)
    }

    /**
     * Kept to one line with an end ellipsis, so longer text is cut to fit LINK_WIDTH.
     */
    fun createLinkItem() {
        linkItem = TextView(mContext)
        linkItem?.text = mContext.getString(R.string.click_to_read_terms)
        linkItem?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black))
        linkItem?.textSize = 16f
        linkItem?.setTypeface(Typeface.SANS_SERIF)
        linkItem?.visibility = View.GONE
        linkItem?.gravity = Gravity.CENTER
        linkItem?.setMaxLines(1)
        linkItem?.setEllipsize(TextUtils.TruncateAt.END)
        linkItem?.background = ContextCompat.getDrawable(context!!, R.drawable.login_screen_link_item_back)
        addView(linkItem)
    }

    fun createNikeNameEditText() {
        nikeNameEditText = EditText(mContext)
        nikeNameEditText?.hint = mContext.getString(R.string.user_name)
        nikeNameEditText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black_text_color))
        nikeNameEditText?.setHintTextColor(ContextCompat.getColor(mContext, R.color.reg_edit_text_hint_color))
        nikeNameEditText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // Reads its own default left padding back, so only the top, right and bottom padding
        // change.
        nikeNameEditText?.setPadding(nikeNameEditText?.paddingLeft ?: 0, 0, 0, dipToPxInt(10))
        nikeNameEditText?.setEllipsize(TextUtils.TruncateAt.END)
        nikeNameEditText?.maxLines = 1
        nikeNameEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL
        addView(nikeNameEditText)
    }

    fun createPasswordEditText() {
        passwordEditText = EditText(context)
        passwordEditText?.hint = mContext.getString(R.string.password_hint_text)
        passwordEditText?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        passwordEditText?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        passwordEditText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        passwordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        passwordEditText?.setPadding(passwordEditText?.paddingLeft ?: 0, 0, 0, dipToPxInt(10))
        addView(passwordEditText)
    }

    fun createTopNikeNameText() {
        topNikeNameText = TextView(mContext)
        topNikeNameText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_gray))
        // The size is a float here, so the scaled value is not truncated the way it is in the
        // SimpleTextView labels.
        topNikeNameText?.textSize = 16 * ZangiEngine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)
        topNikeNameText?.setTypeface(Typeface.SANS_SERIF)
        addView(topNikeNameText)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // FrameLayout first places every child by its own rules; the explicit layout calls below
        // then move each managed child, so only the floating action button keeps the FrameLayout
        // position.
        super.onLayout(changed, left, top, right, bottom)
        val width = right - left
        val leftPadding = dipToPxInt(16)
        // A running y cursor that starts 16dp below the toolbar and grows past each placed block.
        var topPadding = toolBarHeight + dipToPxInt(16)
        tollBar.layout(0, 0, width, toolBarHeight)
        // Worked case: a 40px title layout gives 40 + 3dp; before the first measure the height is
        // 30dp + 3dp.
        TITLE_HEIGHT = (titleStaticLayout?.height ?: dipToPxInt(30)) + dipToPxInt(3)
        val delta = dipToPxInt(10)
        // Centres the button horizontally: width 1080 and text width 400 give (1080 - 400) / 2 =
        // 340. If the text width is null, the offset is a quarter of the width.
        val haveAccountOffset = (width - (haveAccountButton?.textWidthPaint ?: width / 2)) / 2
        // Laid out in both modes; in create-account mode it is hidden, and the cursor does not
        // move past it.
        topNikeNameText?.layout(
            leftPadding,
            topPadding,
            width - dipToPxInt(16),
            topPadding + TITLE_HEIGHT
        )


        if (!isHaveAccount) {
            // The title takes no space in this mode. Worked case in dp with a 56dp toolbar: the
            // cursor starts at 72 and the name row spans 82 to 132.
            TITLE_HEIGHT = dipToPxInt(0)
            topPadding += TITLE_HEIGHT
            nikeNameEditText?.layout(
                leftPadding,
                topPadding + delta,
                width - dipToPxInt(16),
                topPadding + delta + WIGET_HEIGHT
            )
            // Advances past the name row: 72 + 10 + 50 = 132 in the example.
            topPadding += delta + WIGET_HEIGHT
            // Placed below the name row with TITLE_HEIGHT, which is 0 here, so it gets no height,
            // and the cursor is not advanced for it.
            if (bottomNikeNameText != null) {
                bottomNikeNameText!!.layout(
                    leftPadding,
                    topPadding + delta,
                    width - dipToPxInt(16),
                    topPadding + delta + TITLE_HEIGHT
                )
            }
            // The password row follows the name row with a 5dp gap, at 137 to 187 in the example.
            passwordEditText?.layout(
                leftPadding,
                topPadding + dipToPxInt(5),
                width - dipToPxInt(16),
                topPadding + dipToPxInt(5) + WIGET_HEIGHT
            )
            topPadding += dipToPxInt(5) + WIGET_HEIGHT
            // The confirm row sits 10dp lower, at 197 to 247 in the example, and the cursor then
            // moves to 247.
            confirmPasswordEditText?.layout(
                leftPadding,
                topPadding + dipToPxInt(10),
                width - dipToPxInt(16),
                topPadding + dipToPxInt(10) + WIGET_HEIGHT
            )
            topPadding += dipToPxInt(10) + WIGET_HEIGHT
            // Extra vertical space taken by the error message while it is visible
            var messageMargin = 0
            // Only a visible error message takes space; the message is as wide as its measured
            // text.
            if (errorMessage?.isVisible() == true) {
                errorMessage?.layout(
                    leftPadding,
                    topPadding + dipToPxInt(10),
                    leftPadding + (errorMessage?.textWidthPaint ?: width / 2),
                    topPadding + dipToPxInt(10) + (errorMessage?.textHeightPaint
                        ?: dipToPxInt(30))
                )
                // The extra offset is the text height plus 5dp, with 30dp assumed when the height
                // is null.
                messageMargin = (errorMessage?.textHeightPaint ?: dipToPxInt(30)) + dipToPxInt(5)
            }
            // With no error shown, the link spans 257 to 307 in the example.
            linkItem?.layout(
                leftPadding,
                topPadding + dipToPxInt(10) + messageMargin,
                leftPadding + LINK_WIDTH,
                topPadding + dipToPxInt(10) + messageMargin + dipToPxInt(50)
            )
            topPadding += dipToPxInt(10) + messageMargin + dipToPxInt(50)
            // The checkbox ends 100dp short of the full width measured from its left edge, and it
            // sits 10dp below the link, at 317 to 357 in the example.
            checkBox?.layout(
                leftPadding,
                topPadding + dipToPxInt(10),
                leftPadding + width - dipToPxInt(100),
                topPadding + dipToPxInt(10) + dipToPxInt(40)
            )
            topPadding += dipToPxInt(10) + dipToPxInt(40)
            // The description height comes from descriptionStaticLayout plus 3dp, with 100dp
            // assumed before the first measure.
            if (description != null) {
                description!!.layout(
                    leftPadding,
                    topPadding + dipToPxInt(10),
                    width - dipToPxInt(16),
                    topPadding + dipToPxInt(10) + dipToPxInt(3) + (descriptionStaticLayout?.height ?: dipToPxInt(100))
                )
            }
            // The button sits 16dp below the description's bottom edge, and that edge is
            // recomputed here the same way.
            if (haveAccountButton != null) {
                haveAccountButton!!.layout(
                    haveAccountOffset,
                    topPadding + dipToPxInt(10) + dipToPxInt(3) + (descriptionStaticLayout?.height
                        ?: dipToPxInt(100)) + dipToPxInt(16),
                    haveAccountOffset + (haveAccountButton?.textWidthPaint ?: width / 2),
                    topPadding + dipToPxInt(10) + dipToPxInt(3) + (descriptionStaticLayout?.height
                        ?: dipToPxInt(100)) + dipToPxInt(16) + (haveAccountButton?.textHeightPaint
                        ?: dipToPxInt(30))
                )
            }
        } else {
            // In sign-in mode the title takes its full height. Example: a cursor of 72 plus a 33dp
            // fallback title gives 105, so the name row spans 115 to 165.
            TITLE_HEIGHT = (titleStaticLayout?.height ?: dipToPxInt(30)) + dipToPxInt(3)
            topPadding += TITLE_HEIGHT
            nikeNameEditText?.layout(
                leftPadding,
                topPadding + delta,
                width - dipToPxInt(16),
                topPadding + delta + WIGET_HEIGHT
            )
            topPadding += delta + WIGET_HEIGHT
            // In the example the password row spans 170 to 220, and the cursor then moves to 220.
            passwordEditText?.layout(
                leftPadding,
                topPadding + dipToPxInt(5),
                width - dipToPxInt(16),
                topPadding + dipToPxInt(5) + WIGET_HEIGHT
            )
            topPadding += dipToPxInt(5) + WIGET_HEIGHT
            // Sized to its measured text, so its right edge depends on the text length.
            if (forgotPassword != null) {
                forgotPassword!!.layout(
                    leftPadding,
                    topPadding + dipToPxInt(10),
                    leftPadding + (forgotPassword?.textWidthPaint ?: width / 2),
                    topPadding + dipToPxInt(10) + (forgotPassword?.textHeightPaint
                        ?: dipToPxInt(30))
                )
            }
            // The button sits 16dp below the forgot-password text, and that text's height defaults
            // to 30dp when it is unknown.
            if (haveAccountButton != null) {
                haveAccountButton!!.layout(
                    haveAccountOffset,
                    topPadding + dipToPxInt(10) + (forgotPassword?.textHeightPaint
                        ?: dipToPxInt(30)) + dipToPxInt(16),
                    haveAccountOffset + (haveAccountButton?.textWidthPaint ?: width / 2),
                    topPadding + dipToPxInt(10) + (forgotPassword?.textHeightPaint
                        ?: dipToPxInt(30)) + dipToPxInt(16) + (haveAccountButton?.textHeightPaint
                        ?: dipToPxInt(30))
                )
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // FrameLayout measures every child first; the calls below measure the managed children
        // again with the sizes onLayout expects.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        MeasureSpec.getSize(heightMeasureSpec)
        tollBar.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(toolBarHeight, MeasureSpec.EXACTLY)
        )
        // Built from the title's current text, so a new title takes effect only after the next
        // measure pass.
        titleStaticLayout = createLayout(width - dipToPxInt(32), topNikeNameText)
        topNikeNameText!!.measure(
            MeasureSpec.makeMeasureSpec(width - dipToPxInt(32), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(
                (titleStaticLayout?.height ?: dipToPxInt(30)) + dipToPxInt(
                    3
                ), MeasureSpec.EXACTLY
            )
        )
        nikeNameEditText!!.measure(
            MeasureSpec.makeMeasureSpec(width - dipToPxInt(16), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )
        // The elvis operator binds looser than plus, so the 5dp is added only to the fallback: a
        // null height gives 35dp, and a known height is used as is.
        bottomNikeNameText!!.measure(
            MeasureSpec.makeMeasureSpec(width - dipToPxInt(16), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(bottomNikeNameText?.textHeightPaint ?: dipToPxInt(30) + dipToPxInt(5), MeasureSpec.EXACTLY)
        )
        passwordEditText!!.measure(
            MeasureSpec.makeMeasureSpec(width - dipToPxInt(16), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )
        confirmPasswordEditText!!.measure(
            MeasureSpec.makeMeasureSpec(width - dipToPxInt(16), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )
        // Measured at the full width, but onLayout gives the button only its text width, centred.
        haveAccountButton!!.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(haveAccountButton?.textHeightPaint ?: dipToPxInt(30), MeasureSpec.EXACTLY)
        )
        errorMessage!!.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(errorMessage?.textHeightPaint ?: dipToPxInt(30), MeasureSpec.EXACTLY)
        )
        // Wrapped to the width minus 32dp; its height feeds both this measure and the description
        // and button positions in onLayout.
        descriptionStaticLayout = createLayout(width - dipToPxInt(32), description)
        description!!.measure(
            MeasureSpec.makeMeasureSpec(width - dipToPxInt(32), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((descriptionStaticLayout?.height ?: dipToPxInt(100)) + dipToPxInt(3), MeasureSpec.EXACTLY)
        )
        // The width is fixed at LINK_WIDTH, matching the width onLayout gives the link.
        linkItem!!.measure(
            MeasureSpec.makeMeasureSpec(LINK_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dipToPxInt(40), MeasureSpec.EXACTLY)
        )
        checkBox!!.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dipToPxInt(40), MeasureSpec.EXACTLY)
        )
        // Measured at the full width with its text height, 30dp when that height is null.
        forgotPassword!!.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(forgotPassword?.textHeightPaint ?: dipToPxInt(30), MeasureSpec.EXACTLY)
        )
    }
}
