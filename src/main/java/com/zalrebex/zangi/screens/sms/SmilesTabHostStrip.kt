package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.sms.smile.model.SmileItem
import com.zalrebex.zangi.screens.sms.smile.model.SmileType

/**
 * The row of tabs over the sticker pages: one per page, the recent page first. A tap on an enabled
 * tab turns the pager to its page.
 */
class SmilesTabHostStrip(context: Context) : HorizontalScrollView(context) {

    interface SmilesTabListener {
        fun getCount(): Int
        fun itemAt(position: Int): SmileItem
        fun isItemEnabled(position: Int): Boolean
    }

    private val tabs = LinearLayout(context)

    init {
        isHorizontalScrollBarEnabled = false
        tabs.orientation = LinearLayout.HORIZONTAL
        addView(tabs)
    }

    /**
     * Builds one tab for each page of listener, bound to pager.
     */
    fun setViewPager(pager: ViewPager, listener: SmilesTabListener) {
        tabs.removeAllViews()
        val size = dipToPxInt(44)
        for (position in 0 until listener.getCount()) {
            val item = listener.itemAt(position)
            val tab = ImageView(context)
            tab.scaleType = ImageView.ScaleType.CENTER_INSIDE
            tab.setPadding(dipToPxInt(8), dipToPxInt(8), dipToPxInt(8), dipToPxInt(8))
            if (item.type == SmileType.RECENT) {
                tab.setImageResource(android.R.drawable.ic_menu_recent_history)
            } else {
                item.bucket.path?.let { tab.setImageBitmap(BitmapFactory.decodeFile(it)) }
            }
            tab.isEnabled = listener.isItemEnabled(position)
            tab.setOnClickListener { pager.currentItem = position }
            tabs.addView(tab, LinearLayout.LayoutParams(size, size))
        }
    }
}
