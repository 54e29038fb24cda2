package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import kotlin.jvm.internal.Ref

/**
 * Loads up to 300 messages for [messageId] in the background and then hands
 * off to the main thread via [UpdateMessageViewRunnable].
 */
internal class LoadMessageRunnable(
    val handler: MessageActionHandler,
    val ref: Ref.ObjectRef<List<ZangiMessage>?>,
    val messageId: Long
) : Runnable {
    override fun run() {
        val outer = handler.outer
        // With no core service the result stays null; 300 is the message limit and 0 the offset.
        ref.element = outer.getCoreService()?.loadMessages(
            outer.getConversation2()?.conversationJid, 300, 0, messageId
        )
        val activity = outer.getActivity()
        // Without an activity the loaded messages are dropped and the view is not updated.
        if (activity != null) {
            activity.runOnUiThread(UpdateMessageViewRunnable(this))
        }
    }
}
