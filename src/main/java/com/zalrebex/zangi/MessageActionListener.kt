/*
 * Callback contract a conversation list uses to pass long presses and bubble clicks, with the
 * item's adapter position and holder, to an implementer that also binds each message's text, reply
 * button, receipt time and receipt icon views.
 */
package com.zalrebex.zangi

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface MessageActionListener {
    fun onMessageLongPress(position: Int, holder: ConversationAdapter.MessageHolder, message: ZangiMessage)
    fun onBubbleClick(position: Int, holder: ConversationAdapter.MessageHolder)
    fun bindMessageViews(m: ZangiMessage,
                         mMessageView: TextView,
                         replayBtn: ImageView,
                         receiptTime: TextView,
                         mReceiptIcon: LinearLayout,
                         holder: ConversationAdapter.MessageHolder,
                         position: Int)
}
