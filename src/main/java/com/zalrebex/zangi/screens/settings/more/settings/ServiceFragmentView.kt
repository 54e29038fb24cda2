/*
 * Stacks two layers in a FrameLayout: a vertical column with the 48dp note above the list, and, on
 * top of it, the centred empty-state text and the spinner. The note, the empty text and the
 * spinner all start hidden. The owning screen reaches each view through the public fields and
 * switches their visibility as loading and results change.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.SimpleTextView

/**
 * The joined services screen: a note above the list, the list, the empty-state text and a
 * progress spinner while the list loads.
 */
class ServiceFragmentView(context: Context) : FrameLayout(context) {
    val joinedDesc = SimpleTextView(context)
    val joinedServiceRecyclerView = RecyclerView(context)
    val notJoinedService = TextView(context)
    val progressBar = ProgressBar(context)

    init {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        joinedDesc.visibility = View.GONE
        column.addView(joinedDesc, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 48.dipToPxInt()))
        joinedServiceRecyclerView.layoutManager = LinearLayoutManager(context)
        // Height 0 with weight 1 lets the list take all the height left under the note, or the
        // whole height while the note is gone.
        column.addView(joinedServiceRecyclerView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        notJoinedService.setText(R.string.no_found_results)
        notJoinedService.gravity = Gravity.CENTER
        notJoinedService.visibility = View.GONE
        // Added after the column so it draws above the list.
        addView(notJoinedService, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        progressBar.visibility = View.GONE
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
