/*
 * Draws one square cell of the chat's gallery strip, sized by the caller, with the thumbnail below
 * and a round counter badge in the top end corner. configureItem binds a GalleryObject, clears the
 * old picture and starts a thumbnail load, and the ThumbnailLoader later hands the bitmap back
 * through bitmapResult. Selection shows the badge and dims the image, through the setSelected
 * override.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import java.lang.ref.WeakReference

/**
 * One square cell of the chat's gallery strip: the photo or video thumbnail, and while selected a
 * badge with its number in the selection.
 */
class ConversationGalleryItem(context: Context, itemSize: Int) : FrameLayout(context), ThumbnailLoader.ThumbnailResultListener {

    /**
     * The item now shown; only configureItem changes it.
     */
    var source: GalleryObject? = null
        private set

    private val imageView = ImageView(context)
    private val countView = TextView(context)
    private val thumbnailLoader = ThumbnailLoader(context)

    init {
        layoutParams = LayoutParams(itemSize, itemSize)
        setPadding(dipToPxInt(1), 0, dipToPxInt(1), 0)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val badge = GradientDrawable()
        badge.shape = GradientDrawable.OVAL
        badge.setColor(ContextCompat.getColor(context, R.color.app_main_color))
        countView.background = badge
        countView.gravity = Gravity.CENTER
        countView.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        countView.textSize = 12f
        countView.visibility = GONE
        val badgeSize = dipToPxInt(24)
        addView(countView, LayoutParams(badgeSize, badgeSize, Gravity.TOP or Gravity.END).apply { setMargins(0, dipToPxInt(6), dipToPxInt(6), 0) })
        // The loader holds this cell only weakly, so a pending load does not keep a detached cell
        // alive.
        thumbnailLoader.callbackRef = WeakReference(this)
    }

    fun configureItem(item: GalleryObject, isSelected: Boolean) {
        source = item
        // The previous picture is cleared first, so a reused cell shows no stale thumbnail while
        // the new one loads.
        imageView.setImageBitmap(null)
        thumbnailLoader.loadThumbnail(item, context)
        // Only photos and videos carry a selection number; any other item gets -1.
        val count = when (item) {
            is PhotoEntry -> item.selectedItemsCount
            is VideoEntry -> item.selectedItemsCount
            else -> -1
        }
        // The badge text changes only for a count above 0; otherwise it keeps its current text.
        if (count > 0) setSelectedItemsCount(count.toString())
        setSelected(isSelected)
    }

    fun setSelectedItemsCount(count: String) {
        countView.text = count
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        countView.visibility = if (selected) VISIBLE else GONE
        // Selected cells are drawn at 70% opacity beside the visible badge.
        imageView.alpha = if (selected) 0.7f else 1f
    }

    override fun bitmapResult(bitmap: Bitmap?) {
        imageView.setImageBitmap(bitmap)
    }
}
