package com.zalrebex.zangi.items.conversationAdapterItems

import android.view.View
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.ReplyedView

/**
 * What a conversation bubble reports to the list that shows it: taps and long presses on the
 * bubble or its parts, and requests to forward, refresh a link preview or play a video.
 */
interface ConversationItemCallbacks {
    fun bubbleClick(position: Int, itemView: ConversationItemView, message: ZangiMessage)
    fun forwardMessage(message: ZangiMessage?)
    fun itemsOnClickFunctionality(position: Int, itemView: ConversationItemView)
    fun itemsOnLongClickFunctionality(position: Int, itemView: ConversationItemView)
    fun mediaImageClick(position: Int, itemView: ConversationItemView, message: ZangiMessage, view: View, currentMsgId: String)
    fun onAvatarTaped(message: ZangiMessage?)
    fun updateLinkItem(message: ZangiMessage, position: Int)
    fun playYoutubeVideo(message: ZangiMessage?)
    fun onReplyViewClick(mReplyView: ReplyedView?)
}
