package com.zalrebex.zangi.screens

import android.content.Context
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * One page of the paid calls / credit pager: the list of that history (its adapter set by the
 * screen that builds the page).
 */
class PaindAndCreditPageView(context: Context) : FrameLayout(context) {
    val recyclearView = RecyclerView(context)

    init {
        recyclearView.layoutManager = LinearLayoutManager(context)
        addView(recyclearView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
