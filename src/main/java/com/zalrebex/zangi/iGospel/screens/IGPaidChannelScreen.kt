/*
 * Builds a white subscription-pricing form in code: a free option, a paid option, and a
 * price-entry section that only the paid option reveals. The constructor creates each child view
 * and adds it to the frame. onMeasure sizes the children, and onLayout then places each one at a
 * hand-computed rectangle, most of them stacked below the bottom edge of the view laid out just
 * before it. The two check boxes act as a pair of radio buttons: their click listeners keep
 * exactly one checked and show or hide the price section through hideOrShowPaidViews. The view
 * fields are public, so outside code can read the chosen option and the entered price.
 */
package com.zalrebex.zangi.iGospel.screens

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt

/**
 * FrameLayout serves only as the container here; every child's final position is set by explicit
 * layout() calls in onLayout, not by gravity or layout params.
 */
class IGPaidChannelScreen(context: Context) : FrameLayout(context) {

    lateinit var subscriptionCostTextView: TextView
    /**
     * Fixed sizes, computed once at construction, used both for the measure specs in onMeasure and
     * for the rectangle sizes in onLayout; each child has a matching width and height pair.
     */
    private val subscriptionCostTextViewWidth = 250.dipToPxInt()
    private val subscriptionCostTextViewHeight = 35.dipToPxInt()

    lateinit var freeTextView: TextView
    private val freeTextViewWidth = 200.dipToPxInt()
    private val freeTextViewHeight = 35.dipToPxInt()

    lateinit var freeCheckBox: CheckBox
    private val freeCheckBoxWidth = 35.dipToPxInt()
    private val freeCheckBoxHeight = 35.dipToPxInt()

    lateinit var firstDividerView: View
    private val firstDividerViewWidth = 250.dipToPxInt()
    /**
     * A Float, so it can be a fraction of a pixel; every use as a pixel count truncates it with
     * toInt().
     */
    private val firstDividerViewHeight = 0.5f.dipToPx()

    lateinit var paidTextView: TextView
    private val paidTextViewWidth = 230.dipToPxInt()
    private val paidTextViewHeight = 35.dipToPxInt()

    lateinit var paidCheckBox: CheckBox
    private val paidCheckBoxWidth = 35.dipToPxInt()
    private val paidCheckBoxHeight = 35.dipToPxInt()

    lateinit var chooseStandTextView: TextView
    private val chooseStandTextViewWidth = 250.dipToPxInt()
    private val chooseStandTextViewHeight = 35.dipToPxInt()

    lateinit var monthlySubscriptionTextView: TextView
    private val monthlySubscriptionTextViewWidth = 250.dipToPxInt()
    private val monthlySubscriptionTextViewHeight = 35.dipToPxInt()

    lateinit var priceTextView: TextView
    private val priceTextViewWidth = 150.dipToPxInt()
    private val priceTextViewHeight = 35.dipToPxInt()
    lateinit var priceEditText1: EditText
    private val priceEditTextWidth = 100.dipToPxInt()
    private val priceEditTextHeight = 50.dipToPxInt()
    private val priceEditTextWidth2 = 40.dipToPxInt()

    lateinit var secondDividerView: View
    private val secondDividerViewWidth = 250.dipToPxInt()
    private val secondDividerViewHeight = 0.5f.dipToPx()

    lateinit var infoTextView: TextView
    private val infoTextViewWidth = 250.dipToPxInt()
    private val infoTextViewHeight = 35.dipToPxInt()

    var currencyString = ""

    companion object {
        /**
         * The currency sign shown by priceTextView; getPriceTextViewRect measures its drawn width
         * to place it.
         */
        const val DEFAULT_PRICE_VALUE = "$"
    }

    /**
     * Each create function calls addView itself, so this order is the child order: later children
     * draw above earlier ones and get touches first. The check box listeners refer to fields
     * assigned further down this block. That works because listeners only run on a click after
     * construction has finished, and it is why the fields are lateinit.
     */
    init {
        setBackgroundColor(Color.WHITE)
        subscriptionCostTextView = createSubscriptionCostTextView()
        freeTextView = createFreeTextView()
        freeCheckBox = createFreeCheckBox()
        firstDividerView = createFirstDividerView()
        paidTextView = createPaidTextView()
        paidCheckBox = createPaidCheckBox()
        chooseStandTextView = createChooseStandTextView()
        monthlySubscriptionTextView = createMonthlySubscriptionTextView()
        priceTextView = createPriceTextView()
        priceEditText1 = createPriceEditText1()
        secondDividerView = createSecondDividerView()
        infoTextView = createInfoTextView()
    }

