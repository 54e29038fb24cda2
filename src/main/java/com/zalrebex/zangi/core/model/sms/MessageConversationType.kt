/*
 * Conversation kinds keyed by their wire strings. Jackson writes each constant as its string
 * through the @JsonValue getter, so GROUP_CHAT_SYNC is written as "groupchat|syncProfile".
 */
package com.zalrebex.zangi.core.model.sms

import com.fasterxml.jackson.annotation.JsonValue

import java.io.Serializable

enum class MessageConversationType private constructor(val value: String) : Serializable {

    SINGLE_CHAT("chat"),
    SINGLE_CHAT_SYNC("chat|syncProfile"),
    GROUP_CHAT("groupchat"),
    GROUP_CHAT_SYNC("groupchat|syncProfile");

    @JsonValue
    fun getName(): String {
        return value
    }

    companion object {

        /**
         * Matching is exact and case-sensitive, so unknown text such as "Chat" or "" falls back to
         * SINGLE_CHAT.
         */
        fun fromString(text: String): MessageConversationType {
            when (text) {
                "chat" -> return SINGLE_CHAT
                "groupchat" -> return GROUP_CHAT
                "chat|syncProfile" -> return SINGLE_CHAT_SYNC
                "groupchat|syncProfile" -> return GROUP_CHAT_SYNC
                else -> return SINGLE_CHAT
            }
        }
    }
}
