/*
 * A SeekBar that draws one text label per step above its track. The label for the current step is
 * drawn in the app's main colour; every other label is black, with a small icon drawn on the track
 * under its stop. Only the constructor taking a list of values sets the thumb, the icon and the
 * two paints. The other constructors leave listValues null, so onDraw skips the label loop and
 * never touches the uninitialised paints. The track and thumb are centred at three quarters of the
 * view height, and the labels near one quarter.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt

class CustomSeekBar : AppCompatSeekBar {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    constructor(
        context: Context,
        valuesList: Array<String>
    ) : super(context) {
        // This icon is drawn only at stops that are not selected.
        drawable = ContextCompat.getDrawable(context, R.drawable.premium_text_icon)
        setThumb(ContextCompat.getDrawable(context, R.drawable.seek_bar_thmb_white))
        // Intrinsic sizes are cached so that onDraw can position the thumb and track without
        // asking the drawables again.
        thumbWith = getThumb().intrinsicWidth
        thumbHeight = getThumb().intrinsicHeight
        progressDrawableHeight = getProgressDrawable().intrinsicHeight
        progressDrawableWith = getProgressDrawable().intrinsicWidth
        listValues = valuesList
        paintBlack = Paint(Paint.ANTI_ALIAS_FLAG)
        paintBlack.textSize = dipToPx(12f)
        paintBlack.color = ContextCompat.getColor(context, R.color.color_black)
        paintAppMain = Paint(Paint.ANTI_ALIAS_FLAG)
        paintAppMain.textSize = dipToPx(12f)
        paintAppMain.color = ContextCompat.getColor(context, R.color.app_main_color)
    }

    /**
     * Property initializers run after the super call but before the secondary constructor body, so
     * the null and zero defaults below do not overwrite values set in that body.
     */
    private val DRAWABLE_SIZE = dipToPxInt(6)
    private var drawable: Drawable? = null
    private var thumbWith = 0
    private var thumbHeight = 0
    private var progressDrawableHeight = 0
    private var progressDrawableWith = 0
    private var listValues: Array<String>? = null
    private lateinit var paintBlack: Paint
    private lateinit var paintAppMain: Paint

    protected override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val paddingLeft = getPaddingLeft()
        val paddingRight = getPaddingRight()
        val startTrackPosition = paddingLeft
        val endTrackPosition = width - paddingRight
        val trackSizeInPixels = endTrackPosition - startTrackPosition
        // Thumb x is the fraction of max times the track width; progress 2 of 4 on an 800px track
        // gives 400. No left-padding offset is added.
        val thumbXpos = progress.toDouble() / max.toDouble() * trackSizeInPixels
        // Subtracting a quarter of the height and half the thumb height centres the thumb at three
        // quarters down; height 200 with a 40px thumb gives a top of 130.
        val thumbYpos = height - height / 2 / 2 - thumbHeight / 2
        val progressYpos = height - height / 2 / 2 - progressDrawableHeight / 2
        val drawableYpos = height - height / 2 / 2 - DRAWABLE_SIZE / 2
        // The track spans from 0 to the width minus both paddings, at the same three-quarter line
        // as the thumb.
        progressDrawable.setBounds(0, progressYpos,
            width - paddingRight - paddingLeft,
            progressDrawableHeight + progressYpos)

        //START of Thumb to Draw

        getThumb().setBounds(thumbXpos.toInt(), thumbYpos, thumbXpos.toInt() + getThumb().intrinsicWidth, thumbHeight + thumbYpos)

        //END of Thumb to Draw

        //START of Text to Draw
        if (canvas == null) return
        // Black-paint bounds are used to measure both styles; this holds because both paints share
        // the same 12dp size.
        if (listValues != null) {
            val currProgress = progress

            for (i in listValues!!.indices) {
                val currValue = listValues!![i]
                val bounds = Rect()
                paintBlack.getTextBounds(currValue, 0, currValue.length, bounds)
                var x: Float
                var drawablePosition = 0
                // The first label is left-aligned and the last right-aligned so neither is clipped
                // at the edges; labels in between are centred on their stop.
                if (i == 0) {
                    x = paddingLeft.toFloat() // This for align in first position on Left
                    drawablePosition = paddingLeft
                } else if (i == listValues!!.size - 1) {
                    x = width - bounds.width() - paddingRight.toFloat() // This aligns the last label to the right edge
                    drawablePosition = width - DRAWABLE_SIZE / 2 - paddingRight
                } else {
                    // This for align in the center relative seek bar point
                    drawablePosition = (width - paddingLeft - paddingRight) / max * i + paddingLeft - DRAWABLE_SIZE / 2
                    // Integer division truncates the step width; an inner width of 803 with max 4
                    // gives 200, so stop 2 centres at 400 plus the left padding.
                    x = ((width - paddingLeft - paddingRight) / max * i).toFloat() + paddingLeft - bounds.width() / 2
                }
                // The baseline sits at a quarter of the height plus half the text height, which
                // keeps the labels above the track line.
                val startYText = height / 2 / 2 + bounds.height() / 2 //y Position of text


                // The selected step gets the accent-coloured label and no icon; every other step
                // gets a black label plus the icon.
                if (currProgress != i) {

                    canvas.drawText(listValues!![i] + "", x, startYText.toFloat(), paintBlack)


                    // START of Premium Drawable
                    drawable?.setBounds(drawablePosition,
                        drawableYpos,
                        DRAWABLE_SIZE + drawablePosition,
                        drawableYpos + DRAWABLE_SIZE)

                    drawable?.draw(canvas)

                    //END of Premium Drawable

                } else {
                    canvas.drawText(listValues!![i] + "", x, startYText.toFloat(), paintAppMain)
                }
            }
        }
    }
}
