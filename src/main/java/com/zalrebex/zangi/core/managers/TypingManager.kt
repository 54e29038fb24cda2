package com.zalrebex.zangi.core.managers

import android.content.Intent
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.utils.NotificationCenter

/**
 * Holds who is typing now and tells the conversation rows, which read it from SHOW_TYPING.
 */
object TypingManager {
    private var typingObject: TypingObject? = null

    fun getTypingObject(): TypingObject? {
        return typingObject
    }

    fun setTypingObject(typingObject: TypingObject?) {
        this.typingObject = typingObject
    }

    fun notifyForTyping() {
        val intent = Intent()
        intent.putExtra(" TYPING_INFO", typingObject)
        NotificationCenter.postNotification(NotificationCenter.NotificationId.SHOW_TYPING, intent)
    }
}
