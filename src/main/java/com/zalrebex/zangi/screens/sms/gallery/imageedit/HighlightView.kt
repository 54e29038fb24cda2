/*
 * The frame rectangle is kept in picture pixels and mapped to the screen through matrix each time
 * it is drawn or hit-tested, so it does not change when the view rescales the picture. initialize
 * must run first: until then the frame is empty, draw paints nothing and cropRect is null. A
 * touch-down uses hit to decide which edges, or the whole frame, the gesture owns. Each move turns
 * the finger's screen change into picture pixels and passes it to moveBy or growBy, both of which
 * keep the frame inside imageRect. Up or cancel releases the gesture, and setFocus and every move
 * invalidate the owning view so draw runs again.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import com.zalrebex.zangi.dipToPxInt

/**
 * The crop frame drawn over a picture in a CropImageView. The frame is kept in the picture's own
 * pixels; dragging inside it moves it, dragging near an edge moves that edge. While it has the
 * focus the picture outside it is dimmed.
 */
class HighlightView(private val view: CropImageView?) {

    /**
     * Maps picture pixels to view coordinates; drawing and hit-testing use it forward, touch moves
     * use its inverse. It is the identity matrix until initialize supplies one.
     */
    private var matrix: Matrix = Matrix()
    /**
     * The bounds every move and resize is clamped to.
     */
    private var imageRect = RectF()
    private var frame = RectF()
    private var maintainAspect = false
    /**
     * Width over height taken at initialize and used only when maintainAspect is set; a 300x200
     * starting frame gives 1.5.
     */
    private var aspect = 1f
    private var focused = false

    /**
     * A bit set of LEFT, RIGHT, TOP and BOTTOM, or MOVE alone, or NONE; a corner grab near the
     * left and top edges is LEFT or TOP = 5.
     */
    private var motionEdges = 0
    /**
     * Screen position of the previous event, so each move applies only the change since that
     * event.
     */
    private var lastX = 0f
    private var lastY = 0f

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = dipToPxInt(2).toFloat()
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    /**
     * Black at alpha 136 of 255, so the dimmed picture still shows through.
     */
    private val dimPaint = Paint().apply { color = Color.argb(136, 0, 0, 0) }

    /**
     * The frame in the picture's pixels, or null before initialize.
     */
    val cropRect: Rect?
        get() = if (frame.isEmpty) null else Rect(frame.left.toInt(), frame.top.toInt(), frame.right.toInt(), frame.bottom.toInt())

    /**
     * matrix maps the picture's pixels to the view; imageRect is the whole picture and cropRect
     * the starting frame (the whole picture when null).
     */
    fun initialize(matrix: Matrix?, imageRect: Rect, cropRect: RectF?, maintainAspect: Boolean) {
        this.matrix = matrix ?: Matrix()
        this.imageRect = RectF(imageRect)
        // With no starting rectangle the frame covers the whole picture.
        frame = RectF(cropRect ?: this.imageRect)
        frame.intersect(this.imageRect)
        this.maintainAspect = maintainAspect
        // A zero-height frame falls back to 1 so the ratio never divides by zero.
        aspect = if (frame.height() > 0) frame.width() / frame.height() else 1f
    }

    fun setFocus(focus: Boolean) {
        focused = focus
        view?.invalidate()
    }

    private fun frameOnScreen(): RectF {
        val onScreen = RectF(frame)
        // mapRect stores the bounding box of the mapped corners back into onScreen.
        matrix.mapRect(onScreen)
        return onScreen
    }

