/*
 * Contract CryptManager implements: per-jid subscription state, creation and removal of this
 * user's keys and peer keys, and per-field encryption of message maps. encrypt reports its outcome
 * through a callback with a UserE2EInfo status, while decrypt returns a map directly.
 */
package com.zalrebex.zangi.core.endtoend.services

import com.zalrebex.zangi.core.endtoend.SendKeysJson
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo
import java.util.TreeMap

interface ICryptManager {

        fun requestUserSubscriptionStatusFromServer(users: List<String>)

        fun encrypt(isGroup: Boolean, number: String, text: String, fields: TreeMap<MessageField, Any>, callback: (String, UserE2EInfo, String, TreeMap<MessageField, Any>, SendKeysJson) -> Unit)

        fun decrypt(owner: String, number: String, fields: TreeMap<MessageField, Any>, keyIndex: Int, isGroup: Boolean): TreeMap<MessageField, Any>

        fun addKeysToServer()

        fun deleteMyKeys()

        fun deleteSecurityKey(number: String)

        fun setCryptSubscription(jid : String , status: CryptSubscriptionStatus)

        fun getCryptSubscription(jid: String) : CryptSubscriptionStatus
}
