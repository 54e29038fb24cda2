/*
 * An EditText subclass that maps a KeyboardType to Android input types, tints its background line,
 * and wraps hint, hint colour and paint text size as properties. Key presses and text changes run
 * through the EditText handling first and are then passed to zDelegate; onKeyDown returns the
 * delegate's answer, or false without one. Each text change also sets coefficient, which scrollTo
 * multiplies in, so scroll requests collapse to (0, 0) while the field is empty. onMeasure takes
 * its size straight from the measure specs, and onLayout keeps the last bounds in frame.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.view.ViewCompat

class ZTextField(context: Context) : EditText(context) {
    var zDelegate: ZTextFieldDelegate? = null

    private val frame = RectF()

    /**
     * Starts as normal, but init applies no input type, so the EditText keeps its default input
     * type until the setter runs.
     */
    private var _keyboardStyleType = KeyboardType.normal;
    var keyboardStyleType: KeyboardType
        get() = _keyboardStyleType

        set(value) {
            when (value) {
                KeyboardType.normal -> {
                    setInputType(InputType.TYPE_CLASS_TEXT)
                    _keyboardStyleType = KeyboardType.normal
                }
                KeyboardType.phone -> {
                    setInputType(InputType.TYPE_CLASS_PHONE)
                    _keyboardStyleType = KeyboardType.phone
                }
                KeyboardType.email -> {
                    // The email variation flag is OR-ed with the text class because a variation
                    // only takes effect inside its class.
                    setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT)
                    _keyboardStyleType = KeyboardType.email
                }
                KeyboardType.password -> {
                    setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
                    _keyboardStyleType = KeyboardType.password
                    // Moves the cursor after the existing text; with 6 characters the selection
                    // index becomes 6.
                    setSelection(getText().length)
                }
            }
            // Redraws the field after its input type has changed.
            invalidate()
        }


    private var _bottomLineColor: Int = 0
    var bottomLineColor: Int
        get() = _bottomLineColor

        set(value) {
            // One colour for every state tints the background drawable; the Int is also stored so
            // the getter can return it, and it reads 0 until first set.
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(value))
            _bottomLineColor = value
        }


    var placeHolder: CharSequence
        get() = getHint()
        set(value) {
            setHint(value)
        }

    var placeHolderTextColor: Int
        get() = getCurrentHintTextColor()
        set(value) {
            setHintTextColor(value)
            // Asks for a new layout pass after the hint colour changes.
            requestLayout()
        }

    /**
     * Truncates the paint's pixel size, so 14.7f becomes 14.
     */
    val textSizeInt: Int
        get() = paint.textSize.toInt()

    // 1 while the field has text, 0 when empty; multiplies scroll offsets so an empty field does not scroll
    private var coefficient = 0

    init {
        setTextColor(Color.BLACK)
    }

    /**
     * Replaces any earlier click listener; selector runs on each click.
     */
    fun addTarget(selector: () -> Unit) {
        setOnClickListener { selector() }
    }

    fun layout(frame: Rect) {
        layout(frame.left, frame.top, frame.right, frame.bottom)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The EditText still handles the key, but its return value is dropped in favour of the
        // delegate's.
        super.onKeyDown(keyCode, event)
        if (zDelegate != null) {
            return zDelegate!!.onKey(keyCode, event)
        } else {
            return false
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Stores the bounds in parent coordinates, as onLayout receives them.
        frame.left = left.toFloat()
        frame.top = top.toFloat()
        frame.right = right.toFloat()
        frame.bottom = bottom.toFloat()
    }

    /**
     * super.onMeasure is not called; each dimension is the spec size in every mode, so
     * wrap_content takes the full space offered.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
                resolveDefaultSize(widthMeasureSpec),
                resolveDefaultSize(heightMeasureSpec)
        )
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        super.onTextChanged(text, start, before, count)
        if (text != null) {
            // An empty string and null both give 0, which stops scrolling in scrollTo.
            coefficient = if (text.isEmpty()) 0 else 1
        } else {
            coefficient = 0
        }
        if (zDelegate != null) {
            zDelegate!!.onTextChanged(text, start, before, count)
        }
    }

    override fun scrollTo(x: Int, y: Int) {
        // With text, scrollTo(40, 0) stays (40, 0); when empty it becomes (0, 0).
        super.scrollTo(x * coefficient, y * coefficient)
    }

    override fun setOnEditorActionListener(listener: TextView.OnEditorActionListener?) {
        super.setOnEditorActionListener(listener)
    }

    fun setTextSize(size: Int) {
        // Sets the raw pixel size on the paint only, unlike TextView.setTextSize(float), which
        // uses sp units; no layout is requested.
        paint.setTextSize(size.toFloat())
    }

    private fun resolveDefaultSize(measureSpec: Int): Int {
        // Every mode, and the fallback below, returns the same spec size.
        when (View.MeasureSpec.getMode(measureSpec)) {
            View.MeasureSpec.UNSPECIFIED -> return View.MeasureSpec.getSize(measureSpec);
            View.MeasureSpec.AT_MOST -> return View.MeasureSpec.getSize(measureSpec);
            View.MeasureSpec.EXACTLY -> return View.MeasureSpec.getSize(measureSpec);
        }
        return View.MeasureSpec.getSize(measureSpec);

    }

    fun onZTextFieldEditorAction() {

    }
}
