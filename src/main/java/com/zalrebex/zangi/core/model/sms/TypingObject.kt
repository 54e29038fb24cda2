/*
 * Records a sender who is typing, with a creation time from Timestamped. Equality, hashing and
 * ordering use only from, so entries from one sender collapse in sets and sort by that string.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.utils.Timestamped
import java.io.Serializable

class TypingObject : Comparable<TypingObject>, Timestamped, Serializable {

    var from: String
    var email: String
    var jid: String?
    var isGroup: Boolean
    override var createTime: Long = 0

    /**
     * The JVM name avoids a clash with the property's generated isGroup getter.
     */
    @JvmName("groupFlag") fun isGroup(): Boolean = isGroup

    constructor(from: String, email: String, jid: String?, isGroup: Boolean) {
        this.from = from
        this.email = email
        this.jid = jid
        this.isGroup = isGroup
    }

    override fun equals(other: Any?): Boolean {
        return other is TypingObject && this.from == other.from
    }

    override fun hashCode(): Int {
        return from.hashCode()
    }

    override fun compareTo(other: TypingObject): Int {
        return this.from.compareTo(other.from)
    }
}
