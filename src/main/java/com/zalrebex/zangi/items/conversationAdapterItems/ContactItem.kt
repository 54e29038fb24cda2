/*
 * Shows a shared contact as a measured-by-hand bubble body: a fixed-size avatar on the left, a
 * one-line name centred on it, and the time label at the bottom end. updateItem stores the
 * message, position and a weak reference to the row, and the click listeners read them later.
 * onMeasure sizes the body from the shared bubble width, and onLayout places the three children
 * from the same paddings.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import java.lang.ref.WeakReference

/**
 * The bubble body of a shared contact: a contact picture and the contact's name, with the time
 * label below. A tap goes to the list as a bubble click (which opens the contact), a long press
 * starts the message actions.
 */
class ContactItem(context: Context, withoutId: Boolean) : BaseItem(context) {
    /**
     * Always shows the default contact picture, set once in init.
     */
    private val avatarView = ImageView(context)
    private val nameView = TextView(context)
    private var position = 0
    /**
     * Avatar side and the gap unit used for all spacing in measure and layout.
     */
    private val iconSize = dipToPxInt(44)
    private val padding = dipToPxInt(10)

    init {
        avatarView.setImageResource(R.drawable.ic_default_contact_avatar)
        addView(avatarView)
        nameView.maxLines = 1
        nameView.ellipsize = TextUtils.TruncateAt.END
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        addView(nameView)
        setOnClickListener {
            // The row is held weakly; if it is gone or no message is bound yet, the tap is
            // dropped.
            val view = baseView?.get() ?: return@setOnClickListener
            message?.let { delegate?.bubbleClick(position, view, it) }
        }
        // Returning true consumes the long press even when no row or delegate is set.
        setOnLongClickListener {
            baseView?.get()?.let { delegate?.itemsOnLongClickFunctionality(position, it) }
            true
        }
    }

    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLastMessage: Boolean, baseView: ConversationItemView) {
        isChannelConversation = message.isChannel
        this.message = message
        this.position = position
        this.isLastMessage = isLastMessage
        // A weak reference so this item does not keep a recycled row alive.
        this.baseView = WeakReference(baseView)
        mConversationAdapterHelper = conversationAdapterHelper
        nameView.text = message.msg
        // Dark text on incoming bubbles and white on outgoing ones.
        nameView.setTextColor(ContextCompat.getColor(context, if (message.isIncoming) R.color.color_black else R.color.color_white))
        messageDate.setText(getDate(message))
        // The gap to the right of the time label depends on direction (9dp incoming, 7dp outgoing)
        // and is read again in onLayout.
        timeRightPadding = dipToPxInt(if (message.isIncoming) 9 else 7)
        conversationAdapterHelper.applyItemAlpha(message, baseView)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width is the shared maximum bubble width capped at 250dp; e.g. at density 2 with a 600px
        // maximum, the width is 500px.
        baseItemWidth = Math.min(bubbleMaxWith, dipToPxInt(250))
        avatarView.measure(View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY))
        // The name gets what is left after the avatar and three gaps (left edge, avatar–name,
        // right edge), e.g. 500 − 88 − 3·20 = 352px at density 2.
        nameView.measure(View.MeasureSpec.makeMeasureSpec(baseItemWidth - iconSize - 3 * padding, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + chanelStatusMargin, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        // Height is the top gap, the avatar, the time label and half a gap, e.g. 20 + 88 + 30 + 10
        // = 148px with a 30px label.
        baseItemHeight = padding + iconSize + messageDate.measuredHeight + padding / 2
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        avatarView.layout(padding, padding, padding + iconSize, padding + iconSize)
        val nameLeft = 2 * padding + iconSize
        // The name is centred vertically on the avatar.
        val nameTop = padding + (iconSize - nameView.measuredHeight) / 2
        nameView.layout(nameLeft, nameTop, nameLeft + nameView.measuredWidth, nameTop + nameView.measuredHeight)
        val dateTop = measuredHeight - messageDate.measuredHeight - timeBottomPadding
        val dateLeft = measuredWidth - messageDate.measuredWidth - timeRightPadding
        // The label's left edge is moved further left by the channel status margin, so it grows
        // leftwards while its right edge stays fixed.
        messageDate.layout(dateLeft - chanelStatusMargin, dateTop, dateLeft + messageDate.measuredWidth, dateTop + messageDate.measuredHeight)
    }
}
