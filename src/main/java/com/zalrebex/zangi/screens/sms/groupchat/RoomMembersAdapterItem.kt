/*
 * Draws one fixed-height member row: a round avatar, a one-line name, a checkbox, and, when
 * needed, a small type label and a looping loading animation. Either configureItem (from a
 * RoomMemberItem) or configureChannelItem (from a SelectedMemberInfo) fills the row and stores the
 * position that taps report. Taps on the row and on the checkbox both run onItemClicked, which
 * hands the position and the row to the delegate. The label and the animation are created by their
 * getters on first use, so onMeasure and onLayout check the backing fields and leave those views
 * out until then. onLayout mirrors the arrangement when the layout is right-to-left.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.setHidden
import com.zalrebex.zangi.show
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.iGospel.components.SelectedMemberInfo
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import com.zalrebex.zangi.utils.MediaFileUtils

/**
 * Implements the click interface itself, so both click lambdas call this row's onItemClicked,
 * which passes the call to the delegate unchanged.
 */
class RoomMembersAdapterItem(context: Context, private val delegate: RoomMemberItemClickListener) : ViewGroup(context), RoomMemberItemClickListener {
    private val avatarImageView = AvatarImageView(context)
    private val nameTextView = TextView(context)
    /**
     * Set only by configureItem; because it is lateinit, reading it on a row filled only by
     * configureChannelItem throws.
     */
    lateinit var source: RoomMemberItem
    /**
     * Index reported to the delegate on taps. It is read when the tap happens, so it reflects the
     * latest configure call; it starts at 0.
     */
    private var position = 0
    /**
     * Read once when the row is built; onLayout uses this copy to choose the mirrored arrangement.
     */
    private var isRtl = RtlUtils.isRtl
    /**
     * Null until the loading animation is first needed. onMeasure and onLayout check this field
     * rather than the getter, so they never create the view.
     */
    private var _progressBar: LottieAnimationView? = null
    private var _typeTextView: TextView? = null
    val checkBox = CustomCheckBox(context)

    private val leftRightMargin = 18.dipToPxInt()
    private val itemHeight = 52.dipToPxInt()
    private val progressBarWidth = 30.dipToPxInt()
    /**
     * Also used as the gap around the type label and beside the name, not only next to the
     * animation.
     */
    private val progressBarLeftMargin = 10.dipToPxInt()

    // Created and added to the layout on first use
    private val progressBar: LottieAnimationView
        get() {
            // Creating the view once and adding it as a child keeps one animation view per row;
            // addView also requests a new layout pass.
            if (_progressBar == null) {
                _progressBar = LottieAnimationView(context)
                _progressBar!!.setAnimation("blue_loading_animation.json")
                addView(_progressBar)
            }
            return _progressBar!!
        }

