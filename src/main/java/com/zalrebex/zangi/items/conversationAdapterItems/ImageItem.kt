/*
 * Shows a GIF message as a square picture with the time label over its bottom end. updateItem
 * records the message, position and a weak reference to the row, then picks a source and loads it
 * through Glide into the image view. The load is skipped when the view already holds that message.
 * onMeasure makes the body a square three quarters of the bubble width, and onLayout fills it with
 * the picture and places the label.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zalrebex.zangi.callui.LinkClickListener
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import java.io.File
import java.lang.ref.WeakReference

/**
 * The bubble body of a GIF message: the animation, played from the downloaded file or else from
 * its address (its first frame only while GIF autoplay is off), with the time label over its bottom end. A tap opens it in the media viewer, a
 * long press starts the message actions.
 */
class ImageItem(context: Context, withoutId: Boolean) : BaseItem(context) {
    /**
     * Added at index 0 so it is drawn beneath the time label.
     */
    private val imageView = ConversationItemImageView(context)
    private var position = 0

    init {
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView, 0)
        // Clicks are on the image view, not the item; nothing happens until a row and a message
        // are bound.
        imageView.setOnClickListener {
            val view = baseView?.get() ?: return@setOnClickListener
            val msg = message ?: return@setOnClickListener
            // A missing message id is passed as an empty string.
            delegate?.mediaImageClick(position, view, msg, imageView, msg.msgId ?: "")
        }
        imageView.setOnLongClickListener {
            baseView?.get()?.let { delegate?.itemsOnLongClickFunctionality(position, it) }
            true
        }
    }

    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLastMessage: Boolean,
                   baseView: ConversationItemView, searchKey: String?, linkClickListener: LinkClickListener) {
        isChannelConversation = message.isChannel
        this.message = message
        this.position = position
        this.isLastMessage = isLastMessage
        this.baseView = WeakReference(baseView)
        mConversationAdapterHelper = conversationAdapterHelper
        messageDate.setText(getDate(message))
        // Fixed 8dp gap, whatever the direction.
        timeRightPadding = dipToPxInt(8)

        val path = message.filePath
        // Uses the local file only when a path is set and the file exists; otherwise it uses the
        // image address, and falls back to the remote file path.
        val source: Any? = if (!TextUtils.isEmpty(path) && File(path).exists()) File(path) else message.imageUrl ?: message.fileRemotePath
        // The tag holds the message id, so a rebind of the same message keeps the current picture
        // without a new load, even when the chosen source has changed.
        if (imageView.imageTag != message.msgId) {
            imageView.imageTag = message.msgId
            // With GIF autoplay off in chat settings only the first frame shows; a tap opens it.
            if (conversationAdapterHelper.gifAutoplay == false) Glide.with(context).asBitmap().load(source).into(imageView)
            else Glide.with(context).asGif().load(source).into(imageView)
        }
        conversationAdapterHelper.applyItemAlpha(message, baseView)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A square of three quarters of the maximum bubble width, e.g. 400px gives 300 × 300.
        baseItemWidth = bubbleMaxWith * 3 / 4
        baseItemHeight = baseItemWidth
        imageView.measure(View.MeasureSpec.makeMeasureSpec(baseItemWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(baseItemHeight, View.MeasureSpec.EXACTLY))
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + chanelStatusMargin, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        imageView.layout(0, 0, baseItemWidth, baseItemHeight)
        // The label sits 6dp above the bottom edge, drawn over the picture.
        val dateTop = measuredHeight - messageDate.measuredHeight - dipToPxInt(6)
        val dateLeft = measuredWidth - messageDate.measuredWidth - timeRightPadding
        messageDate.layout(dateLeft - chanelStatusMargin, dateTop, dateLeft + messageDate.measuredWidth, dateTop + messageDate.measuredHeight)
    }
}
