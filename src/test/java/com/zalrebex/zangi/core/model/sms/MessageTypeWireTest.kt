package com.zalrebex.zangi.core.model.sms

import org.junit.Assert.assertEquals
import org.junit.Test

/** Chat messages carry their type on the wire as a name (fromType) and in the database as a code. */
class MessageTypeWireTest {

    @Test
    fun namedTypesSurviveTheWireAndTheRestReadBackAsText() {
        for (type in MessageType.values()) {
            val name = MessageTypeHelper.stringFromMessageType(type)
            val back = MessageTypeHelper.messageTypeFromString(name)
            if (name == "TXT") assertEquals(MessageType.text, back) else assertEquals(type, back)
        }
        assertEquals(MessageType.file, MessageType.fromString("FILE_TYPE"))
        assertEquals(MessageType.text, MessageType.fromString(null))
    }

    @Test
    fun codesMapBackToTheirTypeAndUnknownCodesGiveText() {
        for (type in MessageType.values()) {
            assertEquals(type, MessageTypeHelper.messageTypeFromInt(type.value))
        }
        assertEquals(MessageType.text, MessageType.fromInt(50))
    }
}
