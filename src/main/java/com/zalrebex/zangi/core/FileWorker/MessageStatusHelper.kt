/*
 * Static-style wrapper that converts an integer code with MessageStatus.fromInt.
 */
package com.zalrebex.zangi.core.FileWorker

public class MessageStatusHelper {

    companion object {
        public fun messageTypeFromInt(value: Int):MessageStatus {
            return MessageStatus.fromInt(value)
        }
    }
}
