/*
 * Builds one recents row in code as a horizontal LinearLayout, without an XML layout: the avatar,
 * a weighted text column, the call button and a hidden join area. The views are public vals so the
 * code binding a row can set text, icons and listeners and switch between the call button and the
 * join area.
 */
package com.zalrebex.zangi.screens.recent

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.AvatarImageView

/**
 * One recents row: avatar, the name with the call count after it and the date below, then the
 * call button, or for a group call still running the join button in its place.
 */
class RecentItemView(context: Context) : LinearLayout(context) {

    val avatarImg = AvatarImageView(context)
    val tvDisplayNumber = TextView(context)
    val tvRecentCallCount = TextView(context)
    val tvRecentDateAndTime = TextView(context)
    val recentCallButton = ImageView(context)
    val joinLayout = FrameLayout(context)

    init {
        // RecyclerView layout params are used because the row is a RecyclerView item. It is full
        // width, and its height follows the content.
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(16.dipToPxInt(), 8.dipToPxInt(), 8.dipToPxInt(), 8.dipToPxInt())
        addView(avatarImg, LayoutParams(48.dipToPxInt(), 48.dipToPxInt()))

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        val nameLine = LinearLayout(context)
        nameLine.gravity = Gravity.CENTER_VERTICAL
        tvDisplayNumber.textSize = 16f
        tvDisplayNumber.setSingleLine()
        nameLine.addView(tvDisplayNumber)
        nameLine.addView(tvRecentCallCount)
        texts.addView(nameLine)
        tvRecentDateAndTime.textSize = 13f
        texts.addView(tvRecentDateAndTime)
        // Width 0 with weight 1 gives the text column all the space left after the 48dp avatar and
        // the buttons. A long single-line name is then cut off instead of pushing the call button
        // out of the row.
        val textParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        textParams.marginStart = 16.dipToPxInt()
        addView(texts, textParams)

        // A fixed id lets code outside the row find the call button by id.
        recentCallButton.id = R.id.recent_call_button
        recentCallButton.setImageResource(R.drawable.ic_action_call)
        recentCallButton.setPadding(12.dipToPxInt(), 12.dipToPxInt(), 12.dipToPxInt(), 12.dipToPxInt())
        addView(recentCallButton, LayoutParams(48.dipToPxInt(), 48.dipToPxInt()))

        val join = TextView(context)
        join.setText(R.string.join)
        joinLayout.addView(join, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The join area starts hidden, so a fresh row shows the call button until binding says
        // otherwise.
        joinLayout.visibility = View.GONE
        // It uses the same 48dp height as the call button, and its width follows the join text.
        addView(joinLayout, LayoutParams(LayoutParams.WRAP_CONTENT, 48.dipToPxInt()))
    }
}
