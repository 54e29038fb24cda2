/*
 * Lays out the invite list in code: a vertical column with a horizontal strip over a vertical
 * list, plus a floating button at the bottom end and a centered spinner drawn over the column
 * inside the frame. No adapters or click handlers are set here. All four views are public, so
 * their contents and visibility are managed by the code that creates this view.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The invite list: the chosen contacts in a row at the top, all contacts below, and a send
 * button shown once someone is chosen. It sits under the screen's toolbar.
 */
class InviteContactsFragmentView(context: Context) : FrameLayout(context) {
    val horizontalRecyclerView = RecyclerView(context)
    val verticalRecyclerView = RecyclerView(context)
    val floatingActionButton = FloatingActionButton(context)
    val progress = ProgressBar(context)

    init {
        // Padding on the frame shifts every child, so the column, the floating button's area and
        // the centered spinner all start 57dp down.
        setPadding(0, 57.dipToPxInt(), 0, 0)
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        horizontalRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // While GONE the strip takes no space; once shown it takes a fixed 88dp height.
        horizontalRecyclerView.visibility = View.GONE
        column.addView(horizontalRecyclerView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 88.dipToPxInt()))

        verticalRecyclerView.layoutManager = LinearLayoutManager(context)
        // A height of 0 with weight 1 makes the vertical list take whatever height is left: all of
        // it while the strip is gone, or the full height minus 88dp once the strip is shown.
        column.addView(verticalRecyclerView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        floatingActionButton.setImageResource(R.drawable.ic_arrow_forward)
        floatingActionButton.visibility = View.GONE
        // END rather than RIGHT follows the layout direction, so in right-to-left locales the
        // button sits at the bottom left.
        val fabParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
        fabParams.setMargins(16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt())
        addView(floatingActionButton, fabParams)

        // Added last, so it is drawn above both lists and the button when shown.
        progress.visibility = View.GONE
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
