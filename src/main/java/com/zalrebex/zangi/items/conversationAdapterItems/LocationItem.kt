/*
 * Shows a location message as a chat bubble with a map snapshot, an optional description of up to
 * two lines, and the message time. updateItem binds a message: it sets colours, starts the image
 * load, fills in or resolves the description, and wires the clicks. onMeasure and onLayout then
 * size and place the image, date and description from the paddings and widths that were stored.
 * The image comes from a cached PNG named after the message id, or from a placeholder while a
 * background service call runs. Tapping the image opens a map screen at coordinates parsed from
 * the message info.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.sms.ScreenMap
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.UiHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

class LocationItem : BaseItem {
    /**
     * Only the bottom image padding is non-zero, so it adds 2 dp below the image in onMeasure.
     */
    private val imageLeftPadding = dipToPxInt(0)
    private val imageTopPadding = dipToPxInt(0)

    private val imageRightPadding = dipToPxInt(0)
    private val imageBottomPadding = dipToPxInt(2)

    private val descriptionLeftPadding: Int
    private val descriptionTopPadding: Int
    private val descriptionRightPadding: Int
    private val descriptionBottomPadding: Int
    /**
     * Rebuilt on every measure pass while the description is visible; its width and height become
     * the exact measure specs for the description view.
     */
    private var descriptionLayout: StaticLayout? = null

    private var imageView: ImageView? = null
    /**
     * Shared by every Glide request this item makes; loadImage applies the crop, rounded corners
     * and map placeholder before each load.
     */
    val options = com.bumptech.glide.request.RequestOptions()
    val radius = dipToPxInt(8)
    private val intActivitySizes = UiHelper.getScreenSize()
    /**
     * The image is 75% of the smaller screen side. For example, 1080x1920 gives 810 px wide and
     * 810/16*11 = 50*11 = 550 px high, because the integer division runs before the multiply.
     */
    private val horizontalImageWidth = Math.min(intActivitySizes[0], intActivitySizes[1]) * 75 / 100
    private val horizontalImageHeight = (horizontalImageWidth / 16 * 11)

    private var descriptionPadding = 0

    /**
     * When deferAdjustImage is true, the constructor leaves baseItemWidth unset and creates no
     * image view.
     */
    constructor(context: Context, deferAdjustImage: Boolean) : super(context) {
        descriptionLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0
        descriptionTopPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0
        descriptionRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0
        descriptionBottomPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0

        if (!deferAdjustImage) {
            baseItemWidth = horizontalImageWidth + imageLeftPadding + imageRightPadding
            descriptionPadding = if (isRTL) 120 else 40
            createMapImage()
        }
    }

    /**
     * Wraps the current description text to the given pixel width using the description's own
     * paint; the result is always true.
     */
    private fun createDescriptionLayout(width: Int): Boolean {
        descriptionLayout = StaticLayout(linkDescription.text, 0, linkDescription.text.length, linkDescription.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    private var mLinkDescription: TextView? = null

    /**
     * Called only through the linkDescription getter, so the view is created once. It starts GONE,
     * so onMeasure and onLayout skip it until updateItem makes it visible.
     */
    private fun createLinkDescription() {
        mLinkDescription = TextView(context)
        linkDescription.id = R.id.location_row_link_description

        mLinkDescription?.maxLines = 2
        mLinkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        mLinkDescription?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        val textSize = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size)?.toFloat() ?: 0f
        mLinkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        mLinkDescription?.visibility = GONE
        // If no message is bound yet, the message check fails and the text stays white; updateItem
        // sets the colour again for each bound message.
        if (message?.isIncoming == true) {
            mLinkDescription?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        } else {
            mLinkDescription?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        }

        addView(linkDescription)
    }

    /**
     * The first access creates and adds the view, so the non-null assertion holds after that.
     */
    private val linkDescription: TextView
        get() {
            if (mLinkDescription == null) {
                createLinkDescription()
            }
            return mLinkDescription!!
        }

    private fun createMapImage() {
        imageView = ImageView(context)
        imageView!!.id = R.id.location_image_view
        imageView!!.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView)
    }

    private fun loadImage(b: ZangiMessage) {
        options.transform(CenterCrop(), RoundedCorners(radius)).placeholder(R.drawable.map)
        // The cache file name is the message id with .png, inside the temp copy directory.
        val path = StoragePaths.instance.tempDirCopy + b.msgId + ".png"
        val file = File(path)
        if (!file.exists()) {
            if (b.isIncoming) {
                // For incoming messages, the service call runs on the executor and the placeholder
                // is shown at once; this method itself never reloads the image afterwards.
                MainApplication.mainExecutor.execute(SaveMessageTask(b))
                val requestBuilder = Glide.with(MainApplication.context).asBitmap()
                requestBuilder.apply(options)
                requestBuilder.load(R.drawable.map)
                requestBuilder.into(imageView!!)
            } else {
                // The outgoing case blocks on result.get(), so it waits on its own thread instead
                // of the caller's. The Glide calls are handed to runOnUi instead of
                // running on this thread.
                val thread = Thread(Runnable {
                    // The Boolean result of the submitted call decides whether the cached path is
                    // loaded or the placeholder stays.
                    val result = MainApplication.mainExecutor.submit(Callable<Boolean> { BaseZangiFragment.getServiceHandler().getMuteStatusText(b) })
                    try {
                        val temp = result.get()
                        if (temp) {
                            BaseZangiFragment.getNavigator().runOnUi(Runnable {
                                // The view may have been recycled for another message while the
                                // worker waited; comparing msgIds stops an old image landing in
                                // the wrong row.
                                if (message?.msgId != b.msgId) return@Runnable
                                val requestBuilderLast = Glide.with(MainApplication.context).asBitmap()
                                requestBuilderLast.apply(options)
                                requestBuilderLast.load(path)
                                requestBuilderLast.into(imageView!!)

                            })
                        } else {
                            // A false result, an interruption or a failed call all fall back to
                            // the placeholder, using the same stale-row check.
                            loadPlaceholder(b)

                        }
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        loadPlaceholder(b)
                    } catch (e: ExecutionException) {
                        e.printStackTrace()
                        loadPlaceholder(b)
                    }

                }, "Download Map Image")
                thread.start()
            }
        } else {
            // The file already exists, so the load starts straight away with the view's own
            // context and needs no extra thread.
            val requestBuilder = Glide.with(context).asBitmap()
            requestBuilder.apply(options)
            requestBuilder.load(path)
            requestBuilder.into(imageView!!)
        }
    }

    /**
     * Posts the placeholder load to the UI thread and drops it if the row now shows a different
     * message.
     */
    private fun loadPlaceholder(b: ZangiMessage) {
        BaseZangiFragment.getNavigator().runOnUi(Runnable {
            if (message?.msgId != b.msgId) return@Runnable
            val requestBuilderLast = Glide.with(MainApplication.context).asBitmap()
            requestBuilderLast.apply(options)
            requestBuilderLast.load(R.drawable.map)
            requestBuilderLast.into(imageView!!)
        })
    }

    private class SaveMessageTask(private val message: ZangiMessage) : Runnable {
        override fun run() {
            BaseZangiFragment.getServiceHandler().getMuteStatusText(message)
        }
    }

    /**
     * Clicks and long clicks on the bubble go to the delegate. A click on the image selects the
     * row in selected mode and opens the map otherwise.
     */
    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
        setOnClickListener {
            delegate?.bubbleClick(position, baseView, message)
        }
        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        imageView?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                onMapClickHandler(message.msgInfo!!)
            }
        }
        imageView?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
    }

    // The location info holds latitude and longitude separated by '*'
    private fun onMapClickHandler(s: String) {
        try {
            val delimiters = "\\*"
            // For example, "40.5*44.2" splits into ["40.5", "44.2"], and trailing empty pieces are
            // dropped. A missing part or a bad number is caught and logged, and no activity
            // starts.
            val info = s.split(delimiters.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val lat = info[0].toFloat()
            val lng = info[1].toFloat()
            val i = Intent(context, ScreenMap::class.java)
            i.putExtra("latitude", lat)
            i.putExtra("longitude", lng)
            context.startActivity(i)
        } catch (e: Exception) {
            Logger.errorWithThrowable("dddddddddd", e.message, e)
        }
    }

    /**
     * The image sits at the top with the fixed image height. The date is pinned to the
     * bottom-right, inset by the time paddings, and its left edge also moves in by
     * chanelStatusMargin.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val r = baseItemWidth - imageRightPadding
        val b = horizontalImageHeight + imageTopPadding
        imageView?.layout(imageLeftPadding, imageTopPadding, r, b)
        messageDate.layout(width - messageDate.measuredWidth - timeRightPadding - chanelStatusMargin, height - messageDate.measuredHeight - timeBottomPadding, width - timeRightPadding, height - timeBottomPadding)

        if (mLinkDescription?.visibility == View.VISIBLE) {
            // The description starts below the image plus its top padding, stops to the left of
            // the date, and gets 2 dp of extra height.
            val dt = b + descriptionTopPadding
            val dr = width - messageDate.measuredWidth - timeRightPadding
            val db = dt + linkDescription.measuredHeight + dipToPxInt(2)
            linkDescription.layout(descriptionLeftPadding, dt, dr, db)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)

        // The total height is the image padding plus the image height, plus either the date line
        // or the description block.
        var itemHeight = imageTopPadding + imageBottomPadding

        imageView?.measure(horizontalImageWidth, horizontalImageHeight)

        itemHeight += horizontalImageHeight

        // The date is allowed its painted text width plus the padding for the drawable to its
        // right.
        val dateWidth = messageDate.textWidthPaint + timeRightDrawableLeftPadding
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(dateWidth, View.MeasureSpec.AT_MOST) + chanelStatusMargin, View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))

        var timeStringHeight = messageDate.textHeightPaint + timeBottomPadding

        if (mLinkDescription?.visibility == View.VISIBLE) {
            // The description wraps to the item width minus its side paddings and the date width,
            // so the text runs beside the time.
            createDescriptionLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding - messageDate.measuredWidth)
            linkDescription.measure(View.MeasureSpec.makeMeasureSpec(descriptionLayout?.width ?: 0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(descriptionLayout?.height
                    ?: 0, View.MeasureSpec.EXACTLY))

            val occupiedWhenMultiline = descriptionLayout?.width
                    ?: (0 + descriptionLeftPadding + messageDate.measuredWidth + timeLeftPadding + timeRightPadding)

            if (occupiedWhenMultiline < baseItemWidth) {
                timeStringHeight = linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding
            } else {
                timeStringHeight = linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding
            }
        }

        // Stored as well as reported, so the item's size stays available after measuring.
        baseItemHeight = itemHeight + timeStringHeight

        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLast: Boolean, baseView: ConversationItemView) {
        isChannelConversation = message.isChannel
        // The message must be set before loadImage, because the stale-row checks compare
        // asynchronous results against this field.
        this.message = message
        isLastMessage = isLast
        linkDescription.setTextColor(ContextCompat.getColor(context, if (message.isIncoming) R.color.color_black else R.color.color_white))

        loadImage(message)

        // A non-empty text is shown directly. Otherwise the helper receives the description view
        // to resolve an address, and the visibility is left as it is.
        if (message.msg != null && message.msg.isNotEmpty()) {
            linkDescription.visibility = View.VISIBLE
            linkDescription.text = message.msg
        } else {
            conversationAdapterHelper.resolveLocationAddress(linkDescription, message)
        }
        conversationAdapterHelper.applyItemAlpha(message, baseView)
        makeClickListeners(position, baseView, message)
        // Outgoing messages reserve padding for the date's right drawable and use the outgoing end
        // padding; incoming ones reserve none. The next measure and layout read these values.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding)
                    ?: 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding)
                    ?: 0
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding)
                    ?: 0
        }
    }
}