    fun draw(canvas: Canvas) {
        if (frame.isEmpty) return
        val onScreen = frameOnScreen()
        if (focused) {
            // The whole canvas runs clockwise and the frame counter-clockwise; under the default
            // non-zero fill rule the frame's inside cancels out, so only the area around it is
            // dimmed.
            val outside = Path()
            outside.addRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), Path.Direction.CW)
            outside.addRect(onScreen, Path.Direction.CCW)
            canvas.drawPath(outside, dimPaint)
        }
        canvas.drawRect(onScreen, framePaint)
        val radius = dipToPxInt(5).toFloat()
        canvas.drawCircle(onScreen.left, onScreen.centerY(), radius, handlePaint)
        canvas.drawCircle(onScreen.right, onScreen.centerY(), radius, handlePaint)
        canvas.drawCircle(onScreen.centerX(), onScreen.top, radius, handlePaint)
        canvas.drawCircle(onScreen.centerX(), onScreen.bottom, radius, handlePaint)
    }

    /**
     * Moves or resizes the frame with the finger; returns whether the touch is the frame's.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A down that misses the frame returns false, leaving the gesture to the view.
                motionEdges = hit(event.x, event.y)
                lastX = event.x
                lastY = event.y
                return motionEdges != NONE
            }
            MotionEvent.ACTION_MOVE -> {
                if (motionEdges == NONE) return false
                // The finger's move on screen, in the picture's pixels.
                val inverse = Matrix()
                matrix.invert(inverse)
                val delta = floatArrayOf(event.x - lastX, event.y - lastY)
                // mapVectors ignores translation, so only scale applies: if the matrix scales by
                // 2, a 10-pixel finger move becomes 5 picture pixels.
                inverse.mapVectors(delta)
                if (motionEdges == MOVE) moveBy(delta[0], delta[1]) else growBy(delta[0], delta[1])
                lastX = event.x
                lastY = event.y
                view?.invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Up reports handled only when the gesture belonged to the frame.
                val handled = motionEdges != NONE
                motionEdges = NONE
                return handled
            }
        }
        return false
    }

    private fun hit(x: Float, y: Float): Int {
        val r = frameOnScreen()
        val slop = dipToPxInt(24).toFloat()
        // An edge counts only beside the frame's span widened by slop, not anywhere along the
        // edge's extended line.
        val vertical = y >= r.top - slop && y < r.bottom + slop
        val horizontal = x >= r.left - slop && x < r.right + slop
        var edges = NONE
        // A frame narrower than twice the slop on screen can set both LEFT and RIGHT, so one drag
        // then moves both side edges.
        if (vertical && Math.abs(x - r.left) < slop) edges = edges or LEFT
        if (vertical && Math.abs(x - r.right) < slop) edges = edges or RIGHT
        if (horizontal && Math.abs(y - r.top) < slop) edges = edges or TOP
        if (horizontal && Math.abs(y - r.bottom) < slop) edges = edges or BOTTOM
        // MOVE applies only when no edge is near and the point is inside the frame.
        if (edges == NONE && r.contains(x, y)) edges = MOVE
        return edges
    }

    private fun moveBy(dx: Float, dy: Float) {
        // Example: with the picture 0..1000 wide, a move that puts the right edge at 1020 is
        // offset back by -20.
        frame.offset(dx, dy)
        // The frame is pushed back inside the picture.
        frame.offset(
            maxOf(0f, imageRect.left - frame.left) - maxOf(0f, frame.right - imageRect.right),
            maxOf(0f, imageRect.top - frame.top) - maxOf(0f, frame.bottom - imageRect.bottom)
        )
    }

    private fun growBy(dx: Float, dy: Float) {
        // The minimum side is 40 picture pixels, or the picture's own width or height when that is
        // smaller.
        val min = minOf(MIN_SIZE, imageRect.width(), imageRect.height())
        // coerceIn throws when its upper bound is below its lower bound, so maxOf keeps the range
        // valid; with right at 100 and min 40, left stays at or below 60.
        if (motionEdges and LEFT != 0) frame.left = (frame.left + dx).coerceIn(imageRect.left, maxOf(imageRect.left, frame.right - min))
        if (motionEdges and RIGHT != 0) frame.right = (frame.right + dx).coerceIn(minOf(frame.left + min, imageRect.right), imageRect.right)
        if (motionEdges and TOP != 0) frame.top = (frame.top + dy).coerceIn(imageRect.top, maxOf(imageRect.top, frame.bottom - min))
        if (motionEdges and BOTTOM != 0) frame.bottom = (frame.bottom + dy).coerceIn(minOf(frame.top + min, imageRect.bottom), imageRect.bottom)
        if (maintainAspect) {
            var width = frame.width()
            var height = frame.height()
            // A side or corner drag lets width lead and height follow, a top or bottom drag the
            // reverse; at aspect 1.5 a 300-wide frame becomes 200 high.
            if (motionEdges and (LEFT or RIGHT) != 0) height = width / aspect else width = height * aspect
            // The frame keeps the edges that are not dragged and shrinks to stay inside the picture.
            val maxWidth = if (motionEdges and LEFT != 0) frame.right - imageRect.left else imageRect.right - frame.left
            val maxHeight = if (motionEdges and TOP != 0) frame.bottom - imageRect.top else imageRect.bottom - frame.top
            // Both sides shrink by one factor; a width of 300 with only 240 room gives 0.8,
            // turning a height of 200 into 160.
            val scale = minOf(1f, maxWidth / width, maxHeight / height)
            width *= scale
            height *= scale
            // A top or bottom drag keeps the left edge fixed, so the width change goes to the
            // right edge.
            if (motionEdges and LEFT != 0) frame.left = frame.right - width else frame.right = frame.left + width
            if (motionEdges and TOP != 0) frame.top = frame.bottom - height else frame.bottom = frame.top + height
        }
    }

    companion object {
        /**
         * Single-bit flags that combine with or; MOVE is never combined with an edge flag.
         */
        private const val NONE = 0
        private const val LEFT = 1
        private const val RIGHT = 2
        private const val TOP = 4
        private const val BOTTOM = 8
        private const val MOVE = 16
        /**
         * Measured in picture pixels, not screen pixels.
         */
        private const val MIN_SIZE = 40f
    }
}
