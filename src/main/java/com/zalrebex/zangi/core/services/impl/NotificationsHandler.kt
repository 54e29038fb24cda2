package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * Receives what the messaging service has to show: message notifications, changes of the open
 * conversation, and whether a chat is muted.
 */
interface NotificationsHandler {
    fun showNotifications(map: HashMap<MsgNotification, List<ZangiMessage>>)

    fun isMuted(jid: String?): Boolean

    fun addNotification(msgNotification: MsgNotification, message: ZangiMessage?)

    fun removeMessageNotification(msg: ZangiMessage)

    fun cancelNotification(msgId: String?)

    fun clearNotifications()

    fun onConversationChanged(conversation: Conversation?)

    fun updateLastMessage(message: String, conversation: Conversation?)

    fun onMessageDeleted(msg: ZangiMessage)

    fun isActive(): Boolean

    fun getName(): String?

    /**
     * A message that has been read no longer needs its notification.
     */
    fun onMessageRead(msg: ZangiMessage) {
        removeMessageNotification(msg)
    }
}
