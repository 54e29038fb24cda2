/*
 * Builds one pager page in code. It holds a full-size RecyclerView with a LinearLayoutManager, a
 * full-size overlay with a centered ProgressBar, and a "no data" overlay with a large title and a
 * message. init adds them in that order, so later children draw over earlier ones. The views are
 * public lateinit properties, so callers can set the recycler's adapter and change each overlay's
 * visibility. Here only the no-data layout is hidden; the progress overlay starts visible over the
 * list.
 */
package com.zalrebex.zangi.groupAndChannelHistory

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

class GroupAndChannelsHistoryViewPagerItem(context: Context) : RelativeLayout(context) {
    lateinit var recyclerView: RecyclerView
    private fun createNoDataLayout() {
        // Both sdp dimensions come back in pixels as floats and are truncated to Int for use as
        // margins.
        val topMarginTitle = context.resources.getDimension(R.dimen._145sdp).toInt()
        val topMarginMessage = context.resources.getDimension(R.dimen._20sdp).toInt()

        // The layout starts GONE, so it stays hidden until a caller changes its visibility.
        noDataLayout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        noDataLayout!!.layoutParams = params
        noDataLayout!!.visibility = View.GONE

        // The message is placed below the title through the title's id, which
        // createNoDataTextTitle assigns.
        createNoDataTextTitle(topMarginTitle)

        createNoDataText(topMarginMessage)
        this.addView(noDataLayout)
    }

    lateinit var noDataTex: TextView
    private fun createNoDataText(topMarginMessage: Int) {
        noDataTex = TextView(context)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = topMarginMessage
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        // The 40dp side margins narrow the message's width so long text wraps. Gravity.CENTER then
        // centers each wrapped line.
        layoutParams.leftMargin = dipToPxInt(40)
        layoutParams.rightMargin = dipToPxInt(40)
        // This rule only takes effect because a sibling in noDataLayout carries the same id.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.paind_and_call_no_data_title_id)
        noDataTex!!.layoutParams = layoutParams
        noDataTex!!.gravity = Gravity.CENTER
        noDataTex!!.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        noDataTex!!.textSize = 14f
        noDataTex!!.setText(R.string.no_groups_and_channels)
        noDataLayout!!.addView(noDataTex)
    }

    lateinit var noDataTextTitle: TextView
    private fun createNoDataTextTitle(topMarginTitle: Int) {
        noDataTextTitle = TextView(context)
        // The message view's BELOW rule refers to this id. No text is set on the title here.
        noDataTextTitle!!.id = R.id.paind_and_call_no_data_title_id
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = topMarginTitle
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        noDataTextTitle!!.layoutParams = layoutParams
        noDataTextTitle!!.gravity = Gravity.CENTER
        noDataTextTitle!!.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        noDataTextTitle!!.textSize = 30f
        noDataLayout!!.addView(noDataTextTitle)
    }

    lateinit var progressBar: ProgressBar

    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        progressBar.layoutParams = params
        // progressLayout must already be assigned; createProgressLayout does that before calling
        // this method.
        progressLayout.addView(progressBar)
    }

    lateinit var noDataLayout: RelativeLayout
    lateinit var progressLayout: FrameLayout

    private fun createProgressLayout() {
        progressLayout = FrameLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        progressLayout.layoutParams = params
        createProgressBar()
        addView(progressLayout)
    }

    private fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        // Unqualified LayoutParams resolves to RelativeLayout.LayoutParams because this class
        // extends RelativeLayout. The 16dp bottom margin leaves space below the list.
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.bottomMargin = dipToPxInt(16)
        recyclerView.layoutParams = params
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        addView(recyclerView)
    }

    init {
        // Plain ViewGroup params are set first. A parent that needs its own params type converts
        // them when the page is added.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        // Add order sets the drawing order: the list is at the bottom, the progress overlay covers
        // it, and the no-data layout is on top.
        createRecyclerView()
        createProgressLayout()
        createNoDataLayout()
    }
}
