/*
 * Draws a conversation's chat background scaled to cover the whole display, cropping and centring
 * the overflow. setBitmapByConversation picks the bitmap from the conversation's background path:
 * the cached default, a display-sized solid colour fill, or a custom image from
 * ZangiConversationManager's cache or an asynchronous load. A counter shared between calls and
 * load callbacks lets only the latest call's load take effect. onDraw recomputes both rectangles
 * from the display size on each pass.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.callbacks.BitmapLoadCallback
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.runOnMainThread
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ZangiConversationManager

class ConversationBackgroundImageView(context: Context) : View(context) {
    private var _bitmap: Bitmap? = null
    private var srcRect: Rect? = null
    private var dstRect: Rect? = null
    /**
     * Incremented at the start of every setBitmapByConversation call; an async load keeps the
     * value it saw and applies its bitmap only if the counter is unchanged.
     */
    @Volatile
    private var loadToken = 0

    /**
     * A null bitmap is replaced by the cached default after asking the manager to load it; the
     * redraw goes to the main thread, so load callbacks may call this.
     */
    private fun setBitmap(bitmap: Bitmap?) {
        if (bitmap == null) {
            ZangiConversationManager.loadDefaultBackground()
            _bitmap = ZangiConversationManager.getCachedBackground()
        } else {
            _bitmap = bitmap
        }
        runOnMainThread { invalidate() }
    }

    /**
     * Computes a centre-crop: the larger scale factor makes the image cover both dimensions, and
     * the overflowing side gets a negative start so the excess splits evenly. Example: a 1000x1000
     * bitmap in 1080x1920 gives ratios 1.08 and 1.92, the width scales to 1920, 420 pixels
     * overflow per side and dstRect is (-420, 0, 1500, 1920).
     */
    private fun viewAndBitmapRelation(bitmap: Bitmap?, viewWidth: Int, viewHeight: Int) {
        if (bitmap == null) {
            return
        }

        var viewWidth = viewWidth
        var viewHeight = viewHeight

        val widthRelation = viewWidth.toDouble() / bitmap.width
        val heightRelation = viewHeight.toDouble() / bitmap.height

        val top: Int
        val bottom: Int

        srcRect = Rect(0, 0, bitmap.width, bitmap.height)

        if (widthRelation > heightRelation) {
            //apply the width relation ratio
            val imageHeight = (bitmap.height * widthRelation).toInt()
            if (imageHeight > viewHeight) {

                val middleHeight = (imageHeight - viewHeight) / 2
                top = 0 - middleHeight
                bottom = imageHeight - middleHeight
            } else {
                // Reached when the scaled height comes out equal to the view height, so the image
                // fits with no offset.
                top = 0
                bottom = viewHeight
            }

            dstRect = Rect(0, top, (bitmap.width * widthRelation).toInt(), bottom)

        } else {
            //apply the height relation ratio
            val imageWidth = (bitmap.width * heightRelation).toInt()
            val left: Int
            val right: Int
            if (imageWidth > viewWidth) {

                val middleWidth = (imageWidth - viewWidth) / 2
                left = 0 - middleWidth
                right = imageWidth - middleWidth
            } else {
                left = 0
                right = viewWidth
            }

            dstRect = Rect(left, 0, right, (bitmap.height * heightRelation).toInt())
        }

    }


    override fun onDraw(canvas: Canvas?) {
        val bitmap = _bitmap
        if (bitmap != null) {
            canvas?.save()

            var deviceWidth: Int
            var deviceHeight: Int

            // Sizes come from the display, not from this view's bounds, and the rectangles are
            // recomputed on every draw.
            deviceWidth = ZangiConversationManager.activityRef?.get()?.windowManager?.defaultDisplay?.width
                    ?: UiHelper.getDisplaySizePoint().x

            deviceHeight = ZangiConversationManager.activityRef?.get()?.windowManager?.defaultDisplay?.height
                    ?: UiHelper.getDisplaySizePoint().y

            viewAndBitmapRelation(bitmap, deviceWidth, deviceHeight)

            if ((_bitmap != null) && (dstRect != null)) {
                canvas?.drawBitmap(_bitmap!!, srcRect, dstRect!!, null)
            }
            canvas?.restore()
        } else {
            super.onDraw(canvas)
        }
    }


    /**
     * animate only chooses the path: true goes through setBitmap, which swaps null for the default
     * and requests a redraw; false stores the bitmap, null included, without invalidating.
     */
    fun setBitmapByConversation(conversation: Conversation?, animate: Boolean) {

        loadToken++
        if (conversation == null) {
            val bitmapBgZ = ZangiConversationManager.getCachedBackground()
            if (animate) {
                setBitmap(bitmapBgZ)
            } else {
                _bitmap = bitmapBgZ
            }
            return
        }

        var bitmap: Bitmap?
        val backgroundPath = conversation.backgroundPath
        val backgroundType: ConversationScreen.BackgroundType

        // Empty or missing paths and the manager's default path use the default background; other
        // paths starting with "def" get a plain colour fill; anything else is a custom image.
        if (backgroundPath == null || backgroundPath.isEmpty() || conversation.backgroundPath == ZangiConversationManager.getDefaultBackgroundPath()) {
            backgroundType = ConversationScreen.BackgroundType.DEF_BG
        } else if (backgroundPath.startsWith("def")) {
            backgroundType = ConversationScreen.BackgroundType.NO_BG
        } else {
            backgroundType = ConversationScreen.BackgroundType.CUSTOM_BG
        }

        bitmap = null
        when (backgroundType) {
            ConversationScreen.BackgroundType.NO_BG -> {
                // UiHelper supplies the size when the stored activity is gone. The fill bitmap
                // is sized to the full display.
                val width = ZangiConversationManager.activityRef?.get()?.windowManager?.defaultDisplay?.width
                        ?: UiHelper.getDisplaySizePoint().x
                val height = ZangiConversationManager.activityRef?.get()?.windowManager?.defaultDisplay?.height
                        ?: UiHelper.getDisplaySizePoint().y
                // A fresh display-sized bitmap is created on each such call; at 1080x1920 with
                // four bytes per pixel that is 8,294,400 bytes.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(ContextCompat.getColor(context, R.color.extra_tab_bg_color))
            }
            ConversationScreen.BackgroundType.DEF_BG -> {
                val bitmapBgZ = ZangiConversationManager.getCachedBackground()
                if (bitmapBgZ != null) {
                    bitmap = bitmapBgZ
                }
            }
            ConversationScreen.BackgroundType.CUSTOM_BG -> {
                // On a cache miss, this call returns null and the load runs asynchronously. The
                // callback later replaces the bitmap and redraws, unless another conversation was
                // set in the meantime.
                bitmap = ZangiConversationManager.getCachedBitmap(backgroundPath?.toString()?: "")
                if (bitmap == null) {
                    // Any later call, even for the same conversation or with null, changes
                    // loadToken and so discards this load's result.
                    val token = loadToken
                    ZangiConversationManager.loadBackgroundIfMissing(conversation, object : BitmapLoadCallback {
                        override fun onBitmapLoaded(bitmap: Bitmap?) {
                            if (token == loadToken) {
                                setBitmap(bitmap)
                            }
                        }
                    }
                    )
                }
            }
        }

        // While a custom load is pending bitmap is null here, so animate shows the default
        // background until the callback arrives, while direct assignment leaves nothing drawn.
        if (animate) {
            setBitmap(bitmap)
        } else {
            _bitmap = bitmap
        }
    }
}
