/*
 * Pins a message from a background thread started by MessageActionHandler.selectMessage. A
 * PIN-type message carrying JSON details of the pinned message is built, the conversation's pinned
 * fields are updated and saved, and the PIN message is then passed to the messaging service.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import org.json.JSONObject

internal class PinMessageTask(
    private val handler: MessageActionHandler,
    private val message: ZangiMessage
) : () -> Unit {
    override fun invoke() {
        sendPinMessage()
    }

    fun sendPinMessage() {
        val content = HashMap<String, String>()
        // A missing type defaults to "0", and a missing id or channel JID defaults to an empty
        // string.
        content["pinMsgType"] = message.getMsgType() ?: "0"
        content["pinMsgId"] = message.getMsgId() ?: ""
        content["pinMsgText"] = handler.outer.getMessageText(message)
        content["pinChannelPid"] = handler.outer.getConversation2()?.conversationJid ?: ""
        val msg = ZangiMessage()
        val obj = JSONObject(content as Map<*, *>?).toString()
        msg.msgType = "PIN"
        msg.msgInfo = obj
        // The id is the prefix followed by the current milliseconds, so two pins in the same
        // millisecond get the same id.
        msg.msgId = "msgId" + System.currentTimeMillis()
        // When there is no conversation, -1 is used as the conversation id.
        msg.convId = handler.outer.getConversation2()?.conversationFildId ?: -1L
        msg.time = System.currentTimeMillis()
        msg.isGroup = true
        // The local conversation state is updated before it is saved, so updateConversation stores
        // the new pin.
        handler.outer.getConversation2()?.pinnedMessageId = message.id
        handler.outer.getConversation2()?.pinnedMessage = message
        handler.outer.setSelectedMessage(message)
        ZangiEngine.getInstance().getConversationService().updateConversation(handler.outer.getConversation2())
        ZangiEngine.getInstance().getMessagingService().getMessageStatus(msg, handler.outer.getConversation2()?.conversationJid)
    }
}
