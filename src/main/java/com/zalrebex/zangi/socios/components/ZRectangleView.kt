/*
 * Draws a filled triangle centred on a horizontal position, and redraws whenever trianglePosition
 * changes.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class ZRectangleView(context: Context) : View(context) {

    var trianglePosition = 0
        set(value) {
            field = value
            invalidate()
        }

    private val trianglePath = Path()

    /**
     * This is a default Paint, so the triangle is filled in black.
     */
    private val trianglePaint = Paint()

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        trianglePath.reset()
        // The apex sits at y 50 and the 180-pixel base at y 175, so a trianglePosition of 200
        // gives base corners at x 110 and x 290.
        trianglePath.moveTo(trianglePosition.toFloat(), 50f)
        trianglePath.lineTo(trianglePosition - 90f, 175f)
        trianglePath.lineTo(trianglePosition + 90f, 175f)
        trianglePath.close()
        canvas?.drawPath(trianglePath, trianglePaint)
    }
}
