/*
 * Declares a handler that reports whether it is active and gives its name, reacts to conversation
 * changes and read messages, checks mute state per jid, and adds, updates, shows, cancels and
 * clears message notifications.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface NetworkStateHandler {
    fun isActive(): Boolean
    fun getName(): String

    fun onConversationChanged(conversation: Conversation)
    fun isMuted(jid: String): Boolean
    fun addNotification(notification: MsgNotification, message: ZangiMessage)
    fun removeMessageNotification(message: ZangiMessage)
    fun cancelNotification(jid: String)
    fun updateConversationNotification(jid: String, conversation: Conversation)
    /**
     * Takes a map from each notification to the list of messages that belong to it.
     */
    fun showNotifications(opponents: HashMap<MsgNotification, List<ZangiMessage>>)
    fun clearNotifications()
    fun onMessageRead(message: ZangiMessage)
}
