package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R

/**
 * The owner-selection screen: the member list, and a "no results" label shown in its place when
 * a search finds nobody.
 */
class SelectOwnerView(context: Context) : FrameLayout(context) {
    val recyclerView = RecyclerView(context)
    private val emptyTextView = TextView(context)

    init {
        recyclerView.layoutManager = LinearLayoutManager(context)
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        emptyTextView.setText(R.string.no_results)
        emptyTextView.visibility = View.GONE
        addView(emptyTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * True when the search found nobody: the list is hidden and the label shown.
     */
    fun setAdapterVisibility(visible: Boolean) {
        recyclerView.visibility = if (visible) View.GONE else View.VISIBLE
        emptyTextView.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
