/*
 * Lays out one sticker pack as a four-column grid inside a scroll view, with one square cell per
 * image of every box in the pack. configureItem rebuilds the grid from the bucket, and each cell's
 * tap sends the sticker's name to the StickerViewPagerListener. The bottom padding is taken from
 * that listener once, when it is set.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.ScrollView
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.utils.UiHelper

/**
 * The page of one sticker pack: its stickers in a grid, box by box. A tap sends the sticker.
 */
class StickerViewPagerItem(context: Context) : ScrollView(context) {

    interface StickerViewPagerListener {
        fun onStickerClick(name: String)
        fun getBottomPadding(): Int
    }

    private var delegate: StickerViewPagerListener? = null
    private val grid = GridLayout(context)

    init {
        grid.columnCount = COLUMNS
        addView(grid)
    }

    fun setDelegateStickerViewPager(listener: StickerViewPagerListener) {
        delegate = listener
        // The padding is read once here; later changes to the listener's value do not reach this
        // page.
        setPadding(0, 0, 0, listener.getBottomPadding())
    }

    fun configureItem(bucket: StickerBucket) {
        // Clearing first lets a page be reconfigured, for example after its boxes load, without
        // doubling its cells.
        grid.removeAllViews()
        // Cells are square, with a side of the first value of UiHelper.getScreenSize() divided by
        // 4; for 1080 that gives 270 px.
        val cell = UiHelper.getScreenSize()[0] / COLUMNS
        for (box in bucket.boxes ?: emptyList()) {
            for (image in box.images ?: emptyList()) {
                val imageView = ImageView(context)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.setPadding(dipToPxInt(4), dipToPxInt(4), dipToPxInt(4), dipToPxInt(4))
                image.filePath?.let { imageView.setImageBitmap(BitmapFactory.decodeFile(it)) }
                // the sticker goes out under its name without the extension, as from the recent ones
                val name = image.filePath?.let { BaseScreen.getStickerService().getStickerSet(it)?.getFileName(false) }
                // An image with no path, or with no sticker set found for it, gets a cell that
                // ignores taps.
                imageView.setOnClickListener { if (name != null) delegate?.onStickerClick(name) }
                grid.addView(imageView, GridLayout.LayoutParams().apply { width = cell; height = cell })
            }
        }
    }

    companion object {
        private const val COLUMNS = 4
    }
}
