/*
 * Builds a text input with a floating label out of three children: an EditText, a small TextView
 * that shows the hint above the input once the field is focused, and a transparent overlay that
 * copies the text to the clipboard on tap while editing is off. Focus changes drive
 * animateTextView. Text changes update the cached line count, which onMeasure, onLayout and the
 * rect helpers read to grow the input upward from the bottom edge; growth stops after
 * MAX_LINE_COUNT lines. Construction order matters: the label reads the EditText, and the overlay
 * is added last and brought to front so it sits above the input.
 */
package com.zalrebex.zangi.iGospel.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.setHidden

/**
 * isClick only gates the overlay's copy action; with false the overlay is still created and laid
 * out over the input.
 */
class ZTextInputLayout(context: Context, private val isClick: Boolean = true) : FrameLayout(context) {
    /**
     * The input's text; setting it fills the EditText as setText does.
     */
    @get:JvmName("textValue")
    @set:JvmName("assignText")
    var text: CharSequence
        get() = editText.text
        set(value) = setText(value)
    /**
     * Setting the hint updates both the EditText hint and the label text so they stay in step;
     * animateTextView later blanks the EditText hint and restores it from this field.
     */
    var hint: CharSequence = ""
        set(value) {
            field = value
            editText.hint = value
            textView.text = value
            requestLayout()
        }

    lateinit var editText: EditText
    lateinit var textView: TextView
    lateinit var upLayout: FrameLayout

    /**
     * Edit mode enables the EditText and passes the same flag to upLayout.setHidden; any set from
     * outside runs after init, so both lateinit views exist by then.
     */
    var isChangeUiIntoEditMode: Boolean = false
        set(value) {
            field = value
            editText.isEnabled = field
            upLayout.setHidden(field)
        }

    /**
     * These fields cache the last line count seen by the text watcher; getTextViewRect reads
     * hasSingleLine.
     */
    private var hasSingleLine: Boolean = true
    private var previousLineCount = 0

    init {
        // createTextView reads editText, so the EditText must be created first.
        createEditText()
        createTextView()
        createUpLayout()
        upLayout.bringToFront()
    }

