package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.dipToPxInt

/**
 * Hosts the member list with 18dp side margins and 100dp of space above it. Nested scrolling is
 * off.
 */
class RoomMembersView constructor(context: Context) : ViewGroup(context) {

    var recyclerView : RecyclerView = RecyclerView(context)
    private val topM = 100.dipToPxInt()
    private val leftRightMargin = 18.dipToPxInt()

    init {
        val llm = LinearLayoutManager(context)
        recyclerView.layoutManager = llm
        recyclerView.isNestedScrollingEnabled = false
        addView(recyclerView)
    }


    override fun onLayout(p0: Boolean, p1: Int, p2: Int, p3: Int, p4: Int) {
        val r = measuredWidth
        // The bottom comes from the layout bounds, so the list fills down to this view's bottom
        // edge.
        val b = p4 - p2
        recyclerView.layout(leftRightMargin, topM, r - leftRightMargin, b)
    }

    override fun onMeasure(p0: Int, p1: Int) {
        recyclerView.measure(p0, p1 - topM)
        setMeasuredDimension(p0, p1)
    }
}
