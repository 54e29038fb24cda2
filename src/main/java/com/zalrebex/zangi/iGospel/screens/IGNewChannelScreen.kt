/*
 * Builds a new-channel form entirely in code, with children at fixed positions: a photo row, a
 * multi-line description, public and private options with an info text, an "@" link field with its
 * note, and an age section. In that section, clicking either of the two SimpleCheckBoxes leaves at
 * most one of them ticked. The init block creates and adds each child once. onMeasure sizes the
 * children, wraps the longer texts into StaticLayouts kept in fields, and returns a height summed
 * from the same offsets. onLayout then places every child by hand from Rect getters and those
 * StaticLayouts; most getters read the bounds of views placed earlier in the same pass, so the
 * order of placement is part of the layout, and onLayout needs onMeasure to have run first.
 */
package com.zalrebex.zangi.iGospel.screens

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.iGospel.components.ZTextInputLayout
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.screens.widget.SimpleCheckBox

/**
 * Extends FrameLayout but replaces its sizing: onMeasure computes its own height, and onLayout
 * runs FrameLayout's pass first and then moves every child to its own place.
 */
class IGNewChannelScreen(context: Context) : FrameLayout(context) {
    /**
     * Each child field is assigned once by a create function called from init, which also adds the
     * view to this layout, so all of them are set before the first measure.
     */
    lateinit var groupImageView: ImageView
    lateinit var editPhotoTextView: TextView
    lateinit var groupNameEditText: EditText
    lateinit var groupNameTextView: TextView
    lateinit var descriptionTextInputLayout: EditText
    lateinit var linkTitleView: TextView
    lateinit var publicTextView: TextView
    lateinit var publicCheckBox: CheckBox
    lateinit var dividerView: View
    lateinit var privateTextView: TextView
    lateinit var privateCheckBox: CheckBox
    lateinit var infoTextView: TextView
    lateinit var linkEditText: EditText
    lateinit var linkTextView: TextView
    lateinit var linkInfoTextView: TextView
    /**
     * The StaticLayout fields are rebuilt on every onMeasure from the current width and read in
     * onLayout and in the height sum; since they are lateinit, any read before the first onMeasure
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var linkInfoStaticLayout: StaticLayout
    private lateinit var staticLayoutCheckMark18: StaticLayout
    private lateinit var staticLayoutCheckMark18Description: StaticLayout
    lateinit var ageRestrictedContent18: TextView
    lateinit var ageRestrictedContent18Description: TextView
    /**
     * Paired with checkBoxContent: each click listener clears the other box when ticking its own,
     * so a click never leaves both ticked.
     */
    lateinit var checkBox18Content: SimpleCheckBox
    private lateinit var checkBoxContent: SimpleCheckBox
    private lateinit var staticLayoutCheckMark: StaticLayout
    private lateinit var checkMark18Description: TextView
    private lateinit var checkMark18Text: TextView
    lateinit var ageRestrictedContent: TextView
    lateinit var ageRestrictedContentDescription: TextView
    private lateinit var checkMarkText: TextView
    private lateinit var staticLayout18: StaticLayout
    private lateinit var staticLayout18Description: StaticLayout
    private lateinit var staticLayout: StaticLayout
    private lateinit var staticLayoutDescription: StaticLayout

    /**
     * Fixed sizes computed once when the view is built; onMeasure hands many of them to the
     * children, and the Rect getters and the height sum reuse them, so changing one shifts every
     * row stacked below it.
     */
    private val groupImageViewWidth = dipToPxInt(50)
    private val groupImageViewHeight = dipToPxInt(50)
    private val editPhotoTextViewWidth = dipToPxInt(50)
    private val editPhotoTextViewHeight = dipToPxInt(50)
    private val groupNameTextViewWidth = dipToPxInt(150)
    private val groupNameTextViewHeight = dipToPxInt(150)
    private val groupNameEditTextWidth = dipToPxInt(250)
    private val groupNameEditTextHeight = dipToPxInt(55)
    private val descriptionTextInputLayoutWidth = dipToPxInt(200)
    private val descriptionTextInputLayoutHeight = dipToPxInt(75)
    private val linkTitleViewWidth = dipToPxInt(200)
    private val linkTitleViewHeight = dipToPxInt(15)
    private val publicCheckBoxWidth = dipToPxInt(500)
    private val publicCheckBoxHeight = dipToPxInt(42)
    private val publicTextViewWidth = dipToPxInt(200)
    /**
     * A var because publicTextViewRect overwrites it with the label's real line height on each
     * layout, and the next onMeasure passes that value on.
     */
    private var publicTextViewHeight = dipToPxInt(42)
    private val dividerViewWidth = dipToPxInt(500)
    /**
     * A Float from dipToPx, unlike its neighbours; the divider's measure, its Rect and the height
     * sum all truncate it with toInt, dropping any fraction.
     */
    private val dividerViewHeight = dipToPx(0.5f)
    private val privateCheckBoxWidth = dipToPxInt(500)
    private val privateCheckBoxHeight = dipToPxInt(42)
    /**
     * Like publicTextViewHeight, rewritten by privateTextViewRect during layout and read by the
     * next onMeasure.
     */
    private var privateTextViewHeight = dipToPxInt(42)
    private val privateTextViewWidth = dipToPxInt(200)
    private val infoTextViewWidth = dipToPxInt(500)
    private val infoTextViewHeight = dipToPxInt(80)
    private val linkTextViewWidth = dipToPxInt(20)
    private val linkTextViewHeight = dipToPxInt(50)
    private val linkEditTextWidth = dipToPxInt(500)
    private val linkEditTextHeight = dipToPxInt(60)
    private val linkInfoTextViewWidth = dipToPxInt(92)
    private val linkInfoTextViewHeight = dipToPxInt(56)
    /**
     * One side length for both SimpleCheckBoxes; it sizes them in onMeasure, places them and their
     * texts in onLayout, and feeds the last two rows of the height sum.
     */
    private val checkBoxesSize = dipToPxInt(32)

