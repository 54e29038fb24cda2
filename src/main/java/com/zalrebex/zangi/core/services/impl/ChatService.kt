package com.zalrebex.zangi.core.services.impl

import android.content.Context

import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface ChatService {

    // Conversation access
    fun getConversationByJid(jid: String): Conversation?

    fun getCurrentConversation(): Conversation

    fun createOutgoingMessage(
        destination: String,
        text: String,
        mimeType: String,
        status: Boolean,
        attributes: Map<String, Int>,
        relatedMessage: ZangiMessage,
        isEncrypted: Boolean): ZangiMessage

    fun sendMessageWithContext(
        message: ZangiMessage,
        destination: String,
        context: Context,
        relatedMessage: ZangiMessage)

    // Event callbacks
    fun onGroupUpdate(eventType: String, payload: String, subject: String)

    fun onMessageDelivered(message: ZangiMessage)

    fun onMessageSent(message: ZangiMessage)

    fun onMessageFailed(message: ZangiMessage)

    fun onMessageReceived(message: ZangiMessage, text: String)

    fun onMessageStatusChanged(status: Boolean, message: ZangiMessage)

    fun onSyncComplete()

    fun onRegistrationEvent(event: RegistrationEventArgs)

    fun onCallEvent(callType: MessagingService.CompressState, duration: Int, peerName: String, role: Long)

    fun onPresenceChanged(status: Boolean, type: String, profile: Int)

    fun onTypingState(chatId: String, isTyping: Boolean, member: ZangiMessage)

    // Unread / read state
    fun onMessageRead(message: ZangiMessage)

    fun getUnreadCountFor(jid: String): Int

    fun findMessageById(messageId: String): ZangiMessage?

    // Chat holder interaction
    fun deleteMessage(message: ZangiMessage)

    fun setConversationText(conversation: Conversation, text: String)

    fun applyDraft(conversation: Conversation,draft:CharSequence, callback: (draft: String) -> Unit)

    fun loadMessages(chatId: String, limit: Int, offset: Int, since: Long?): List<ZangiMessage>

    fun createMessage(
        chatId: String,
        encrypted: Boolean,
        text: String,
        receiver: ZangiMessage): ZangiMessage

    // Conversation lifecycle
    fun onConversationAdded(conversation: Conversation)

    fun removeConversation(chatId: String)

    // Chat component lifecycle
    fun onChatOpened(chatId: String)
    fun onChatClosed(chatId: String)

    fun updateChatMembers(chatId: String, members: List<ChatMember>)

}
