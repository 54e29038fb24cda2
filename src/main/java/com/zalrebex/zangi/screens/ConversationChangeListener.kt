package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.NetworkStateHandler

/**
 * Registered with the message store at start (MainApp): passes conversation and notification
 * changes on to the conversation manager, which updates the open screen and the notifications.
 */
object ConversationChangeListener : NetworkStateHandler {
    override fun isActive(): Boolean = ZangiConversationManager.isActive()

    override fun getName(): String = "ConversationChangeListener"

    override fun onConversationChanged(conversation: Conversation) {
        ZangiConversationManager.onConversationChanged(conversation)
    }

    override fun isMuted(jid: String): Boolean = ZangiConversationManager.isMuted(jid)

    override fun addNotification(notification: MsgNotification, message: ZangiMessage) {
        ZangiConversationManager.addNotification(notification, message)
    }

    override fun removeMessageNotification(message: ZangiMessage) {
        ZangiConversationManager.removeMessageNotification(message)
    }

    override fun cancelNotification(jid: String) {
        ZangiConversationManager.cancelNotification(jid)
    }

    override fun updateConversationNotification(jid: String, conversation: Conversation) {
        ZangiConversationManager.onConversationChanged(conversation)
    }

    override fun showNotifications(opponents: HashMap<MsgNotification, List<ZangiMessage>>) {
        ZangiConversationManager.showNotifications(opponents)
    }

    override fun clearNotifications() {
        ZangiConversationManager.clearNotifications()
    }

    /** A message read in the app no longer needs its notification. */
    override fun onMessageRead(message: ZangiMessage) {
        ZangiConversationManager.removeMessageNotification(message)
    }
}
