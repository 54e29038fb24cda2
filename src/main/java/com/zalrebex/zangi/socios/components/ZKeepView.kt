/*
 * Builds a row with a check box carrying fixed hint text at the top-left and an information icon
 * aligned to the right edge. The constructor creates both children once. onMeasure takes the size
 * the parent offers and measures each child at fixed dip values, and onLayout then asks a helper
 * for each child's frame and lays the child out in it.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

class ZKeepView(context: Context) : FrameLayout(context) {

    private lateinit var checkBox: ZCheckBox
    private lateinit var infoImageView: ZImageView

    init {
        createCheckBox()
        createInfoImageView()
    }

    private fun createCheckBox(){
        val hint = resources.getText(R.string.sc_keep_this_private_text)
        checkBox = ZCheckBox(context).apply {
            id = R.id.sc_keep_this_private_check_box_id
            text = hint
            // The text size is 14 passed through dipToPxInt, so it is a whole pixel count before
            // it becomes a Float.
            textSize = dipToPxInt(14).toFloat()
            setTextColor(ContextCompat.getColor(context, R.color.sc_text_black_color))
            // getFont can return null, and the !! turns that into an exception while the view is
            // being constructed.
            setTextStyle(ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!)
        }
        addView(checkBox)
    }

    private fun createInfoImageView(){
        infoImageView = ZImageView(context).apply {
            id = R.id.sc_info_image_view_id
            setImage(R.drawable.sc_ic_information_circle_black)
        }
        addView(infoImageView)
    }

    private fun getCheckBoxFrame(): Rect {
        val rect = Rect()
        rect.apply {
            left = 0
            top = 0
            // The frame is anchored at this view's origin and takes the check box's current width
            // and height.
            right = left + checkBox.width
            bottom = top + checkBox.height
        }
        return rect
    }

    private fun getInfoImageViewFrame(): Rect {
        val rect = Rect()
        rect.apply {
            top = 0
            // right is set before left so that left can be derived from it: with a width of 300
            // and an icon frame width of 30, the icon spans 270 to 300.
            right = width
            left = (right - infoImageView.frameWidth()).toInt()
            bottom = (top + infoImageView.frameHeight()).toInt()
        }
        return rect
    }

    /**
     * Returns the spec's size in every mode, so this view always claims exactly what its parent
     * offers, even under UNSPECIFIED.
     */
    private fun resolveDefaultSize(measureSpec: Int): Int {
        return when (View.MeasureSpec.getMode(measureSpec)) {
            View.MeasureSpec.EXACTLY, View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.AT_MOST -> {
                View.MeasureSpec.getSize(measureSpec)
            }

            else -> {
                View.MeasureSpec.getSize(measureSpec)
            }
        }
    }

    fun layout(frame: Rect) {
        super.layout(frame.left, frame.top, frame.right, frame.bottom)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Child frames are in this view's own coordinates, so they start at 0 rather than at the
        // left and top passed in.
        val checkBoxFrame = getCheckBoxFrame()
        checkBox.layout(checkBoxFrame)
        val infoImageViewFrame = getInfoImageViewFrame()
        infoImageView.layout(infoImageViewFrame)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = resolveDefaultSize(widthMeasureSpec)
        val h = resolveDefaultSize(heightMeasureSpec)
        // The children are measured with fixed dip-derived values that do not depend on this
        // view's specs.
        checkBox.measure(dipToPxInt(150), dipToPxInt(100))
        infoImageView.measure(dipToPxInt(30), dipToPxInt(30))
        setMeasuredDimension(w, h)
    }
}
