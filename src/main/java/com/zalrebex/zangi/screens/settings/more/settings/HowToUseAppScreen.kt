/*
 * A white FrameLayout that fills itself with a vertical, match-parent RecyclerView driven by a
 * HowToUseAdapter; both are built during init and kept in public fields.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class HowToUseAppScreen(context: Context): FrameLayout(context) {
    var recyclerView: RecyclerView? = null
    var adapter: HowToUseAdapter? = null

    init {
        setBackgroundColor(Color.WHITE)
        createRecyclerView()
    }

    private fun createRecyclerView() {
        recyclerView = RecyclerView(context).apply {
            // Inside apply, adapter means the RecyclerView's property, so also copies the same
            // adapter into this screen's field.
            adapter = HowToUseAdapter(context).also { this@HowToUseAppScreen.adapter = it }
            layoutManager = LinearLayoutManager(context)
            layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        addView(recyclerView!!)
    }
}
