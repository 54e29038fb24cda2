/*
 * Builds the quote strip in code at a fixed 34 dp height: a 2 dp accent line, a weighted text
 * column that takes all the width left over, and a 34 dp square image slot. The constructor's
 * image URL only sets the slot's first visibility. configureView later fills the title, text and
 * image from a message's reply and records the quoted id that getRel returns.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Color
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.widget.ReplyImageView

/**
 * The quoted message above a reply: a coloured line, the quoted sender and text, and the quoted
 * picture when there is one. getRel() gives the quoted message's id, or -1.
 */
class ReplyedView(context: Context, imageUrl: String?, width: Int, private val spannedCache: MutableMap<String, Spanned>) : LinearLayout(context) {

    val replyStartVerticalLine = View(context)
    val titleAndMessageContainer = LinearLayout(context)
    private val titleView = TextView(context)
    private val messageView = TextView(context)
    private val imageView = ReplyImageView(context)
    /**
     * Stays -1 until configureView sees a message that has a reply.
     */
    private var rel: Long = -1

    init {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(width, 34.dipToPxInt())

        replyStartVerticalLine.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        addView(replyStartVerticalLine, LayoutParams(2.dipToPxInt(), LayoutParams.MATCH_PARENT))

        titleAndMessageContainer.orientation = VERTICAL
        titleAndMessageContainer.setPadding(6.dipToPxInt(), 0, 6.dipToPxInt(), 0)
        titleView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        titleView.maxLines = 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        messageView.setTextColor(Color.DKGRAY)
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        messageView.maxLines = 1
        messageView.ellipsize = TextUtils.TruncateAt.END
        titleAndMessageContainer.addView(titleView)
        titleAndMessageContainer.addView(messageView)
        // Width 0 with weight 1 lets the text column shrink, so the image slot always keeps its 34
        // dp.
        addView(titleAndMessageContainer, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        imageView.visibility = if (imageUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        addView(imageView, LayoutParams(34.dipToPxInt(), 34.dipToPxInt()))
    }

    fun getRel(): Long = rel

    /** Shows the message that message quotes. */
    fun configureView(message: ZangiMessage) {
        // A message without a reply returns here, so the views and rel keep whatever they held
        // before.
        val reply = message.replyMessage ?: return
        rel = reply.id
        // Own messages are titled with the "you" string. Incoming ones use the matching contact's
        // display name, falling back to the raw sender when no contact is found or it has no name.
        titleView.text = if (!reply.isIncoming) {
            context.getString(R.string.you)
        } else {
            ContactUtils.findContact(reply.from, reply.email)?.getDisplayName() ?: reply.from
        }
        // A Spanned cached under the reply's msgId is used in place of the plain text.
        messageView.text = spannedCache[reply.msgId] ?: reply.msg
        val image = reply.imageUrl
        if (image.isNullOrEmpty()) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            val size = 34.dipToPxInt()
            // The thumbnail is requested at the same 34 dp square the slot is laid out with.
            imageView.loadImageThumb(image, size, size)
        }
    }
}
