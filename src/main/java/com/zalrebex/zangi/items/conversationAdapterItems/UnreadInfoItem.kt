package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.ConversationAdapterHelper

/**
 * The marker row above messages that arrived while the list was scrolled up. A tap on it (the
 * adapter's listener) removes the marker.
 */
class UnreadInfoItem(context: Context, helper: ConversationAdapterHelper?) : TextView(context) {

    init {
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        setPadding(0, 6.dipToPxInt(), 0, 6.dipToPxInt())
        layoutParams = android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun configure(position: Int) {
        setText(R.string.new_message)
    }
}
