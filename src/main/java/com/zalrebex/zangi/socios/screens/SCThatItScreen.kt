/*
 * Builds a registration screen with a large heading, an explanatory paragraph and two buttons
 * inherited from the base layout, one to continue and one to skip. init creates the labels and
 * gives each button an id, a title and a tap handler that forwards to the registration delegate's
 * onNext or onSkip. onMeasure sizes the labels to fixed dp boxes. onLayout then stacks the
 * heading, paragraph, continue button and skip button, placing each relative to an edge set
 * earlier in the same pass.
 */
package com.zalrebex.zangi.socios.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.zangi.socios.components.ZLabel
import com.zalrebex.zangi.socios.layouts.SCRegistrationBaseLayout

@SuppressLint("ViewConstructor")
class SCThatItScreen(context: Context) : SCRegistrationBaseLayout(context) {

    private lateinit var descriptionLabel: ZLabel
    private lateinit var infoLabel: ZLabel

    /**
     * Sets the screen's own id before any children are added. nextBtn and skipBtn already exist at
     * this point, coming from the base layout, so their setup only assigns ids, titles and
     * handlers.
     */
    init {
        id = R.id.sc_that_is_it_screen_id
        createDescriptionLabel()
        createInfoLabel()
        initNextBtn()
        initSkipBtn()
    }

    private fun createDescriptionLabel() {
        descriptionLabel = ZLabel(context)
        descriptionLabel.id = R.id.sc_description_label_id
        val text = resources.getString(R.string.sc_that_is_it_text)
        descriptionLabel.text = text
        descriptionLabel.textSize = 28f.dipToPx()
        val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_extra_bold)!!
        descriptionLabel.typeface = typeface
        descriptionLabel.setTextColor(ContextCompat.getColor(context, R.color.sc_title_text_white_color))
        addView(descriptionLabel)
    }

    private fun createInfoLabel() {
        infoLabel = ZLabel(context)
        infoLabel.id = R.id.sc_info_label_id
        val text = resources.getString(R.string.sc_that_is_it_info_text)
        infoLabel.text = text
        val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        infoLabel.typeface = typeface
        infoLabel.setTextColor(ContextCompat.getColor(context, R.color.sc_title_text_white_color))
        infoLabel.textSize = 16f.dipToPx()
        addView(infoLabel)
    }

    /**
     * Sits at a fixed offset of 36 dp from the left and 72 dp from the top of this view,
     * independent of bgFrame.
     */
    private fun getDescriptionLabelFrame(): Rect {
        val frame = Rect()
        frame.left = 36.dipToPxInt()
        frame.top = 72.dipToPxInt()
        frame.right = frame.left + descriptionLabel.width
        frame.bottom = frame.top + descriptionLabel.height
        return frame
    }

    /**
     * Aligns with the heading's left edge and sits 9 dp below it, so the heading must be laid out
     * first.
     */
    private fun getInfoLabelFrame(): Rect {
        val frame = Rect()
        frame.left = descriptionLabel.left
        frame.top = descriptionLabel.bottom + 9.dipToPxInt()
        frame.right = frame.left + infoLabel.width
        frame.bottom = frame.top + infoLabel.height
        return frame
    }

    /**
     * Keeps the button's current left and right edges and replaces only its vertical position, 153
     * dp below the top of bgFrame.
     */
    private fun getNextBtnFrame(): Rect {
        val frame = Rect()
        frame.left = nextBtn.left
        frame.top = (bgFrame.top + 153.dipToPxInt()).toInt()
        frame.right = nextBtn.right
        frame.bottom = frame.top + nextBtn.height
        return frame
    }

    /**
     * Keeps the current horizontal edges and sits 34 dp below nextBtn's bottom, which requires
     * nextBtn to be laid out first.
     */
    private fun getSkipBtnFrame(): Rect {
        val frame = Rect()
        frame.left = skipBtn.left
        frame.top = nextBtn.bottom + 34.dipToPxInt()
        frame.right = skipBtn.right
        frame.bottom = frame.top + skipBtn.height
        return frame
    }

    private fun initNextBtn() {
        nextBtn.id = R.id.sc_get_started_btn_id
        val title = resources.getString(R.string.sc_yes_lets_get_started_text)
        nextBtn.text = title
        // If no delegate is set, or get() returns null, the tap does nothing.
        nextBtn.addTarget {
            registrationDelegate?.get()?.onNext()
        }
    }

    private fun initSkipBtn() {
        skipBtn.id = R.id.sc_no_bring_me_to_the_app_id
        val title = resources.getString(R.string.sc_no_bring_me_to_the_app_text)
        skipBtn.text = title
        // Handles a missing delegate the same way as the continue button but calls onSkip.
        skipBtn.addTarget {
            registrationDelegate?.get()?.onSkip()
        }
    }

    /**
     * The four layout calls follow the dependencies noted on the frame getters: heading before
     * paragraph, continue before skip.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val descriptionLabelFrame = getDescriptionLabelFrame()
        descriptionLabel.layout(descriptionLabelFrame)
        val infoLabelFrame = getInfoLabelFrame()
        infoLabel.layout(infoLabelFrame)
        val nextBtnFrame = getNextBtnFrame()
        nextBtn.layout(nextBtnFrame)
        val skipBtnFrame = getSkipBtnFrame()
        skipBtn.layout(skipBtnFrame)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The screen size is resolved from the specs before the labels are measured and then
        // reported unchanged, so the children's sizes do not affect it.
        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)

        // The heading gets a box of 300 by 34 dp and the paragraph 300 by 141 dp; the frame
        // getters later read these widths and heights.
        descriptionLabel.measure(300.dipToPxInt(), 34.dipToPxInt())
        infoLabel.measure(300.dipToPxInt(), 141.dipToPxInt())

        setMeasuredDimension(width, height)
    }

    fun configure(text: String, size: Int) {
    }
}