    /**
     * Creation order is also the order of addView, which sets drawing order: later children draw
     * over earlier ones, so the "@" view, added after linkEditText, shows on top of the field's
     * left padding. The two checkbox listeners refer to each other's fields, which works because
     * they only run on click, after init has created both.
     */
    init {
        this.setBackgroundColor(Color.WHITE)
        createGroupImageView()
        createEditPhotoTextView()
        createGroupNameTextView()
        createGroupNameEditText()
        createDescriptionTextInputLayout()
        createLinkTitleView()
        createPublicTextView()
        createPublicCheckBox()
        createDividerView()
        createPrivateTextView()
        createPrivateCheckBox()
        createInfoTextView()
        createLinkEditText()
        createLinkTextView()
        createLinkInfoTextView()
        createAgeRestrictedContent18()
        createAgeRestrictedContent18Description()
        createAgeRestrictedContent()
        createAgeRestrictedContentDescription()
        createCheckBox18Content()
        createCheckMark18Text()
        createCheckMark18Description()
        createCheckBoxContent()
        createCheckMarkText()
    }

    /**
     * Bold title of the second age block, placed in onLayout below the 18+ description; its bounds
     * come from staticLayout, built from this view's paint in onMeasure.
     */
    private fun createAgeRestrictedContent() {
        ageRestrictedContent = TextView(context)
        ageRestrictedContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        ageRestrictedContent.text = context.getString(R.string.age_restricted_content)
        ageRestrictedContent.typeface = Typeface.DEFAULT_BOLD
        ageRestrictedContent.setTextColor(ContextCompat.getColor(context, R.color.ig_input_text_black_color))
        addView(ageRestrictedContent)
    }

    /**
     * Bold title at the top of the age section; onMeasure wraps its text into staticLayout18 and
     * onLayout sets its bounds from that layout.
     */
    private fun createAgeRestrictedContent18() {
        ageRestrictedContent18 = TextView(context)
        ageRestrictedContent18.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        ageRestrictedContent18.text = context.getString(R.string.age_restricted_content_18)
        ageRestrictedContent18.typeface = Typeface.DEFAULT_BOLD
        ageRestrictedContent18.setTextColor(ContextCompat.getColor(context, R.color.ig_input_text_black_color))
        addView(ageRestrictedContent18)
    }

    /**
     * Regular-weight body under the 18+ title, sized through staticLayout18Description and placed
     * 12 dp below the title.
     */
    private fun createAgeRestrictedContent18Description() {
        ageRestrictedContent18Description = TextView(context)
        ageRestrictedContent18Description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        ageRestrictedContent18Description.text = context.getString(R.string.age_restricted_content_18_description)
        ageRestrictedContent18Description.setTextColor(ContextCompat.getColor(context, R.color.ig_input_text_black_color))
        addView(ageRestrictedContent18Description)
    }

    /**
     * Body under the second title, sized through staticLayoutDescription and placed 12 dp below
     * it.
     */
    private fun createAgeRestrictedContentDescription() {
        ageRestrictedContentDescription = TextView(context)
        ageRestrictedContentDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        ageRestrictedContentDescription.text = context.getString(R.string.age_restricted_content_description)
        ageRestrictedContentDescription.setTextColor(ContextCompat.getColor(context, R.color.ig_input_text_black_color))
        addView(ageRestrictedContentDescription)
    }

    /**
     * First checkbox row; it starts unticked while checkBoxContent starts ticked, so exactly one
     * row is selected at first.
     */
    private fun createCheckBox18Content() {
        checkBox18Content = SimpleCheckBox(context)
        val drawableCache = DrawableCache
        checkBox18Content.checkBoxChecked = drawableCache.loadBitmap(R.drawable.ic_baseline_check_box_24)
        checkBox18Content.checkBoxUnChecked = drawableCache.loadBitmap(R.drawable.ic_baseline_check_box_outline_unchecked)
        checkBox18Content.widthHeight = checkBoxesSize
        checkBox18Content.isChecked = false
        checkBox18Content.setOnClickListener {
            // Ticking this box unticks the other first: with this box off and the other on, a
            // click turns the other off and then this one on. Clicking it while it is on just
            // turns it off and leaves the other as it is, so both can end up off.
            if (!checkBox18Content.isChecked && checkBoxContent.isChecked) {
                checkBoxContent.isChecked = false
            }
            checkBox18Content.isChecked = !checkBox18Content.isChecked
        }
        addView(checkBox18Content)
    }

    /**
     * Second checkbox row, mirroring createCheckBox18Content; its box starts ticked, and onLayout
     * centres this box on its text instead of centring the text on the box.
     */
    private fun createCheckBoxContent() {
        checkBoxContent = SimpleCheckBox(context)
        val drawableCache = DrawableCache
        checkBoxContent.checkBoxChecked = drawableCache.loadBitmap(R.drawable.ic_baseline_check_box_24)
        checkBoxContent.checkBoxUnChecked = drawableCache.loadBitmap(R.drawable.ic_baseline_check_box_outline_unchecked)
        checkBoxContent.widthHeight = checkBoxesSize
        checkBoxContent.isChecked = true
        checkBoxContent.setOnClickListener {
            // Same rule as the 18+ box: ticking this one clears the other, while unticking it
            // leaves the other unchanged.
            if (!checkBoxContent.isChecked && checkBox18Content.isChecked) {
                checkBox18Content.isChecked = false
            }
            checkBoxContent.isChecked = !checkBoxContent.isChecked
        }
        addView(checkBoxContent)
    }

