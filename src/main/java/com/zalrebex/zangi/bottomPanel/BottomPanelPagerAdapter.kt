/*
 * Backs the bottom panel's ViewPager with one page per SmileListItem: a RECENT item becomes a grid
 * of recent stickers, and a BUCKET item becomes a StickerViewPagerItem for one sticker bucket. The
 * recent grid is a RecyclerView driven by a StickerGridAdapter that shares the recentStickers
 * list, which this class re-sorts in place after each click. The class implements the page, grid
 * and tab callbacks and forwards sticker clicks, scroll deltas, load requests and padding queries
 * to the single BottomPanelListener. The listener must be set before pages are built, or those
 * events are dropped.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.SmilesTabHostStrip
import com.zalrebex.zangi.screens.sms.smile.base.SmileListItem
import com.zalrebex.zangi.screens.sms.smile.model.SmileItem
import com.zalrebex.zangi.screens.sms.smile.model.SmileType
import com.zalrebex.zangi.screens.stikers.StickerGridAdapter
import java.util.Collections

class BottomPanelPagerAdapter(private val context: Context) : PagerAdapter(), StickerGridAdapter.StickerClickListener, StickerViewPagerItem.StickerViewPagerListener, ChatRecentViewBottomAdapterItem.ChatRecentListener, SmilesTabHostStrip.SmilesTabListener {

    /**
     * The ordinal of each value is the view-type code that itemTypeAt returns and instantiateItem
     * switches on.
     */
    enum class PageType {
        RECENT, BUCKET;
    }

    interface BottomPanelListener {
        fun onStickerClick(name: String)
        fun onBucketLoadRequested(position: Int, bucket: com.zalrebex.zangi.core.model.sticker.StickerBucket)
        fun checkBottomTabScroll(dy: Float)
        fun onScrollThresholdReached()
        fun getBottomPadding(): Int
    }

    /**
     * Replaced wholesale by replaceItems and appended to by addItem and addItems; positions given
     * to getCount and instantiateItem index into it.
     */
    var items: ArrayList<SmileListItem> = ArrayList<SmileListItem>()
        private set

    private var layoutManager: GridLayoutManager? = null
    var stickerAdapter: StickerGridAdapter? = null
        private set
    /**
     * Captured once at construction and shared with stickerAdapter when the adapter is first
     * built, so the in-place sort in sortRecentStickers is seen by the grid.
     */
    private var recentStickers = BaseScreen.getStickerService().recentStickers
    /**
     * Points only at the most recently instantiated recent page; updateLayoutManager updates just
     * this one.
     */
    private var recentView: ChatRecentViewBottomAdapterItem? = null
    private var bucketView: StickerViewPagerItem? = null
    /**
     * Holds every live bucket page so setBottomPadding can reach them; instantiateItem adds to it
     * and destroyItem removes from it.
     */
    private val bucketViews = HashSet<StickerViewPagerItem>()

    var listener: BottomPanelListener? = null

    /**
     * Orders newest first: for lastUsedTime 200 vs 100, compare returns -1, so the 200 item sorts
     * ahead. Equal times return 0.
     */
    class RecentStickerComparator : Comparator<RecentStickersItem> {
        override fun compare(item: RecentStickersItem, item1: RecentStickersItem): Int {
            if (item.lastUsedTime > item1.lastUsedTime) {
                return -1
            } else if (item.lastUsedTime < item1.lastUsedTime) {
                return 1
            }

            return 0
        }

        companion object {
            val BY_LAST_USED = RecentStickerComparator()
        }
    }

    private fun sortRecentStickers() {
        Collections.sort(recentStickers, RecentStickerComparator.BY_LAST_USED)
    }

    fun addItem(_item: SmileListItem) {
        items.add(_item)
        notifyDataSetChanged()
    }

    fun addItems(_items: List<SmileListItem>) {
        items.addAll(_items)
        notifyDataSetChanged()
    }

    /**
     * Any SmileType other than RECENT or BUCKET maps to 0, which equals RECENT.ordinal, so
     * instantiateItem builds a recent page for it.
     */
    fun itemTypeAt(position: Int): Int {
        val item = items[position]
        return when (item.type) {
            SmileType.RECENT -> PageType.RECENT.ordinal
            SmileType.BUCKET -> PageType.BUCKET.ordinal
            else -> 0
        }
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the pager.
     */
    fun replaceItems(_items: List<SmileListItem>) {
        items = ArrayList(_items)
        notifyDataSetChanged()
    }

    fun setBottomPadding(bottomPadding: Int) {
        // Every bucket page that is currently instantiated gets this padding.
        for (view in bucketViews) {
            view.setPadding(0, 0, 0, bottomPadding)
        }
    }

    override fun onScrollThresholdReached() {
        listener?.onScrollThresholdReached()
    }

    override fun itemAt(position: Int): SmileItem {
        return (items[position] as SmileItem)
    }

    override fun checkBottomTabScroll(dy: Float) {
        listener?.checkBottomTabScroll(dy)
    }

    /**
     * A missing activity, window manager or display leaves rotation null, which counts as portrait
     * and gives 3 columns. In landscape the grid adapter picks the column count, with 3 used when
     * no adapter exists yet.
     */
    override fun updateLayoutManager() {
        val mActivity = ZangiConversationManager.activityRef?.get()
        var rotation: Int? = null
        val isLandscape: Boolean
        if (mActivity != null) {
            val windowManager = mActivity.windowManager
            if (windowManager != null) {
                val display = windowManager.defaultDisplay
                if (display != null) {
                    rotation = display.rotation
                }
            }
        }
        isLandscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)

        layoutManager = if (!isLandscape) GridLayoutManager(context, 3) else GridLayoutManager(context, stickerAdapter?.calculateColumnCount(true) ?: 3)

        recentView?.layoutManager = layoutManager
        stickerAdapter?.notifyDataSetChanged()
    }

    override fun onStickerClick2(position: Int) {
        // Positions past the end of recentStickers are ignored; the list may have changed since
        // the grid was bound.
        if (position > (recentStickers.size - 1)) {
            return
        }
        val item = recentStickers[position]
        if (item != null) {
            // The service is updated before the set lookup, so it runs even when no sticker set is
            // found and nothing else happens.
            BaseScreen.getStickerService().updateRecentSticker(item, true)
            val fileName = BaseScreen.getStickerService().getStickerSet(item.fileName)
            if (fileName != null) {
                val name = fileName.getFileName(false)
                listener?.onStickerClick(name)
                // Stamping the item and re-sorting moves the clicked sticker to the front, and the
                // grid is then refreshed to show the new order.
                item.lastUsedTime = System.currentTimeMillis()
                sortRecentStickers()
                stickerAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View?)
        (`object` as? StickerViewPagerItem)?.let { bucketViews.remove(it) }
    }

    override fun getBottomPadding(): Int {
        // Returns 0 when no listener is set.
        return listener?.getBottomPadding() ?: 0
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun isItemEnabled(position: Int): Boolean {
        return true
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val itemType = itemTypeAt(position)
        var view: View? = View(context)
        when (itemType) {
            // The grid adapter is built once and reused. The first build wraps the shared
            // recentStickers list, and later builds swap in the service's current list.
            PageType.RECENT.ordinal -> {
                recentView = ChatRecentViewBottomAdapterItem(context)
                recentView?.tag = "RECENT"
                recentView?.setDelegate(this)
                if (stickerAdapter == null) {
                    stickerAdapter = StickerGridAdapter(this, recentStickers, context)
                } else {
                    stickerAdapter?.setItems(BaseScreen.getStickerService().recentStickers)
                }
                val mActivity = ZangiConversationManager.activityRef?.get()
                var rotation: Int? = null
                val isLandscape: Boolean
                if (mActivity != null) {
                    val windowManager = mActivity.windowManager
                    if (windowManager != null) {
                        val display = windowManager.defaultDisplay
                        if (display != null) {
                            rotation = display.rotation
                        }
                    }
                }
                isLandscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                layoutManager = if (!isLandscape) {
                    GridLayoutManager(context, 3)
                } else {
                    GridLayoutManager(context, stickerAdapter?.calculateColumnCount(true) ?: 3)
                }

                // The shared scrollListener keeps one scrollCount across every recent page it is
                // attached to.
                recentView?.addOnScrollListener(scrollListener)
                recentView?.adapter = stickerAdapter
                recentView?.layoutManager = (layoutManager)

                view = recentView
                stickerAdapter?.notifyDataSetChanged()
            }
            PageType.BUCKET.ordinal -> {
                bucketView = StickerViewPagerItem(context)
                bucketView?.let { bucketViews.add(it) }
                bucketView?.tag = "BUCKET$position"
                bucketView?.setDelegateStickerViewPager(this)

                val smileItem = items[position] as SmileItem
                val bucket = smileItem.bucket

                // The load request goes out before configureItem, so an unloaded bucket is
                // configured in its current state and the listener is told its position for a
                // later refresh.
                if (!bucket.isLoaded) {
                    listener?.onBucketLoadRequested(position, bucket)
                }
                bucketView?.configureItem(bucket)

                view = bucketView
            }
        }
        collection.addView(view)
        // The page view is itself the key object, which isViewFromObject relies on.
        return view!!
    }

    override fun onStickerClick(name: String) {
        listener?.onStickerClick(name)
    }

    /**
     * Declared after instantiateItem but set during construction, so it exists before the pager
     * asks for any page.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        private var scrollCount = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scrollCount++
            listener?.checkBottomTabScroll(dy.toFloat())
            // Every scroll event is forwarded, but the threshold fires only when dy is below -6
            // and more than 15 events have passed since the last reset. For example, the 16th
            // event with dy = -7 fires and resets the count, while dy = -6 never fires.
            if (dy < -6 && scrollCount > 15) {
                listener?.onScrollThresholdReached()
                scrollCount = 0
            }
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }
}
