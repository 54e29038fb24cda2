/*
 * Measures and places its two children by hand. The image is the largest square that fits beside a
 * 20 dp label strip and is centred at the top, and the label spans the full width directly under
 * it. configure sets the text, typeface and image; addTarget sets the tap action.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.view.View
import android.widget.FrameLayout
import com.zalrebex.zangi.dipToPxInt

/**
 * A choice tile: a round picture with a centred label under it. A tap runs the target given to
 * addTarget; isChecked marks the chosen tile.
 */
class ZImageItemView(context: Context) : FrameLayout(context) {
    val generalImage = ZImageView(context)
    val textLabel = ZLabel(context)
    var genderType: Gender = Gender.NEUTRAL
    var isChecked = false
    private val labelHeight = dipToPxInt(20)

    init {
        addView(generalImage)
        textLabel.align = Layout.Alignment.ALIGN_CENTER
        addView(textLabel)
    }

    fun configure(name: String, imageRes: Int, typeface: Typeface) {
        textLabel.text = name
        textLabel.typeface = typeface
        generalImage.setImage(imageRes)
    }

    fun addTarget(action: () -> Unit) {
        // Replaces any action set before, since a view keeps one click listener.
        setOnClickListener { action() }
    }

    fun layout(frame: Rect) {
        layout(frame.left, frame.top, frame.right, frame.bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // Example: a 100 x 130 px tile with a 20 px label gives a 100 px image. When the height is
        // less than the label strip, the image shrinks to 0.
        val imageSize = Math.max(0, Math.min(width, height - labelHeight))
        generalImage.measure(View.MeasureSpec.makeMeasureSpec(imageSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(imageSize, View.MeasureSpec.EXACTLY))
        textLabel.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(labelHeight, View.MeasureSpec.EXACTLY))
        // The tile takes the spec sizes as given, whatever their mode.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val imageLeft = (width - generalImage.measuredWidth) / 2
        generalImage.layout(imageLeft, 0, imageLeft + generalImage.measuredWidth, generalImage.measuredHeight)
        textLabel.layout(0, generalImage.measuredHeight, width, generalImage.measuredHeight + textLabel.measuredHeight)
    }
}
