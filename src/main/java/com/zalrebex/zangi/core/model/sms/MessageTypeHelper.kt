/*
 * Static helpers that convert raw message types between Int, String and MessageType by delegating
 * every call to MessageType's companion converters.
 */
package com.zalrebex.zangi.core.model.sms

class MessageTypeHelper {

    companion object {
        fun messageTypeFromInt(rawType: Int): MessageType {
            return MessageType.fromInt(rawType)
        }

        fun messageTypeFromString(rawType: String?): MessageType {
            return MessageType.fromString(rawType)
        }

        fun stringFromInt(rawType: Int): String {
            // Goes through the enum first, so an int yields the same string as its MessageType.
            return MessageType.fromType(MessageType.fromInt(rawType))
        }

        fun stringFromMessageType(value: MessageType): String {
            return MessageType.fromType(value)
        }
    }
}
