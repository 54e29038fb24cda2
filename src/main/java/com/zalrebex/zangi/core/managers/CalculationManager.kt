/*
 * Copies a message's fields into the MessageBubbleState held by a LockedCache: the incoming flag
 * goes to read, edited to touch, personal to delivered, then the time and the status.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.calc.LockedCache
import com.zalrebex.zangi.core.calc.MessageBubbleState
import com.zalrebex.zangi.core.model.sms.ZangiMessage

object CalculationManager {
    /**
     * Nothing is returned; the method changes the state object that getState hands back.
     */
    fun getCalculationObject(calculation: LockedCache, message: ZangiMessage) {
        val statusObj = calculation.getState()
        statusObj.setRead(message.isIncoming)
        statusObj.touch(message.isEdited)
        statusObj.setDelivered(message.isPersonal)
        statusObj.setTimestamp(message.time)
        setMessageStatus(message, statusObj)
    }

    fun setMessageStatus(message: ZangiMessage, statusObj: MessageBubbleState) {
        statusObj.setStatus(message.status)
    }
}