    // Overlay above the input; copies the text to the clipboard while editing is disabled.
    private fun createUpLayout() {
        upLayout = FrameLayout(context)
        upLayout.setOnClickListener {
            // Copying happens only while the EditText is disabled and isClick is true.
            if (!editText.isEnabled && isClick) {
                val clipboard: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("note_copy", editText.text)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "copied", Toast.LENGTH_SHORT).show()
            }
        }
        addView(upLayout)
    }

    /**
     * Both branches act only when the field is empty; if it has text, the label keeps its current
     * state. Showing clears the EditText hint so it does not appear under the label, then slides
     * the label up 2dp. Hiding slides it down 19dp and, after 80ms, hides it and restores the
     * hint.
     */
    private fun animateTextView(show: Boolean, duration: Long = 300) {
        if (show && editText.text.isEmpty()) {
            textView.visibility = View.VISIBLE
            editText.hint = ""
            val animator: ViewPropertyAnimator = textView.animate().translationX(0f).translationY(dipToPx(-2F))
            animator.setDuration(duration)
            animator.start()
        } else if (editText.text.isEmpty()) {
            val animator: ViewPropertyAnimator = textView.animate().translationY(dipToPx(19F))
            postDelayed({
                textView.visibility = View.GONE
                editText.hint = hint
            }, 80)
            animator.start()
        }
    }

    private fun createEditText() {
        editText = EditText(context)
        editText.let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)

            // Gaining focus shows the label and losing focus hides it, in both cases only when the
            // field is empty.
            it.onFocusChangeListener = OnFocusChangeListener { _, v ->
                animateTextView(v)
            }

            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Layout is requested only when the line count changes and is at most
                    // MAX_LINE_COUNT; above that count neither rect nor measured size depends on
                    // it.
                    if (editText.lineCount != previousLineCount) {
                        previousLineCount = editText.lineCount
                        hasSingleLine = editText.lineCount == 1
                        if (editText.lineCount <= MAX_LINE_COUNT) {
                            textView.requestLayout()
                            editText.requestLayout()
                        }
                    }
                    // Clearing the text while focused also blanks the hint, matching the state
                    // animateTextView sets when it shows the label.
                    if (s.isNullOrEmpty() && editText.isFocused) {
                        editText.hint = ""
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

            it.isSingleLine = false
            it.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
            it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // setLines pins both the minimum and the maximum to 5 lines, so maxLines must be set
            // afterwards to raise the maximum to 10.
            it.setLines(5)
            it.maxLines = 10
            it.isVerticalScrollBarEnabled = true
            it.movementMethod = ScrollingMovementMethod.getInstance()
            it.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
            it.setEms(15)
            it.setPadding(0, dipToPxInt(6), dipToPxInt(3), dipToPxInt(3))
            it.overScrollMode = View.OVER_SCROLL_ALWAYS
            it.gravity = Gravity.TOP

            // A ColorStateList uses the first entry whose states match, so focused is listed
            // first: a focused field is tinted app_main_color and every other state gray.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_active),
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_enabled)
            )
            val colors = intArrayOf(
                ContextCompat.getColor(context, R.color.app_main_color),
                ContextCompat.getColor(context, R.color.color_gray),
                ContextCompat.getColor(context, R.color.color_gray),
                ContextCompat.getColor(context, R.color.color_gray)
            )

            val myList = ColorStateList(states, colors)
            // backgroundTintList requires API 21; older devices keep the default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                it.backgroundTintList = myList
            }
            it.bringToFront()
            addView(it)
        }
    }

    private fun createTextView() {
        textView = TextView(context)
        // The label copies the hint at creation; after that, the hint setter keeps it current.
        textView.text = editText.hint
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
        textView.visibility = View.GONE
        if (editText.text.isNotEmpty()) {
            animateTextView(true)
        }
        addView(textView)
    }

    // The input grows with its line count up to MAX_LINE_COUNT lines, anchored at the bottom.
    private fun getEditTextRect(): Rect {
        val rect = Rect()
        rect.left = 0
        rect.bottom = height
        // With view height H and line height L: one line gives top = H - 50dp, two lines H - 2L -
        // 24dp, four or more H - 3L - 40dp. A line count of 0, before the text is laid out, takes
        // the multi-line branch and gives H - 24dp.
        if (editText.lineCount <= MAX_LINE_COUNT) {
            if (editText.lineCount == 1) {
                rect.top = rect.bottom - dipToPxInt(50)
            } else {
                rect.top = rect.bottom - editText.lineCount * editText.lineHeight - dipToPxInt(24)
            }
        } else {
            rect.top = rect.bottom - MAX_LINE_COUNT * editText.lineHeight - dipToPxInt(40)
        }
        rect.right = width
        return rect
    }

    /**
     * The first case applies only before the EditText has any lines. Otherwise the 40dp label ends
     * 30dp below the EditText's top, so it overlaps the input and rises 10dp above it. Both cases
     * give a 200dp-wide label.
     */
    private fun getTextViewRect(): Rect {
        val rect = Rect()
        rect.left = 0
        if (hasSingleLine && editText.lineCount < 1) {
            rect.bottom = height
            rect.top = rect.bottom - dipToPxInt(40)
            rect.right = rect.left + dipToPxInt(200)
            return rect
        }
        rect.bottom = editText.top + dipToPxInt(30)
        rect.top = rect.bottom - dipToPxInt(40)
        rect.right = rect.left + dipToPxInt(200)
        return rect
    }


    /**
     * Child heights subtract a per-line allowance from this view's height. For a 200dp-tall view
     * the EditText spec is 150dp for one line, 140dp for two and 110dp beyond three, while zero
     * lines get the full height. coerceAtLeast(0) keeps a short view from producing a negative
     * spec. onLayout then places the children by the rect helpers, not by these measured sizes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width: Int = resolveDefaultWidthSize(widthMeasureSpec)
        val height: Int = resolveDefaultHeightSize(heightMeasureSpec)
        if (editText.lineCount <= MAX_LINE_COUNT) {
            if (editText.lineCount == 1) {
                editText.measure(MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((height - dipToPxInt(50)).coerceAtLeast(0), MeasureSpec.EXACTLY))
            } else {
                editText.measure(MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((height - editText.lineCount * dipToPxInt(30)).coerceAtLeast(0), MeasureSpec.EXACTLY))
            }
        } else {
            editText.measure(MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((height - dipToPxInt(30) * MAX_LINE_COUNT).coerceAtLeast(0), MeasureSpec.EXACTLY))
        }
        textView.measure(MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dipToPxInt(30), MeasureSpec.EXACTLY))
        upLayout.measure(MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((height - dipToPxInt(30) * MAX_LINE_COUNT).coerceAtLeast(0), MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }

    /**
     * The explicit layout calls replace the positions super.onLayout gave the children. The
     * EditText is placed first because getTextViewRect reads editText.top, and the overlay reuses
     * the EditText rect so it covers exactly the input.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val editTextRect = getEditTextRect()
        editText.layout(editTextRect.left, editTextRect.top, editTextRect.right, editTextRect.bottom)
        val textViewRect = getTextViewRect()
        textView.layout(textViewRect.left, textViewRect.top, textViewRect.right, textViewRect.bottom)
        upLayout.layout(editTextRect.left, editTextRect.top, editTextRect.right, editTextRect.bottom)
    }

    /**
     * An unspecified width comes from getEditTextRect, which spans the current width, plus 25dp;
     * before the first layout that width is 0, which gives 25dp.
     */
    private fun resolveDefaultWidthSize(widthMeasureSpec: Int): Int {
        val specMode: Int = MeasureSpec.getMode(widthMeasureSpec)
        return when (specMode) {
            MeasureSpec.AT_MOST -> MeasureSpec.getSize(widthMeasureSpec)
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(widthMeasureSpec)
            MeasureSpec.UNSPECIFIED -> getEditTextRect().right - getEditTextRect().left + dipToPxInt(25)
            else -> MeasureSpec.getSize(widthMeasureSpec)
        }
    }

    /**
     * An unspecified height is the EditText rect height plus 25dp: one line gives 50dp + 25dp =
     * 75dp, and two lines with line height L give 2L + 24dp + 25dp.
     */
    private fun resolveDefaultHeightSize(heightMeasureSpec: Int): Int {
        val specMode: Int = MeasureSpec.getMode(heightMeasureSpec)
        return when (specMode) {
            MeasureSpec.AT_MOST -> MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.UNSPECIFIED -> getEditTextRect().bottom - getEditTextRect().top + dipToPxInt(25)
            else -> MeasureSpec.getSize(heightMeasureSpec)
        }
    }

    private fun resolveDefaultSize(spec: Int): Int {
        val specMode: Int = MeasureSpec.getMode(spec)
        return when (specMode) {
            MeasureSpec.AT_MOST -> MeasureSpec.getSize(spec)
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(spec)
            MeasureSpec.UNSPECIFIED -> MeasureSpec.getSize(spec)
            else -> MeasureSpec.getSize(spec)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
    }

    /**
     * Label visibility follows the new text directly instead of going through animateTextView, so
     * a programmatic set shows or hides the label at once and leaves the EditText hint as it is.
     */
    fun setText(text: CharSequence) {
        editText.setText(text)
        editText.requestLayout()
        textView.requestLayout()
        if (text.isNotEmpty()) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    /**
     * The text property's accessors are renamed for the JVM so they do not clash with this method
     * or setText; this returns the EditText's live Editable.
     */
    fun getText(): CharSequence {
        return text
    }

    /**
     * Unlike getText, returns a String copy that does not change as the user keeps typing.
     */
    fun getInputText(): String {
        return editText.text.toString()
    }

    companion object {
        /**
         * Caps how many lines the input grows by in measuring and layout; above this count the
         * text watcher stops requesting layout.
         */
        private const val MAX_LINE_COUNT = 3
    }
}
