package com.zalrebex.zangi.screens.sms.gallery.imageedit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import com.zalrebex.zangi.screens.sms.gallery.GalleryScreen

/**
 * The picture of an editor page. It is shown fitted and centred; it can be zoomed with two fingers
 * (the pager stops turning meanwhile), turned in steps, and cropped with the HighlightView frames
 * it holds. In crop mode its touches go to the frames; in draw mode it leaves them to the layer
 * above it.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    @JvmField
    var delegate: GalleryScreen? = null

    val highlightViews = ArrayList<HighlightView>()

    /**
     * How far the picture has been turned since the last reset, 0 to 359 degrees.
     */
    var rotationAngel = 0
        private set

    /**
     * The zoom over the fitted size; 1 when not zoomed.
     */
    var scale = 1f
        private set

    private val baseMatrix = Matrix()
    private val suppMatrix = Matrix()

    /**
     * The picture's pixels to the view, zoom included.
     */
    val unrotatedMatrix = Matrix()

    private var bitmap: Bitmap? = null
    private var cropMode = false
    private var drawMode = false
    private var motionHighlight: HighlightView? = null
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val target = (scale * detector.scaleFactor).coerceIn(1f, MAX_SCALE)
            val factor = target / scale
            scale = target
            suppMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            if (scale == 1f) suppMatrix.reset()
            applyMatrix()
            center()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    /**
     * Shows bitmap turned by rotation degrees (its EXIF orientation).
     */
    fun setRotatedBitmap(bitmap: Bitmap?, rotation: Int) {
        if (bitmap != null && rotation % 360 != 0) {
            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true))
        } else {
            setImageBitmap(bitmap)
        }
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        bitmap = bm
        setImageRotateBitmapResetBase(true)
    }

    /**
     * Fits the current picture to the view again; resetZoom also drops the zoom.
     */
    fun setImageRotateBitmapResetBase(resetZoom: Boolean) {
        val b = bitmap
        baseMatrix.reset()
        if (b != null && width > 0 && height > 0) {
            val fit = minOf(width.toFloat() / b.width, height.toFloat() / b.height)
            baseMatrix.postScale(fit, fit)
            baseMatrix.postTranslate((width - b.width * fit) / 2f, (height - b.height * fit) / 2f)
        }
        if (resetZoom) {
            suppMatrix.reset()
            scale = 1f
        }
        applyMatrix()
    }

    private fun applyMatrix() {
        unrotatedMatrix.set(baseMatrix)
        unrotatedMatrix.postConcat(suppMatrix)
        imageMatrix = unrotatedMatrix
        delegate?.setPagingEnable(scale == 1f)
        invalidate()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) setImageRotateBitmapResetBase(false)
    }

    /**
     * cropMode: touches move the crop frames; drawMode: touches are left to the layer above.
     */
    fun setOnTouchEvent(cropMode: Boolean, drawMode: Boolean) {
        this.cropMode = cropMode
        this.drawMode = drawMode
    }

    /**
     * Turns the picture by degrees and returns the turned bitmap.
     */
    fun rotateBitmap(degrees: Int): Bitmap? {
        val b = bitmap ?: return null
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        val rotated = Bitmap.createBitmap(b, 0, 0, b.width, b.height, matrix, true)
        rotationAngel = ((rotationAngel + degrees) % 360 + 360) % 360
        setImageBitmap(rotated)
        return rotated
    }

    fun resetRotationAngel() {
        rotationAngel = 0
    }

    fun add(highlightView: HighlightView) {
        highlightViews.add(highlightView)
        invalidate()
    }

    fun removeHighlightView() {
        highlightViews.clear()
        motionHighlight = null
        invalidate()
    }

    fun resetZoom() {
        suppMatrix.reset()
        scale = 1f
        applyMatrix()
    }

    fun resetScale() {
        resetZoom()
    }

    /**
     * Centres the picture along a side where it is smaller than the view, and closes any gap at
     * the edges along a side where it is larger.
     */
    fun center() {
        val b = bitmap ?: return
        val rect = RectF(0f, 0f, b.width.toFloat(), b.height.toFloat())
        unrotatedMatrix.mapRect(rect)
        val dx = when {
            rect.width() <= width -> (width - rect.width()) / 2f - rect.left
            rect.left > 0 -> -rect.left
            rect.right < width -> width - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= height -> (height - rect.height()) / 2f - rect.top
            rect.top > 0 -> -rect.top
            rect.bottom < height -> height - rect.bottom
            else -> 0f
        }
        suppMatrix.postTranslate(dx, dy)
        applyMatrix()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (highlightView in highlightViews) {
            highlightView.draw(canvas)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawMode) return false
        if (cropMode) {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                motionHighlight = highlightViews.firstOrNull { it.onTouchEvent(event) }
                return motionHighlight != null
            }
            val handled = motionHighlight?.onTouchEvent(event) ?: false
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) motionHighlight = null
            return handled
        }
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (scale > 1f && !scaleDetector.isInProgress) {
                    suppMatrix.postTranslate(event.x - lastX, event.y - lastY)
                    applyMatrix()
                    center()
                }
                lastX = event.x
                lastY = event.y
            }
        }
        parent?.requestDisallowInterceptTouchEvent(scale > 1f || scaleDetector.isInProgress)
        return true
    }

    companion object {
        private const val MAX_SCALE = 4f

        /**
         * Runs job on a thread of its own, interrupted if activity is destroyed first; handler is
         * the activity's main-thread handler, where the job posts its results.
         */
        @JvmStatic
        fun startBackgroundJob(activity: MonitoredActivity, job: Runnable, handler: Handler) {
            lateinit var listener: MonitoredActivity.LifeCycleListener
            val thread = Thread {
                try {
                    job.run()
                } finally {
                    handler.post { activity.removeLifeCycleListener(listener) }
                }
            }
            listener = object : MonitoredActivity.LifeCycleListener {
                override fun onActivityDestroyed(activity: MonitoredActivity) {
                    thread.interrupt()
                }
            }
            activity.addLifeCycleListener(listener)
            thread.start()
        }
    }
}