    private fun createSubscriptionCostTextView(): TextView {
        val view = TextView(context)
        view.text = context.getString(R.string.subscription_cost_text)
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        view.setTextColor(ContextCompat.getColor(context, R.color.ig_text_grey_color))
        addView(view)
        return view
    }

    private fun createFreeTextView(): TextView {
        val view = TextView(context)
        view.text = context.getString(R.string.free_text)
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        view.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        addView(view)
        return view
    }

    /**
     * Starts checked, which matches the price section starting hidden. The default indicator is
     * removed and ig_checkbox_background is drawn at the end side instead. Below API 17 neither
     * that drawable nor the alignment is set, so no indicator is drawn.
     */
    private fun createFreeCheckBox(): CheckBox {
        val checkBox = CheckBox(context)
        checkBox.isChecked = true
        checkBox.text = ""
        if(Build.VERSION.SDK_INT>=17) {
            checkBox.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
        }
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        checkBox.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        checkBox.buttonDrawable = null
        if(Build.VERSION.SDK_INT>=17) {
            checkBox.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ig_checkbox_background, 0)
        }
        checkBox.background = null
        // A CheckBox click toggles the box before this listener runs, so forcing it back to
        // checked means tapping the selected option leaves it selected. The pair is switched and
        // the price section hidden only when the paid box was checked, so a repeat tap changes
        // nothing.
        checkBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                freeCheckBox.isChecked = true
                if (!paidCheckBox.isChecked) {
                    return
                } else {
                    paidCheckBox.isChecked = false
                    hideOrShowPaidViews(false)
                }
            }
        })
        addView(checkBox)
        return checkBox
    }

    private fun createFirstDividerView(): View {
        val view = View(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.ig_text_grey_color))
        addView(view)
        return view
    }

    private fun createPaidTextView(): TextView {
        val view = TextView(context)
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        view.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        view.text = context.getString(R.string.ig_premium_paid_sub_text)
        addView(view)
        return view
    }

    /**
     * Left unchecked, the CheckBox default, so free is the initial choice.
     */
    private fun createPaidCheckBox(): CheckBox {
        val checkBox = CheckBox(context)
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        checkBox.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        checkBox.text = ""
        checkBox.buttonDrawable = null
        if(Build.VERSION.SDK_INT>=17) {
            checkBox.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ig_checkbox_background, 0)
        }
        checkBox.background = null
        // Mirror of the free box's listener: it keeps itself checked, and only if the free box was
        // checked does it uncheck it and reveal the price section.
        checkBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                paidCheckBox.isChecked = true
                if (!freeCheckBox.isChecked) {
                    return
                } else {
                    freeCheckBox.isChecked = false
                    hideOrShowPaidViews(true)
                }
            }
        })
        addView(checkBox)
        return checkBox
    }

    private fun createChooseStandTextView(): TextView {
        val textView = TextView(context)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView.setTextColor(ContextCompat.getColor(context, R.color.ig_text_grey_color))
        textView.text = context.getString(R.string.choose_stand_text)
        // The six price-section views start GONE because free starts selected; hideOrShowPaidViews
        // toggles all of them together.
        textView.visibility = View.GONE
        addView(textView)
        return textView
    }

    private fun createMonthlySubscriptionTextView(): TextView {
        val texView = TextView(context)
        texView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        texView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        texView.text = context.getString(R.string.monthly_subscription_text)
        texView.visibility = View.GONE
        addView(texView)
        return texView
    }

    private fun createPriceTextView(): TextView {
        val texView = TextView(context)
        texView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        texView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        texView.text = DEFAULT_PRICE_VALUE
        texView.visibility = View.GONE
        addView(texView)
        return texView
    }

    /**
     * Takes decimal numeric input. END gravity right-aligns the digits so they end next to the
     * currency sign. The default field background is replaced by a transparent one.
     */
    private fun createPriceEditText1(): EditText {
        val editText = EditText(context)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        editText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        editText.hint = "0.00"
        editText.setHintTextColor(ContextCompat.getColor(context, R.color.ig_text_grey_color))
        editText.typeface = Typeface.DEFAULT_BOLD
        editText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        editText.visibility = View.GONE
        editText.setBackgroundResource((android.R.color.transparent))
        addView(editText)
        return editText
    }

    private fun createSecondDividerView(): View {
        val view = View(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.ig_text_grey_color))
        view.visibility = View.GONE
        addView(view)
        return view
    }

    private fun createInfoTextView(): TextView {
        val textView = TextView(context)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView.setTextColor(ContextCompat.getColor(context, R.color.ig_text_grey_color))
        textView.text = context.getString(R.string.please_enter_the_amount_text)
        textView.visibility = View.GONE
        addView(textView)
        return textView
    }

    /**
     * Each get...Rect function returns one child's bounds in this frame's coordinates. At density
     * 2.0 this one is left 32, top 32, right 532, bottom 102 px.
     */
    private fun getSubscriptionCostTextViewRect(): Rect {
        val rect = Rect()
        rect.left = 16.dipToPxInt()
        rect.top = 16.dipToPxInt()
        rect.right = rect.left + subscriptionCostTextViewWidth
        rect.bottom = rect.top + subscriptionCostTextViewHeight
        return rect
    }

    private fun getFreeTextViewRect(): Rect {
        val rect = Rect()
        rect.left = 45.dipToPxInt()
        // Reads the bottom that onLayout has just given subscriptionCostTextView. Continuing the
        // density 2.0 example: top 102 + 24 = 126 px, bottom 126 + 70 = 196 px.
        rect.top = subscriptionCostTextView.bottom + 12.dipToPxInt()
        rect.right = rect.left + freeTextViewWidth
        rect.bottom = rect.top + freeTextViewHeight
        return rect
    }

    private fun getFreeCheckBoxRect(): Rect {
        val rect = Rect()
        // Starts at the label's left and runs to 16dp from the right edge, so the box covers the
        // whole row with its indicator at the end. Because it was added after the label, it sits
        // above it and receives taps over the label area.
        rect.left = freeTextView.left
        rect.top = subscriptionCostTextView.bottom + 12.dipToPxInt()
        rect.right = width - 16.dipToPxInt()
        rect.bottom = rect.top + freeCheckBoxHeight
        return rect
    }

    private fun getFirstDividerViewRect(): Rect {
        val rect = Rect()
        rect.left = 42.dipToPxInt()
        rect.top = freeCheckBox.bottom + 4.dipToPxInt()
        rect.right = width
        // toInt() truncates the 0.5dp height. At density 2.0 it is 1px; at density 3.0, 1.5px
        // becomes 1px; below 2.0 it would be 0, so at least 1px is kept.
        rect.bottom = rect.top + maxOf(1, firstDividerViewHeight.toInt())
        return rect
    }

    private fun getPaidTextViewRect(): Rect {
        val rect = Rect()
        rect.left = 45.dipToPxInt()
        rect.top = firstDividerView.bottom + 12.dipToPxInt()
        rect.right = rect.left + paidTextViewWidth
        rect.bottom = rect.top + paidTextViewHeight
        return rect
    }

    private fun getPaidCheckBoxRect(): Rect {
        val rect = Rect()
        rect.left = paidTextView.left
        // Offset 10dp below the divider, 2dp less than the label's 12dp, so the 35dp box sits
        // slightly higher than its text.
        rect.top = firstDividerView.bottom + 10.dipToPxInt()
        rect.right = width - 16.dipToPxInt()
        rect.bottom = rect.top + paidCheckBoxHeight
        return rect
    }

    private fun getChooseStandTextViewRect(): Rect {
        val rect = Rect()
        rect.left = 16.dipToPxInt()
        // This rect and every one below it stack under the paid row. They are computed whether or
        // not the price section is visible.
        rect.top = paidCheckBox.bottom + 10.dipToPxInt()
        rect.right = rect.left + chooseStandTextViewWidth
        rect.bottom = rect.top + chooseStandTextViewHeight
        return rect
    }

    private fun getMonthlySubscriptionTextViewRect(): Rect {
        val rect = Rect()
        rect.left = 42.dipToPxInt()
        rect.top = chooseStandTextView.bottom + 12.dipToPxInt()
        rect.right = rect.left + width
        rect.bottom = rect.top + monthlySubscriptionTextViewHeight
        return rect
    }

    // Places the currency sign 16dp from the right edge, on the monthly subscription row.
    private fun getPriceTextViewRect(): Rect {
        val rect = Rect()
        // layout is the TextView's text Layout, which is built when onMeasure measures
        // priceTextView; that happens even while the view is GONE, so it is not null here.
        // getLineWidth(0) is the width of the sign. Example at width 1080 px, density 3.0 and a 20
        // px sign: 1080 - 20 - 48 = 1012. The rect is 150dp wide, but the sign draws at its left
        // edge, so only left matters.
        rect.left = (width - priceTextView.layout.getLineWidth(0) - 16.dipToPxInt()).toInt()
        rect.top = monthlySubscriptionTextView.top
        rect.right = rect.left + priceTextViewWidth
        rect.bottom = rect.top + priceTextViewHeight
        return rect
    }

    private fun getPriceEditTextRect1(): Rect {
        val rect = Rect()
        // Puts the field's right edge 6dp left of the sign. Continuing the example: 1012 - 300 -
        // 18 = 694, so the field spans 694 to 994 px. It starts 10dp above the row and is 50dp
        // tall, which keeps the taller field roughly centred on the 35dp text.
        rect.left = getPriceTextViewRect().left - priceEditTextWidth - 6.dipToPxInt()
        rect.top = getPriceTextViewRect().top - 10.dipToPxInt()
        rect.right = rect.left + priceEditTextWidth
        rect.bottom = rect.top + priceEditTextHeight
        return rect
    }

    private fun getDotTextViewRect(): Rect {
        val rect = Rect()
        rect.left = getPriceEditTextRect1().right + 1.dipToPxInt() / 2
        rect.right = getPriceEditTextRect2().left
        rect.bottom = getPriceEditTextRect1().bottom - priceEditText1.paddingBottom
        rect.top = getPriceEditTextRect1().top + 10.dipToPxInt()
        return rect
    }

    private fun getPriceEditTextRect2(): Rect {
        val rect = Rect()
        rect.left = getPriceTextViewRect().left - priceEditTextWidth2
        rect.top = getPriceTextViewRect().top - 10.dipToPxInt()
        rect.right = rect.left + priceEditTextWidth2 - 6.dipToPxInt()
        rect.bottom = rect.top + priceEditTextHeight
        return rect
    }

    private fun getSecondDividerViewRect(): Rect {
        val rect = Rect()
        rect.left = 42.dipToPxInt()
        // Placed under the monthly row. It is laid out even while GONE, so infoTextView can still
        // read its bottom.
        rect.top = monthlySubscriptionTextView.bottom + 2.dipToPxInt()
        rect.right = width
        rect.bottom = rect.top + maxOf(1, secondDividerViewHeight.toInt())
        return rect
    }

    private fun getInfoTextViewRect(): Rect {
        val rect = Rect()
        rect.left = 42.dipToPxInt()
        // The last view in the stack; its top follows from every rect above it through the chain
        // of bottoms.
        rect.top = secondDividerView.bottom + 14.dipToPxInt()
        rect.right = width
        rect.bottom = rect.top + infoTextViewHeight
        return rect
    }

    /**
     * Called only from the two check box listeners, and only when the choice actually changes.
     * onLayout positions these views whatever their visibility, and nothing is stacked below them,
     * so hiding them leaves no gap that needs closing.
     */
    private fun hideOrShowPaidViews(visible: Boolean) {
        chooseStandTextView.visibility = if (!visible) View.GONE else View.VISIBLE
        monthlySubscriptionTextView.visibility = if (!visible) View.GONE else View.VISIBLE
        secondDividerView.visibility = if (!visible) View.GONE else View.VISIBLE
        priceTextView.visibility = if (!visible) View.GONE else View.VISIBLE
        priceEditText1.visibility = if (!visible) View.GONE else View.VISIBLE
        infoTextView.visibility = if (!visible) View.GONE else View.VISIBLE
    }

    private fun resolveDefaultSize(measureSpec: Int): Int {
        val result: Int

        when (MeasureSpec.getMode(measureSpec)) {
            MeasureSpec.UNSPECIFIED -> result = MeasureSpec.getSize(measureSpec)
            MeasureSpec.AT_MOST -> result = MeasureSpec.getSize(measureSpec)
            MeasureSpec.EXACTLY -> result = MeasureSpec.getSize(measureSpec)
            else -> result = MeasureSpec.getSize(measureSpec)
        }
        return result
    }

    /**
     * Wraps a pixel size as an EXACTLY spec, so the child takes that width instead of choosing one
     * from its content.
     */
    private fun exactSpec(size: Int): Int {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // FrameLayout first places the children by its own rules. The explicit layout() calls
        // below run afterwards and override those bounds.
        super.onLayout(changed, left, top, right, bottom)

        // The order of these calls matters. Each rectangle reads the bounds of views laid out
        // earlier in this same pass, so moving a call above the view it depends on would use the
        // previous pass's bounds, or zeros on the first pass.
        val subscriptionCostTextViewRect = getSubscriptionCostTextViewRect()
        subscriptionCostTextView.layout(subscriptionCostTextViewRect.left, subscriptionCostTextViewRect.top, subscriptionCostTextViewRect.right, subscriptionCostTextViewRect.bottom)

        val freeTextViewRect = getFreeTextViewRect()
        freeTextView.layout(freeTextViewRect.left, freeTextViewRect.top, freeTextViewRect.right, freeTextViewRect.bottom)

        val freeCheckBoxRect = getFreeCheckBoxRect()
        freeCheckBox.layout(freeCheckBoxRect.left, freeCheckBoxRect.top, freeCheckBoxRect.right, freeCheckBoxRect.bottom)

        val firstDividerViewRect = getFirstDividerViewRect()
        firstDividerView.layout(firstDividerViewRect.left, firstDividerViewRect.top, firstDividerViewRect.right, firstDividerViewRect.bottom)

        val paidTextViewRect = getPaidTextViewRect()
        paidTextView.layout(paidTextViewRect.left, paidTextViewRect.top, paidTextViewRect.right, paidTextViewRect.bottom)

        val paidCheckBoxRect = getPaidCheckBoxRect()
        paidCheckBox.layout(paidCheckBoxRect.left, paidCheckBoxRect.top, paidCheckBoxRect.right, paidCheckBoxRect.bottom)

        val chooseStandTextViewRect = getChooseStandTextViewRect()
        chooseStandTextView.layout(chooseStandTextViewRect.left, chooseStandTextViewRect.top, chooseStandTextViewRect.right, chooseStandTextViewRect.bottom)

        val monthlySubscriptionTextViewRect = getMonthlySubscriptionTextViewRect()
        monthlySubscriptionTextView.layout(monthlySubscriptionTextViewRect.left, monthlySubscriptionTextViewRect.top, monthlySubscriptionTextViewRect.right, monthlySubscriptionTextViewRect.bottom)

        // Lays out priceTextView before priceEditText1, although the edit field's rect recomputes
        // the price rect itself rather than reading its bounds.
        val priceTextViewRect = getPriceTextViewRect()
        priceTextView.layout(priceTextViewRect.left, priceTextViewRect.top, priceTextViewRect.right, priceTextViewRect.bottom)

        val priceEditTextRect1 = getPriceEditTextRect1()
        priceEditText1.layout(priceEditTextRect1.left, priceEditTextRect1.top, priceEditTextRect1.right, priceEditTextRect1.bottom)

        val secondDividerViewRect = getSecondDividerViewRect()
        secondDividerView.layout(secondDividerViewRect.left, secondDividerViewRect.top, secondDividerViewRect.right, secondDividerViewRect.bottom)

        val infoTextViewRect = getInfoTextViewRect()
        infoTextView.layout(infoTextViewRect.left, infoTextViewRect.top, infoTextViewRect.right, infoTextViewRect.bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the size parts of the specs are used, whatever their mode, and setMeasuredDimension
        // reports them unchanged. The screen therefore takes all the space the parent offers, and
        // an UNSPECIFIED spec with size 0 gives it zero size.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Label widths are passed as EXACTLY specs matching their laid-out widths, so long text wraps.
        // Other sizes are bare pixel counts; their mode bits are zero, so the child sees UNSPECIFIED.
        // Final bounds come from the layout() calls in onLayout, not from these measurements.
        subscriptionCostTextView.measure(exactSpec(subscriptionCostTextViewWidth), subscriptionCostTextViewHeight)
        freeTextView.measure(exactSpec(freeTextViewWidth), freeTextViewHeight)
        freeCheckBox.measure(width, freeCheckBoxHeight)
        firstDividerView.measure(width,firstDividerViewHeight.toInt())
        paidTextView.measure(exactSpec(paidTextViewWidth), paidTextViewHeight)
        paidCheckBox.measure(width, paidCheckBoxHeight)
        chooseStandTextView.measure(exactSpec(chooseStandTextViewWidth), chooseStandTextViewHeight)
        monthlySubscriptionTextView.measure(exactSpec(width), monthlySubscriptionTextViewHeight)
        priceTextView.measure(exactSpec(priceTextViewWidth), priceTextViewHeight)
        priceEditText1.measure(priceEditTextWidth, priceEditTextHeight)
        secondDividerView.measure(width, secondDividerViewHeight.toInt())
        // Measured 42dp narrower than the frame, the same width its rect gets in onLayout (left
        // 42dp, right at the frame's width), so its text wraps within the space it is actually
        // drawn in.
        infoTextView.measure(exactSpec(width - 42.dipToPxInt()), infoTextViewHeight)

        setMeasuredDimension(width,height)
    }
}
