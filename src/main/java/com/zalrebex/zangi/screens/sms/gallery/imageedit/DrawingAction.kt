package com.zalrebex.zangi.screens.sms.gallery.imageedit

import android.graphics.Path
import android.os.Parcel
import android.os.Parcelable
import android.widget.EditText

/**
 * One edit drawn over a picture, kept so it can be undone, redrawn on a page of another size, and
 * finally drawn into the picture: a finger stroke (its points, colour and width) or a piece of
 * text (its words, colour and size). Sizes are those of the view it was made on.
 */
class DrawingAction private constructor(
    @JvmField val type: Type,
    @JvmField val color: Int,
    @JvmField val sourceWidth: Int,
    @JvmField val sourceHeight: Int,
    private val points: FloatArray,
    @JvmField val strokeWidth: Float,
    @JvmField val text: String?,
    @JvmField val textSize: Float
) : Parcelable {

    enum class Type {
        DRAW, TEXT
    }

    /**
     * A stroke as it is drawn, remembering its points so that it can be rebuilt later.
     */
    class StrokePath : Path() {
        internal val points = ArrayList<Float>()
        private var lastX = 0f
        private var lastY = 0f

        fun start(x: Float, y: Float) {
            reset()
            points.clear()
            moveTo(x, y)
            points.add(x)
            points.add(y)
            lastX = x
            lastY = y
        }

        /**
         * Continues the stroke smoothly through the middle of each step.
         */
        fun extend(x: Float, y: Float) {
            quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
            points.add(x)
            points.add(y)
            lastX = x
            lastY = y
        }

        fun finish() {
            lineTo(lastX, lastY)
        }
    }

    /**
     * The text field the text was typed in, while the editor still shows it.
     */
    var editText: EditText? = null

    /**
     * The size of the page the text was placed on, and where on it the text starts.
     */
    var layoutWidth: Int = 0
    var layoutHeight: Int = 0
    var textX = 0f
    var textY = 0f

    /**
     * A stroke.
     */
    constructor(path: Path?, width: Int, height: Int, color: Int, strokeWidth: Float, type: Type) :
            this(type, color, width, height, ((path as? StrokePath)?.points ?: emptyList<Float>()).toFloatArray(), strokeWidth, null, 0f)

    /**
     * A piece of text; width and height are those of its text field.
     */
    constructor(text: String, width: Int, height: Int, color: Int, textSize: Float, type: Type) :
            this(type, color, width, height, FloatArray(0), 0f, text, textSize)

    /**
     * The stroke rebuilt from its points, in the coordinates of the view it was drawn on.
     */
    fun getPath(): Path {
        val path = StrokePath()
        if (points.size >= 2) {
            path.start(points[0], points[1])
            var i = 2
            while (i + 1 < points.size) {
                path.extend(points[i], points[i + 1])
                i += 2
            }
            path.finish()
        }
        return path
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type.ordinal)
        dest.writeInt(color)
        dest.writeInt(sourceWidth)
        dest.writeInt(sourceHeight)
        dest.writeFloatArray(points)
        dest.writeFloat(strokeWidth)
        dest.writeString(text)
        dest.writeFloat(textSize)
        dest.writeInt(layoutWidth)
        dest.writeInt(layoutHeight)
        dest.writeFloat(textX)
        dest.writeFloat(textY)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DrawingAction> {
        override fun createFromParcel(source: Parcel): DrawingAction {
            val action = DrawingAction(Type.values()[source.readInt()], source.readInt(), source.readInt(), source.readInt(),
                source.createFloatArray() ?: FloatArray(0), source.readFloat(), source.readString(), source.readFloat())
            action.layoutWidth = source.readInt()
            action.layoutHeight = source.readInt()
            action.textX = source.readFloat()
            action.textY = source.readFloat()
            return action
        }

        override fun newArray(size: Int): Array<DrawingAction?> = arrayOfNulls(size)
    }
}
