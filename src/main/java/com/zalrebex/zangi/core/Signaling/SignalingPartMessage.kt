/*
 * Describes one part of a multi-part message. Factory decodes it for chat_event_type_part_message,
 * and configure fills it from a ZangiMessage.
 */
package com.zalrebex.zangi.core.Signaling

import com.zalrebex.zangi.core.model.sms.ZangiMessage

import java.io.Serializable

class SignalingPartMessage : SignalingBase(), Serializable {
    var msgId: String =""
    var from: String = ""

    var convId :String =""
    var partCount: Int = 0
    var type: String = ""
    var fileSize: String = ""
    var partNumber: Int = -1

    fun configure(message: ZangiMessage) {
        // Throws if message.rel is null. A null chat or from becomes an empty string instead.
        msgId = message.rel!!
        type = message.messageType.value.toString()
        convId = (message.chat?: "")
        from = (message.from ?: "")
        partCount = message.partCount
        // A partCount of 3 gives partNumber 2. Until configure runs, partNumber stays -1.
        partNumber = message.partCount-1
        fileSize = message.fileSize.toString()
    }
}
