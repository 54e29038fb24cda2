package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Live level meter shown while a voice message is recorded: each update adds a bar for the
 * recorder's latest amplitude on the right and the older bars move left.
 */
class VisualizerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val amplitudes = ArrayList<Int>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val barWidth = resources.displayMetrics.density * 2
    private val barSpacing = resources.displayMetrics.density

    /** Starts over with no bars, for a new recording. */
    fun recreate() {
        amplitudes.clear()
        invalidate()
    }

    /** Adds the latest raw amplitude (0 to getMaxAmplitude()). */
    fun update(amplitude: Int) {
        amplitudes.add(amplitude)
        val visible = (width / (barWidth + barSpacing)).toInt()
        while (visible > 0 && amplitudes.size > visible) {
            amplitudes.removeAt(0)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        var right = width.toFloat()
        for (i in amplitudes.indices.reversed()) {
            val level = amplitudes[i].coerceIn(0, MAX_AMPLITUDE) / MAX_AMPLITUDE.toFloat()
            val half = Math.max(barWidth / 2, level * height / 2f)
            canvas.drawRect(right - barWidth, centerY - half, right, centerY + half, paint)
            right -= barWidth + barSpacing
            if (right < 0) break
        }
    }

    companion object {
        // The loudest level MediaRecorder.getMaxAmplitude is taken to reach.
        private const val MAX_AMPLITUDE = 30000

        fun getMaxAmplitude(): Int = MAX_AMPLITUDE
    }
}
