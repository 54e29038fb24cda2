/*
 * Shows a cache list with a centred message over it for when the cache is empty. The message
 * starts GONE, and callers switch it through the public fields. onMeasure gives the RecyclerView
 * the full exact size and caps the message at its own paint-measured text size. onLayout then lays
 * the list over the whole area and centres the message. Both passes use !! on the message view and
 * its text metrics, so createEmptyCacheInfo must have run first.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.SimpleTextView

class CacheFragmentUi(context: Context) : FrameLayout(context) {
    var recyclerView: RecyclerView? = null
    var emptyCacheInfo: SimpleTextView? = null

    init {
        // The RecyclerView is added first so the message, added second, draws on top of it.
        createRecyclerView()
        createEmptyCacheInfo()
    }

    fun createEmptyCacheInfo() {
        emptyCacheInfo = SimpleTextView(context)
        emptyCacheInfo?.id = R.id.cache_empty_info
        // The base size of 16 is multiplied by the stored font scale (default 1) and then
        // truncated; a scale of 1.3 gives 20, not 21.
        emptyCacheInfo?.setTextSize((16 * NotificationHelper.getInstance().storageService.getFloat("FONT_SCALE_SIZE", 1f)).toInt())
        emptyCacheInfo?.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        emptyCacheInfo?.text = context.resources.getString(R.string.empty_cache_info)
        emptyCacheInfo?.visibility = View.GONE
        addView(emptyCacheInfo)
    }

    fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        recyclerView?.id = R.id.cache_recycler_view
        recyclerView?.setBackgroundColor(ContextCompat.getColor(context, R.color.settings_page_bg_color))
        addView(recyclerView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var heightParent = bottom - top
        var widthParent = right - left

        if (this.recyclerView != null) {
            recyclerView?.layout(0, 0, widthParent, heightParent)
        }

        // Centres horizontally; a width of 1080 with text 400 wide puts the left edge at 340.
        val widthTextParent = (widthParent - emptyCacheInfo?.textWidthPaint!!) / 2
        val heightTextParent = (heightParent - emptyCacheInfo?.textHeightPaint!!) / 2
        // The extra 2dp at the bottom leaves room for glyph parts that sit below the measured text
        // height.
        emptyCacheInfo?.layout(widthTextParent, heightTextParent, emptyCacheInfo?.textWidthPaint!! + widthTextParent, emptyCacheInfo?.textHeightPaint!! + heightTextParent + dipToPxInt(2))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        recyclerView?.let {
            it.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        }
        emptyCacheInfo?.let {
            // AT_MOST with the text's own paint size lets the message take no more room than its
            // text needs.
            it.measure(
                    MeasureSpec.makeMeasureSpec(it.textWidthPaint!!, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(it.textHeightPaint!!, MeasureSpec.AT_MOST)
            )
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
