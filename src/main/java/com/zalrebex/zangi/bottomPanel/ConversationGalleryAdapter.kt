/*
 * Backs a RecyclerView strip of photo and video entries where tapping a cell toggles its
 * selection. The selection itself lives in GalleryTransferManager rather than in the adapter:
 * selecting starts a transfer to the current conversation jid, and deselecting cancels it. The
 * list comes from setItems and is read by position with !!, so setItems must run before any
 * binding or selection call. Each click checks membership by gallery id, then either renumbers
 * counts and removes the entry or runs addItem's limit and file checks. It then reports the
 * transfer list to a weakly held SelectionListener and warms the shared image cache for a newly
 * selected entry.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.os.AsyncTask
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.TransferModel
import com.zalrebex.zangi.core.enums.ListItemType
import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.screens.utils.ImageMemoryCache
import com.zalrebex.zangi.utils.MediaFileUtils
import com.zalrebex.zangi.utils.UiHelper
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

internal class ConversationGalleryAdapter(private val context: Context, private val itemSize: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Values returned by getItemViewType; onCreateViewHolder ignores them and builds the same
     * ConversationGalleryItem for both.
     */
    private val photoViewType = 0
    private val videoViewType = 1
    /**
     * Null until setItems; getItemCount then returns 0, while every method that reads items!!
     * throws.
     */
    private var items: MutableList<GalleryObject>? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Every notification goes through get(), so once the listener is collected, calls are skipped
     * without error.
     */
    private var listenerRef: WeakReference<SelectionListener>? = null
    /**
     * Set by the click handler: true after a deselect, false after a select attempt. It is passed
     * to onScroll, and when true it triggers a full rebind.
     */
    private var selectionMode: Boolean = false


    interface SelectionListener {

        /**
         * Receives the whole GalleryTransferManager transfer list, not just this adapter's
         * entries.
         */
        fun onSelectionChanged(selectedItems: ArrayList<ImageVideoTransferModel>)
        fun onScroll(position: Int, selectionMode: Boolean)
    }

    /**
     * Sets a selection listener to notify when selection changes occur.
     * Note that the adapter keeps a WeakReference to the listener!
     */
    fun setListener(listener: WeakReference<SelectionListener>?) {
        listenerRef = listener
    }

    fun getListener(): WeakReference<SelectionListener>? {
        return listenerRef
    }

    fun release() {
    }

    fun getSelectedItems(): List<ImageVideoTransferModel> {
        return GalleryTransferManager.getAllTransfers()
    }

    /**
     * clearSelection cancels every transfer first. Then each given model is matched against every
     * item by imageId or videoId, replaces the list entry, and gets a transfer started, so cost is
     * selected × items. The listener is told once, and the list rebinds.
     */
    fun setSelectedItems(selectedItems: List<ImageVideoTransferModel>) {
        clearSelection()
        for (item in selectedItems) {
            for (i in items!!.indices) {
                if (item is ImageTransferModel) {
                    val model = item as PhotoEntry
                    if (items!![i] is PhotoEntry && (items!![i] as PhotoEntry).imageId == model.imageId) {
                        items!![i] = model
                        storeItem(model)
                    }
                } else {
                    val model = item as VideoEntry
                    if (items!![i] is VideoEntry && (items!![i] as VideoEntry).videoId == model.videoId) {
                        items!![i] = model
                        storeItem(model)
                    }
                }
            }

        }

        listenerRef?.get()?.onSelectionChanged(GalleryTransferManager.getAllTransfers())
        notifyDataSetChanged()
    }


    /**
     * Selecting all cancels existing transfers before starting one per item, so no entry is
     * transferred twice; deselecting uses clearAll instead.
     */
    fun setAllSelected(selectedAll: Boolean) {
        if (selectedAll) {
            GalleryTransferManager.cancelAll()
            items?.forEach { storeItem(it) }
        } else {
            GalleryTransferManager.clearAll()
        }

        listenerRef?.get()?.onSelectionChanged(GalleryTransferManager.getAllTransfers())

        notifyDataSetChanged()
    }

    /**
     * Photo and video entries get a transfer to the current conversation jid, and other types are
     * ignored; a null jid throws at !!.
     */
    fun storeItem(item: GalleryObject?) {
        if (item == null) return

        when (item.type) {

            ListItemType.PHOTO_ENTRY -> {
                val currentJid = ZangiConversationManager.getCurrentJid()

                val pe = item as PhotoEntry

                GalleryTransferManager.startTransfer(pe, currentJid!!)
            }

            ListItemType.VIDEO_ENTRY -> {
                val currentJid = ZangiConversationManager.getCurrentJid()
                val ve = item as VideoEntry
                GalleryTransferManager.startTransfer(ve, currentJid!!)
            }
            else -> {
            }
        }
    }

    /**
     * Keeps selection numbers continuous. total is the clicked entry's selectedItemsCount, or -1
     * if it is neither type. Each transferred entry with a larger count, other than -1, drops by
     * one. Example: counts 1, 2, 3 and the entry numbered 2 is tapped, so total = 2; the 3 becomes
     * 2, and the 1 is unchanged. A null count throws at !!.
     */
    private fun decrementSelectedCounts(position: Int) {
        var total = -1

        val item = items!![position]
        if (item is PhotoEntry) total = item.selectedItemsCount!!
        if (item is VideoEntry) total = item.selectedItemsCount!!

        val allTransfers = GalleryTransferManager.getAllTransfers()

        val allTransfersSize = allTransfers.count()

        for (i in 0 until allTransfersSize) {
            val o = allTransfers[i]
            val currentObject = o.galleryObject

            if (currentObject is PhotoEntry) {
                if (total < currentObject.selectedItemsCount!!) {
                    if (currentObject.selectedItemsCount!! != -1) {
                        currentObject.selectedItemsCount = currentObject.selectedItemsCount!! - 1
                    }
                }
            }
            if (currentObject is VideoEntry) {
                if (total < currentObject.selectedItemsCount!!) {
                    if (currentObject.selectedItemsCount!! != -1) {
                        currentObject.selectedItemsCount = currentObject.selectedItemsCount!! - 1
                    }
                }
            }
        }
    }

    /**
     * Non-photo, non-video or null items look up id -1, which matches only a transfer whose
     * galleryId is -1.
     */
    private fun isInSelection(item: GalleryObject?): Boolean {
        var _id = -1
        if (item is PhotoEntry) _id = item.imageId
        else if (item is VideoEntry) _id = item.videoId

        return findSelectedByGalleryId(_id) != null
    }

    fun clearSelection() {
        GalleryTransferManager.cancelAll()
    }

    /**
     * Checks run in order: count limit, file existence, then transfer start. The limit comes from
     * UiHelper.getAvatarRadius(). Example: with limit 10 and 10 transfers, a non-premium user gets
     * MAX_COUNT_LIMIT before the file is checked, while a premium user goes on to the file check.
     */
    private fun addItem(item: GalleryObject): SelectionResult {
        val galleryObjectLimit = UiHelper.getAvatarRadius()

        if (GalleryTransferManager.getAllTransfers().size >= galleryObjectLimit) {
            if (!PremiumManager.isPremium()) {
                return SelectionResult.MAX_COUNT_LIMIT
            }
        }

        if (!fileExists(item)) {
            return SelectionResult.FILE_NOT_EXIST
        }

        storeItem(item)
        listenerRef?.get()?.onSelectionChanged(GalleryTransferManager.getAllTransfers())
        return SelectionResult.ADDED_SUCCESSFUL
    }

    /**
     * Only photo and video paths are checked on disk; other types count as existing and null
     * counts as missing.
     */
    private fun fileExists(item: GalleryObject?): Boolean {
        if (item == null) return false
        var exists = true
        when (item.type) {

            ListItemType.PHOTO_ENTRY -> {
                val pe = item as PhotoEntry
                exists = File(pe.path).exists()
            }

            ListItemType.VIDEO_ENTRY -> {
                val ve = item as VideoEntry
                exists = File(ve.path).exists()
            }
            else -> {
            }
        }

        return exists
    }

    /**
     * The listener is notified here only when the cancel leaves no transfers. The click handler
     * notifies afterwards anyway. It returns true in every case.
     */
    fun removeItem(item: GalleryObject?): Boolean {
        removeFromGallery(item)

        if (GalleryTransferManager.getAllTransfers().count() == 0) {
            listenerRef?.get()?.onSelectionChanged(GalleryTransferManager.getAllTransfers())
        }

        return true
    }

    private fun removeFromGallery(item: GalleryObject?) {
        GalleryTransferManager.cancelTransferFor(item)
    }

    fun getLayoutManager(): RecyclerView.LayoutManager? {
        return layoutManager
    }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager?) {
        this.layoutManager = layoutManager
    }

    /**
     * Keeps the passed list itself, which setSelectedItems later writes into.
     */
    fun setItems(_items: MutableList<GalleryObject>) {
        this.items = _items

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(ConversationGalleryItem(context, itemSize))
    }

    /**
     * Selection state is derived from the transfer list on each bind, not stored on the view, and
     * the entry records the view's current x.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = holder.itemView as ConversationGalleryItem

        val isSelected = isInSelection(items!![position])

        item.configureItem(items!![position], isSelected)

        val currentObject = items!![position]

        if (currentObject is PhotoEntry) currentObject.positionX = item.x
        else if (currentObject is VideoEntry) currentObject.positionX = item.x

        // Re-registered on every bind, so the lambda uses the position captured at that bind.
        item.setOnClickListener {
            val result: SelectionResult

            var _isSelected: Boolean = false

            // Deselect path: removeItem returns true, so _isSelected ends up false.
            if (isInSelection(item.source)) {
                decrementSelectedCounts(position)

                _isSelected = !removeItem(item.source)

                selectionMode = true

            } else {
                selectionMode = false
                // Select path: addItem returns one of the results below, and each rejection shows
                // a toast.
                result = addItem(item.source!!)

                when (result) {
                    SelectionResult.VIDEO_WITH_PHOTO_LIMIT -> {
                        BaseZangiFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.gallery_image_or_video_limit)
                        _isSelected = false
                    }

                    SelectionResult.VIDEO_WITH_VIDEO_LIMIT -> {
                        BaseZangiFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.gallery_video_limit)
                        _isSelected = false
                    }

                    // Returns early, so the listener, the count label and the selected state are
                    // left untouched.
                    SelectionResult.MAX_COUNT_LIMIT -> {
                        BaseZangiFragment.showCustomToastText(MainApplication.getMainContext(), String.format(Locale.getDefault(), MainApplication.getMainContext().getString(R.string.gallery_selected_items_limit), UiHelper.getAvatarRadius()))

                        return@setOnClickListener
                    }

                    SelectionResult.ADDED_SUCCESSFUL -> {
                        _isSelected = true
                    }
                    SelectionResult.FILE_NOT_EXIST -> {
                        BaseZangiFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.file_not_found_desc)
                        _isSelected = false
                    }
                    else -> {
                    }
                }
            }

            // Without a LinearLayoutManager both positions fall back to 0. visibleItemsMinPos
            // holds the last visible position and visibleItemsMaxPos the first. The first visible
            // entry, and the entry after the last visible one if it exists, take the tapped view's
            // x.
            val lm = layoutManager as? LinearLayoutManager
            val visibleItemsMinPos = lm?.findLastVisibleItemPosition() ?: 0
            val visibleItemsMaxPos = lm?.findFirstVisibleItemPosition() ?: 0

            var info = items!![visibleItemsMaxPos]
            if (info is PhotoEntry) info.positionX = item.x
            else if (info is VideoEntry) info.positionX = item.x

            var idx = visibleItemsMinPos + 1
            val itemCount = getItemCount()

            if (idx < itemCount) {
                info = items!![idx]
                if (info is PhotoEntry) info.positionX = item.x
                else if (info is VideoEntry) info.positionX = item.x
            }

            listenerRef?.get()?.onSelectionChanged(GalleryTransferManager.getAllTransfers())
            listenerRef?.get()?.onScroll(position, selectionMode)

            // The tapped entry gets the current transfer total as its number, so a third selection
            // shows 3. After a deselect, the entry gets the remaining total.
            item.setSelectedItemsCount(GalleryTransferManager.getAllTransfers().size.toString())
            info = items!![position]

            if (info is PhotoEntry) info.selectedItemsCount = GalleryTransferManager.getAllTransfers().size
            if (info is VideoEntry) info.selectedItemsCount = GalleryTransferManager.getAllTransfers().size

            item.setSelected(_isSelected)

            // For a newly selected entry, a bitmap cached under R.id.item.toString() is copied as
            // mutable and stored under the entry's path. If nothing is cached there, a thumbnail
            // is built in the background instead.
            if (_isSelected) {
                val source = item.source

                if (source is VideoEntry) {
                    val tmp = ImageLoader.getImageCache().getBitmap(R.id.item.toString())

                    if (tmp != null) {
                        val copy = tmp.copy(tmp.config, true)
                        ImageLoader.getImageCache().addBitmap(source.path, copy)
                    } else {
                        ImageLoadTask(source.path, true).execute()
                    }
                } else if (source is PhotoEntry) {
                    val tmp = ImageLoader.getImageCache().getBitmap(R.id.item.toString())

                    if (tmp != null) {
                        val copy = tmp.copy(tmp.config, true)
                        ImageLoader.getImageCache().addBitmap(source.path, copy)
                    } else {
                        ImageLoadTask(source.path, false).execute()
                    }
                }

            }

            // Rebinds everything only after a deselect, so other cells redraw with their
            // renumbered counts.
            if (selectionMode) notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return if (items != null) items!!.size else 0
    }

    /**
     * Types other than photo or video fall back to the photo view type.
     */
    override fun getItemViewType(position: Int): Int {
        val entry = items!![position]

        return when (entry.type) {
            ListItemType.PHOTO_ENTRY -> photoViewType
            ListItemType.VIDEO_ENTRY -> videoViewType
            else -> 0
        }
    }

    enum class SelectionResult {
        MAX_COUNT_LIMIT, VIDEO_WITH_PHOTO_LIMIT, VIDEO_WITH_VIDEO_LIMIT, ADDED_SUCCESSFUL, ADDED_UNSUCCESSFUL, FILE_NOT_EXIST
    }

    /**
     * Linear scan returning the first transfer whose galleryId equals id, or null.
     */
    private fun findSelectedByGalleryId(id: Int): TransferModel? {
        val tList = GalleryTransferManager.getAllTransfers()
        val count = tList.size

        for (i in 0 until count) {
            val fm = tList[i]

            if (fm.galleryId == id) return fm
        }

        return null
    }

    /**
     * Fills the shared ImageMemoryCache off the main thread under the file path as key. A
     * thumbnail is created only when that key has no bitmap yet, so repeated taps reuse it.
     * Nothing is posted back to the UI; consumers read the cache later.
     */
    private class ImageLoadTask(private val filePath: String, private val isVideo: Boolean?) : AsyncTask<Void, Void, Void>() {
        private val imageCache: ImageMemoryCache

        init {
            imageCache = ImageLoader.getImageCache()
        }

        override fun doInBackground(vararg params: Void): Void? {
            if (imageCache.getBitmap(filePath) == null) {
                val bitmap = MediaFileUtils.createThumbnail(filePath, isVideo)
                imageCache.addBitmap(filePath, bitmap)
            }
            return null
        }
    }
}
