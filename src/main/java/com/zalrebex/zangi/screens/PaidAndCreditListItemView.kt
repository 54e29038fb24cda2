package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.UiHelper

/**
 * A row of the paid calls or credit history: what it was and, for a call, where to. The search
 * text is highlighted. isRtl aligns the texts to the right.
 */
class PaidAndCreditListItemView(context: Context, isRtl: Boolean) : LinearLayout(context) {
    private val titleView = TextView(context)
    private val subtitleView = TextView(context)

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setPadding(16.dipToPxInt(), 8.dipToPxInt(), 16.dipToPxInt(), 8.dipToPxInt())
        val gravity = if (isRtl) Gravity.END else Gravity.START
        titleView.gravity = gravity
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        titleView.setTextColor(Color.BLACK)
        subtitleView.gravity = gravity
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(subtitleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun configurationCreditItem(item: CreditListInoItem?, highlightText: String?, filterText: String) {
        UiHelper.setHighlightedText(titleView, item?.method.orEmpty(), highlightText ?: filterText, TextView.BufferType.SPANNABLE)
        subtitleView.text = ""
    }

    /** The callee, or defaultLabel when there is none, above the country and operator. */
    fun configurationPaidItem(item: PaidListInfoItem?, searchQuery: String?, defaultLabel: String) {
        val callee = item?.callee
        UiHelper.setHighlightedText(titleView, if (callee.isNullOrEmpty()) defaultLabel else callee, searchQuery, TextView.BufferType.SPANNABLE)
        subtitleView.text = listOfNotNull(item?.countryName, item?.operator).filter { it.isNotEmpty() }.joinToString(", ")
    }
}
