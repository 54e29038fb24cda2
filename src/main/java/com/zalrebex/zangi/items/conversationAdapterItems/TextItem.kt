/*
 * Shows a plain text message whose text is drawn by the conversation row through drawText, not by
 * a child view. updateItem builds a spannable from the cached or raw body and adds links and
 * search highlights. It also stores whether the message has links, asks the row for a link
 * preview, and sets the time padding. onMeasure lays the text out in a StaticLayout and sizes the
 * bubble so the time label fits on the last line when there is room. onLayout stores the offsets
 * that drawText and onTouchEvent use.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.callui.LinkClickListener
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.TextPaintHolder
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.ConversationLinkMovementMethod
import com.zalrebex.zangi.utils.TextLayoutHelper
import java.lang.ref.WeakReference

/**
 * The bubble body of a plain text message. The text (with web links, phone numbers and emails
 * made tappable, emoji from the helper's cache, and a search key highlighted) is drawn by the
 * conversation row itself through drawText; the time label sits at the bottom end, on the last
 * text line when it fits there.
 */
class TextItem(context: Context, withoutId: Boolean) : BaseItem(context) {
    /**
     * Minimum bubble width set from outside, so the bubble is at least as wide as the sender name
     * shown above it.
     */
    var contactNameWith = 0
    /** Top of the text inside this item. */
    var mTop = 0
    /** This item's top inside the conversation row, set at layout. */
    var parentTop = 0
    /**
     * Left offset inside the row, set at layout and used to move the row's canvas in drawText.
     */
    private var parentLeft = 0
    private var position = 0
    /**
     * The text after links and highlights; measure, draw and touch all read this one spannable.
     */
    private var text: Spannable = SpannableString("")
    /**
     * Built in onMeasure; null before the first measure, and drawText then draws nothing.
     */
    private var textLayout: StaticLayout? = null
    private var replyView: ReplyedView? = null
    /**
     * Insets of the text inside the bubble, on all four sides.
     */
    private val leftPadding = dipToPxInt(10)
    private val rightPadding = dipToPxInt(10)
    private val topPadding = dipToPxInt(6)
    private val bottomPadding = dipToPxInt(6)

    /**
     * Without withoutId the item takes a fixed id, so the row can find it by id.
     */
    init {
        if (!withoutId) {
            id = R.id.text_item_view_group
        }
        mTop = topPadding
    }

    /**
     * Read on each use, so the colour follows the currently bound message: black link paint for
     * incoming, white for outgoing.
     */
    private val paint: TextPaint
        get() = if (message?.isIncoming == true) TextPaintHolder.getBlackLinkTextPaint() else TextPaintHolder.getWhiteLinkTextPaint()

