/*
 * Only builds the row layout; it holds no data and has no bind method. The code that binds it
 * fills the public number and country views and decides about checkImage.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * A roaming number row: the number over its country, with a check mark on the active one.
 */
class RoamingRecyclerItem(context: Context) : LinearLayout(context) {
    /**
     * Public and nullable so a holder can reach them; they are created non-null here, which the !!
     * in init relies on.
     */
    var roamingNumber: TextView? = TextView(context)
    var roamingCountry: TextView? = TextView(context)
    var checkImage: ImageView? = ImageView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = 60.dipToPxInt()
        setPadding(16.dipToPxInt(), 0, 16.dipToPxInt(), 0)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // Inner column stacks the number over the country; weight 1 gives it the width left of the
        // 24dp check image.
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        roamingNumber!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        roamingCountry!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        texts.addView(roamingNumber)
        texts.addView(roamingCountry)
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        // Visibility is not changed here, so the check shows until binding code hides it.
        checkImage!!.setImageResource(R.drawable.ic_ig_check_blue_drawable)
        addView(checkImage, LayoutParams(24.dipToPxInt(), 24.dipToPxInt()))
    }
}
