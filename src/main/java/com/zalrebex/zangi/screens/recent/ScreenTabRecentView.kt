/*
 * Builds the recents tab in code as a FrameLayout whose children stack in the order they are
 * added: list, no-results line, empty state, progress. Each later child draws over the earlier
 * ones. Only the list and the progress start visible. The getters hand each part to the screen
 * that loads recents, which shows or hides them and fills in the empty-state text.
 */
package com.zalrebex.zangi.screens.recent

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * The recents tab: the list, a "no results" line for searches, the empty state (title and text)
 * and a loading progress, all over one another.
 */
class ScreenTabRecentView(context: Context) : FrameLayout(context) {

    private val recyclerView = RecyclerView(context)
    private val noResultText = TextView(context)
    private val progressLayout = LinearLayout(context)
    private val noRecentLayout = LinearLayout(context)
    private val noRecentTitle = TextView(context)
    private val noRecentText = TextView(context)

    init {
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        noResultText.setText(R.string.no_found_results)
        noResultText.visibility = View.GONE
        // With only horizontal gravity the line sits at the top edge, centred, over the list.
        addView(noResultText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))

        noRecentLayout.orientation = LinearLayout.VERTICAL
        noRecentLayout.gravity = Gravity.CENTER_HORIZONTAL
        noRecentLayout.visibility = View.GONE
        noRecentTitle.setText(R.string.no_recent_title)
        noRecentTitle.textSize = 18f
        noRecentText.gravity = Gravity.CENTER
        // noRecentText gets no text here, so it is filled through getNoRecentText.
        noRecentText.setPadding(24.dipToPxInt(), 8.dipToPxInt(), 24.dipToPxInt(), 0)
        noRecentLayout.addView(noRecentTitle)
        noRecentLayout.addView(noRecentText)
        addView(noRecentLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        progressLayout.gravity = Gravity.CENTER
        progressLayout.addView(ProgressBar(context))
        // Added last and at full size, so while visible it covers the list and the empty state. It
        // starts visible, so the tab shows loading until the progress is hidden.
        addView(progressLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getRecyclerView(): RecyclerView = recyclerView

    fun getNoResultText(): TextView = noResultText

    fun getProgressLayout(): LinearLayout = progressLayout

    fun getNoRecentLayout(): LinearLayout = noRecentLayout

    fun getNoRecentTitle(): TextView = noRecentTitle

    fun getNoRecentText(): TextView = noRecentText
}
