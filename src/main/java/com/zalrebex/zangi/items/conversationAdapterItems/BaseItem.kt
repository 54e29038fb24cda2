/*
 * A base ViewGroup for conversation message items. It creates a StatusView child that shows the
 * message time and keeps it refreshed through a NotificationCenter observer. The observer is
 * registered on attach and removed on detach, so updates only reach attached items. Touches inside
 * a text frame are sorted by press duration into a bubble click, link handling or long-click
 * actions. It also provides text measuring helpers and bubble sizes computed once from the
 * display.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.calc.MessageCalculationStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.ConversationLinkMovementMethod
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.FastDateUtils
import com.zalrebex.zangi.utils.StatusView
import com.zalrebex.zangi.utils.UiHelper
import java.lang.ref.WeakReference

open class BaseItem(context: Context) : ViewGroup(context) {
    var isLastMessage: Boolean = false
    var mActivity: Activity? = null
    var delegate: ConversationItemCallbacks? = null
    var message: ZangiMessage? = null
    lateinit var messageDate: StatusView
    /**
     * Held weakly; the touch paths dereference it with !! whenever it is non-null, so a cleared
     * reference throws there.
     */
    var baseView: WeakReference<ConversationItemView>? = null
    var baseItemWidth: Int = 0
    var baseItemHeight: Int = 0
    var movementMethod: ConversationLinkMovementMethod? = null
    var dateBackgroundTopBottomPadding = dipToPxInt(2)
    var dateBackgroundLeftRightPadding = dipToPxInt(10)
    var timeRightPadding: Int = 0
    var timeRightDrawableLeftPadding: Int = 0

    var timeBottomPadding = 0

    var timeLeftPadding = dipToPxInt(12)
    /**
     * Scratch rectangle shared by getTextWidth and getTextHeight; each call overwrites it.
     */
    val bounds = Rect()
    var trashDrawable: Drawable? = null
    var chanelStatusMargin = 0
    var isRTL: Boolean = RtlUtils.isRtl
    var mConversationAdapterHelper: ConversationAdapterHelper? = null

    var isChannelConversation: Boolean = false
        set(channelConversation) {
            field = channelConversation
            if (isChannelConversation) {
                chanelStatusMargin = dipToPxInt(15)
            } else {
                chanelStatusMargin = dipToPxInt(0)
            }
        }

    init {
        timeBottomPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_link_messages_date_bottom_padding) ?: 0
        // Property initializers run before this block and nothing has called the setter yet, so
        // the flag is still false here and the margin becomes 0.
        chanelStatusMargin = if (isChannelConversation) dipToPxInt(20) else 0
        // messageDate is lateinit, so it has to be created here; the time observer and subclasses
        // use it.
        createMessageDate()
    }

    private fun createMessageDate() {
        messageDate = StatusView(context)
        messageDate.id = R.id.message_date
        messageDate.gravity = Gravity.TOP
        messageDate.setTextSize(MessageCalculationStatus.fontSize)
        messageDate.setElipSizeEnd(false)
        messageDate.typeface = MessageCalculationStatus.typeface
        addView(messageDate)
    }

    /**
     * This class positions no children itself.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {}

    /**
     * A null message is ignored. The new status is saved to storage before the transfer manager is
     * told to stop, and a null msgId throws.
     */
    fun cancelTransfer(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        var transferCancel = MessageTransferStatus.transferCancel
        // Incoming transfers are marked failed rather than cancelled.
        if (message.isIncoming) {
            transferCancel = MessageTransferStatus.transferFailed
        }
        message.transferStatus = transferCancel
        ZangiEngine.getInstance().storageService.updateMessage(message)
        FileTransferManager.cancelTransfer(message.msgId!!, transferCancel)
    }

    open fun drawText(canvas: Canvas?) {

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The callback does nothing when no message is bound. Otherwise it rebuilds the time text
        // and requests a new layout.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_TIME_IN_CONVERSATION) {
            val msg = message ?: return@addObserver
            messageDate.setText(getDate(msg))
            messageDate.requestLayout()
        }

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    /**
     * In RTL the conversation time comes from DateTimeUtils. Otherwise a pattern is chosen: a
     * message at 14:05 shows "2:05 PM" in 12-hour mode and "14:05" in 24-hour mode.
     */
    fun getDate(message: ZangiMessage): String {
        val date: String
        if (isRTL) {
            date = DateTimeUtils.getTimeForConversation(message.time, context)
        } else {
            if (DateTimeUtils.is12HourFormat()) {
                date = FastDateUtils.formatTime(message.time, "h:mm a")
            } else {
                date = FastDateUtils.formatTime(message.time, "HH:mm")
            }
        }
        return date
    }

    fun onTouchEvent(ev: MotionEvent?, groupPosition: Int, descFrame: Rect, layout: StaticLayout?, spannable: Spannable?): Boolean {
        // Without a layout or text, the event is consumed and nothing is handled.
        if (layout == null || spannable == null) {
            return true
        }
        if (ev != null && ev.action == MotionEvent.ACTION_CANCEL || ev != null && ev.action == MotionEvent.ACTION_UP) {
            // The press duration is measured from the first down event. ACTION_CANCEL must last
            // over 100 ms and ACTION_UP over 50 ms to count as a click. For example, an up after
            // 30 ms matches neither branch and goes to super. The hit test shifts the point by
            // 5dp, so touches just left of or above the frame still count.
            val time = ev.eventTime - ev.downTime
            // A short press inside the text frame is a click, a long one opens the item's long-click actions
            if (time > (if (ev.action == MotionEvent.ACTION_CANCEL) 100 else 50) && time < ViewConfiguration.getLongPressTimeout() && descFrame.contains(ev.x.toInt() + dipToPxInt(5), ev.y.toInt() + dipToPxInt(5))) {
                checkLinkPreviewMotionEvent(ev, descFrame, layout, spannable, groupPosition)
                return true
            } else if (time >= ViewConfiguration.getLongPressTimeout() && descFrame.contains(ev.x.toInt() + dipToPxInt(5), ev.y.toInt() + dipToPxInt(5))) {
                if (baseView != null) {
                    delegate?.itemsOnLongClickFunctionality(groupPosition, baseView!!.get()!!)
                }
            }
        }

        // ACTION_DOWN is consumed so that the rest of the gesture reaches this view.
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            return true
        } else {
            return super.onTouchEvent(ev)
        }
    }

    /**
     * If the message has no link info, a bubble click is reported when baseView is set. Otherwise,
     * or when baseView is null, the touch goes to movementMethod with the frame's top-left as the
     * text origin.
     */
    private fun checkLinkPreviewMotionEvent(ev: MotionEvent?, descFrame: Rect, layout: StaticLayout, spannable: Spannable, groupPosition: Int): Boolean {
        if (ev == null) {
            return false
        }
        val info = message?.zangiMessageInfo
        if (message == null || info == null || info.hasLink != 1) {
            if (baseView != null) {
                message?.let { delegate?.bubbleClick(groupPosition, baseView!!.get()!!, it) }
                return true
            }

        }
        return movementMethod?.handleTouch(descFrame.left, descFrame.top, layout, spannable, ev, descFrame) ?: false
    }

    fun getTextWidth(text: String, textPaint: TextPaint): Int {
        textPaint.getTextBounds(text, 0, text.length, bounds)
        // 2dp is added to the measured glyph bounds as horizontal slack.
        val x = bounds.width() + dipToPxInt(2)
        return x
    }

    fun getTextHeight(text: String, textPaint: TextPaint): Int {
        textPaint.getTextBounds(text, 0, text.length, bounds)
        // 4dp is added to the measured glyph bounds as vertical slack.
        val x = bounds.height() + dipToPxInt(4)
        return x
    }

    companion object {
        /**
         * Bubble width limit: 72% of the shorter display side, using integer math. For example, a
         * width of 1080 gives 1080*72/100 = 777.
         */
        val bubbleMaxWith: Int
        private val sizes: IntArray
        var cornerRadius: Int = 0
            private set

        init {
            sizes = UiHelper.getDisplaySize(MainApplication.context)
            val minValue = Math.min(sizes[0], sizes[1])
            bubbleMaxWith = minValue * 72 / 100
            // The corner radius is the dimension resource minus 1dp, or -1dp if resources are
            // missing.
            cornerRadius = (MainApplication.context.resources?.getDimensionPixelOffset(R.dimen.corner_radius) ?: 0) - dipToPxInt(1)
        }
    }
}
