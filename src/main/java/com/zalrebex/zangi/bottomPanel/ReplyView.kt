/*
 * Builds the reply bar shown above the message input: an accent line, an optional thumbnail, the
 * sender's name over the message text, and a cancel button. The message type and image path are
 * fixed at construction, while configureView fills in the sender, the text and the thumbnail for
 * each message. A tap on cancel goes to the ReplyListener set through setDelegate, and does
 * nothing while none is set.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.dipToPxInt

/**
 * The bar above the message input that shows the message being replied to: its sender, its text
 * and, for images and videos, a thumbnail. The cancel button drops the reply.
 */
class ReplyView(context: Context, private val messageType: Int, private val imageUrl: String?) : LinearLayout(context) {

    interface ReplyListener {
        fun replyCancelButtonClick()
    }

    /**
     * Stays null until setDelegate is called; until then the cancel tap has no effect.
     */
    private var delegate: ReplyListener? = null

    /**
     * Whether the replied text holds an emoji; the sheet then gives the bar more height.
     */
    var isEmojy: Boolean = false
        private set

    private val titleView = TextView(context)
    private val messageView = TextView(context)
    private val thumbnailView = ImageView(context)
    private val cancelView = ImageView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        val line = View(context)
        line.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        addView(line, LayoutParams(dipToPxInt(2), LayoutParams.MATCH_PARENT).apply { setMargins(dipToPxInt(12), dipToPxInt(4), dipToPxInt(8), dipToPxInt(4)) })

        thumbnailView.scaleType = ImageView.ScaleType.CENTER_CROP
        thumbnailView.visibility = GONE
        addView(thumbnailView, LayoutParams(dipToPxInt(36), dipToPxInt(36)).apply { marginEnd = dipToPxInt(8) })

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        titleView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        titleView.textSize = 14f
        titleView.setSingleLine()
        titleView.ellipsize = TextUtils.TruncateAt.END
        messageView.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        messageView.textSize = 14f
        messageView.setSingleLine()
        messageView.ellipsize = TextUtils.TruncateAt.END
        texts.addView(titleView)
        texts.addView(messageView)
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        cancelView.setImageResource(R.drawable.ic_close_action)
        cancelView.setPadding(dipToPxInt(10), dipToPxInt(10), dipToPxInt(10), dipToPxInt(10))
        // The safe call makes a tap before setDelegate do nothing.
        cancelView.setOnClickListener { delegate?.replyCancelButtonClick() }
        addView(cancelView, LayoutParams(dipToPxInt(40), dipToPxInt(40)))
    }

    fun setDelegate(listener: ReplyListener) {
        delegate = listener
    }

    /**
     * Shows who wrote message and text, the message as it reads in the chat.
     */
    fun configureView(message: ZangiMessage, text: CharSequence) {
        // For incoming messages, the name is looked up from the sender's id, with the id itself
        // also given to profileDisplayName; for outgoing ones, the bar shows the "you" string.
        titleView.text = if (message.isIncoming) {
            // A null sender becomes an empty id for the lookup.
            val from = message.from ?: ""
            ProfileService.profileDisplayName(ProfileService.getInstance().findProfile(from), from)
        } else {
            context.getString(R.string.you)
        }
        // The text is checked as a plain string; the flag is read by the sheet for the bar's
        // height.
        isEmojy = SmileGetterItem.parseEmojisResult(text.toString(), StringBuilder())
        messageView.text = text
        // A thumbnail is tried only for image or video messages that have a non-empty image path.
        if ((messageType == MessageType.image.value || messageType == MessageType.video.value) && !imageUrl.isNullOrEmpty()) {
            val bitmap = BitmapFactory.decodeFile(imageUrl)
            // decodeFile returns null for a missing or unreadable file, and the thumbnail then
            // stays hidden.
            if (bitmap != null) {
                thumbnailView.setImageBitmap(bitmap)
                thumbnailView.visibility = VISIBLE
            }
        }
    }
}
