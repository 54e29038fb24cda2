/*
 * Builds one album cell in code: a cover image filling a 160dp-high frame, with a translucent
 * caption strip across the bottom. The strip holds the album name and its count. Each part has a
 * resource id, so the adapter fills it in by looking it up.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * A video album cell: the cover thumbnail with the album name and its video count over the
 * bottom edge. The adapter finds the parts by id.
 */
class GalleryImagesAndVideoFoldersUI(context: Context) : FrameLayout(context) {
    init {
        // The cell sets its own layout params, so every cell is 160dp high whatever grid width it
        // is given.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 160.dipToPxInt())
        val thumbnail = ImageView(context)
        thumbnail.id = R.id.media_photo_image
        thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(thumbnail, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val caption = LinearLayout(context)
        // Alpha 128 of 255 is about half opacity, which darkens the cover behind the white text
        // without hiding it.
        caption.setBackgroundColor(Color.argb(128, 0, 0, 0))
        caption.setPadding(8.dipToPxInt(), 4.dipToPxInt(), 8.dipToPxInt(), 4.dipToPxInt())
        val name = TextView(context)
        name.id = R.id.album_name
        name.setTextColor(Color.WHITE)
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // One line only, and with width 0 and weight 1 a long name gets only the width the count
        // leaves, so the count stays visible.
        name.maxLines = 1
        caption.addView(name, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val count = TextView(context)
        count.id = R.id.album_count
        count.setTextColor(Color.WHITE)
        count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        caption.addView(count)
        // In a FrameLayout, gravity BOTTOM places the strip over the lower edge of the cover
        // rather than below it.
        addView(caption, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
}
