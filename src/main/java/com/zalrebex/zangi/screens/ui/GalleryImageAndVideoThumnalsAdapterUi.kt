package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * A cell of the video grid: the thumbnail, an overlay tinted when the video is selected, and the
 * selected mark in the corner. The adapter finds the parts by id.
 */
class GalleryImageAndVideoThumnalsAdapterUi(context: Context) : FrameLayout(context) {
    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 105.dipToPxInt())
        val thumbnail = ImageView(context)
        thumbnail.id = R.id.thumbImage
        thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(thumbnail, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val overlay = View(context)
        overlay.id = R.id.selected_image
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val icon = ImageView(context)
        icon.id = R.id.selected_icon
        icon.setImageResource(R.drawable.ic_selected_check_box)
        icon.visibility = View.GONE
        val iconParams = LayoutParams(24.dipToPxInt(), 24.dipToPxInt(), Gravity.TOP or Gravity.END)
        iconParams.setMargins(4.dipToPxInt(), 4.dipToPxInt(), 4.dipToPxInt(), 4.dipToPxInt())
        addView(icon, iconParams)
    }
}
