/*
 * Builds a profile-setup screen entirely in code: a title, an avatar with an add-photo label over
 * it, first and last name fields beside the avatar, a description, a continue button and a hidden
 * progress bar. The init block creates every child and adds it in a fixed order, which also sets
 * drawing order. onMeasure gives each child a fixed size and builds the description's StaticLayout
 * into desc. onLayout then reads desc to stack the children top to bottom in a VIEW_WIDTH column
 * centered horizontally, and finally stores a spacing value in heightView.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dp

class AddProfileUi(context: Context) : FrameLayout(context) {

    /**
     * Each child view is created once in init, so these are non-null after construction; every
     * later use goes through ?. so a child set to null is simply not measured or laid out.
     */
    var progress: ProgressBar? = null
    var titleText: TextView? = null
    var iconImage: ImageView? = null
    var editFirstName: EditText? = null
    var editLastName: EditText? = null
    var continueBtn: TextView? = null
    var editPhoto: TextView? = null
    var profileDescText: TextView? = null
    /**
     * Description text wrapped at VIEW_WIDTH, rebuilt on every onMeasure; onLayout takes its
     * height for the description and for everything placed below it.
     */
    var desc: StaticLayout? = null
    /**
     * Written at the end of every onLayout; stays 0 until the first layout pass.
     */
    var heightView: Int = 0

    /**
     * Fixed sizes shared by onMeasure and onLayout; changing one changes both the size a child is
     * given and where the children below it start.
     */
    val PROGRESS_WIDTH_HEIGHT = 50.dp
    val PARENT_TOP_MARGIN = 0.dp
    val TOP_MARGIN = 10.dp
    val EDIT_TEXT_CONTENER_HEIGHT = 80.dp
    val IMAGE_HEIGHT = 64.dp
    val EDIT_TEXT_WIDTH = 218.dp
    val VIEW_WIDTH = 296.dp
    val DESC_HEIGHT = 50.dp
    /**
     * Fallback description height, used only while desc is still null, which is before the first
     * onMeasure.
     */
    val DESCs_HEIGHT = 90.dp

    /**
     * Creation order is also addView order, so later children draw over earlier ones;
     * createEditPhoto must follow createIconImage for the label to cover the avatar.
     */
    init {
        createProgressBar()
        createTitleText()
        createIconImage()
        createEditPhoto()
        createEditFirstName()
        createEditLastName()
        crretaeProfileDescText()
        createContinueBtn()
    }

    private fun createProgressBar() {
        progress = ProgressBar(context)
        progress?.apply {
            setId(R.id.add_profile_progress_bar_rel)
            setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
            // Starts hidden, yet onMeasure and onLayout still size it and place it at the center
            // of the parent.
            visibility = GONE
        }
        addView(progress)
    }

    private fun createTitleText() {
        titleText = TextView(context)
        titleText?.apply {
            text = context.resources.getString(R.string.your_profile)
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            // setTextSize comes after setTextAppearance so the 28sp size wins over any size in the
            // style; if the style sets a text color, it replaces the color set just above.
            TextViewCompat.setTextAppearance(this, R.style.registrationTitleStyle)
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP,28f)
        }
        addView(titleText)
    }

    private fun createIconImage(){
        iconImage = ImageView(context)
        iconImage?.let {
            it.id = R.id.account_icon_id
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            it.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_contact_avatar_big))
        }
        addView(iconImage)
    }

    private fun createEditPhoto(){
        editPhoto = TextView(context)
        editPhoto?.let {
            it.id = R.id.edit_photo
            it.text = context.resources.getText(R.string.add_button)
            it.background = ContextCompat.getDrawable(context, R.drawable.circle_colored_bg)
            it.setTextColor(ContextCompat.getColor(context, R.color.color_white))
            it.setTypeface(Typeface.DEFAULT_BOLD)
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP,13f)
            it.gravity = Gravity.CENTER
        }
        addView(editPhoto)
    }

    private fun createEditFirstName(){
        editFirstName = EditText(context)
        editFirstName?.let {
            it.id = R.id.edit_first_name
            it.hint = context.resources.getString(R.string.first_name)
            it.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
            it.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f)
            it.maxLines = 1
            it.imeOptions = EditorInfo.IME_ACTION_NEXT
            // Single-line text with each word capitalized; the keyboard's action key moves focus
            // to the next field.
            it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS

            // Replaces any existing filters with a 30-character limit, so longer typed or pasted
            // input is cut at 30.
            val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
            it.filters = filters
        }
        addView(editFirstName)
    }

    private fun createEditLastName(){
        editLastName = EditText(context)
        editLastName?.let {
            it.id = R.id.edit_last_name
            it.hint = context.resources.getString(R.string.last_name)
            it.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
            it.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f)
            it.maxLines = 1
            it.imeOptions = EditorInfo.IME_ACTION_NEXT
            // Same input rules as the first name field, including the 30-character limit below.
            it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS

            val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
            it.filters = filters
        }
        addView(editLastName)
    }

    private fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.let {
            it.id = R.id.continue_btn
            // The label is set from R.string.skip here, and nothing in this class changes it
            // later.
            it.text = context.resources.getString(R.string.skip)
            it.setTextColor(ContextCompat.getColor(context,R.color.color_white))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            it.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
            it.gravity = Gravity.CENTER
        }
        addView(continueBtn)
    }

    private fun crretaeProfileDescText() {
        profileDescText = TextView(context)
        profileDescText?.let {
            it.id = R.id.profile_desc_text
            it.text = context.resources.getString(R.string.add_profile_screen_desc)
            it.setTextColor(ContextCompat.getColor(context,R.color.color_black))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            it.gravity = Gravity.CENTER
        }
        addView(profileDescText)
    }

    /**
     * Wraps the text view's current text at width using its own paint, so the 14sp size is already
     * applied, with no extra line spacing and no font padding; the layout's height is the wrapped
     * text's height. textView must be non-null, else the !! throws.
     */
    private fun createLayout(width: Int, textView: TextView?): StaticLayout {
        return StaticLayout(textView?.text, 0, textView?.text?.length ?: 0, textView!!.paint,
                width, android.text.Layout.Alignment.ALIGN_NORMAL, 1f, 0.0f, false)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The super call places children by FrameLayout's rules; every child is then laid out
        // again below, so the positions set here are what end up on screen.
        super.onLayout(changed, l, t, r, b)
        val parentHeight = b - t
        val parentWidth = r - l
        // Extra gap under the title; it appears in every top coordinate below the title.
        val five = 5.dp

        // Centered in both axes: with parentWidth 1080 and a size of 150, left is (1080 - 150) / 2
        // = 465 and right is 615.
        progress?.let {
            it.layout(
                    (parentWidth - PROGRESS_WIDTH_HEIGHT) / 2,
                    (parentHeight - PROGRESS_WIDTH_HEIGHT) / 2,
                    (parentWidth - PROGRESS_WIDTH_HEIGHT) / 2 + PROGRESS_WIDTH_HEIGHT,
                    (parentHeight - PROGRESS_WIDTH_HEIGHT) / 2 + PROGRESS_WIDTH_HEIGHT
            )
        }

        titleText?.let {
            // Left edge of the shared column, used by every child except the progress bar; a
            // parent narrower than VIEW_WIDTH makes it negative, so the column starts past the
            // left edge.
            val width = (parentWidth - VIEW_WIDTH)/2
            // The title's box is five taller than the DESC_HEIGHT it is measured at; the avatar
            // band starts TOP_MARGIN below this bottom edge.
            it.layout(
                    width,
                    PARENT_TOP_MARGIN,
                    width + VIEW_WIDTH,
                    PARENT_TOP_MARGIN + DESC_HEIGHT + five
            )
        }

        iconImage?.let {
            val pandingLeftRight = (parentWidth - VIEW_WIDTH)/2
            // Centers the IMAGE_HEIGHT square inside the EDIT_TEXT_CONTENER_HEIGHT band: with a
            // band of 240 and an image of 192, the square starts 24 below the band top and ends 24
            // above its bottom.
            val pandingTopBot = (EDIT_TEXT_CONTENER_HEIGHT - IMAGE_HEIGHT)/2
            it.layout(
                    pandingLeftRight,
                    PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + pandingTopBot,
                    pandingLeftRight + IMAGE_HEIGHT,
                    PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + pandingTopBot + IMAGE_HEIGHT
            )
        }

        editPhoto?.let {
            val pandingLeftRight = (parentWidth - VIEW_WIDTH)/2
            val pandingTopBot = (EDIT_TEXT_CONTENER_HEIGHT - IMAGE_HEIGHT)/2
            // Same square as the avatar, so the label lies exactly on top of it.
            it.layout(
                    pandingLeftRight,
                    PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + pandingTopBot,
                    pandingLeftRight + IMAGE_HEIGHT,
                    PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + pandingTopBot + IMAGE_HEIGHT
            )
        }
        editFirstName?.let {
            val leftPanding = (parentWidth - VIEW_WIDTH)/2
            // Fields start past a gap as wide as the band plus 2.dp, which puts them to the right
            // of the avatar square.
            val pandings = leftPanding + EDIT_TEXT_CONTENER_HEIGHT + 2.dp
            // The band is split in half: the first name gets the top half and the last name the
            // bottom half, matching the EDIT_TEXT_CONTENER_HEIGHT/2 height each is measured at.
            val topPanding = EDIT_TEXT_CONTENER_HEIGHT/2
            it.layout(
                    pandings,
                    PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN,
                    pandings + EDIT_TEXT_WIDTH,
                    PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + topPanding
            )
        }
        editLastName?.let {
            val leftPanding = (parentWidth - VIEW_WIDTH)/2
            val pandings = leftPanding + EDIT_TEXT_CONTENER_HEIGHT + 2.dp
            val topPanding = EDIT_TEXT_CONTENER_HEIGHT/2
            it.layout(
                    pandings,
                    PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + topPanding,
                    pandings + EDIT_TEXT_WIDTH,
                    PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT
            )
        }

        // Once onMeasure has run, desc is set, so the wrapped text height is used and the button
        // below moves down as the text gets longer.
        val height = if (desc != null) desc!!.height else DESCs_HEIGHT + 5.dp

        profileDescText?.let {
            val width = (parentWidth - VIEW_WIDTH)/2

            it.layout(
                    width,
                    PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + TOP_MARGIN,
                    width + VIEW_WIDTH,
                    PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + TOP_MARGIN + height
            )
        }

        // Sits 10.dp under the description and is 44.dp tall, the same height it is measured at.
        continueBtn?.let {
            val width = (parentWidth - VIEW_WIDTH)/2
            it.layout(
                width,
                PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + TOP_MARGIN + height + 10.dp,
                width + VIEW_WIDTH,
                PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + TOP_MARGIN + height + 10.dp + 44.dp
                
            )
        }

        // Bottom edge of the continue button, the lowest content in the column.
        heightView = PARENT_TOP_MARGIN + DESC_HEIGHT + five + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + TOP_MARGIN + height + 10.dp + 44.dp

        // heightView becomes a share of the space left under the content, smaller in landscape
        var periodsValue = 5
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            periodsValue = 10
        }
        // Example: parentHeight 1000 and content bottom 500 give (1000 - 500) / 5 = 100 in
        // portrait and 50 in landscape; content taller than the parent makes the value negative,
        // and integer division drops remainders.
        heightView = (parentHeight - heightView) / periodsValue
    }

    /**
     * Sizes every child with fixed specs that do not depend on wm or hm; only the description's
     * height depends on its content.
     */
    override fun onMeasure(wm: Int, hm: Int) {
        progress?.measure(
                MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, MeasureSpec.EXACTLY)
        )
        titleText?.measure(
                MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(DESC_HEIGHT, MeasureSpec.EXACTLY)
        )
        // Width is at most IMAGE_HEIGHT, but onLayout places the avatar in a full IMAGE_HEIGHT
        // square regardless.
        iconImage?.measure(
                MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.EXACTLY)
        )
        editPhoto?.measure(
                MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.EXACTLY)
        )
        editFirstName?.measure(
                MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT/2, MeasureSpec.EXACTLY)
        )
        editLastName?.measure(
                MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT/2, MeasureSpec.EXACTLY)
        )

        // Must run before profileDescText is measured and before onLayout reads desc; the
        // description's height comes from this layout, not from the TextView's own measurement. If
        // profileDescText is null, createLayout throws.
        desc = createLayout(VIEW_WIDTH, profileDescText)
        profileDescText?.measure(
                MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(if (desc != null) desc!!.height else DESCs_HEIGHT  + 5.dp, MeasureSpec.EXACTLY)
        )

        continueBtn?.measure(
                MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(44.dp, MeasureSpec.EXACTLY))
        
        setMeasuredDimension(wm, hm)
    }

}