    // Created and added to the layout on first use
    private val typeTextView: TextView
        get() {
            if (_typeTextView == null) {
                _typeTextView = TextView(context)
                _typeTextView!!.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
                val pixel = resources.getDimension(R.dimen.about_zangi_row_end_margin)
                _typeTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixel)
                // Once added, the label stays a child for the row's life; later items only hide it
                // and clear its text.
                addView(_typeTextView)
            }
            return _typeTextView!!
        }

    init {

        avatarImageView.avatarSizeType = AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        avatarImageView.isObservers = true
        addView(avatarImageView)

        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.contact_info_functional_button_text_size))
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.maxLines = 1
        nameTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        addView(nameTextView)

        // The checkbox takes taps but not focus, so focus stays with the row while a tap on the
        // box still reaches its own listener.
        checkBox.isClickable = true
        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
        checkBox.setOnClickListener {
            // Inside this lambda `this` is the row, not the checkbox, so the delegate receives the
            // same row for either tap.
            onItemClicked(position, this)
        }
        addView(checkBox)

        this.setOnClickListener {
            onItemClicked(position, this)
        }

        // Resolves the theme's selectableItemBackground to a drawable resource so the row shows
        // the platform's press feedback.
        val typeValue = TypedValue()
        val theme = context.theme
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typeValue, true)
        setBackgroundResource(typeValue.resourceId)
    }

    /**
     * Fills the row for a channel selection. It leaves source, the type label and the enabled
     * state as the previous item set them, and it drives the animation from isExpanded rather than
     * a loading flag.
     */
    fun configureChannelItem(item: SelectedMemberInfo,  position: Int) {
        this.position = position
        val cMember = item.chatMember
        // A chat member takes priority over a contact. If both are null, the avatar gets a null id
        // and the name gets null text.
        if(cMember == null) {
            val number = item.contact
            avatarImageView.loadAvatar(number?.identifire, false, item.description)
            nameTextView.text = number?.getName()
        } else {
            avatarImageView.loadAvatar(cMember.number, false, item.description)
            nameTextView.text = cMember.displayName
        }
        checkBox.isCheked = item.isSelected
        if (item.isExpanded) {
            progressBar.setHidden(false)
            progressBar.loop(true)
            progressBar.playAnimation()
        } else {
            // Only an animation view that already exists is hidden and stopped, so a row that
            // never loaded does not create the view just to hide it.
            if (_progressBar != null) {
                progressBar.setHidden(true)
                progressBar.loop(false)
                progressBar.cancelAnimation()
            }
        }
    }

    fun configureItem(position: Int, item: RoomMemberItem) {
        this.position = position
        this.source = item
        avatarImageView.loadAvatar(item.number, false)
        nameTextView.text = item.name
        // A type creates and shows the label; otherwise the label is touched only if it already
        // exists.
        if (item.type != "") {
            typeTextView.text = item.type
            typeTextView.show()
        } else {
            if (_typeTextView != null) {
                // Clearing the text matters because onMeasure still sizes a hidden label from its
                // text, and onLayout still reserves that width beside the name.
                typeTextView.text = ""
                typeTextView.hide()
            }
        }
        // A disabled item disables the checkbox as well as the row itself.
        if (!item.enabled) {
            checkBox.isEnabled = false
            setEnabled(false)
            checkBox.hasBackGround = true
        } else {
            checkBox.hasBackGround = false
            checkBox.isEnabled = true
            setEnabled(true)
        }
        checkBox.isCheked = item.checked
        if (item.loading) {
            progressBar.setHidden(false)
            progressBar.loop(true)
            progressBar.playAnimation()
        } else {
            if (_progressBar != null) {
                progressBar.setHidden(true)
                progressBar.loop(false)
                progressBar.cancelAnimation()
            }
        }
    }

    /**
     * Positions children from the measured size rather than from l, t, r and b. Each child is
     * centred vertically, and some frames are stretched a few dp above and below.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = measuredWidth
        val h = measuredHeight

        if (isRtl) {
            // Example: a 52dp row and a 30dp checkbox give a top of 11dp. In right-to-left the
            // checkbox sits at the left edge.
            val checkBoxTop = (h - checkBox.measuredHeight) / 2
            checkBox.layout(0, checkBoxTop, 0 + checkBox.measuredWidth, checkBoxTop + checkBox.measuredHeight)

            // In right-to-left, the label and the animation both start 10dp past the checkbox.
            val typeLeft = checkBox.measuredWidth + progressBarLeftMargin
            if (_typeTextView != null) {
                val typeTop = (h - typeTextView.measuredHeight) / 2
                // The label's frame extends 3dp beyond its measured height at both top and bottom.
                typeTextView.layout(typeLeft, typeTop - 3.dipToPxInt(), typeLeft + typeTextView.measuredWidth, typeTop + typeTextView.measuredHeight + 3.dipToPxInt())
            }

            if (_progressBar != null) {
                val progressBarTop = (h - progressBar.measuredHeight) / 2
                val progressBarLeft = typeLeft
                progressBar.layout(progressBarLeft, progressBarTop, progressBarLeft + progressBar.measuredWidth, progressBarTop + progressBar.measuredHeight)
            }

            // The avatar is flush with the right edge, with its frame extended 1dp at top and
            // bottom.
            val avatarRight = w
            val avatarTop = (h - avatarImageView.measuredHeight) / 2
            val avatarleft = avatarRight - avatarImageView.measuredWidth
            avatarImageView.layout(avatarleft, avatarTop - 1.dipToPxInt(), avatarleft + avatarImageView.measuredWidth, avatarTop + avatarImageView.measuredHeight + 1.dipToPxInt())
            // The name's right edge is 18dp left of the avatar; the layout call then takes a
            // further 2dp off it.
            val right = w - avatarImageView.measuredWidth - leftRightMargin
            val topM = (h - nameTextView.measuredHeight) / 2
            // The name is right-aligned, ending 18dp before the avatar. Its left edge follows from
            // its measured width, but stays after the checkbox and the optional type label and
            // progress bar.
            var nameMinLeft = checkBox.measuredWidth + progressBarLeftMargin
            if (_typeTextView != null) {
                nameMinLeft += typeTextView.measuredWidth + progressBarLeftMargin
            }
            if (_progressBar != null) {
                nameMinLeft += progressBar.measuredWidth + progressBarLeftMargin * 2
            }
            // Example in pixels: with w 360, a 40 avatar and an 18 margin, a 100-wide name starts
            // at 202. A 400-wide name would give -98, so it is held at nameMinLeft, which is 40
            // for a 30 checkbox and a 10 margin with no label or animation.
            val left = maxOf(w - (avatarImageView.measuredWidth + leftRightMargin + nameTextView.measuredWidth), nameMinLeft)
            nameTextView.layout(left, topM, right - 2.dipToPxInt(), topM + nameTextView.measuredHeight + 2.dipToPxInt())
        } else {
            // Left-to-right: the avatar is flush with the left edge, with its frame extended 1dp
            // at top and bottom, and the checkbox is flush with the right edge.
            val avatarTop = (h - avatarImageView.measuredHeight) / 2
            avatarImageView.layout(0, avatarTop - 1.dipToPxInt(), avatarImageView.measuredWidth, avatarTop + avatarImageView.measuredHeight + 1.dipToPxInt())

            val checkBoxLeft = w - checkBox.measuredWidth
            val checkBoxTop = (h - checkBox.measuredHeight) / 2
            checkBox.layout(checkBoxLeft, checkBoxTop, checkBoxLeft + checkBox.measuredWidth, checkBoxTop + checkBox.measuredHeight)

            if (_typeTextView != null) {
                val typeTop = (h - typeTextView.measuredHeight) / 2
                // The label sits 10dp left of the checkbox.
                val typeLeft = checkBoxLeft - typeTextView.measuredWidth - progressBarLeftMargin
                typeTextView.layout(typeLeft, typeTop - 3.dipToPxInt(), typeLeft + typeTextView.measuredWidth, typeTop + typeTextView.measuredHeight + 3.dipToPxInt())
            }

            if (_progressBar != null) {
                val progressBarTop = (h - progressBar.measuredHeight) / 2
                // Example in pixels: w 360, a 30 checkbox, a 30 animation and a 10 margin put the
                // animation at 280, leaving 20 between it and the checkbox.
                val progressBarLeft = w - checkBox.measuredWidth - progressBar.measuredWidth - progressBarLeftMargin * 2
                progressBar.layout(progressBarLeft, progressBarTop, progressBarLeft + progressBar.measuredWidth, progressBarTop + progressBar.measuredHeight)
            }

            // The name ends before the checkbox and the optional type label and progress bar
            var nameRight = w - checkBox.measuredWidth - progressBarLeftMargin
            // Example in pixels: w 360, a 30 checkbox and a 10 margin end the name at 320. A 50
            // label moves the end to 260, and a 30 animation then moves it to 210.
            if (_typeTextView != null) {
                nameRight -= typeTextView.measuredWidth + progressBarLeftMargin
            }
            if (_progressBar != null) {
                nameRight -= progressBar.measuredWidth + progressBarLeftMargin * 2
            }

            val nameTop = (h - nameTextView.measuredHeight) / 2
            val nameLeft = avatarImageView.measuredWidth + leftRightMargin
            // The name fills the space from 18dp past the avatar to nameRight whatever its
            // measured width, so a long name is cut with an ellipsis on its single line.
            nameTextView.layout(nameLeft, nameTop - 2.dipToPxInt(), nameRight, nameTop + nameTextView.measuredHeight+ 2.dipToPxInt())
        }
    }

    /**
     * Each child gets an exact height here. The avatar is a square of the small avatar size, and
     * the animation and checkbox are 30dp squares. The name and label get their text height plus
     * 5dp, and the label also gets its text width plus 2dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val imageSize = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        avatarImageView.measure(MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY))

        if(_progressBar != null) {
            progressBar.measure(MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY))
        }
        nameTextView.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(MediaFileUtils.getTextHeight(nameTextView.text.toString(), nameTextView.paint) + 5.dipToPxInt(), MeasureSpec.EXACTLY))
        if (_typeTextView != null) {
            typeTextView.measure(MeasureSpec.makeMeasureSpec(MediaFileUtils.getTextWidth(typeTextView.text.toString(), typeTextView.paint) + 2.dipToPxInt(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MediaFileUtils.getTextHeight(typeTextView.text.toString(), typeTextView.paint) + 5.dipToPxInt(), MeasureSpec.EXACTLY))
        }
        checkBox.measure(MeasureSpec.makeMeasureSpec(30.dipToPxInt(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30.dipToPxInt(), MeasureSpec.EXACTLY))
        // The row is 52dp high whatever the parent asks for, so heightMeasureSpec is not used.
        val h = itemHeight
        setMeasuredDimension(widthMeasureSpec, h)
    }

    /**
     * Forwards the call unchanged; the row and the checkbox both call this with the stored
     * position.
     */
    override fun onItemClicked(position: Int, item: RoomMembersAdapterItem) {
        delegate.onItemClicked(position, item)
    }
}
