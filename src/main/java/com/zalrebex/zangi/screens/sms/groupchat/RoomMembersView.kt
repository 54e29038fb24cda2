/*
 * Holds one RecyclerView with a vertical LinearLayoutManager and nested scrolling turned off,
 * inset 18dp on each side and starting 100dp below the top.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.dipToPxInt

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


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val r = measuredWidth
        val b = bottom - top
        // The width comes from the measured width, but the bottom comes from the bounds the parent
        // passes in, so the list reaches the bottom edge.
        recyclerView.layout(leftRightMargin, topM, r - leftRightMargin, b)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        recyclerView.measure(widthMeasureSpec, heightMeasureSpec - topM)
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
