/*
 * Message delivery states with their integer codes; fromInt maps a code through the companion
 * lookup, and codes with no match become pending.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.model.sms.EnumCompanion

enum class MessageStatus(val value: Int) {
    pending(0),
    preAckServer(1),
    serverRecived(2),
    delivery(3),
    seen(4);

    companion object: EnumCompanion<Int, MessageStatus>(values().associateBy { it.value }) {
        fun fromInt(type: Int) = MessageStatus.valueOf(type) ?: pending
    }

}
