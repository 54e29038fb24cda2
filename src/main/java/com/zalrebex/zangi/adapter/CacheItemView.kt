package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.AvatarImageView

/**
 * One conversation's cache row: the avatar with a group badge over its corner, the name, and the
 * size, or a spinner while the size is computed. isRTL lays the row out from the end edge.
 */
class CacheItemView(context: Context, isRTL: Boolean?) : LinearLayout(context) {

    val avatar: AvatarImageView? = AvatarImageView(context)
    val groupIcon: AvatarImageView? = AvatarImageView(context)
    val userName: TextView? = TextView(context).apply { textSize = 16f; setSingleLine() }
    val cacheSize: TextView? = TextView(context).apply { textSize = 14f }
    val progress: ProgressBar? = ProgressBar(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutDirection = if (isRTL == true) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
        setPadding(16.dipToPxInt(), 8.dipToPxInt(), 16.dipToPxInt(), 8.dipToPxInt())
        val avatarFrame = FrameLayout(context)
        avatarFrame.addView(avatar, FrameLayout.LayoutParams(48.dipToPxInt(), 48.dipToPxInt()))
        avatarFrame.addView(groupIcon, FrameLayout.LayoutParams(16.dipToPxInt(), 16.dipToPxInt(), Gravity.BOTTOM or Gravity.END))
        addView(avatarFrame, LayoutParams(48.dipToPxInt(), 48.dipToPxInt()))
        val nameParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        nameParams.marginStart = 16.dipToPxInt()
        addView(userName, nameParams)
        addView(cacheSize, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(progress, LayoutParams(24.dipToPxInt(), 24.dipToPxInt()))
    }
}
