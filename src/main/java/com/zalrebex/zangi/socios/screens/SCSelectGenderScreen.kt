/*
 * Shows a registration step where the user picks one of three gender options, each drawn as a
 * ZImageItemView with an icon and caption. Title, info and section labels, a ZKeepView and the
 * base layout's next and skip buttons sit around them. The init block creates and adds every
 * child, then initImages groups the three options in a list and attaches a tap handler to each. A
 * tap runs checkGender, which marks only the tapped option checked, swaps icons and borders across
 * the list and records the choice in checkedItemGenderType, then notifies the weakly held
 * delegate. onMeasure gives each child a fixed dp size and onLayout places them top to bottom,
 * with later frames reading positions set by earlier ones.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Rect
import android.text.Layout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.socios.components.Gender
import com.zalrebex.zangi.socios.components.ZImageItemView
import com.zalrebex.zangi.socios.components.ZKeepView
import com.zalrebex.zangi.socios.components.ZLabel
import com.zalrebex.zangi.socios.layouts.SCRegistrationBaseLayout
import java.lang.ref.WeakReference

class SCSelectGenderScreen(context: Context) : SCRegistrationBaseLayout(context) {

    /**
     * Starts as Gender.MAN even though no option is marked checked and all three show their green
     * icons until the first tap; it changes only inside checkGender.
     */
    var checkedItemGenderType = Gender.MAN
    /**
     * Held weakly so the screen does not keep the listener alive; if it is null or collected, taps
     * still update the selection but no onAction is sent.
     */
    var delegate: WeakReference<ActionCallback>? = null


    private lateinit var keepView: ZKeepView
    private lateinit var titleLabel: ZLabel
    private lateinit var infoLabel: ZLabel
    private lateinit var genderLabel: ZLabel

    private lateinit var manImageItem: ZImageItemView
    private lateinit var womanImageItem: ZImageItemView
    private lateinit var nonBinaryImageItem: ZImageItemView

    /**
     * Filled by initImages in the order man, woman, non-binary; checkGender walks this list, so an
     * option left out of it would never be unchecked or recoloured.
     */
    private lateinit var images: ArrayList<ZImageItemView>

    init {
        id = R.id.sc_select_gender_screen_id
        createTitleLabel()
        createInfoLabel()
        createGenderLabel()
        createMenImageItemView()
        createWomanImageItemView()
        createNonBinaryImageItemView()
        createKeepView()
        // nextBtn and skipBtn belong to the base layout, so only their text, and the skip button's
        // id, are set here.
        initNextBtn()
        initSkipBtn()
        // Must run after the three create calls, since it reads their lateinit fields; called
        // earlier it would throw UninitializedPropertyAccessException.
        initImages()
    }

    /**
     * Order matters: the info label is placed from titleLabel.bottom, the man option from
     * genderLabel.bottom, and the woman and non-binary options from manImageItem.top, so each of
     * those must be laid out before the frames that read it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val titleLabelFrame = getTitleLabelFrame()
        titleLabel.layout(titleLabelFrame)

        val infoLabelFrame = getInfoLabelFrame()
        infoLabel.layout(infoLabelFrame)

        val genderLabelFrame = getGenderLabelFrame()
        genderLabel.layout(genderLabelFrame)

        val manImageFrame = getManImageItemFrame()
        manImageItem.layout(manImageFrame)

        val womanImageFrame = getWomanImageItemFrame()
        womanImageItem.layout(womanImageFrame)

        val nonBinaryImageFrame = getNonBinaryImageItemFrame()
        nonBinaryImageItem.layout(nonBinaryImageFrame)

        val keepViewFrame = getKeepViewFrame()
        keepView.layout(keepViewFrame)
    }

    /**
     * Children get fixed dp sizes regardless of the incoming specs, while the screen itself takes
     * the size that resolveDefaultSize derives from each spec; setMeasuredDimension comes last so
     * it replaces whatever super.onMeasure set.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val measureWidth = resolveDefaultSize(widthMeasureSpec)
        val measureHeight = resolveDefaultSize(heightMeasureSpec)

        titleLabel.measure(dipToPxInt(300), dipToPxInt(45))
        infoLabel.measure(dipToPxInt(300), dipToPxInt(40))
        genderLabel.measure(dipToPxInt(100), dipToPxInt(20))
        manImageItem.measure(dipToPxInt(77), dipToPxInt(79))
        womanImageItem.measure(dipToPxInt(77), dipToPxInt(79))
        nonBinaryImageItem.measure(dipToPxInt(77), dipToPxInt(79))
        keepView.measure(dipToPxInt(250), dipToPxInt(30))

        setMeasuredDimension(measureWidth, measureHeight)
    }

    private fun createTitleLabel() {
        titleLabel = ZLabel(context)
        val label = resources.getString(R.string.sc_introduction_text)
        titleLabel.text = label
        titleLabel.setTextColor(ContextCompat.getColor(context, R.color.sc_title_text_white_color))
        val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_extra_bold)
        titleLabel.setTextStyle(typeface!!)
        titleLabel.setTextSize(dipToPx(40f))

        addView(titleLabel)
    }

    private fun createInfoLabel() {
        infoLabel = ZLabel(context)
        val label = resources.getString(R.string.sc_quation_text)
        infoLabel.text = label
        infoLabel.setTextSize(dipToPx(16f))
        val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        infoLabel.setTextStyle(typeface!!)
        infoLabel.setTextColor(ContextCompat.getColor(context, R.color.sc_title_text_white_color))

        addView(infoLabel)
    }

    private fun createGenderLabel() {
        genderLabel = ZLabel(context)
        genderLabel.id = R.id.sc_gender_label_id
        val label = resources.getString(R.string.sc_gender_text)
        genderLabel.text = label
        genderLabel.setTextSize(dipToPx(18f))
        val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        genderLabel.setTextStyle(typeface!!)

        addView(genderLabel)
    }

    /**
     * The three option builders differ only in id, gender, caption and icon; each starts with the
     * green icon, which getImageByType also returns for an unchecked option.
     */
    private fun createMenImageItemView() {
        manImageItem = ZImageItemView(context)
        manImageItem.id = R.id.sc_man_image_view_id
        val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        manImageItem.genderType = (Gender.MAN)
        manImageItem.textLabel.setTextSize(dipToPx(14f))
        val label = resources.getString(R.string.sc_man_text)
        manImageItem.textLabel.text = label
        manImageItem.generalImage.setImage(R.drawable.sc_ic_single_man_far_green)
        manImageItem.textLabel.setTextStyle(typeface)
        manImageItem.textLabel.setAlign(Layout.Alignment.ALIGN_CENTER)
        addView(manImageItem)
    }

    private fun createWomanImageItemView() {
        womanImageItem = ZImageItemView(context)
        womanImageItem.id = R.id.sc_woman_image_view_id
        val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        womanImageItem.textLabel.setTextSize(dipToPx(14f))
        womanImageItem.genderType = (Gender.WOMAN)
        val label = resources.getString(R.string.sc_woman_text)
        womanImageItem.textLabel.text = label
        womanImageItem.generalImage.setImage(R.drawable.sc_ic_single_woman_far_green)
        womanImageItem.textLabel.setTextStyle(typeface)
        womanImageItem.textLabel.setAlign(Layout.Alignment.ALIGN_CENTER)
        addView(womanImageItem)
    }

    private fun createNonBinaryImageItemView() {
        nonBinaryImageItem = ZImageItemView(context)
        nonBinaryImageItem.id = R.id.sc_non_binary_image_view_id
        val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        nonBinaryImageItem.textLabel.setTextSize(dipToPx(14f))
        nonBinaryImageItem.genderType = (Gender.NEUTRAL)
        val label = resources.getString(R.string.sc_non_binary_text)
        nonBinaryImageItem.textLabel.text = label
        nonBinaryImageItem.generalImage.setImage(R.drawable.sc_ic_single_neutral_far_green)
        nonBinaryImageItem.textLabel.setTextStyle(typeface)
        nonBinaryImageItem.textLabel.setAlign(Layout.Alignment.ALIGN_CENTER)
        addView(nonBinaryImageItem)
    }

    private fun createKeepView() {
        keepView = ZKeepView(context)
        keepView.id = R.id.sc_keep_view_id
        addView(keepView)
    }

    private fun initNextBtn() {
        val label = resources.getString(R.string.sc_next_text)
        nextBtn.text = label
    }

    private fun initSkipBtn() {
        skipBtn.id = (R.id.sc_skin_btn_id)
        val label = resources.getString(R.string.sc_skip_text)
        skipBtn.text = label
    }

    private fun initImages() {
        images = ArrayList()
        images.add(manImageItem)
        images.add(womanImageItem)
        images.add(nonBinaryImageItem)

        // Adds 24 dp on every side on top of the existing padding, so running this loop twice
        // would stack to 48 dp.
        for (item in images) {
            item.generalImage
                .setPadding(
                    item.generalImage.paddingLeft + dipToPxInt(24),
                    item.generalImage.paddingTop + dipToPxInt(24),
                    item.generalImage.paddingRight + dipToPxInt(24),
                    item.generalImage.paddingBottom + dipToPxInt(24)
                )
            // The delegate is told after every tap, including a tap on the option already checked,
            // where checkGender returns without changes.
            item.addTarget {
                checkGender(item)
                delegate?.get()?.onAction()
            }
        }
    }

    /**
     * Does nothing if the tapped item is already checked. Otherwise exactly one item ends up
     * checked with the gold icon and brown border, and every other item is unchecked with the
     * green icon and dark border, so tapping woman after man flips man back to green.
     */
    private fun checkGender(imageItem: ZImageItemView) {
        if (imageItem.isChecked) return
        for (item in images) {
            if (imageItem == item) {
                item.isChecked = true
                item.generalImage.setImage(getImageByType(imageItem.genderType, false))
                item.generalImage.setBorderColor(ContextCompat.getColor(context, R.color.sc_brown_color))
                checkedItemGenderType = item.genderType
            } else {
                item.isChecked = false
                item.generalImage.setImage(getImageByType(item.genderType, true))
                item.generalImage.setBorderColor(ContextCompat.getColor(context, R.color.sc_dark_bg_color))
            }
        }
    }

    /**
     * Picks a drawable by gender and state: isUnchecked true gives the green variant and false the
     * gold one, e.g. (WOMAN, false) returns sc_ic_single_woman_far_gold. Both when blocks are
     * exhaustive over Gender, so a new enum value must be added to both branches.
     */
    private fun getImageByType(type: Gender, isUnchecked: Boolean): Int {
        if (isUnchecked) {
            return when (type) {
                Gender.MAN -> R.drawable.sc_ic_single_man_far_green
                Gender.WOMAN -> R.drawable.sc_ic_single_woman_far_green
                Gender.NEUTRAL -> R.drawable.sc_ic_single_neutral_far_green
            }
        } else {
            return when (type) {
                Gender.MAN -> R.drawable.sc_ic_single_man_far_gold
                Gender.WOMAN -> R.drawable.sc_ic_single_woman_far_gold
                Gender.NEUTRAL -> R.drawable.sc_ic_single_neutral_far_gold
            }
        }

    }

    private fun getTitleLabelFrame(): Rect {
        val res = Rect()
        // At a display width of 2000 or more the title gets a fixed 97 dp top; below that it sits
        // 2 dp under backBtn, which must already be placed by super.onLayout.
        if (displayWidth >= 2000) {
            res.top = dipToPxInt(97)
        } else {
            res.top = backBtn.bottom + dipToPxInt(2)
        }
        res.left = dipToPxInt(36)
        res.right = res.left + titleLabel.width
        res.bottom = res.top + titleLabel.height
        return res
    }

    private fun getInfoLabelFrame(): Rect {
        val res = Rect()
        res.left = dipToPxInt(36)
        // Uses the title's 36 dp left inset and leaves a 20 dp gap below the title's bottom.
        res.top = titleLabel.bottom + dipToPxInt(20)
        res.right = res.left + infoLabel.width
        res.bottom = res.top + infoLabel.height
        return res
    }

    private fun getGenderLabelFrame(): Rect {
        val res = Rect()
        // The gender label hangs from bgFrame.top, 62 dp down on wide displays and 22 dp
        // otherwise; the sum is converted to Int to fit the Rect.
        if (displayWidth >= 2000) {
            res.top = (bgFrame.top + dipToPxInt(62)).toInt()
        } else {
            res.top = (bgFrame.top + dipToPxInt(22)).toInt()
        }
        res.left = dipToPxInt(36)
        res.right = res.left + genderLabel.width
        res.bottom = res.top + genderLabel.height
        return res
    }

    private fun getManImageItemFrame(): Rect {
        val res = Rect()
        // The 33 dp inset is mirrored on the right by the non-binary option, so the row spans the
        // width with the woman option centred between them.
        res.left = dipToPxInt(33)
        res.top = genderLabel.bottom + dipToPxInt(30)
        res.right = res.left + manImageItem.width
        res.bottom = res.top + manImageItem.height
        return res
    }

    private fun getWomanImageItemFrame(): Rect {
        val res = Rect()
        // Centres on the screen width with integer division, e.g. width 1080 and item width 231
        // gives left 540 - 115 = 425.
        res.left = (width / 2) - womanImageItem.width / 2
        // Shares the man option's top, so this row lines up only once manImageItem has been laid
        // out.
        res.top = manImageItem.top
        res.right = res.left + womanImageItem.width
        res.bottom = res.top + womanImageItem.height
        return res
    }

    private fun getNonBinaryImageItemFrame(): Rect {
        val res = Rect()
        res.top = manImageItem.top
        // Computed from the right edge first, then left from the item width, so the option stays
        // 33 dp from the right on any screen width.
        res.right = width - dipToPxInt(33)
        res.left = res.right - nonBinaryImageItem.width
        res.bottom = res.top + nonBinaryImageItem.height
        return res
    }

    private fun getKeepViewFrame(): Rect {
        val res = Rect()
        res.left = nextBtn.left
        res.right = res.left + keepView.width
        // Anchored to nextBtn: left-aligned with it, its bottom 35 dp above the button's top and
        // its top derived from keepView's height, so it sits above the button whatever the screen
        // height.
        res.bottom = nextBtn.top - dipToPxInt(35)
        res.top = res.bottom - keepView.height
        return res
    }
}
