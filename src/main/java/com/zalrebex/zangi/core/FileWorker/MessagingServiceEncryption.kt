/*
 * Builds the notice as a map from the bean's fields plus the current account's username,
 * serializes it to JSON and passes its UTF-8 bytes to the native wrapper.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.endtoend.services.BAD_MESSAGE
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

/**
 * Sends the bad-message notice back to the sender of a message this device could not decrypt.
 */
object MessagingServiceEncryption {

    fun sendCryptMessage(bean: BadMessageBean) {
        // A bean without a recipient is dropped and nothing is sent.
        val to = bean.to ?: return
        val json = HashMap<String, Any?>()
        json["msgType"] = BAD_MESSAGE
        json["to"] = to
        json["from"] = UserAccount.getUsername()
        json["email"] = bean.email
        json["msgId"] = bean.msgId
        json["reset"] = bean.reset
        json["transferStatus"] = bean.transferStatus?.value
        // A null JSON string ends the call before it logs or sends anything.
        val data = JsonUtils.mapToJsonString(json) ?: return
        Logger.info(TAG, "send bad message notice for ${bean.msgId} to $to")
        ZangiWrapper.sendMessage(data.toByteArray(Charsets.UTF_8), null)
    }
}
