/*
 * Scales one view with a pinch. Each scale step multiplies the stored factor by the gesture's
 * factor, keeps the result between 0.5 and 1.5, and applies it to both axes of the view given to
 * setZoomedView. reset returns the factor to 1 and forgets the view, so later pinches change the
 * factor but show nothing until a view is set again.
 */
package com.zalrebex.zangi.screens.sms.gallery

import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.max
import kotlin.math.min

class PinchZoomListener() : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    /**
     * With no view set, scale still changes, but nothing is drawn.
     */
    private var view: View? = null

    /**
     * Starts at 1 and is written only by onScale and reset.
     */
    var scale = 1f
        private set


    fun reset() {
        scale = 1f
        view = null
    }

    fun setZoomedView(view: View) {
        this.view = view
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        var scaleFactor = scale
        scaleFactor *= detector.scaleFactor

        var value = 0.1f

        // Above 0.5 the factor is capped at 1.5, and the 0.1 floor never applies there. At or
        // below 0.5 it becomes 0.5. For example, 1.2 times 1.5 gives 1.8, which is kept as 1.5;
        // 0.6 times 0.5 gives 0.3, which is raised to 0.5.
        if (scaleFactor > 0.5f) {
            value = max(0.1f, min(scaleFactor, 1.5f))
        } else {
            value = 0.5f
        }

        scaleFactor = value

        scale = scaleFactor

        view?.scaleX = scaleFactor
        view?.scaleY = scale
        // Returning true tells the detector the step was used, so the next scale factor is
        // measured from this point.
        return true
    }
}
