/*
 * Declares the chat operations that an implementation must provide: sending, creating, loading,
 * finding and deleting messages; looking up and removing conversations; counting unread messages;
 * and applying drafts. It also declares callbacks for conversation, delivery, failure, read,
 * typing, presence, sync, group, registration and call events.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context

import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface ChatService {
    /**
     * Nullable, because there may be no current conversation.
     */
    val currentConversation: Conversation?

    fun sendMessageWithContext(message: ZangiMessage, currentPictureId: String?, context: Context, fileMessage: ZangiMessage?)

    fun updateChatMembers(jid: String, chatMember: MutableList<ChatMember>)

    fun onConversationAdded(conversation: Conversation?)

    fun onMessageStatusChanged(state: Boolean, message: ZangiMessage)

    fun onChatOpened(jid: String?)

    fun onChatClosed(msgId: String)

    fun onMessageReceived(message: ZangiMessage?, jid: String?)

    fun onSyncComplete()

    fun onTypingState(key: String, isTyping: Boolean, message: ZangiMessage?)

    fun setConversationText(conversation: Conversation, action: String)

    /**
     * The result is nullable, so callers must handle a message that was not created.
     */
    fun createMessage(location: String, isOutgoing: Boolean, msg: String, replyMessage: ZangiMessage?): ZangiMessage?

    fun onMessageDelivered(msg: ZangiMessage?)

    fun onMessageFailed(message: ZangiMessage)

    fun onMessageSent(message: ZangiMessage?)

    fun onGroupUpdate(jid: String?, msgId1: String, msgId2: String)

    fun onMessageRead(message: ZangiMessage)

    fun onPresenceChanged(check: Boolean, jid: String?, status: Int)

    fun onRegistrationEvent(args: RegistrationEventArgs?)

    /**
     * The state is a MessagingService.CompressState, and it is passed together with the call mode,
     * a message id and a time.
     */
    fun onCallEvent(state: MessagingService.CompressState, callMode: Int, msgId: String, time: Long)

    fun getUnreadCountFor(jid: String?): Int

    /**
     * The id may be null, and the result is null when nothing is found.
     */
    fun findMessageById(mid: String?): ZangiMessage?

    fun createOutgoingMessage(text: String?, toJid: String?, link: String?, isMapLink: Boolean, locationHashMap: MutableMap<String, Int>?, replayMapMessage: ZangiMessage?, isShared: Boolean): ZangiMessage?

    fun deleteMessage(message: ZangiMessage)

    /**
     * Returns a nullable Conversation, so a number without a conversation gives null.
     */
    fun getConversationByJid(number: String): Conversation?

    fun applyDraft(conversation: Conversation?, incompleteText: CharSequence?, callback: ((jid: String) -> Unit)?)

    /**
     * firstMessageId may be null, and the returned mutable list may also be null.
     */
    fun loadMessages(jid: String?, loadMessageCount: Int, loadMessageItemCount: Int, firstMessageId: Long?): MutableList<ZangiMessage>?

    fun removeConversation(jid: String)

    fun showNotEnoughSpaceAlert()
}