    /**
     * Must run before a measure, since onMeasure reads the text, paddings and reply view it
     * stores.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLastMessage: Boolean,
                   baseView: ConversationItemView, searchKey: String?, linkClickListener: LinkClickListener?, replyView: ReplyedView?) {
        isChannelConversation = message.isChannel
        this.message = message
        this.position = position
        this.isLastMessage = isLastMessage
        this.baseView = WeakReference(baseView)
        this.replyView = replyView
        mConversationAdapterHelper = conversationAdapterHelper

        val body = message.msg ?: ""
        val cached = conversationAdapterHelper.spannedCache[message.msgId]
        // A cached spanned form of the message takes precedence over the raw body; a null body
        // counts as empty.
        text = SpannableString(cached ?: body)
        Linkify.addLinks(text, Linkify.WEB_URLS)
        // Phone numbers and emails are linked only when the helper supplies a pattern for them.
        conversationAdapterHelper.getPhonePattern()?.let { Linkify.addLinks(text, it, "tel:") }
        conversationAdapterHelper.getEmailPattern()?.let { Linkify.addLinks(text, it, "mailto:") }
        highlight(searchKey)
        // -1 is not yet known: whether the text holds a link, phone number or email is kept with the message
        message.zangiMessageInfo?.takeIf { it.hasLink == -1 }?.let {
            // Counts URL spans after all three linkify passes, so a phone number or email alone
            // also sets 1; the result is stored once, and later binds skip this.
            it.hasLink = if (text.getSpans(0, text.length, URLSpan::class.java).isEmpty()) 0 else 1
            ZangiEngine.getInstance().storageService.updateMessageInfo(it)
        }
        // a web link's page is read for its preview; the row then shows it as a link item
        baseView.loadLinkInfo(message, text, position)
        // Link taps inside the text are routed back to the row with this position.
        movementMethod = ConversationLinkMovementMethod.create(baseView, position, linkClickListener) as ConversationLinkMovementMethod

        messageDate.setText(getDate(message))
        // Outgoing labels get a 3dp gap before their right drawable and 7dp at the end; incoming
        // ones have no gap and 9dp.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = dipToPxInt(3)
            timeRightPadding = dipToPxInt(7)
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = dipToPxInt(9)
        }
        conversationAdapterHelper.applyItemAlpha(message, baseView)
        requestLayout()
    }

    /** Marks every case-insensitive occurrence of the search key. */
    private fun highlight(searchKey: String?) {
        // Matches use the plain string, while spans are added to the spannable at the same
        // offsets.
        if (searchKey.isNullOrEmpty()) return
        val source = text.toString()
        val key = searchKey
        var index = source.indexOf(key, ignoreCase = true)
        while (index >= 0) {
            // The mask lowers the colour's alpha to at most 0x55, so the text stays readable under
            // the highlight.
            text.setSpan(BackgroundColorSpan(ContextCompat.getColor(context, R.color.app_main_color) and 0x55FFFFFF),
                    index, index + key.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The search resumes after the match, so overlapping hits are not marked again, e.g.
            // "aa" in "aaa" marks only the first two characters.
            index = source.indexOf(key, index + key.length, ignoreCase = true)
        }
    }

    /**
     * The label is measured first because its width decides whether the time fits on the last text
     * line.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + chanelStatusMargin, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        val dateWidth = messageDate.measuredWidth + timeRightPadding
        val maxTextWidth = bubbleMaxWith - leftPadding - rightPadding
        // The layout is as wide as the text wants but no wider than the bubble allows, and at
        // least 1px so an empty text still gets a layout.
        val textWidth = Math.ceil(StaticLayout.getDesiredWidth(text, paint).toDouble()).toInt()
        val layout = TextLayoutHelper.createBidiLayout(Math.max(1, Math.min(textWidth, maxTextWidth)), text, paint)
        textLayout = layout

        // The bubble fits the text plus padding, widened to the sender name; a visible reply view
        // can widen it further.
        var width = Math.min(bubbleMaxWith, Math.max(layout.width + leftPadding + rightPadding, contactNameWith))
        replyView?.let { if (it.visibility == View.VISIBLE) width = Math.max(width, it.layoutParams?.width ?: 0) }
        // The time label goes on the last text line when there is room beside it, else below.
        val lastLineWidth = layout.getLineWidth(layout.lineCount - 1).toInt() + leftPadding
        var height = topPadding + layout.height + bottomPadding
        if (lastLineWidth + dateWidth > width) {
            if (lastLineWidth + dateWidth <= bubbleMaxWith) {
                width = lastLineWidth + dateWidth
            } else {
                height += messageDate.measuredHeight
            }
        }
        // The final clamp also caps any widening from the reply view at the maximum bubble width.
        baseItemWidth = Math.min(bubbleMaxWith, width)
        baseItemHeight = height
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The top and left given here are this item's offsets inside the row, kept for drawText.
        parentTop = top
        parentLeft = left
        // Bottom gap comes from the base item.
        val dateTop = measuredHeight - messageDate.measuredHeight - timeBottomPadding
        val dateLeft = measuredWidth - messageDate.measuredWidth - timeRightPadding
        messageDate.layout(dateLeft - chanelStatusMargin, dateTop, dateLeft + messageDate.measuredWidth, dateTop + messageDate.measuredHeight)
    }

    /**
     * The canvas is the row's, so the text is moved by this item's offset in the row plus the text
     * insets.
     */
    override fun drawText(canvas: Canvas?) {
        val layout = textLayout ?: return
        if (canvas == null) return
        canvas.save()
        canvas.translate((parentLeft + leftPadding).toFloat(), (parentTop + mTop).toFloat())
        layout.draw(canvas)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val layout = textLayout
        // Text bounds in this item's coordinates; before the first measure the frame is empty, at
        // the top-left inset.
        val frame = Rect(leftPadding, mTop, leftPadding + (layout?.width ?: 0), mTop + (layout?.height ?: 0))
        return onTouchEvent(event, position, frame, layout, text)
    }
}