    /**
     * Body text under the 18+ checkbox title, laid out directly below it with no gap and at the
     * same left edge.
     */
    private fun createCheckMark18Description() {
        checkMark18Description = TextView(context)
        checkMark18Description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        checkMark18Description.text = context.getString(R.string.age_restricted_content_checkbox_description)
        checkMark18Description.setTextColor(ContextCompat.getColor(context, R.color.ig_input_text_black_color))
        addView(checkMark18Description)
    }

    /**
     * Title beside the 18+ checkbox; it shows the same string as ageRestrictedContent18 and is
     * vertically centred on the box.
     */
    private fun createCheckMark18Text() {
        checkMark18Text = TextView(context)
        checkMark18Text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        checkMark18Text.setTextColor(ContextCompat.getColor(context, R.color.ig_input_text_black_color))
        checkMark18Text.text = context?.getString(R.string.age_restricted_content_18)
        checkMark18Text.setTypeface(Typeface.DEFAULT_BOLD)
        addView(checkMark18Text)
    }

    /**
     * Title beside the second checkbox; onLayout uses its wrapped height to centre the box on it.
     */
    private fun createCheckMarkText() {
        checkMarkText = TextView(context)
        checkMarkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        checkMarkText.setTextColor(ContextCompat.getColor(context, R.color.ig_input_text_black_color))
        checkMarkText.text = context?.getString(R.string.check_mark_text)
        checkMarkText.setTypeface(Typeface.DEFAULT_BOLD)
        addView(checkMarkText)
    }

