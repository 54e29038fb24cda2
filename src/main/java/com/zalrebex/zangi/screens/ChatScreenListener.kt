/*
 * Declares the callbacks through which a chat screen hears about its conversation: each step of a
 * message's life (sent, delivered, read, failed, deleted, received), member and group changes,
 * sync, registration and call events. The interface holds no state and sets no call order, so each
 * implementer decides how it reacts.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessagingService

/**
 * The open chat screen, as ConversationPresenter tells it what happened to its conversation.
 */
interface ChatScreenListener {
    fun onChatMembersUpdated()
    fun onMessageStatusChanged(state: Boolean, message: ZangiMessage)
    fun onChatOpened(jid: String?)
    fun onChatClosed(msgId: String)
    /**
     * jid is nullable here and in onChatOpened, onMessageSent and onGroupUpdate, so implementers
     * must handle a missing value.
     */
    fun onMessageReceived(message: ZangiMessage, jid: String?)
    fun onSyncComplete()
    fun setConversationText(conversation: Conversation, action: String)
    fun onMessageDelivered(message: ZangiMessage)
    fun onMessageFailed(message: ZangiMessage)
    fun onMessageSent(message: ZangiMessage, jid: String?)
    fun onGroupUpdate(jid: String?, msgId1: String, msgId2: String)
    fun onMessageRead(message: ZangiMessage)
    fun onRegistrationEvent(args: RegistrationEventArgs?)
    fun onCallEvent(state: MessagingService.CompressState, callMode: Int, msgId: String, time: Long)
    fun onMessageDeleted(message: ZangiMessage)
}
