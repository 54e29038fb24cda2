/*
 * Draws a media message's thumbnail in a group conversation cell, with a status overlay on top: a
 * cancel, upload/download, play or GIF icon, a size or duration label, an info label for videos,
 * and a circular progress bar child view. updateGroupMessage stores an ImageLoadResult and picks
 * the starting state from the message's transfer status. setMediaProgress, prepareMediaAnimation,
 * finishMediaProgress, failedMedia and hideMediaProgress then change status and label visibility
 * as the transfer moves on. onMeasure sizes the labels and the bar, onLayout centres a square icon
 * frame and places the labels in it, and onDraw paints the bitmap and then the overlay chosen by
 * status. While attached, the view listens for UPDATE_GROUP_MESSAGE_ITEM and re-runs
 * updateGroupMessage for a matching msgId.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.ZangiEngineUtils
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.zangi.extended.circularprogressbar.ProgressAnimationListener
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.managers.TextPaintHolder
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.TextLayoutHelper
import com.zalrebex.zangi.managers2.VoiceMessageController
import com.zalrebex.zangi.NotificationHelper

class GroupMessageItem(context: Context, position: Int) : ViewGroup(context) {
    var position: Int = position
    var message: ZangiMessage? = null
    /**
     * Chooses which overlay onDraw paints; NONE paints no icon, only the bitmap and the labels.
     */
    var status: MediaStatus = MediaStatus.NONE
    var bitmap: Bitmap? = null
    var mMediaProgressBar: CircularProgressBar? = null
    /**
     * Last result given to updateGroupMessage; the notification observer does nothing until it is
     * set, and then reuses it with the newer message.
     */
    private var messageResult: ImageLoadResult? = null

    private val sizeTextView = MediaTextView()
    /**
     * Painted only when non-empty and the message is video or thumb_video; its layout is rebuilt
     * in onMeasure, and the non-transfer paths of updateGroupMessage clear it.
     */
    var infoMediaText: String = ""
    private var infoTextLayout: StaticLayout? = null
    private val textSizeTopMargin: Int = dipToPxInt(8)
    /**
     * Side length in pixels of the square icon frame, which is also the exact size the progress
     * bar is measured and laid out to.
     */
    private var iconsWidthHeight = dipToPxInt(60)
    /**
     * In this view's own coordinates; framePositionInParent is the same square shifted by frame's
     * left and top.
     */
    private var iconFrame = Rect()
    var framePositionInParent = Rect()
    var frame = Rect()
    private var _canceledTextView: MediaTextView? = null
    /**
     * Created on first use; only the failed-incoming branch (isShowFaildIcon) measures, lays out
     * and draws it.
     */
    private val canceledTextView: MediaTextView
        get() {
            if (_canceledTextView == null) {
                _canceledTextView = MediaTextView()
            }
            return _canceledTextView as MediaTextView
        }

    /**
     * Fetched from the engine singleton on every read; nothing in this class stores it.
     */
    val recordService: VoiceMessageController
        get() {
            val engine = ZangiEngine.getInstance() as NotificationHelper
            return engine.audioRecorder
        }
    /**
     * Read once in init with a default of true, so a later change to the preference does not reach
     * an existing instance.
     */
    private val isAutoPlayTurnedOn: Boolean
    var dbId = -1L
    private var textPaint = TextPaintHolder.getWhiteTinyBoldPaint()

    init {
        // A ViewGroup skips onDraw unless this flag is cleared; without it neither the bitmap nor
        // the overlays would paint.
        setWillNotDraw(false)
        isAutoPlayTurnedOn = MainApplication.getMainContext().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with removeObserver in onDetachedFromWindow, so only attached items receive
        // updates.
        addObservers()

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }


    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationId.UPDATE_GROUP_MESSAGE_ITEM) { o ->
            if (o != null) {
                val message = o as ZangiMessage
                // Matches on msgId and not on object identity, so a newer copy of the same message
                // replaces the stored one and redraws.
                if (message.msgId == this@GroupMessageItem.message?.msgId && messageResult != null) {
                    messageResult!!.message = message
                    updateGroupMessage(messageResult)
                }

            }
        }
    }


    /**
     * progress is a fraction of the file; for example, fileSize 2,000,000 with progress 0.25
     * formats 500,000 bytes.
     */
    private fun getCurrentSize(message: ZangiMessage, progress: Double): String {
        return ZangiEngineUtils.formatByteSizeDouble(message.fileSize.toDouble() * progress)
    }

    private fun getFullSize(message: ZangiMessage): String {
        return ZangiEngineUtils.formatByteSizeDouble(message.fileSize.toDouble())
    }

    /**
     * Called only through getMediaProgressBar. The bar is added as a child so that onMeasure and
     * onLayout can size it to iconFrame while it is visible.
     */
    private fun createCircularProgressBar() {
        val mMediaProgressBar =
                CircularProgressBar(context)
        this.mMediaProgressBar = mMediaProgressBar
        mMediaProgressBar?.setId(R.id.circular_progress_bar)
        mMediaProgressBar?.setColor(ContextCompat.getColor(context, R.color.color_white))

        mMediaProgressBar?.setThickness(dipToPxInt(2))
        addView(mMediaProgressBar)
    }

    /**
     * Produces "current / total", for example the formatted 500,000 and 2,000,000 bytes joined by
     * " / ".
     */
    private fun setSizeText(message: ZangiMessage, progress: Double) {
        val sizeText = getCurrentSize(message, progress) + " / " + getFullSize(message)
        sizeTextView.setText(sizeText)
        sizeTextView.setHidden(false)
    }


    /**
     * progress is a fraction where 1 means done; the bar gets 100 times that, so 0.42 shows 42.
     * GIFs get neither the bar nor the label, but the status still becomes CANCEL, so the cancel
     * icon shows.
     */
    fun setMediaProgress(zm: ZangiMessage, progress: Double) {
        if (zm.isGif()) {
            mMediaProgressBar?.setVisibility(View.GONE)
        } else {
            getMediaProgressBar().setVisibility(View.VISIBLE)
        }

        status = MediaStatus.CANCEL
        if (!zm.isGif()) {
            getMediaProgressBar().setProgress((100 * progress).toFloat())
            setSizeText(zm, progress)
            requestLayout()
            // Finishing needs progress strictly above 1, so exactly 1.0 leaves the bar at 100
            // without finishing. The compress check reads the stored message, not zm.
            if (progress > 1) {
                var transferStatus = message?.transferStatus
                if (transferStatus != MessageTransferStatus.transferCompress) {
                    finishMediaProgress(zm)
                }
            }
        }
    }

    fun prepareMediaAnimation(zm: ZangiMessage) {
        if (zm.isGif()) {
            mMediaProgressBar?.setVisibility(View.GONE)
            sizeTextView.setHidden(true)
        } else {
            status = MediaStatus.CANCEL
            getMediaProgressBar().setVisibility(View.VISIBLE)
            // Starts at 5 so that some arc is already visible before the first real progress value
            // arrives.
            getMediaProgressBar().setProgress(5f)
        }
    }

    fun finishMediaProgress(zm: ZangiMessage) {
        // The empty-listener check means repeated calls do not stack listeners. The one listener
        // added removes itself once the animation to 100 ends, then sets PLAY for video or NONE
        // otherwise and hides the bar and the label.
        val listeners = getMediaProgressBar()?.getListeners()
        if (listeners != null && listeners.size == 0) {
            getMediaProgressBar()?.setProgress(100f)
            getMediaProgressBar()?.addListener(object : ProgressAnimationListener() {
                override fun onAnimationFinished(v: Float) {
                    super.onAnimationFinished(v)
                    status = if (zm.isVideoMessage()) MediaStatus.PLAY else MediaStatus.NONE
                    getMediaProgressBar()?.removeListener(this)
                    getMediaProgressBar()?.setVisibility(View.GONE)
                    sizeTextView.setHidden(true)
                }
            })
        }
    }


    /**
     * Creates and attaches the bar on first call, so the result is never null.
     */
    fun getMediaProgressBar(): CircularProgressBar {
        if (mMediaProgressBar == null) {
            createCircularProgressBar()
        }
        return mMediaProgressBar!!
    }


    /**
     * Status changes only when the transfer counts as failed; otherwise the current status is
     * kept. A non-GIF UPDOWN item then shows its total size in place of the progress text.
     */
    fun failedMedia(message: ZangiMessage) {
        if (message.isMessageTransferStatusFaild()) {
            status = if (message.isGif()) MediaStatus.GIF else MediaStatus.UPDOWN
        }
        mMediaProgressBar?.setVisibility(View.GONE)
        mMediaProgressBar?.stopAnimation()
        sizeTextView.setHidden(true)
        if (status === MediaStatus.UPDOWN && !message.isGif()) {
            sizeTextView.setHidden(false)
            sizeTextView.setText(ZangiEngineUtils.formatByteSize(message.fileSize))
        }
    }

    /**
     * With onlyHide during compression, this falls back to the progress-bar state. Otherwise GIFs
     * with autoplay off get the GIF icon, and videos get PLAY only once transferDone. Videos show
     * their duration, and a duration of zero or less hides the label.
     */
    fun hideMediaProgress(message: ZangiMessage, onlyHide: Boolean) {
        if (message.transferStatus == MessageTransferStatus.transferCompress && onlyHide) {
            prepareMediaAnimation(message)
            return
        }

        if (message.isGif() && !isAutoPlayTurnedOn) {
            status = MediaStatus.GIF
        } else status = if (message.isVideoMessage()) {
            if (message.transferStatus == MessageTransferStatus.transferDone) MediaStatus.PLAY else MediaStatus.NONE
        } else {
            MediaStatus.NONE
        }
        if (message.isVideoMessage()) {
            val videoSize = getMediaDuration(message.fileDuration)
            if (!TextUtils.isEmpty(videoSize)) {
                sizeTextView.setHidden(false)
                sizeTextView.setText(videoSize)
            } else {
                sizeTextView.setHidden(true)
            }
        } else {
            sizeTextView.setHidden(true)
        }

        mMediaProgressBar?.setVisibility(View.GONE)
        mMediaProgressBar?.stopAnimation()
    }

    private fun getMediaDuration(duration: Int): String {
        return if (duration > 0) {
            // The duration is treated as milliseconds; getMediaDuration returns an empty string
            // for non-positive values, and the caller then hides the label.
            DateTimeUtils.millisToShortDHMS(duration.toLong())
        } else ""
    }

    /**
     * True only for an incoming message whose transfer counts as failed while its status is
     * neither transferFailed nor transferFaildByLowDataUsage; it is false for outgoing messages or
     * when no message is set.
     */
    fun isShowFaildIcon(): Boolean {
        message?.let {
            if (it.isMessageTransferStatusFaild()) {
                return if (it.isIncoming())
                    it.transferStatus != MessageTransferStatus.transferFailed && it.transferStatus != MessageTransferStatus.transferFaildByLowDataUsage
                else
                    false
            }
        }
        return false
    }


    override fun onDraw(canvas: Canvas?) {
        // Nothing at all is drawn until updateGroupMessage has supplied a bitmap.
        if (canvas == null || bitmap == null) return
        canvas.drawBitmap(bitmap!!, 0f, 0f, null)
        when (status) {
            MediaStatus.CANCEL -> groupMessageItemInCancelStatusDraw(canvas)
            MediaStatus.UPDOWN -> groupMessageItemInUpdownStatusDraw(canvas)
            MediaStatus.PLAY -> groupMessageItemInPlaylStatusDraw(canvas)
            MediaStatus.GIF -> groupMessageItemInGifStatusDraw(canvas)
            else -> {
            }
        }

        sizeTextView.draw(canvas)
        // The info label sits at the bottom-left over a background 4dp larger than the text, and
        // the text is shifted 2dp in each way. For example, with itemHeight 300, a 20px layout and
        // 4dp as 8px, the background top is 272.
        if (!infoMediaText.isNullOrEmpty() && (message!!.messageType == MessageType.video || message!!.messageType === MessageType.thumb_video)) {
            val drawableCache = DrawableCache
            val d = drawableCache.mediaMbBackgroundDrawable
            val bottom = itemHeight
            if (d != null) {
                d.setBounds(0, bottom - (infoTextLayout?.height
                        ?: 0) - dipToPxInt(4), (infoTextLayout?.width
                        ?: 0) + dipToPxInt(4), bottom)
            }

            drawableCache.mediaMbBackgroundDrawable?.draw(canvas)
            canvas.save()
            canvas.translate(dipToPxInt(2).toFloat(), (bottom - (infoTextLayout?.height
                    ?: 0) - dipToPxInt(2)).toFloat())
            infoTextLayout?.draw(canvas)
            canvas.restore()
        }

    }

    private fun groupMessageItemInCancelStatusDraw(canvas: Canvas?) {
        if (canvas == null) return
        val drawableCache = DrawableCache
        drawableCache.cancelMediaButtonDrawable?.bounds = iconFrame
        drawableCache.cancelMediaButtonDrawable?.draw(canvas)
    }

    /**
     * A failed incoming item shows the canceled text instead of an icon. Incoming messages and own
     * messages from another device get the download icon, and all other messages get the upload
     * icon.
     */
    private fun groupMessageItemInUpdownStatusDraw(canvas: Canvas?) {
        if (canvas == null) return
        if (isShowFaildIcon()) {
            canceledTextView.draw(canvas)
        } else {
            if (message!!.isIncoming()) {
                val drawableCache = DrawableCache
                drawableCache.downloadMediaButtonDrawable?.bounds = iconFrame
                drawableCache.downloadMediaButtonDrawable?.draw(canvas)
            } else {
                if (message != null && message!!.isMyMessageFromOtherDevice()) {
                    val drawableCache = DrawableCache
                    drawableCache.downloadMediaButtonDrawable?.bounds = iconFrame
                    drawableCache.downloadMediaButtonDrawable?.draw(canvas)
                } else {
                    val drawableCache = DrawableCache
                    drawableCache.uploadMediaButtonDrawable?.bounds = iconFrame
                    drawableCache.uploadMediaButtonDrawable?.draw(canvas)
                }
            }

        }
    }

    private fun groupMessageItemInPlaylStatusDraw(canvas: Canvas?) {
        if (canvas == null) return
        // The play icon is drawn only for video and thumb_video types, even when status is PLAY.
        if (message!!.messageType == MessageType.video || message!!.messageType === MessageType.thumb_video) {
            val drawableCache = DrawableCache
            drawableCache.playButtonBitmapDrawable?.bounds = iconFrame
            drawableCache.playButtonBitmapDrawable?.draw(canvas)
        }

    }

    private fun groupMessageItemInGifStatusDraw(canvas: Canvas?) {
        if (canvas == null) return
        val drawableCache = DrawableCache
        drawableCache.gifBackgroundDrawable?.bounds = iconFrame
        drawableCache.gifBackgroundDrawable?.draw(canvas)

        drawableCache.gifIconDrawable?.bounds = iconFrame
        drawableCache.gifIconDrawable?.draw(canvas)
    }


    /**
     * Centres the square in the item; for example, itemWidth 400 and a 60px square give left =
     * frame.left + 170.
     */
    private fun initFramePositionInParent(rect: Rect) {
        rect.left = frame.left + (itemWidth - iconsWidthHeight) / 2
        rect.top = frame.top + (itemHeight - iconsWidthHeight) / 2
        rect.right = rect.left + iconsWidthHeight
        rect.bottom = rect.top + iconsWidthHeight
    }

    private fun initIconFrame(rect: Rect) {
        rect.left = (itemWidth - iconsWidthHeight) / 2
        rect.top = (itemHeight - iconsWidthHeight) / 2
        rect.right = rect.left + iconsWidthHeight
        rect.bottom = rect.top + iconsWidthHeight
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        frame.left = left
        frame.top = top
        frame.right = right
        frame.bottom = bottom
        initFramePositionInParent(framePositionInParent)
        initIconFrame(iconFrame)
        // Only a visible bar is laid out, which matches the visibility check in onMeasure.
        if (mMediaProgressBar != null && mMediaProgressBar?.visibility == View.VISIBLE) {
            getMediaProgressBar().layout(iconFrame.left, iconFrame.top, iconFrame.right, iconFrame.bottom)
        }
        // Non-video labels sit centred just below the icon frame; video labels go to the top-left
        // corner, with textSizeTopMargin used as both offsets.
        val sizeTextTop = if (message == null || !message!!.isVideoMessage()) iconFrame.bottom + textSizeTopMargin else textSizeTopMargin
        val sizeTextBottom = sizeTextTop + sizeTextView.textHeight
        val sizeTextLeft = if (message == null || !message!!.isVideoMessage()) (width - sizeTextView.textWidth) / 2 else textSizeTopMargin
        val sizeTextRight = sizeTextLeft + sizeTextView.textWidth
        sizeTextView.layout(sizeTextLeft, sizeTextTop, sizeTextRight, sizeTextBottom)
        if (isShowFaildIcon()) {
            // Centres the canceled text in the whole view, rounding halves toward zero through
            // toInt.
            canceledTextView.layout(((getWidth() - canceledTextView.textWidth) / 2f).toInt(), ((height - canceledTextView.textHeight) / 2f).toInt(),
                    ((getWidth() - canceledTextView.textWidth) / 2f + canceledTextView.textWidth).toInt(),
                    ((height - canceledTextView.textHeight) / 2f + canceledTextView.textHeight).toInt()
            )
        }
    }

    /**
     * Computed from frame, which is only set in onLayout, so it is 0 before the first layout pass;
     * itemHeight behaves the same way.
     */
    private val itemWidth: Int
        get() {
            return frame.right - frame.left
        }

    private val itemHeight: Int
        get() {
            return frame.bottom - frame.top
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        sizeTextView.measure()
        // The layout is rebuilt only for non-empty text; an earlier layout is kept otherwise, but
        // onDraw skips it when the text is empty.
        if (!infoMediaText.isNullOrEmpty()) {
            infoTextLayout = TextLayoutHelper.createBidiLayoutFromText(widthMeasureSpec, infoMediaText, textPaint)
        }
        if (mMediaProgressBar != null && mMediaProgressBar?.visibility == View.VISIBLE) {
            getMediaProgressBar().measure(MeasureSpec.makeMeasureSpec(
                    iconsWidthHeight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight,
                            MeasureSpec.EXACTLY))
        }
        // The canceled text is set and measured here on every measure pass in which the
        // failed-incoming case holds, so onLayout can centre it.
        if (isShowFaildIcon()) {
            val s = context.resources?.getString(R.string.chat_media_cell_canceled) ?: ""
            canceledTextView.setText(s)
            canceledTextView.measure()
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Resets the label and status, then takes a branch by transfer status. Sending or downloading
     * shows the bar at 5 with a "0 / total" label. Compressing shows the bar without a label. A
     * low-data failure shows UPDOWN with the total size. These three return before infoMediaText
     * is cleared.
     */
    fun updateGroupMessage(messageResult: ImageLoadResult?) {
        if (messageResult == null) return
        sizeTextView.setHidden(true)
        this.messageResult = messageResult
        bitmap = messageResult.bitmap
        // The result must carry a message; the non-null assertion throws otherwise.
        message = messageResult.message!!
        dbId = message!!.id
        status = MediaStatus.NONE

        if (message!!.transferStatus == MessageTransferStatus.transferSending || message!!.transferStatus == MessageTransferStatus.transferDownloading) {
            prepareMediaAnimation(message!!)
            setSizeText(message!!,0.0)
            sizeTextView.setHidden(false)
            requestLayout()
            return
        } else if (message!!.transferStatus == MessageTransferStatus.transferCompress) {
            prepareMediaAnimation(message!!)
            requestLayout()
            return
        } else if (message!!.transferStatus == MessageTransferStatus.transferFaildByLowDataUsage) {
            status = MediaStatus.UPDOWN
            sizeTextView.setText(ZangiEngineUtils.formatByteSize(message!!.fileSize))
            sizeTextView.setHidden(false)
            requestLayout()
            return

        }
        infoMediaText = ""

        if (message!!.isMessageTransferStatusFaild()) {
            failedMedia(message!!)
            requestLayout()
        } else {
            // Compression was handled above, so with onlyHide true this always reaches the status
            // selection in hideMediaProgress.
            hideMediaProgress(message!!, true)
            requestLayout()
        }
    }

}
