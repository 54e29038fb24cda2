/*
 * Shows a group or channel event as a centred, one-line, ellipsized text. An optional day header
 * is created lazily as the layout's first child, so it always sits above the event text.
 * updateItem only refreshes the event text; the caller fills and shows the header.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.ChatMessageUtils

/**
 * A centred line in the conversation for a group or channel event (created, joined, renamed
 * ...), with the day header above it when the day changes. The header is created on first use.
 */
class EventItem(context: Context) : LinearLayout(context) {
    /**
     * Stays null until getSectionNameByDate is first called; read it directly to check whether a
     * header exists without creating one.
     */
    var _sectionNameByDate: TextView? = null
        private set
    private val messageText = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setPadding(0, 4.dipToPxInt(), 0, 4.dipToPxInt())
        messageText.gravity = Gravity.CENTER
        messageText.ellipsize = TextUtils.TruncateAt.END
        messageText.maxLines = 1
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        messageText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        messageText.setPadding(12.dipToPxInt(), 4.dipToPxInt(), 12.dipToPxInt(), 4.dipToPxInt())
        addView(messageText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Creates the header once, hidden, and inserts it at index 0; later calls return the same
     * view.
     */
    fun getSectionNameByDate(): TextView {
        if (_sectionNameByDate == null) {
            val header = TextView(context)
            header.gravity = Gravity.CENTER
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            header.setPadding(12.dipToPxInt(), 4.dipToPxInt(), 12.dipToPxInt(), 4.dipToPxInt())
            header.visibility = View.GONE
            addView(header, 0, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            _sectionNameByDate = header
        }
        // Cannot be null here, since the branch above has just assigned it.
        return _sectionNameByDate!!
    }

    fun getMessageText(): TextView = messageText

    /**
     * The helper fills the text from the message, so the header and its visibility are untouched.
     */
    fun updateItem(message: ZangiMessage) {
        ChatMessageUtils.setMessageText(context, messageText, message)
    }
}
