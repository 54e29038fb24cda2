package com.zalrebex.zangi.screens.sms.gallery.imageedit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.ViewGroup

/**
 * A transparent layer over the picture holding one stroke: drawn live with the finger
 * (touch_start, touch_move, touch_up), or redrawn from a saved action (drawByPath).
 */
class DrawingImageView private constructor(context: Context, params: ViewGroup.LayoutParams, private val paint: Paint) : View(context) {

    private val stroke = DrawingAction.StrokePath()
    private var shownPath: Path = stroke

    init {
        layoutParams = params
    }

    /**
     * A layer for a new stroke in the colour and width of paint.
     */
    constructor(context: Context, paint: Paint?, params: ViewGroup.LayoutParams) : this(context, params, strokePaint(paint?.color ?: Color.WHITE, paint?.strokeWidth ?: DEFAULT_STROKE_WIDTH))

    /**
     * A layer to redraw a saved action of the given colour.
     */
    constructor(context: Context, type: DrawingAction.Type, color: Int, params: ViewGroup.LayoutParams) : this(context, params, strokePaint(color, DEFAULT_STROKE_WIDTH))

    fun touch_start(x: Float, y: Float) {
        stroke.start(x, y)
        shownPath = stroke
        invalidate()
    }

    fun touch_move(x: Float, y: Float) {
        stroke.extend(x, y)
        invalidate()
    }

    /**
     * Ends the stroke and returns it.
     */
    fun touch_up(): Path {
        stroke.finish()
        invalidate()
        return stroke
    }

    /**
     * Shows path, drawn on a view scale times smaller than this one.
     */
    fun drawByPath(path: Path, scale: Float) {
        val scaled = Path(path)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        scaled.transform(matrix)
        shownPath = scaled
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(shownPath, paint)
    }

    companion object {
        private const val DEFAULT_STROKE_WIDTH = 12f

        private fun strokePaint(color: Int, width: Float): Paint {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = color
            paint.strokeWidth = width
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            return paint
        }

        /**
         * The matrix from a view of width x height, in which bitmap is shown fitted and centred,
         * to the bitmap's own pixels.
         */
        private fun viewToBitmap(bitmap: Bitmap, width: Int, height: Int): Pair<Matrix, Float> {
            val matrix = Matrix()
            if (width <= 0 || height <= 0) return Pair(matrix, 1f)
            val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            matrix.postTranslate(-(width - bitmap.width * scale) / 2f, -(height - bitmap.height * scale) / 2f)
            matrix.postScale(1f / scale, 1f / scale)
            return Pair(matrix, scale)
        }

        /**
         * Draws actions into bitmap (which must be mutable) where they were seen over it, and
         * returns it.
         */
        @JvmStatic
        fun drawByCanvasOnBitmap(context: Context, bitmap: Bitmap?, actions: List<DrawingAction>): Bitmap? {
            if (bitmap == null) return null
            val canvas = Canvas(bitmap)
            for (action in actions) {
                when (action.type) {
                    DrawingAction.Type.DRAW -> {
                        val (matrix, scale) = viewToBitmap(bitmap, action.sourceWidth, action.sourceHeight)
                        val path = action.getPath()
                        path.transform(matrix)
                        canvas.drawPath(path, strokePaint(action.color, action.strokeWidth / scale))
                    }
                    DrawingAction.Type.TEXT -> {
                        val text = action.text ?: continue
                        val (matrix, scale) = viewToBitmap(bitmap, action.layoutWidth, action.layoutHeight)
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                        paint.color = action.color
                        paint.textSize = action.textSize / scale
                        val field = action.editText
                        val origin = floatArrayOf(field?.let { it.x + it.paddingLeft } ?: action.textX, field?.let { it.y + it.paddingTop } ?: action.textY)
                        matrix.mapPoints(origin)
                        var y = origin[1] - paint.ascent()
                        for (line in text.split("\n")) {
                            canvas.drawText(line, origin[0], y, paint)
                            y += paint.fontSpacing
                        }
                    }
                }
            }
            return bitmap
        }
    }
}
