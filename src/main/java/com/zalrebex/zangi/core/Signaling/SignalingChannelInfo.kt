/*
 * Shared model that Factory decodes for most channel events and that SignalingChannelSearchModel
 * lists in search results. Every field is nullable and starts null, except messageType. Many flags
 * such as isPaid and isVerified are held as nullable Int rather than Boolean. toString gives a
 * multi-line dump meant for reading rather than parsing.
 */
package com.zalrebex.zangi.core.Signaling

import com.zalrebex.zangi.core.model.sms.MessageType

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class SignalingChannelInfo : SignalingBase(), Serializable {

    var error: Int? = null
    var roomName: String? = null
    var msgId: String? = null
    var from: String? = null
    /**
     * This is the only field with a non-null default, so it reads MessageType.text whenever
     * nothing else has set it.
     */
    var messageType: MessageType = MessageType.text
    var msgInfo: String? = null
    var subject: String? = null
    var memberCount: Int? = null
    var availability: Int? = null
    var deepLink: String? = null
    var nickname: String? = null
    var userStatus: Int? = null
    var description: String? = null
    /**
     * owners, admins, members and blockList all hold plain String entries.
     */
    var owners: ArrayList<String>? = null
    var admins: ArrayList<String>? = null
    var members: ArrayList<String>? = null
    var number: String? = null
    var blockList: ArrayList<String>? = null
    var isPaid: Int? = null
    var amount: Double? = null
    var currency: String? = null
    var avatarUrl: String? = null
    var isSensitiveContent: Int? = null
    var isVerified: Int? = null

    /**
     * Maps String keys to Int counts, the same shape as SignalingBatch.viewCountMap. toString
     * leaves this field out.
     */
    var viewCountMap: HashMap<String, Int>? = null


    /**
     * Prints one "label : value" line per field in a fixed order that differs from the declaration
     * order. Null fields print as "null". The label membersCount stands for memberCount. The text
     * ends with "}," rather than "}".
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("{")
        builder.append("msgId        : ").append(msgId).append(",\n")
        builder.append("roomName     : ").append(roomName).append(",\n")
        builder.append("from         : ").append(from).append(",\n")
        builder.append("messageType  : ").append(messageType).append(",\n")
        builder.append("msgInfo      : ").append(msgInfo).append(",\n")
        builder.append("subject      : ").append(subject).append(",\n")
        builder.append("membersCount : ").append(memberCount).append(",\n")
        builder.append("availability : ").append(availability).append(",\n")
        builder.append("deepLink     : ").append(deepLink).append(",\n")
        builder.append("nickname     : ").append(nickname).append(",\n")
        builder.append("userStatus   : ").append(userStatus).append(",\n")
        builder.append("description  : ").append(description).append(",\n")
        builder.append("owners       : ").append(owners).append(",\n")
        builder.append("admins       : ").append(admins).append(",\n")
        builder.append("members      : ").append(members).append(",\n")
        builder.append("blockList    : ").append(blockList).append(",\n")
        builder.append("number       : ").append(number).append(",\n")
        builder.append("isPaid       : ").append(isPaid).append(",\n")
        builder.append("amount       : ").append(amount).append(",\n")
        builder.append("currency     : ").append(currency).append(",\n")
        builder.append("avatarUrl    : ").append(avatarUrl).append(",\n")
        builder.append("isSensitiveContent    : ").append(isSensitiveContent).append(",\n")
        builder.append("isVerified   : ").append(isVerified).append(",\n")
        builder.append("error        : ").append(error).append("},")
        return builder.toString()
    }
}