    /**
     * The description is a plain multi-line EditText at a fixed height under the photo; maxLines
     * caps it at ten lines, and the touch listener below keeps a parent from taking its drags.
     */
    private fun createDescriptionTextInputLayout() {
        descriptionTextInputLayout = EditText(context)
        descriptionTextInputLayout.hint = context.getString(R.string.ig_description_hint_upper_case_text)
        descriptionTextInputLayout.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        descriptionTextInputLayout.setHintTextColor(ContextCompat.getColor(context, R.color.group_chat_hint_color))
        descriptionTextInputLayout.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        descriptionTextInputLayout.maxLines = 10
        descriptionTextInputLayout.setSingleLine(false)
        descriptionTextInputLayout.bringToFront()
        // ColorStateList takes the first state set that matches, so a focused field gets
        // app_main_color and every other state falls through to gray; the states and colors arrays
        // must keep the same length and order.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_active),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_enabled)
        )
        val colors = intArrayOf(
            ContextCompat.getColor(context, R.color.app_main_color),
            ContextCompat.getColor(context, R.color.color_gray),
            ContextCompat.getColor(context, R.color.color_gray),
            ContextCompat.getColor(context, R.color.color_gray)
        )
        // While a finger is down, the parent is asked not to intercept, so drags move the
        // description's own text rather than the parent; the request is dropped on ACTION_UP.
        // Returning false lets the EditText still handle every event itself.
        descriptionTextInputLayout.setOnTouchListener { view, event ->
            // let the multi-line field scroll instead of its parent
            view.parent.requestDisallowInterceptTouchEvent(true)
            // Masking strips pointer-index bits from the action before it is compared with
            // ACTION_UP.
            if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                view.parent.requestDisallowInterceptTouchEvent(false)
            }
            false
        }
        val myList = ColorStateList(states, colors)
        // backgroundTintList exists from API 21; on older devices the field keeps its default
        // tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) descriptionTextInputLayout.backgroundTintList = myList
        addView(descriptionTextInputLayout)
    }


    /**
     * Gray line between the public and private rows; its height comes from dividerViewHeight.
     */
    private fun createDividerView() {
        dividerView = View(context)
        dividerView.setBackgroundColor(Color.GRAY)
        addView(dividerView)
    }

    /**
     * Has an id but no text here and starts invisible; it is still measured and laid out each pass
     * at x 0, overlapping the photo's area.
     */
    private fun createEditPhotoTextView() {
        editPhotoTextView = TextView(context)
        editPhotoTextView.id = R.id.edit_photo
        editPhotoTextView.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        editPhotoTextView.typeface = Typeface.DEFAULT_BOLD
        editPhotoTextView.visibility = View.INVISIBLE
        addView(editPhotoTextView)
    }

    /**
     * Default avatar, scaled down if needed to fit inside the fixed square that onMeasure gives it
     * with EXACTLY specs.
     */
    private fun createGroupImageView() {
        groupImageView = ImageView(context)
        groupImageView.id = R.id.group_image
        groupImageView.setImageResource(R.drawable.ic_group_avatar_2)
        groupImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        groupImageView.adjustViewBounds = true
        addView(groupImageView)
    }

    /**
     * Name field, invisible from the start; onLayout still places it 10 dp right of the photo,
     * centred on it vertically.
     */
    private fun createGroupNameEditText() {
        groupNameEditText = EditText(context)
        groupNameEditText.id = R.id.group_name_edit
        groupNameEditText.hint = context.getString(R.string.enter_channel_name)
        groupNameEditText.setLines(1)
        groupNameEditText.maxWidth = 50
        groupNameEditText.maxLines = 1
        groupNameEditText.setSingleLine(true)
        // Plain text with keyboard suggestions turned off and no multi-line flag.
        groupNameEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        groupNameEditText.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        groupNameEditText.setHintTextColor(ContextCompat.getColor(context, R.color.group_chat_hint_color))
        groupNameEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        groupNameEditText.requestFocus()
        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_active),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_enabled)
        )
        val colors = intArrayOf(
            ContextCompat.getColor(context, R.color.app_main_color),
            ContextCompat.getColor(context, R.color.color_gray),
            ContextCompat.getColor(context, R.color.color_gray),
            ContextCompat.getColor(context, R.color.color_gray)
        )
        val myList = ColorStateList(states, colors)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) groupNameEditText.backgroundTintList = myList
        groupNameEditText.visibility = View.INVISIBLE
        addView(groupNameEditText)
    }

    /**
     * Holds no text here; placed at the left edge in a fixed 150 dp box.
     */
    private fun createGroupNameTextView() {
        groupNameTextView = TextView(context)
        groupNameTextView.id = R.id.group_name
        groupNameTextView.maxWidth = 50
        groupNameTextView.maxLines = 2
        groupNameTextView.text = ""
        groupNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        addView(groupNameTextView)
    }

    /**
     * Note under the private row; onLayout gives it a fixed 80 dp height starting 4 dp below the
     * private checkbox, and the link field starts at its bottom.
     */
    private fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        infoTextView.text = context.getString(R.string.ig_public_channels_can_be_subscribe_to_them_text)
        addView(infoTextView)
    }


    @Suppress("SameParameterValue")
    private fun createInputLayout(val_text: String, hintText: String): ZTextInputLayout {
        val inputLayout = ZTextInputLayout(context)
        inputLayout.isChangeUiIntoEditMode = true
        inputLayout.hint = hintText
        inputLayout.text = val_text
        inputLayout.editText?.setHintTextColor(ContextCompat.getColor(context, R.color.ig_hint_color))
        inputLayout.textView?.setTextColor(ContextCompat.getColor(context, R.color.ig_hint_color))
        inputLayout.editText?.setTextColor(ContextCompat.getColor(context, R.color.ig_input_text_black_color))

        return inputLayout
    }


    /**
     * Link field with an "@" drawn over its start by linkTextView; the two padding steps below
     * make room for that symbol.
     */
    private fun createLinkEditText() {
        linkEditText = EditText(context)

        linkEditText.hint = context.getString(R.string.ig_link_hint_text)
        linkEditText.setLines(1)
        linkEditText.maxWidth = 50
        linkEditText.maxLines = 1
        // Clears the default left padding so that the later step sets an exact indent.
        linkEditText.setPadding(0, linkEditText.paddingTop, linkEditText.paddingRight, linkEditText.paddingBottom)
        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_active),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_enabled)
        )
        val colors = intArrayOf(
            ContextCompat.getColor(context, R.color.app_main_color),
            ContextCompat.getColor(context, R.color.color_gray),
            ContextCompat.getColor(context, R.color.color_gray),
            ContextCompat.getColor(context, R.color.color_gray)
        )
        val myList = ColorStateList(states, colors)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) linkEditText.backgroundTintList = myList
        linkEditText.setSingleLine(true)
        linkEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        linkEditText.setHintTextColor(ContextCompat.getColor(context, R.color.group_chat_hint_color))
        linkEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // Left padding becomes 0 + linkTextViewWidth + 2 dp, so with linkTextViewWidth at 20 dp
        // the typed text starts 22 dp inside the field. As the field itself starts at 14 dp, text
        // begins about 36 dp from the edge, just past the "@" placed at 17 dp.
        linkEditText.setPadding(linkEditText.paddingLeft + linkTextViewWidth + dipToPxInt(2), linkEditText.paddingTop, linkEditText.paddingRight, linkEditText.paddingBottom)
        addView(linkEditText)
    }

    /**
     * Note under the link field; onMeasure wraps it into linkInfoStaticLayout, whose height also
     * sets this view's Rect and its share of the total height.
     */
    private fun createLinkInfoTextView() {
        linkInfoTextView = TextView(context)
        linkInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        linkInfoTextView.text = context.getString(R.string.ig_unique_channel_url)
        addView(linkInfoTextView)
    }

    /**
     * Fixed "@" prefix, laid out over the left padding of linkEditText.
     */
    private fun createLinkTextView() {
        linkTextView = TextView(context)
        linkTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        linkTextView.text = "@"
        linkTextView.setTextColor(ContextCompat.getColor(context, R.color.ig_input_text_black_color))
        addView(linkTextView)
    }

    /**
     * Starts GONE, yet onLayout still calls layout() on it with a 15 dp tall Rect, and the public
     * row's top is read from its bottom, so the rows below keep that space even though the title
     * is not drawn.
     */
    private fun createLinkTitleView() {
        linkTitleView = TextView(context)
        linkTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        linkTitleView.text = context.getString(R.string.ig_link_hint_text)
        linkTitleView.visibility = View.GONE
        addView(linkTitleView)
    }

    /**
     * A CheckBox with no text, no button drawable and no background; the check image is its end
     * compound drawable, and since the box is stretched across the row, the image sits at the
     * row's end while privateTextView, a separate view, shows the label.
     */
    private fun createPrivateCheckBox() {
        privateCheckBox = CheckBox(context)
        privateCheckBox.text = ""
        privateCheckBox.buttonDrawable = null
        // setCompoundDrawablesRelativeWithIntrinsicBounds needs API 17, so older devices show this
        // box with no image at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            privateCheckBox.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ig_checkbox_background, 0)
        }
        privateCheckBox.background = null
        addView(privateCheckBox)
    }

    private fun createPrivateTextView() {
        privateTextView = TextView(context)
        privateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        privateTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        privateTextView.text = context.getString(R.string.ig_private_text)
        addView(privateTextView)
    }

    /**
     * Same as the private box but starts ticked, so the public option is selected at first.
     */
    private fun createPublicCheckBox() {
        publicCheckBox = CheckBox(context)
        publicCheckBox.text = ""
        publicCheckBox.isChecked = true

        publicCheckBox.buttonDrawable = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            publicCheckBox.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ig_checkbox_background, 0)
        }
        publicCheckBox.background = null
        addView(publicCheckBox)
    }

    /**
     * Label of the public row; its height is recomputed from its line count in publicTextViewRect.
     */
    private fun createPublicTextView() {
        publicTextView = TextView(context)
        publicTextView.text = context.getString(R.string.ig_public_text)
        publicTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        publicTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        addView(publicTextView)
    }

    /**
     * Wraps the whole text to width with normal alignment; callers read only the layout's height
     * and width, and that width is the one passed in, not the width of the longest line.
     * StaticLayout throws on a negative width, so each caller's margin subtraction must stay below
     * the measured width.
     */
    private fun createStaticLayout(textPaint: TextPaint, text: String, width: Int): StaticLayout {
        // From API 29 the Builder is used; its default includePad is true while the constructor
        // below passes false, so line heights can differ slightly between the two branches.
        val staticLayout: StaticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build()
        } else {
            // Line spacing of 1.0 times plus 0 extra, with no font padding.
            StaticLayout(text, 0, text.length, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
        return staticLayout
    }

    /**
     * Sits 2 dp under the photo and runs from 14 dp to 16 dp short of the right edge: 30 dp of
     * margin in all, matching the widh minus 30 dp that onMeasure gives it.
     */
    private val descriptionTextInputLayoutRect: Rect
        get() {
            val rect = Rect()
            rect.left = dipToPxInt(14)
            rect.top = groupImageView.bottom + dipToPxInt(2)
            rect.right = width - dipToPxInt(16)
            rect.bottom = rect.top + descriptionTextInputLayoutHeight
            return rect
        }

    /**
     * Starts 2 dp under the public checkbox, so publicCheckBox must already be placed in this
     * pass.
     */
    private val dividerViewRect: Rect
        get() {
            val rect = Rect()
            rect.left = dipToPxInt(16)
            rect.top = publicCheckBox.bottom + dipToPxInt(2)
            rect.right = width - dipToPxInt(16)
            rect.bottom = (rect.top + dividerViewHeight).toInt()
            return rect
        }

    /**
     * Fixed 50 dp square at x 0, 16 dp from the top; it depends on no other view.
     */
    private val editPhotoTextViewRect: Rect
        get() {
            val rect = Rect()
            rect.left = 0
            rect.top = dipToPxInt(16)
            rect.right = rect.left + editPhotoTextViewWidth
            rect.bottom = rect.top + editPhotoTextViewHeight
            return rect
        }


    /**
     * Uses groupImageView's current width and height, which super.onLayout has just set from the
     * measured 50 dp square; without that earlier call, the first pass would see 0.
     */
    private val groupImageViewRect: Rect
        get() {
            val rect = Rect()
            rect.left = dipToPxInt(16)
            rect.top = dipToPxInt(16)
            rect.right = rect.left + groupImageView.width
            rect.bottom = rect.top + groupImageView.height
            return rect
        }

    /**
     * Starts 10 dp right of the photo's right edge with a fixed width, so groupImageView must be
     * placed first.
     */
    private val groupNameEditTextRect: Rect
        get() {
            val rect = Rect()
            rect.left = dipToPxInt(10) + groupImageView.right
            // rect.top is still 0 here, so this is the photo top plus half the photo height minus
            // half the field height: with 16, 50 and 55 dp, that is 16 + 25 − 27, about 14 dp,
            // centring the field on the photo.
            rect.top = groupImageView.top + groupImageViewHeight / 2 - (rect.top + groupNameEditTextHeight) / 2
            rect.right = rect.left + groupNameEditTextWidth
            rect.bottom = rect.top + groupNameEditTextHeight
            return rect
        }

    /**
     * Fixed 150 dp square at x 0, 16 dp down, like the edit-photo box.
     */
    private val groupNameTextViewRect: Rect
        get() {
            val rect = Rect()
            rect.left = 0
            rect.top = dipToPxInt(16)
            rect.right = rect.left + groupNameTextViewWidth
            rect.bottom = rect.top + groupNameTextViewHeight
            return rect
        }

    /**
     * Fixed 80 dp tall, 4 dp below the private checkbox, between 16 dp margins.
     */
    private val infoTextViewRect: Rect
        get() {
            val rect = Rect()
            rect.left = dipToPxInt(16)
            rect.top = privateCheckBox.bottom + dipToPxInt(4)
            rect.right = width - dipToPxInt(16)
            rect.bottom = rect.top + infoTextViewHeight
            return rect
        }

    /**
     * Starts right at the info text's bottom and runs from 14 dp to 16 dp short of the right edge.
     */
    private val linkEditTextRect: Rect
        get() {
            val rect = Rect()
            rect.left = dipToPxInt(14)
            rect.top = infoTextView.bottom
            rect.right = width - dipToPxInt(16)
            rect.bottom = rect.top + linkEditTextHeight
            return rect
        }

    /**
     * Sits 8 dp under the "@" view and is as tall as the wrapped note from the last onMeasure.
     */
    private val linkInfoTextViewRect: Rect
        get() {
            val rect = Rect()
            rect.left = dipToPxInt(16)
            rect.top = linkTextView.bottom + dipToPxInt(8)
            rect.right = width - dipToPxInt(16)
            rect.bottom = rect.top + linkInfoStaticLayout.height
            return rect
        }

    /**
     * Both this view and linkEditText start from the info text's bottom; this one is pushed down
     * by the field's bottom padding. Its box reaches to the right margin, though only the short
     * "@" is drawn at its left.
     */
    private val linkTextViewRect: Rect
        get() {
            val rect = Rect()
            rect.left = dipToPxInt(17)
            rect.top = infoTextView.bottom + linkEditText.paddingBottom
            rect.right = width - dipToPxInt(16)
            rect.bottom = rect.top + linkTextViewHeight
            return rect
        }

    /**
     * Directly under the description field.
     */
    private val linkTitleViewRect: Rect
        get() {
            val rect = Rect()
            rect.left = dipToPxInt(16)
            rect.top = descriptionTextInputLayout.bottom
            rect.right = width - dipToPxInt(16)
            rect.bottom = rect.top + linkTitleViewHeight
            return rect
        }

    /**
     * Shares its left edge with privateTextView, so that label must be placed before this box,
     * which then spans the row over the label to the right margin.
     */
    private val privateCheckBoxRect: Rect
        get() {
            val rect = Rect()
            rect.left = privateTextView.left
            rect.top = dividerView.bottom + dipToPxInt(2)
            rect.right = width - dipToPxInt(16)
            rect.bottom = rect.top + privateCheckBoxHeight
            return rect
        }

    /**
     * Besides building the Rect, it stores lineCount × lineHeight in privateTextViewHeight, a side
     * effect that the next onMeasure reads.
     */
    private val privateTextViewRect: Rect
        get() {
            val lineCount = privateTextView.lineCount
            privateTextViewHeight = lineCount * privateTextView.lineHeight
            val rect = Rect()
            rect.left = dipToPxInt(16)
            // Centres the label on the checkbox row: if the row is 126 px and one line is 64 px,
            // the label starts (126 − 64) / 2 = 31 px below the row top. If the TextView has no
            // text layout yet, lineCount is 0, so the height is 0 and the label sits at the row's
            // middle.
            rect.top = dividerView.bottom + dipToPxInt(2) + (privateCheckBoxHeight - privateTextViewHeight) / 2
            rect.right = rect.left + privateTextViewWidth
            rect.bottom = rect.top + privateTextViewHeight
            return rect
        }

    /**
     * Same left edge as publicTextView and 4 dp under the hidden link title, so it is placed after
     * publicTextView.
     */
    private val publicCheckBoxRect: Rect
        get() {
            val rect = Rect()
            rect.left = publicTextView.left
            rect.top = linkTitleView.bottom + dipToPxInt(4)
            rect.right = width - dipToPxInt(16)
            rect.bottom = rect.top + publicCheckBoxHeight
            return rect
        }

    /**
     * Same side effect and centring as privateTextViewRect, for the public row.
     */
    private val publicTextViewRect: Rect
        get() {
            val lineCount = publicTextView.lineCount
            publicTextViewHeight = lineCount * publicTextView.lineHeight
            val rect = Rect()
            rect.left = dipToPxInt(16)
            rect.top = linkTitleView.bottom + dipToPxInt(4) + (publicCheckBoxHeight - publicTextViewHeight) / 2
            rect.right = rect.left + publicTextViewWidth
            rect.bottom = rect.top + publicTextViewHeight
            return rect
        }

    /**
     * Every mode, and any other value, returns the spec's size, so the offered size is taken
     * whether it is exact, a maximum or unbound.
     */
    private fun resolveDefaultSize(measureSpec: Int): Int {
        return when (MeasureSpec.getMode(measureSpec)) {
            MeasureSpec.AT_MOST -> MeasureSpec.getSize(measureSpec)
            MeasureSpec.UNSPECIFIED -> MeasureSpec.getSize(measureSpec)
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(measureSpec)
            else -> MeasureSpec.getSize(measureSpec)
        }
    }

    /**
     * Runs after onMeasure has filled the StaticLayout fields; children are placed top to bottom
     * in a fixed order because most Rect getters read the bounds of a view placed just before.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // FrameLayout first lays out every child that is not GONE at its measured size; those
        // positions are overwritten below, but groupImageViewRect relies on the size this pass
        // sets.
        super.onLayout(changed, left, top, right, bottom)
        // Photo first, since the name field and the description are positioned relative to it.
        var rect = groupImageViewRect
        groupImageView.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = editPhotoTextViewRect
        editPhotoTextView.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = groupNameTextViewRect
        groupNameTextView.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = groupNameEditTextRect
        groupNameEditText.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = descriptionTextInputLayoutRect
        descriptionTextInputLayout.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = linkTitleViewRect
        linkTitleView.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = publicTextViewRect
        publicTextView.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = publicCheckBoxRect
        publicCheckBox.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = dividerViewRect
        dividerView.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = privateTextViewRect
        privateTextView.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = privateCheckBoxRect
        privateCheckBox.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = infoTextViewRect
        infoTextView.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = linkTextViewRect
        linkTextView.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = linkEditTextRect
        linkEditText.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = linkInfoTextViewRect
        linkInfoTextView.layout(rect.left, rect.top, rect.right, rect.bottom)

        //Add for  18+ Content
        val top18 = rect.bottom + dipToPxInt(12)
        // rect still holds the link note's bounds, so the age section begins 12 dp below it; each
        // block is as tall as its StaticLayout and as wide as its wrap width, widh minus 32 dp,
        // from x 18 dp.
        val bottom18 = top18 + staticLayout18.height
        ageRestrictedContent18.layout(dipToPxInt(18), top18, dipToPxInt(18) + staticLayout18.width, bottom18)

        val top18Description = bottom18 + dipToPxInt(12)
        val bottom18Description = top18Description + staticLayout18Description.height
        ageRestrictedContent18Description.layout(dipToPxInt(18), top18Description, dipToPxInt(18) + staticLayout18Description.width, bottom18Description)

        //Add for Everyone
        val top = bottom18Description + dipToPxInt(12)
        // Second block, with the same 12 dp spacing below the 18+ description.
        val bottom = top + staticLayout.height
        ageRestrictedContent.layout(dipToPxInt(18), top, dipToPxInt(18) + staticLayout.width, bottom)

        val topDescription = bottom + dipToPxInt(12)
        val bottomDescription = topDescription + staticLayoutDescription.height
        ageRestrictedContentDescription.layout(dipToPxInt(18), topDescription, dipToPxInt(18) + staticLayoutDescription.width, bottomDescription)

        //Add check box 18+

        val leftPoint = dipToPxInt(14)

        // The 18+ box is a square of checkBoxesSize at x 14 dp, 12 dp under the last description.
        val topCheckBox18Content = bottomDescription + dipToPxInt(12)
        val rightPL = leftPoint + checkBoxesSize
        val bottomCheckBox18Content = checkBoxesSize + topCheckBox18Content
        checkBox18Content.layout(leftPoint, topCheckBox18Content, rightPL, bottomCheckBox18Content)

        // Centres the title on the box: with a 96 px box and a 48 px title, the title starts 24 px
        // below the box top; a title taller than the box gets a negative offset and starts above
        // the box.
        val topCheckMark18Text = topCheckBox18Content + (checkBoxesSize - staticLayoutCheckMark18.height) / 2
        // The text column starts at the box size plus two 14 dp insets, 60 dp; its width is the
        // wrap width widh − 114 dp from onMeasure.
        val checkBox18ContentRightPoint = checkBoxesSize + leftPoint + leftPoint
        val checkBox18ContentBottomPoint = staticLayoutCheckMark18.height + topCheckMark18Text
        checkMark18Text.layout(checkBox18ContentRightPoint, topCheckMark18Text, staticLayoutCheckMark18.width + checkBox18ContentRightPoint, checkBox18ContentBottomPoint)

        // The description follows the title with no gap.
        val topCheckMark18Description = topCheckMark18Text + staticLayoutCheckMark18.height
        val bottomCheckMark18Description = topCheckMark18Description + staticLayoutCheckMark18Description.height
        checkMark18Description.layout(checkBox18ContentRightPoint, topCheckMark18Description, staticLayoutCheckMark18Description.width + checkBox18ContentRightPoint, bottomCheckMark18Description)

        //Check box everyone
        val topCheckBoxContent = bottomCheckMark18Description + dipToPxInt(12)
        // Box right edge; the box's top is set only after the text is placed, because in this row
        // the box is centred on the text.
        val rbRight = leftPoint + checkBoxesSize

        val leftCheckMarkText = checkBoxesSize + leftPoint + leftPoint
        // The text row starts 12 dp under the 18+ checkbox description.
        val topCheckMarkText = topCheckBoxContent
        checkMarkText.layout(leftCheckMarkText, topCheckMarkText, staticLayoutCheckMark.width + leftCheckMarkText, staticLayoutCheckMark.height + topCheckMarkText)

        val bb = staticLayoutCheckMark.height
        // Reverse of the 18+ row: with a 150 px text and a 96 px box, the box starts (150 − 96) /
        // 2 = 27 px below the text top; a text shorter than the box puts the box above the text's
        // top.
        val topPoint = topCheckMarkText + (bb - checkBoxesSize) / 2
        checkBoxContent.layout(leftPoint, topPoint, rbRight, checkBoxesSize + topPoint)


    }

    /**
     * Width is taken straight from the parent's spec; height is not, but is summed below from the
     * same sizes and gaps that onLayout uses, so the two must change together.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widh = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)
        groupImageView.measure(MeasureSpec.makeMeasureSpec(groupImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(groupImageViewHeight, MeasureSpec.EXACTLY))
        editPhotoTextView.measure(editPhotoTextViewWidth, editPhotoTextViewHeight)
        groupNameTextView.measure(groupNameTextViewWidth, groupNameTextViewHeight)
        groupNameEditText.measure(groupNameEditTextWidth, groupNameEditTextHeight)
        // Exactly widh minus 30 dp wide, matching the 14 dp and 16 dp margins of
        // descriptionTextInputLayoutRect.
        descriptionTextInputLayout.measure(MeasureSpec.makeMeasureSpec(widh - dipToPxInt(30), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(descriptionTextInputLayoutHeight, MeasureSpec.EXACTLY))
        linkTitleView.measure(linkTitleViewWidth, linkTitleViewHeight)
        publicTextView.measure(publicTextViewWidth, publicTextViewHeight)
        publicCheckBox.measure(widh, publicCheckBoxHeight)
        dividerView.measure(widh, dividerViewHeight.toInt())
        privateTextView.measure(privateTextViewWidth, privateTextViewHeight)
        privateCheckBox.measure(widh, privateCheckBoxHeight)
        // At most widh − 61 dp wide; in layout its height is the fixed 80 dp of infoTextViewRect.
        infoTextView.measure(MeasureSpec.makeMeasureSpec(widh - dipToPxInt(61), MeasureSpec.AT_MOST), infoTextViewHeight)
        linkEditText.measure(linkEditTextWidth, linkEditTextHeight)
        linkTextView.measure(linkTextViewWidth, linkTextViewHeight)
        var textPaint = linkInfoTextView.paint
        // Wrapped with the TextView's own paint so the line breaks and height match what the view
        // draws; the height feeds linkInfoTextViewRect and the total.
        linkInfoStaticLayout = createStaticLayout(textPaint, linkInfoTextView.text.toString(), widh - dipToPxInt(61))
        linkInfoTextView.measure(MeasureSpec.makeMeasureSpec(widh - dipToPxInt(61), MeasureSpec.AT_MOST), linkInfoStaticLayout.height)


        //Measure for 18+ Content
        textPaint = ageRestrictedContent18.paint
        // The four age texts wrap to widh − 32 dp, which is also the width onLayout gives them,
        // starting at x 18 dp.
        staticLayout18 = createStaticLayout(textPaint, ageRestrictedContent18.text?.toString() ?: "", widh - dipToPxInt(32))
        ageRestrictedContent18.measure(MeasureSpec.makeMeasureSpec(staticLayout18.width, MeasureSpec.AT_MOST), staticLayout18.height)

        textPaint = ageRestrictedContent18Description.paint
        staticLayout18Description = createStaticLayout(textPaint, ageRestrictedContent18Description.text?.toString() ?: "", widh - dipToPxInt(32))
        ageRestrictedContent18Description.measure(MeasureSpec.makeMeasureSpec(staticLayout18Description.width, MeasureSpec.AT_MOST), staticLayout18Description.height)


        //Measure for Everyone
        textPaint = ageRestrictedContent.paint
        staticLayout = createStaticLayout(textPaint, ageRestrictedContent.text?.toString() ?: "", widh - dipToPxInt(32))
        ageRestrictedContent.measure(MeasureSpec.makeMeasureSpec(staticLayout.width, MeasureSpec.AT_MOST), staticLayout.height)

        textPaint = ageRestrictedContentDescription.paint
        staticLayoutDescription = createStaticLayout(textPaint, ageRestrictedContentDescription.text?.toString() ?: "", widh - dipToPxInt(32))
        ageRestrictedContentDescription.measure(MeasureSpec.makeMeasureSpec(staticLayoutDescription.width, MeasureSpec.AT_MOST), staticLayoutDescription.height)


        //Measure for checkbox 18+
        checkBox18Content.measure(checkBoxesSize, checkBoxesSize)

        var textPaintMark = checkMark18Text.paint
        // Checkbox texts wrap to widh − 96 dp − 18 dp, narrower than the blocks above because they
        // start at 60 dp beside the boxes.
        staticLayoutCheckMark18 = createStaticLayout(textPaintMark, checkMark18Text.text?.toString() ?: "", widh - dipToPxInt(96) - dipToPxInt(18))
        checkMark18Text.measure(MeasureSpec.makeMeasureSpec(staticLayoutCheckMark18.width, MeasureSpec.AT_MOST), staticLayoutCheckMark18.height)

        textPaintMark = checkMark18Description.paint
        staticLayoutCheckMark18Description = createStaticLayout(textPaintMark, checkMark18Description.text?.toString() ?: "", widh - dipToPxInt(96) - dipToPxInt(18))
        checkMark18Description.measure(MeasureSpec.makeMeasureSpec(staticLayoutCheckMark18Description.width, MeasureSpec.AT_MOST), staticLayoutCheckMark18Description.height)

        //Measure for checkbox everyone
        checkBoxContent.measure(checkBoxesSize, checkBoxesSize)

        textPaintMark = checkMarkText.paint
        staticLayoutCheckMark = createStaticLayout(textPaintMark, checkMarkText.text?.toString() ?: "", widh - dipToPxInt(96) - dipToPxInt(18))
        checkMarkText.measure(MeasureSpec.makeMeasureSpec(staticLayoutCheckMark.width, MeasureSpec.AT_MOST), staticLayoutCheckMark.height)

        // The height is the stack onLayout builds, whatever height the parent offered: the form's
        // rows down to the "@" view and the 8 dp under it, then every text block below.
        var h = dipToPxInt(16) + groupImageViewHeight + dipToPxInt(2) + descriptionTextInputLayoutHeight + linkTitleViewHeight + dipToPxInt(4)
        // These terms follow the Rect chain: the public row, 2 dp, the divider, 2 dp, the private
        // row, then the 4 dp above the info text.
        h += publicCheckBoxHeight + dipToPxInt(2) + dividerViewHeight.toInt() + dipToPxInt(2) + privateCheckBoxHeight + dipToPxInt(4)
        // The "@" view's offset and height stand for the link row, because linkInfoTextViewRect
        // hangs the note from that view, not from the field.
        h += infoTextViewHeight + linkEditText.paddingBottom + linkTextViewHeight + dipToPxInt(8)
        h += staticLayout18.height
        h += staticLayout18Description.height
        h += staticLayout.height
        h += staticLayoutDescription.height
        // The 18+ title starts where it is centred on its box.
        h += (checkBoxesSize - staticLayoutCheckMark18.height) / 2 + staticLayoutCheckMark18.height
        // With a 96 px box and a 48 px title, the term above adds 24 + 48 = 72 px; the description
        // sits right under the title, so its height adds with no gap.
        h += staticLayoutCheckMark18Description.height
        // The last row ends at its text or at its box centred on the text, whichever is lower.
        h += maxOf(staticLayoutCheckMark.height, (staticLayoutCheckMark.height - checkBoxesSize) / 2 + checkBoxesSize)
        // Adds the six 12 dp gaps of the age section.
        h += linkInfoStaticLayout.height + dipToPxInt(12) * 6
        // For the last row, a 60 px text beside a 96 px box counts max(60, −18 + 96) = 78 px, as
        // the box hangs below the text. The reported height is h, whatever height the parent's
        // spec offered.
        setMeasuredDimension(widh, h)
    }
}
