/*
 * Holds one row of a forward target list: an optional contact, conversation or text, its
 * ForwardItemType and a mutable selection flag.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.sms.Conversation

class ForwardItemInfo(private val infoId: String, val contact: Contact?, val conversation: Conversation?, val contentType: ForwardItemType, val text: String?, var isSelected: Boolean) {
    val numbers = ArrayList<String>()
    var selected: Boolean
        @JvmName("selected") get() = isSelected
        @JvmName("selected") set(value) { isSelected = value }

    @JvmName("contentTypeValue") fun getContentType(): ForwardItemType = contentType

    /**
     * Items match when their infoId values are equal and non-empty; otherwise equality falls back
     * to identity.
     */
    override fun equals(other: Any?): Boolean {
        val d = other as? ForwardItemInfo ?: return false
        if (d.infoId == "" || d.infoId != infoId) {
            return super.equals(other)
        }
        return true
    }

    /**
     * Every non-empty id hashes to the same constant, which keeps equal items in one bucket; empty
     * ids use the identity hash.
     */
    override fun hashCode(): Int {
        if (infoId != "") {
            return 1234567
        } else {
            return super.hashCode()
        }
    }

    enum class ForwardItemType private constructor(val code: Int) {
        FAVORITE_TYPE(0), CONTACT_TYPE(1), CHAT_TYPE(2), CREATE_CONTACT_TYPE(3), PERSONAL_TYPE(4), TITLE_TYPE(5), SEARCH_TYPE(6);
        /**
         * fromCode(2) returns CHAT_TYPE; an unknown code returns null.
         */
        companion object : MapLookup<Int, ForwardItemType>(values().associateBy { it.code })
    }
}
