/*
 * Shows a horizontal strip of GIF search results, each first loaded as a still preview and then
 * swapped for the animated GIF once Glide delivers it. onBindViewHolder chains two Glide requests:
 * the preview's ready callback starts the GIF request and sets up the click and long-press
 * handlers, and the GIF's ready callback hides the preview and the loading animation. A tap on a
 * loaded GIF checks the current conversation's number against the blocked list and sends the item
 * on the application executor, while a long press goes to the listener. Binding near the end of
 * the list asks the listener for the next page, and clearResults and appendResults change the
 * adapter's own copy of the results.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.giphy.GifItem
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.utils.UiHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class GifHorizontalPreviewAdapter(giphyResults: List<GifItem>, private val context: Context) :
        RecyclerView.Adapter<GifHorizontalPreviewAdapter.GifViewHolder>() {

    /**
     * The adapter's own copy of the results; the constructor list is copied in, so later changes
     * to the caller's list are not seen unless passed through appendResults.
     */
    private val giphyResults = ArrayList<GifItem>()
    private val logTag = GifHorizontalPreviewAdapter::class.java.canonicalName

    init {
        this.giphyResults.addAll(giphyResults)
        ZangiEngine.getInstance().prepareServices()
    }

    /**
     * Implemented by the host view: updateSearch receives the next page offset when binding nears
     * the end, and onGifLongPress receives the pressed item.
     */
    interface OnGifActionListener {
        fun updateSearch(newPage: Int)
        fun onGifLongPress(gifItem: GifItem)
    }

    var listener: OnGifActionListener? = null
        set

    /**
     * Offset of the latest page request, set by the host before each search; together with
     * pageSize it decides when the next page is due.
     */
    var currentPage: Int = 0
    /**
     * Offset last asked for by the host; binding makes no page request when this already equals
     * currentPage + pageSize.
     */
    var lastRequestedPage: Int = 0
    /**
     * Expected number of items per page; the next page is requested only when the list holds
     * exactly currentPage + pageSize items.
     */
    private val pageSize: Int = 25

    /**
     * Returns false only when the blocked-number lookup finds the number, after showing the
     * blocked-contact dialog on the conversation manager's activity; every other case returns
     * true.
     */
    private fun validateChatTarget(chatJid: String?): Boolean {
        // Only numbers longer than one character are looked up.
        if (chatJid == null || chatJid.length <= 1)
            return true

        val contact = ZangiEngine.getInstance().getBlockContactService().getBlockedNumber(chatJid)
        if (contact != null) {
            CallHelper.showBlockedContactDialog(ZangiConversationManager.activityRef?.get(), chatJid, null)

            return false
        }

        return true
    }

    /**
     * The height is divided by scalingFactor as doubles. A 200 by 240
     * item gives 240 / 120 = 2 and a width of 100, later used as dp.
     */
    private fun calculateItemWidth(position: Int, scalingFactor: Int = 120): Int {
        val scaleFactor =  giphyResults[position].getSize().getHeight().toDouble() / scalingFactor
        val realWidth = giphyResults[position].getSize().getWidth().toDouble()
        return (realWidth / scaleFactor).toInt()
    }


    /**
     * Each row holds a still preview and a GIF view in the same item, plus a loading animation
     * whose loading.json asset is set once per holder rather than on every bind.
     */
    inner class GifViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val previewImage: ImageView = itemView.findViewById(R.id.taburetka)
        val gifImage: ImageView = itemView.findViewById(R.id.taburetka_gif)
        val loadingAnimation: LottieAnimationView = itemView.findViewById(R.id.media_animation_view)

        init {
            loadingAnimation.setAnimation("loading.json")
        }
    }

    /**
     * Empties the results and redraws the whole list; the host calls it when the search text
     * changes.
     */
    fun clearResults() {
        giphyResults.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: GifViewHolder, position: Int) {

        // Holders are reused, so each bind first resets to preview-only; without this a recycled
        // row would keep showing the previous GIF.
        holder.gifImage.visibility = View.GONE
        holder.previewImage.visibility = View.VISIBLE

        // Width in dp paired with a fixed 100 dp height, from calculateItemWidth's scaling.
        val itemWidth = calculateItemWidth(position)

        holder.previewImage.layoutParams = RelativeLayout
                .LayoutParams(UiHelper.dpToPxInt(itemWidth), UiHelper.dpToPxInt(100))

        // Once the preview is ready, shows the loading wheel and starts loading the gif.
        val previewLoadListener = (object : RequestListener<Bitmap> {

            override fun onLoadFailed(e: GlideException?, model: Any?,
                           target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                // Returning false leaves the failure to Glide's usual handling; in that case this
                // bind never starts the GIF request or sets the tap handlers.
                return false
            }

            override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>,
                           dataSource: DataSource, isFirstResource: Boolean): Boolean {

                // The loading wheel stays visible while the GIF downloads, and its visibility
                // doubles as the "GIF ready" flag that the tap handler checks.
                holder.loadingAnimation.visibility = View.VISIBLE
                holder.loadingAnimation.playAnimation()
                holder.gifImage.visibility = View.VISIBLE
                holder.previewImage.visibility = View.VISIBLE

                // The GIF view gets the same dp size as the preview, so the swap does not change
                // the row width.
                val params = RelativeLayout.LayoutParams(UiHelper.dpToPxInt(itemWidth), UiHelper.dpToPxInt(100))

                holder.gifImage.layoutParams = params

                // Hides the loading wheel and the preview once the gif is ready.
                val listener = object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?,
                                   target: Target<GifDrawable>, isFirstResource: Boolean): Boolean {
                        // On failure the wheel stays visible, so taps on this row are ignored.
                        return false
                    }

                    override fun onResourceReady(resource: GifDrawable,
                                   model: Any, target: Target<GifDrawable>,
                                   dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        // Hiding the wheel here is what enables sending on tap; returning false
                        // lets Glide still set the drawable into gifImage.
                        holder.loadingAnimation.visibility = View.GONE
                        holder.loadingAnimation.cancelAnimation()
                        holder.previewImage.visibility = View.GONE
                        holder.gifImage.visibility = View.VISIBLE
                        return false
                    }
                }

                // Uses the holder's current adapter position rather than the bound one, because
                // this runs later; any exception, such as an out-of-range index, is logged and the
                // row keeps its preview.
                try {
                    val cello = Glide.with(context)
                            .asGif()
                    cello.load(giphyResults[holder.adapterPosition].getGifUrl())
                    cello.listener(listener)
                    cello.into(holder.gifImage)
                } catch (e: Exception) {
                    Logger.error(logTag, "Crash when scrolling gif")
                    Logger.error(logTag, e.localizedMessage)
                }

                // Listener for clicking on gif, selects gif for sending to chat.
                holder.gifImage.setOnClickListener {
                    // Taps count only once the GIF has finished loading, as tracked by the wheel's
                    // visibility.
                    if (holder.loadingAnimation.visibility == View.GONE) {
                        // Nothing is sent when there is no current conversation or when its number
                        // is blocked.
                        val sender = ZangiConversationManager.getCurrentConversation() ?: return@setOnClickListener

                        if (!validateChatTarget(sender.e164number))
                            return@setOnClickListener

                        // Re-reads the position at tap time and drops taps on rows no longer in
                        // the list, for example after clearResults.
                        val clickedPosition = holder.adapterPosition
                        if (clickedPosition == RecyclerView.NO_POSITION || clickedPosition >= giphyResults.size)
                            return@setOnClickListener
                        val gifItem = giphyResults[clickedPosition]

                        // Sending runs on the application executor; the pending forward message is
                        // passed along and then cleared, so it goes out with this one GIF only.
                        MainApplication.getExecutor().execute {
                            ZangiEngine.getInstance().getMessagingService().sendMessageAsync(gifItem,
                                    sender.conversationJid,
                                    sender.isGroup, true,
                                    ZangiConversationManager.pendingForwardMessage)
                            ZangiConversationManager.pendingForwardMessage = null
                        }
                    }
                }

                // Returns true so the long press is consumed and no click follows; getOrNull makes
                // positions outside the list do nothing.
                holder.gifImage.setOnLongClickListener {
                    giphyResults.getOrNull(holder.adapterPosition)?.let { this@GifHorizontalPreviewAdapter.listener?.onGifLongPress(it) }
                    true
                }
                // False lets Glide set the preview bitmap into previewImage.
                return false
            }
        })

        // Load the still preview first.
        Glide.with(context)
                .asBitmap()
                .load(giphyResults[position].getPreviewUrl())
                .listener(previewLoadListener)
                .into(holder.previewImage)

        // Check if we need to fetch and append more gifs to the bottom when scrolling.
        if (position < 20)
            // The first 20 positions never trigger paging.
            return

        // With currentPage 0 and 25 items, binding position 21 passes (21 > 20 and 21 > 20) and,
        // if lastRequestedPage is not 25, requests offset 25; the host then sets both page fields
        // to 25, so the next request needs exactly 50 items.
        if (position > giphyResults.size - 5) {

            if (lastRequestedPage != currentPage + pageSize) {
                val itemCount = giphyResults.size

                if (itemCount == currentPage + pageSize) {
                    listener?.updateSearch(currentPage + pageSize)
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated without attaching, because RecyclerView adds item views itself.
        val itemView = layoutInflater.inflate(R.layout.gifs_recycler_view_item, parent, false)
        return GifViewHolder(itemView)
    }

    /**
     * Adds to the end and redraws the whole list; the host calls it with each page of results.
     */
    fun appendResults(giphyResults: List<GifItem>) {
        this.giphyResults.addAll(giphyResults)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return giphyResults.size
    }
}
