/*
 * Renders one sticker message in a conversation list as a custom view that measures and places its
 * own children. updateItem binds a message: it stores it on the base item and calls loadSticker,
 * which picks a loader by sticker pack id and records stickerWidth and stickerHeight. It then sets
 * the date paddings and installs the click listeners. onMeasure turns the recorded sizes, the
 * paddings and the date text into baseItemWidth and baseItemHeight, and onLayout places the image,
 * an optional centred progress bar and the date from those fields. Both dereference message with
 * !!, so updateItem must run before the first measure.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.StickerMarketActivity
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.ConversationAdapterHelper

@SuppressLint("ViewConstructor")
class StickerItem(context: Context, lazyImage: Boolean) : BaseItem(context) {

    /**
     * Side length used both to measure and to centre the progress bar, so the two stay consistent.
     */
    private val progressBarSize = dipToPxInt(32)
    private var mProgressBar: ProgressBar? = null
    private var stickerImage: ImageView? = null

    /**
     * Written only by loadSticker and read by onMeasure and onLayout; zero until a loader branch
     * sets it.
     */
    private var stickerHeight = 0
    private var stickerWidth = 0

    /**
     * The setter is renamed on the JVM because the explicit setContactNameWith function below
     * would otherwise clash with the generated property setter signature.
     */
    @set:JvmName("assignContactNameWith")
    var contactNameWith = 0
    private var stickerLeftPadding = dipToPxInt(3)
    private var stickerRightPadding = dipToPxInt(3)
    private var stickerTopPadding = dipToPxInt(5)
    private var stickerBottomPadding = dipToPxInt(5)

    /**
     * With lazyImage true, stickerImage stays null; later uses go through safe calls, so measure,
     * layout and image listeners simply skip it.
     */
    init {
        if (!lazyImage) {
            createStickerImage()
        }
    }

    /**
     * Starts GONE, so onMeasure and onLayout ignore it until a loader makes it visible. addView
     * goes through the progressBar getter, which does not recurse because mProgressBar is already
     * assigned here.
     */
    private fun createProgressBar() {
        mProgressBar = ProgressBar(context)
        mProgressBar?.id = R.id.incoming_sticker_progress_bar
        mProgressBar?.visibility = GONE
        addView(progressBar)
    }

    private fun createStickerImage() {
        stickerImage = ImageView(context)
        stickerImage?.id = R.id.sticker_image_view
        stickerImage?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        stickerImage?.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(stickerImage)
    }

    /**
     * Lazily creates the progress bar on first access, so it exists only once a loader that takes
     * a progress bar asks for it; the !! holds because createProgressBar always assigns
     * mProgressBar.
     */
    private val progressBar: ProgressBar
        get() {
            if (mProgressBar == null) {
                createProgressBar()
            }
            return mProgressBar!!
        }

    /**
     * Resolves the pack id and dispatches on it: 2000 and above use the bubble helper, 1000 to
     * 1999 the card helper, and 0 either a remapped card through the sticker map or the layout
     * helper. Incoming messages return early after their branch; outgoing ones use
     * loadStickerImage, which takes no progress bar.
     */
    private fun loadSticker(message: ZangiMessage, conversationAdapterHelper: ConversationAdapterHelper) {

        var id: Int
        try {
            // A missing set or packageId gives 0, and a non-numeric packageId throws
            // NumberFormatException, which the catch also turns into 0. For example, "2005" gives
            // 2005 and takes the bubble branch.
            id = conversationAdapterHelper.getStickerService().getStickerSet(message.msgInfo)?.packageId?.toInt() ?: 0
        } catch (e: Exception) {
            id = 0
        }
        if (message.isIncoming) {

            // A sticker still to be downloaded is handed to saveStickerPack and no image is loaded
            // in this pass, so the sizes are left as they were.
            if (message.isNeedToDownload) {
                val info = conversationAdapterHelper.getStickerService().getStickerSet(message.msgInfo)
                conversationAdapterHelper.getStickerService().saveStickerPack(info?.packageId + FileUtils.getStickerDirectory(MainApplication.getAppContext()), info?.getFileName(true), message.msgId)
            } else if (id >= 2000) {
                // The placeholder drawable's size is recorded first, so the item has a usable size
                // even if the real image size is not known yet.
                val options = conversationAdapterHelper.getBubbleHelper()?.getPlaceholderOptions(R.drawable.sticker_loading)
                stickerHeight = options?.outHeight ?: 0
                stickerWidth = options?.outWidth ?: 0

                var image: BitmapFactory.Options? = null
                // The loader result is assigned inside let because the helper may be null; in that
                // case image stays null and the placeholder size is kept.
                conversationAdapterHelper.getBubbleHelper()?.let { image = it.loadWithProgress(progressBar, message, stickerImage, R.drawable.sticker_loading) }

                if (image != null) {
                    val imageHeight = image!!.outHeight
                    val imageWidth = image!!.outWidth

                    // Only a fully known size replaces the placeholder; a zero or negative
                    // dimension from the loader leaves the placeholder values.
                    if (imageHeight > 0 && imageWidth > 0) {
                        stickerHeight = imageHeight
                        stickerWidth = imageWidth
                    }
                }


            } else if (id >= 1000) {
                // Cards in the 1000 range take their size from the card helper options for
                // msgInfo; a null options object leaves both sizes at 0.
                val options = conversationAdapterHelper.getCardHelper()?.getOptions(message.msgInfo)
                stickerHeight = options?.outHeight ?: 0
                stickerWidth = options?.outWidth ?: 0

                conversationAdapterHelper.getCardHelper()?.loadImage(message.msgInfo, stickerImage, 0)
            } else if (id == 0) {
                val msgInfo = message.msgInfo
                // The !! requires a card helper whenever the id resolves to 0.
                val map = conversationAdapterHelper.getCardHelper()?.getStickerMap()!!

                if (map.containsKey(msgInfo)) {

                    // The map translates this msgInfo into another key, and both the size and the
                    // image come from that translated key.
                    val newMsgInfo = conversationAdapterHelper.getCardHelper()!!.getStickerMap()[msgInfo]

                    val options = conversationAdapterHelper.getCardHelper()?.getOptions(newMsgInfo)
                    stickerHeight = options?.outHeight ?: 0
                    stickerWidth = options?.outWidth ?: 0

                    conversationAdapterHelper.getCardHelper()!!.loadImage(newMsgInfo, stickerImage, 0)
                } else {

                    val options = conversationAdapterHelper.getLayoutHelper()?.getPlaceholderOptions(R.drawable.sticker_loading)
                    stickerHeight = options?.outHeight ?: 0
                    stickerWidth = options?.outWidth ?: 0

                    var image: BitmapFactory.Options? = null
                    conversationAdapterHelper.getLayoutHelper()?.let { image = it.loadWithProgress(progressBar, message, stickerImage, R.drawable.sticker_loading) }

                    if (image != null) {
                        val imageHeight = image!!.outHeight
                        val imageWidth = image!!.outWidth

                        if (imageHeight > 0 && imageWidth > 0) {
                            stickerHeight = imageHeight
                            stickerWidth = imageWidth
                        }
                    }
                }
            }
            return
        }

        // Outgoing path; the branches mirror the incoming ones without the download case.
        if (id >= 2000) {
            val options = conversationAdapterHelper.getBubbleHelper()?.getPlaceholderOptions(R.drawable.sticker_loading)
            stickerHeight = options?.outHeight ?: 0
            stickerWidth = options?.outWidth ?: 0

            var image: BitmapFactory.Options? = null
            conversationAdapterHelper.getBubbleHelper()?.let { image = it.loadStickerImage(message, stickerImage, R.drawable.sticker_loading) }

            if (image != null) {
                val imageHeight = image!!.outHeight
                val imageWidth = image!!.outWidth

                if (imageHeight > 0 && imageWidth > 0) {
                    stickerHeight = imageHeight
                    stickerWidth = imageWidth
                }
            }

        } else if (id >= 1000) {
            // Unlike the incoming branch, these !! calls require both the card helper and its
            // options to be non-null.
            stickerHeight = conversationAdapterHelper.getCardHelper()?.getOptions(message.msgInfo)!!.outHeight
            stickerWidth = conversationAdapterHelper.getCardHelper()?.getOptions(message.msgInfo)!!.outWidth

            conversationAdapterHelper.getCardHelper()?.loadImage(message.msgInfo, stickerImage, 0)
        } else if (id == 0) {

            val msgInfo = message.msgInfo
            // TextUtils.isEmpty is true for null or "", so an empty msgInfo goes straight to the
            // layout helper and returns before the sticker map lookup.
            if (TextUtils.isEmpty(msgInfo)) {
                val options = conversationAdapterHelper.getLayoutHelper()?.getPlaceholderOptions(R.drawable.sticker_loading)
                stickerHeight = options?.outHeight ?: 0
                stickerWidth = options?.outWidth ?: 0

                var image: BitmapFactory.Options? = null
                conversationAdapterHelper.getLayoutHelper()?.let { image = it.loadStickerImage(message, stickerImage, R.drawable.sticker_loading) }

                if (image != null) {
                    val imageHeight = image!!.outHeight
                    val imageWidth = image!!.outWidth

                    if (imageHeight > 0 && imageWidth > 0) {
                        stickerHeight = imageHeight
                        stickerWidth = imageWidth
                    }
                }

                return
            }

            val map = conversationAdapterHelper.getCardHelper()?.getStickerMap()!!

            if (map.containsKey(msgInfo)) {

                val newMsgInfo = conversationAdapterHelper.getCardHelper()!!.getStickerMap()[msgInfo]
                stickerHeight = conversationAdapterHelper.getCardHelper()?.getOptions(newMsgInfo)!!.outHeight
                stickerWidth = conversationAdapterHelper.getCardHelper()?.getOptions(newMsgInfo)!!.outWidth

                conversationAdapterHelper.getCardHelper()!!.loadImage(newMsgInfo, stickerImage, 0)
            } else {

                val options = conversationAdapterHelper.getLayoutHelper()?.getPlaceholderOptions(R.drawable.sticker_loading)
                stickerHeight = options?.outHeight ?: 0
                stickerWidth = options?.outWidth ?: 0

                var image: BitmapFactory.Options? = null
                conversationAdapterHelper.getLayoutHelper()?.let { image = it.loadStickerImage(message, stickerImage, R.drawable.sticker_loading) }

                if (image != null) {
                    val imageHeight = image!!.outHeight
                    val imageWidth = image!!.outWidth

                    if (imageHeight > 0 && imageWidth > 0) {
                        stickerHeight = imageHeight
                        stickerWidth = imageWidth
                    }
                }
            }
        }
    }

    /**
     * Listeners are reinstalled on every bind, replacing earlier ones, so a recycled view reports
     * the current position and message.
     */
    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage, conversationAdapterHelper: ConversationAdapterHelper) {
        setOnClickListener {
            delegate?.bubbleClick(position, baseView, message)
        }

        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            // Returning true consumes the long press, so no click is delivered after it.
            true
        }

        if (message.isIncoming) {
            stickerImage?.setOnClickListener {
                if (baseView.isInSelectedMode) {
                    delegate?.itemsOnClickFunctionality(position, baseView)
                } else {
                    val info = conversationAdapterHelper.getStickerService().getStickerSet(message.getMsgInfo())
                    // A non-numeric pack id counts as 0 and never opens the market. For example,
                    // pack "2005" that is not installed opens the download screen, while pack
                    // "1500" falls through to bubbleClick.
                    if (info != null && (info.packageId?.toIntOrNull() ?: 0) >= 2000 && !conversationAdapterHelper.getStickerService().isStickerPackInstalled(info.getFileName(true))) {
                        showDownloadStickerScreen(message)
                    } else {
                        delegate?.bubbleClick(position, baseView, message)
                    }
                }
            }
        } else {
            stickerImage?.setOnClickListener {
                delegate?.bubbleClick(position, baseView, message)
            }
        }


        // The image has its own listeners, so a long press on the image reaches the same handler
        // as one on the surrounding item.
        stickerImage?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
    }

    /**
     * When the device is offline it only shows a toast; when online it stores the pack id in
     * settings under stickersGroupIdKey and then starts StickerMarketActivity.
     */
    private fun showDownloadStickerScreen(message: ZangiMessage) {
        if (ZangiEngine.getInstance().networkService.isConnected) {
            val context = MainApplication.getAppContext()
            // the pack id is the part of msgInfo before the first '_'
            val msgPackId = message.msgInfo!!.split("_".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()[0]

            // parseInt throws NumberFormatException if that prefix is not a decimal integer.
            val groupId = Integer.parseInt(msgPackId)

            ZangiEngine.getInstance().settings.setInt(AppConstants.stickersGroupIdKey, groupId)


            val mainIntent = Intent(context, StickerMarketActivity::class.java)
            // The activity is started from the application context rather than an activity, and
            // Android requires FLAG_ACTIVITY_NEW_TASK for that.
            mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(mainIntent)

        } else {
            BaseZangiFragment.showCustomToastRes(MainApplication.getAppContext(), R.string.not_connected_system_error)
        }
    }

    /**
     * Uses the sizes from onMeasure; the date is placed in one of three ways: reply, outgoing
     * non-channel, or incoming and channel.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        stickerImage?.apply {
            val imageLeft = stickerLeftPadding
            val imageTop = stickerTopPadding
            val imageRight = baseItemWidth - stickerRightPadding
            // The bottom edge is stickerHeight plus the bottom padding. For example, with both
            // vertical paddings at 10 px and stickerHeight 300, the image spans from 10 to 310.
            val imageBottom = stickerHeight + stickerBottomPadding
            layout(imageLeft, imageTop, imageRight, imageBottom)
        }

        val progressVisibility = mProgressBar?.visibility ?: View.GONE
        if (progressVisibility == View.VISIBLE) {
            // Centres the bar: progressBottom is passed as the top edge and progressTop as the
            // bottom. For example, width 240, height 200 and size 64 give the box 88, 68, 152,
            // 132.
            val progressLeft = (baseItemWidth - progressBarSize) / 2
            val progressBottom = (baseItemHeight - progressBarSize) / 2
            val progressRight = progressLeft + progressBarSize
            val progressTop = progressBottom + progressBarSize
            progressBar.layout(progressLeft, progressBottom, progressRight, progressTop)
        }

        // A reply pins the date to the bottom-right corner regardless of direction.
        if (message?.replyMessage != null) {
            val dateLeft = width - messageDate.measuredWidth - timeRightPadding
            val dateRight = width - timeRightPadding
            val dateTop = height - messageDate.measuredHeight - timeBottomPadding
            val dateBottom = height - timeBottomPadding
            messageDate.layout(dateLeft, dateTop, dateRight, dateBottom)
        } else if (!message!!.isIncoming && !isChannelConversation) {
            var dateLeft = width - messageDate.measuredWidth - timeRightPadding
            var dateTop = height - messageDate.measuredHeight - timeBottomPadding
            var dateRight = dateLeft + messageDate.measuredWidth
            var dateBottom = height - timeBottomPadding
            // In right-to-left layouts an outgoing date moves to the left edge, 3 dp in and
            // widened by 3 dp.
            if (isRTL) {
                dateLeft = dipToPxInt(3)
                dateTop = height - messageDate.measuredHeight - timeBottomPadding
                dateRight = dateLeft + messageDate.measuredWidth + dipToPxInt(3)
                dateBottom = height - timeBottomPadding
            }
            val dateRect = Rect(dateLeft, dateTop, dateRight, dateBottom)
            messageDate.layout(dateRect.left, dateRect.top, dateRect.right, dateRect.bottom)
        } else {
            var dateLeft = width - messageDate.measuredWidth - timeRightPadding
            var dateTop = height - messageDate.measuredHeight - timeBottomPadding
            var dateRight = width - timeRightPadding
            var dateBottom = height - timeBottomPadding
            // In left-to-right layouts incoming or channel dates start 7 dp from the left. The
            // right edge is the text width plus 7 dp, or plus 12 dp in channels, which gives 5 dp
            // of extra room there.
            if (!isRTL) {
                dateLeft = dipToPxInt(7)
                dateTop = height - messageDate.measuredHeight - timeBottomPadding
                dateRight = if (isChannelConversation)
                    messageDate.measuredWidth + dipToPxInt(12)
                else
                    messageDate.measuredWidth + dipToPxInt(7)
                dateBottom = height - timeBottomPadding
            }
            val dateRect = Rect(dateLeft, dateTop, dateRight, dateBottom)
            messageDate.layout(dateRect.left, dateRect.top, dateRect.right, dateRect.bottom)
        }

    }

    /**
     * Height is both vertical paddings, plus stickerHeight, plus the date text height and
     * timeBottomPadding. Width starts from stickerWidth and is widened by the rules below.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var itemHeight = stickerTopPadding + stickerBottomPadding

        // Raw sizes are passed as measure specs. Their mode bits are zero, which the platform
        // reads as UNSPECIFIED with that size.
        stickerImage?.let { it.measure(stickerWidth, stickerHeight) }
        itemHeight += stickerHeight

        val progressVisibility = mProgressBar?.visibility ?: View.GONE
        if (progressVisibility == View.VISIBLE) {
            progressBar.measure(progressBarSize, progressBarSize)
        }

        messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST) + chanelStatusMargin,
                MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        itemHeight += messageDate.textHeightPaint + timeBottomPadding

        var itemWidth = stickerWidth
        // Narrow stickers get 20 dp extra. For example, a stickerWidth of 180 becomes 180 +
        // dipToPxInt(20), while 220 or more is kept as it is.
        if(itemWidth < 220){
            itemWidth += dipToPxInt(20)
        }

        // A reply bubble is at least half of bubbleMaxWith wide. For example, with a maximum of
        // 600, a width of 250 becomes 300.
        if (message!!.replyMessage != null && itemWidth < BaseItem.bubbleMaxWith / 2) {
            itemWidth = BaseItem.bubbleMaxWith / 2
        }

        baseItemWidth = itemWidth

        // Widens the item to fit the contact name, capped at bubbleMaxWith. The cap is written
        // back into contactNameWith, so a name width of 700 against a maximum of 600 stays 600
        // afterwards.
        if (baseItemWidth < contactNameWith) {
            if (contactNameWith > BaseItem.bubbleMaxWith) {
                contactNameWith = BaseItem.bubbleMaxWith
            }
            baseItemWidth = contactNameWith
        }
        baseItemHeight = itemHeight
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }


    fun setContactNameWith(contactNameWith: Int) {
        this.contactNameWith = contactNameWith
    }

    /**
     * The order matters: isChannelConversation, message and isLastMessage are set before
     * loadSticker and before the next measure, and the listeners are installed last with the new
     * position.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper,
                   lastMessage: Boolean, baseView: ConversationItemView) {

        isChannelConversation = message.isChannel

        this.message = message
        isLastMessage = lastMessage
        loadSticker(message, conversationAdapterHelper)
        conversationAdapterHelper.applyItemAlpha(message, baseView)

        if (message.replyMessage != null) {
            messageDate.gravity = Gravity.TOP
            // A missing resources object yields a padding of 0.
            timeBottomPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        } else {
            timeBottomPadding = dipToPxInt(1)
        }

        if (!message.isIncoming) {
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
        } else {
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            // Incoming dates have no drawable to the left of the time text, so no extra width is
            // reserved for one in onMeasure.
            timeRightDrawableLeftPadding = 0

        }
        makeClickListeners(position, baseView, message, conversationAdapterHelper)
    }
}
