/*
 * Builds a phone-number dialog as a FrameLayout whose six child views are created in code and
 * placed by hand. init sets the background and adds the children. onMeasure and onLayout then get
 * one rectangle per child from the helper methods. The helpers chain off earlier children's
 * positions: the input box follows the title, the explanation text follows the box, and the link
 * follows the explanation. For that reason onLayout must place the children in that order. Cancel
 * and call are pinned to the bottom corners.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import kotlin.math.roundToInt

class ZangiNumberDialogUI(context: Context) : FrameLayout(context) {
    /**
     * Each view is public and is assigned once in init, before any measure or layout pass can read
     * it.
     */
    lateinit var enterThisContactTextView: TextView
    lateinit var fillOutEditText: EditText
    lateinit var toBeAbleTextView: TextView
    lateinit var sendConnectionLinkTextView: TextView
    lateinit var cancelTextView: TextView
    lateinit var callTextView: TextView

    init {
        background = ContextCompat.getDrawable(context, R.drawable.zangi_number_dialog_background_drawbale)

        // This call order is also the addView order, which sets the drawing order of the children.
        createEnterThisContactTextView()
        createFillOutEditText()
        createToBeAbleTextView()
        createSendConnectionLinkTextView()
        createCancelTextView()
        createCallTextView()
    }

    private fun createCallTextView() {
        callTextView = TextView(context).apply {
            text = context.resources.getString(R.string.titel_call)
            setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        }
        addView(callTextView)
    }

    private fun createCancelTextView() {
        cancelTextView = TextView(context).apply {
            text = context.resources.getString(R.string.cancel)
            setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        }
        addView(cancelTextView)
    }
    private fun createEnterThisContactTextView() {
        enterThisContactTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
            text = context.resources.getString(R.string.enter_this_contact_number_text)
            setEms(17)
            isSingleLine = false
        }
        addView(enterThisContactTextView)
    }

    private fun createFillOutEditText() {
        fillOutEditText = EditText(context).apply {
            hint = context.resources.getString(R.string.fill_out_contact_number_text)
            setHintTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.dialog_edit_text_hint_color
                )
            )
            background =
                ContextCompat.getDrawable(context, R.drawable.dialog_edit_text_drawable)
            inputType = InputType.TYPE_CLASS_PHONE
            // The drawable's own padding is kept, and 12dp is added on the left so typed digits
            // start inside the border.
            setPadding(paddingLeft + dipToPxInt(12), paddingTop, paddingRight, paddingBottom)
            gravity = Gravity.CENTER_VERTICAL
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        }
        addView(fillOutEditText)
    }

    private fun createToBeAbleTextView() {
        toBeAbleTextView = TextView(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setEms(16)
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            // The explanation is set as a hint, so it shows in hint colour and only while the
            // view's text is empty.
            hint =
                context.resources.getString(R.string.to_be_able_to_call_and_message_this_contact_text)
        }
        addView(toBeAbleTextView)
    }

    private fun createSendConnectionLinkTextView() {
        sendConnectionLinkTextView = TextView(context).apply {
            text = context.resources.getString(R.string.send_connection_link_text)
            setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        }
        addView(sendConnectionLinkTextView)
    }

    /**
     * The right edge sits 48dp in from the dialog's right side. The left edge is the right edge
     * minus the width of the label's first text line, and the box is 30dp tall, ending 16dp above
     * the bottom. For example, a 1000px-wide dialog at density 1 gives right = 952. The label's
     * text Layout must already exist; super.onMeasure creates it.
     */
    private fun getCallRect(): Rect {
        val bounds = Rect()

        val callTextWidth = callTextView.layout.getLineWidth(0)

        bounds.right = width - dipToPxInt(48)
        bounds.left = bounds.right - callTextWidth.toInt()
        bounds.bottom = height - dipToPxInt(16)
        bounds.top = bounds.bottom - dipToPxInt(30)

        return bounds
    }

    /**
     * This mirrors getCallRect: the left edge is 48dp in from the left side, and the width comes
     * from the first text line.
     */
    private fun getCancelRect(): Rect {
        val bounds = Rect()

        val cancerTextWidth = cancelTextView.layout.getLineWidth(0)

        bounds.left = dipToPxInt(48)
        bounds.right = bounds.left + cancerTextWidth.toInt()
        bounds.bottom = height - dipToPxInt(16)
        bounds.top = bounds.bottom - dipToPxInt(30)

        return bounds
    }



    private fun getEnterThisContactRect(): Rect {
        val bounds = Rect()

        // This local holds the line width; the dialog's own width is read as this.width.
        val width = enterThisContactTextView.layout.getLineWidth(0)

        bounds.let {
            // The line is centred horizontally: a 1000px dialog with a 600px first line gives left
            // = 200. An edge that falls below this view's left position or beyond its right
            // position is replaced by a 16dp inset.
            it.left = (this.width - enterThisContactTextView.layout.getLineWidth(0)).roundToInt() / 2
            if (it.left < left) {
                it.left = dipToPxInt(16)
            }
            it.top = dipToPxInt(28)
            it.right = it.left + width.toInt()
            if (it.right > right) {
                it.right = this.width  - dipToPxInt(16)
            }
            it.bottom = it.top + dipToPxInt(45)
        }

        return bounds
    }

    /**
     * The input box reaches 24dp past the title on each side, starts 15dp below it and is 40dp
     * tall. Its position uses the title's laid-out left, right and bottom, so the title must be
     * laid out first.
     */
    private fun getFillOutRect(): Rect {
        val bounds = Rect()

        bounds.let {
            it.left = enterThisContactTextView.left - dipToPxInt(24)
            if (it.left < left) {
                it.left = dipToPxInt(16)
            }
            it.top = enterThisContactTextView.bottom + dipToPxInt(15)
            it.right = enterThisContactTextView.right + dipToPxInt(24)
            if (it.right > right) {
                it.right = this.width - dipToPxInt(16)
            }
            it.bottom = it.top + dipToPxInt(40)
        }

        return bounds
    }

    /**
     * The link is centred on the width of its first line and starts 24dp below the explanation
     * text.
     */
    private fun getSendConnectionLinkRect(): Rect {
        val bounds = Rect()

        val sendMyLocationTextWidth = sendConnectionLinkTextView.layout.getLineWidth(0)

        bounds.left = ((width - sendMyLocationTextWidth) / 2).roundToInt()
        bounds.top = toBeAbleTextView.bottom + dipToPxInt(24)
        bounds.right = bounds.left + sendMyLocationTextWidth.toInt()
        bounds.bottom = bounds.top + dipToPxInt(30)

        return bounds
    }

    /**
     * The explanation spans the input box horizontally, starts 30dp below it and has a fixed
     * height of 108dp.
     */
    private fun getToBeAbleRect(): Rect {
        val bounds = Rect()

        bounds.let {
            it.left = fillOutEditText.left
            if (it.left < left) {
                it.left = dipToPxInt(16)
            }
            it.top = fillOutEditText.bottom + dipToPxInt(30)
            it.right = fillOutEditText.right
            if (it.right > right) {
                it.right = this.width  - dipToPxInt(16)
            }
            it.bottom = it.top + dipToPxInt(108)
        }

        return bounds
    }

    /**
     * Every mode returns the size part of the spec, so the dialog takes whatever size its parent
     * passes in.
     */
    private fun resolveDefaultSize(spec: Int): Int {
        when (MeasureSpec.getMode(spec)) {
            MeasureSpec.AT_MOST -> {
                return MeasureSpec.getSize(spec)
            }

            MeasureSpec.EXACTLY -> {
                return MeasureSpec.getSize(spec)
            }

            MeasureSpec.UNSPECIFIED -> {
                return MeasureSpec.getSize(spec)
            }

            else -> return MeasureSpec.getSize(spec)
        }
    }

    override fun onLayout(change: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // FrameLayout first places the children by its own rules; the calls below then move each
        // child to its computed rectangle.
        super.onLayout(change, left, top, right, bottom)

        getEnterThisContactRect().let {
            enterThisContactTextView.layout(it.left, it.top, it.right, it.bottom)
        }

        // The input box must be laid out after the title, and the explanation after the box,
        // because each rectangle reads the position of the view placed before it.
        getFillOutRect().let {
            fillOutEditText.layout(it.left, it.top, it.right, it.bottom)
        }
        getToBeAbleRect().let {
            toBeAbleTextView.layout(it.left, it.top, it.right, it.bottom)
        }

        getSendConnectionLinkRect().let {
            sendConnectionLinkTextView.layout(it.left, it.top, it.right, it.bottom)
        }

        getCancelRect().let {
            cancelTextView.layout(it.left, it.top, it.right, it.bottom)
        }

        getCallRect().let {
            callTextView.layout(it.left, it.top, it.right, it.bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measuring every child here creates the TextView text Layouts that the rectangle helpers
        // read with getLineWidth(0).
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)

        // During measurement the helpers read the children's left, right and bottom from the last
        // layout pass; on the first pass these positions are still 0.
        getEnterThisContactRect().let { enterThisContactTextView.measure(it.width(), it.height()) }
        getFillOutRect().let { fillOutEditText.measure(it.width(), it.height()) }
        getToBeAbleRect().let { toBeAbleTextView.measure(it.width(), it.height()) }
        getSendConnectionLinkRect().let { sendConnectionLinkTextView.measure(it.width(), it.height()) }
        getCancelRect().let { cancelTextView.measure(it.width(), it.height()) }
        getCallRect().let { callTextView.measure(it.width(), it.height()) }

        // The spec sizes replace the dimensions that super.onMeasure recorded.
        setMeasuredDimension(width, height)
    }
}
