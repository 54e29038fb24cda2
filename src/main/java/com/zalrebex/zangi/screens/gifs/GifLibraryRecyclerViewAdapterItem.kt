/*
 * Shows one GIF cell in a RecyclerView as two stacked image views: a static thumbnail decoded from
 * the file path, and a view that Glide fills with the animated GIF. configureItem sizes the cell
 * from the GifItem. In animated mode it keeps the thumbnail showing until GifLoadListener, after a
 * delay, starts the animation and hides it. Glide reloads only when the view's imageTag differs
 * from the GIF id or configChanged is set. Taps and long presses on the animated view report the
 * item through delegate.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.GifItem
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemImageView
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.UiHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

class GifLibraryRecyclerViewAdapterItem(context: Context) : RelativeLayout(context) {
    /**
     * Initial square size, passed through UiHelper.dpToPxSystem; configureItem replaces it with
     * the GIF's own size.
     */
    private val ITEM_HEIGHT = 83.5f
    /**
     * Pixel inset around each image; the thumbnail loses twice this from each dimension.
     */
    private val FREE_SPACE_BETWEEN_ITEMS = 1

    /**
     * Receives sends and long presses; while it is null, taps do nothing.
     */
    var delegate: GifClickListener? = null

    private var simpleDraweeView: ConversationItemImageView? = null
    private var thumbView: ImageView? = null

    var giphies: ArrayList<GifItem> = ArrayList()

    private var mFileImageLoader: ImageLoader? = null

    /**
     * Set by the caller to force one Glide reload on the next animated configureItem, even for the
     * same GIF; it is cleared once used.
     */
    var configChanged: Boolean = false

    init {
        var params = RelativeLayout.LayoutParams(UiHelper.dpToPxSystem(ITEM_HEIGHT).toInt(), UiHelper.dpToPxSystem(ITEM_HEIGHT).toInt())
        layoutParams = ViewGroup.LayoutParams(
                UiHelper.dpToPxSystem(ITEM_HEIGHT).toInt(),
                UiHelper.dpToPxSystem(ITEM_HEIGHT).toInt())

        createSimpleDraweeView(params)
        createThumbView(params)

        mFileImageLoader = FileBitmapLoader(context, context, true)
    }

    private fun createSimpleDraweeView(params: RelativeLayout.LayoutParams){
        simpleDraweeView = ConversationItemImageView(context)
        simpleDraweeView!!.visibility = View.GONE
        simpleDraweeView!!.layoutParams = params
        simpleDraweeView!!.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(simpleDraweeView)
    }

    private fun createThumbView(params: ViewGroup.LayoutParams){
        thumbView = ImageView(context)
        thumbView!!.visibility = View.GONE
        thumbView!!.layoutParams = params
        thumbView!!.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(thumbView)
    }

    private fun sendMessagePacketFromPreview(gif : GifItem) {
        if (delegate != null) {
            delegate?.sendGif(gif)
        }
    }

    /**
     * Binds the cell to giphies[position]. One params instance becomes the cell's layout params,
     * then gets its margins, and is also handed to the animated view, so both follow the GIF's
     * width and height.
     */
    fun configureItem(animated: Boolean, giphies: ArrayList<GifItem>, position: Int) {
        this.giphies = giphies
        var gif = giphies[position]
        var params = RelativeLayout.LayoutParams(gif.image.width.toInt(), gif.image.height.toInt())
        layoutParams = params
        params.setMargins(FREE_SPACE_BETWEEN_ITEMS, FREE_SPACE_BETWEEN_ITEMS, FREE_SPACE_BETWEEN_ITEMS, FREE_SPACE_BETWEEN_ITEMS)

        simpleDraweeView!!.layoutParams = params

        // Static mode: the animated view is hidden and its animation stopped, leaving only the
        // file thumbnail.
        if (!animated) {
            simpleDraweeView!!.visibility = View.GONE
            var d = simpleDraweeView!!.drawable
            if ((d is Animatable)) {
                (d as Animatable)?.let {
                    if (it.isRunning) {
                        it.stop()
                    }
                }
            }
            thumbView!!.visibility = View.VISIBLE
            // The thumbnail is inset by the margin on every side, so a 200 by 150 GIF gives a 198
            // by 148 thumbnail.
            var params = RelativeLayout.LayoutParams(gif.image.width.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2, gif.image.height.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2)
            params.rightMargin = FREE_SPACE_BETWEEN_ITEMS
            params.leftMargin = FREE_SPACE_BETWEEN_ITEMS
            params.topMargin = FREE_SPACE_BETWEEN_ITEMS
            params.bottomMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbView!!.layoutParams = params
            thumbView!!.tag = gif.id
            mFileImageLoader?.loadImage(gif.path, thumbView!!, 0)
        } else {
            // Animated mode shows the thumbnail too, as a placeholder under the GIF until
            // GifLoadListener hides it.
            thumbView!!.visibility = View.VISIBLE
            var params = RelativeLayout.LayoutParams(gif.image.width.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2, gif.image.height.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2)
            params.rightMargin = FREE_SPACE_BETWEEN_ITEMS
            params.leftMargin = FREE_SPACE_BETWEEN_ITEMS
            params.topMargin = FREE_SPACE_BETWEEN_ITEMS
            params.bottomMargin = FREE_SPACE_BETWEEN_ITEMS

            thumbView!!.layoutParams = params
            thumbView!!.tag = gif.id
            mFileImageLoader?.loadImage(gif.path, thumbView!!, 0)
            simpleDraweeView!!.visibility = View.VISIBLE

            // Skipping the reload when the tag already matches keeps a rebound cell from
            // restarting the same GIF.
            if ((simpleDraweeView!!.imageTag != gif.id) || configChanged) {
                configChanged = false
                simpleDraweeView!!.imageTag = gif.id

                // This must be created after imageTag is set, because the listener captures the
                // current tag and its delayed callback checks against it.
                var loadListener = GifLoadListener(animated)

                simpleDraweeView?.let {
                    var options : RequestOptions = RequestOptions()

                    simpleDraweeView?.let {
                        var requestBuilder : RequestBuilder<GifDrawable> = Glide.with(context).asGif()
                        // Decodes at the preview size rather than the cell size.
                        requestBuilder.apply(options.override(gif.image.previewSize.width.toInt(), gif.image.previewSize.height.toInt()))
                        requestBuilder.load(gif.path)
                        requestBuilder.listener(loadListener)
                        requestBuilder.into(simpleDraweeView!!)
                    }
                }

                simpleDraweeView!!.setOnClickListener {
                    // If requestPermissions reports the permissions already held, the GIF is sent
                    // at once; otherwise the callback sends it only when every requested
                    // permission is granted. The item is read from giphies at click time, so it
                    // follows whatever list the cell last bound.
                    if (PermissionHelper.requestPermissions(context, 1007, false, object : PermissionHelper.PermissionCallback {
                                override fun onResult(permissionResult: ArrayList<Pair<String, Boolean>>?, permissionAllGranted: Boolean) {
                                    if (permissionAllGranted) {
                                        sendMessagePacketFromPreview(this@GifLibraryRecyclerViewAdapterItem.giphies[position])
                                    }
                                }
                            })) {
                        sendMessagePacketFromPreview(this@GifLibraryRecyclerViewAdapterItem.giphies[position])
                    }
                }

                simpleDraweeView!!.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        delegate?.onLongClick(this@GifLibraryRecyclerViewAdapterItem.giphies[position])
                        // Returning true consumes the press, so no click follows it.
                        return true
                    }
                })

                // Starts whatever drawable the view holds right now; a GIF that is still loading
                // is started later by GifLoadListener.
                var d = simpleDraweeView!!.drawable
                if ((d is Animatable)) {
                    (d as Animatable)?.start()
                }
            }
        }
    }

    /**
     * Stopping here keeps an off-screen cell from animating.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        var d = simpleDraweeView!!.drawable
        if ((d is Animatable)) {
            (d as Animatable)?.let {
                if (it.isRunning) {
                    it.stop()
                }
            }
        }
    }

    interface GifClickListener {
        fun sendGif(gif : GifItem)
        fun onLongClick(gif : GifItem)
    }

    /**
     * Tracks one Glide load; boundTag is the view's tag when the load began, used to ignore
     * results for a GIF the cell no longer shows.
     */
    inner class GifLoadListener constructor(private val animate: Boolean) : RequestListener<GifDrawable> {

        private val boundTag = simpleDraweeView!!.imageTag

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>, isFirstResource: Boolean): Boolean {
            // Returning false lets Glide go on with its normal failure handling; the thumbnail
            // stays visible.
            return false
        }

        /**
         * Glide still sets the drawable itself because false is returned. After 500 ms on the main
         * handler, and only if the cell still shows this GIF, is visible and has a drawable, the
         * animation is started and the thumbnail hidden.
         */
        override fun onResourceReady(resource: GifDrawable, model: Any, target: Target<GifDrawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            var r = Runnable {
                kotlin.run {
                    if (simpleDraweeView!!.imageTag == boundTag && simpleDraweeView!!.visibility == View.VISIBLE && simpleDraweeView!!.drawable != null) {
                        if (animate) {
                            var drawable: Drawable? = null
                            var d = simpleDraweeView!!.drawable
                            if (d is Animatable) {
                                drawable = d
                                (drawable as Animatable).start()
                            }
                        }


                        if (thumbView!!.visibility != View.GONE) {
                            thumbView!!.visibility = View.GONE
                        }
                    }
                }
            }
            MainApplication.getMainHandler().postDelayed(r, 500)
            return false
        }
    }

    /**
     * Treats the load data as a file path and decodes it into a Bitmap; data that is not a String
     * throws, and a file that cannot be decoded yields null.
     */
    private class FileBitmapLoader constructor(context: Context, loadContext: Context, fadeEnable: Boolean) : ImageLoader(loadContext, fadeEnable) {

        override fun decodeImage(data: Any): Bitmap? {
            return BitmapFactory.decodeFile(data as String)
        }

    }
}
