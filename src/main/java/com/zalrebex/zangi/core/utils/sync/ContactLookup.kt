package com.zalrebex.zangi.core.utils.sync

import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.enums.ZangiFilter
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.ContactHelper

/**
 * Finds the cached contact of a number, jid or e-mail, and searches the contacts. Code that walks
 * the contact lists holds getLock() meanwhile.
 */
object ContactLookup {

    private val lock = Any()

    @JvmStatic
    fun getLock(): Any = lock

    /**
     * The number is tried as given (without server domain and plus), then in its parsed form,
     * then as a contact identifier; the e-mail is tried by the cache with the first.
     */
    @JvmStatic
    fun findContact(number: String?, email: String?): Contact? {
        val key = AppUtils.stripServerDomain(number)?.removePrefix("+")?.takeIf { it.isNotEmpty() }
        var contactNumber = ContactCache.findNumber(key, email)
        if (contactNumber == null && key != null) {
            val parsed = AppUtils.parsePhoneNumberWithoutPlus(key, AppUtils.getIdentityZipCode(), false)
            if (parsed != null && parsed != key) {
                contactNumber = ContactCache.findNumber(parsed, null)
            }
        }
        return contactNumber?.getFirstContact() ?: ContactCache.getContactByIdentifier(key)
    }

    @JvmStatic
    fun find(number: String?, email: String?): Contact? = findContact(number, email)

    @JvmStatic
    fun getContact(number: String?, email: String?): Contact? = findContact(number, email)

    /**
     * Contacts whose name or number matches the text, kept by the ZangiFilter code given (app
     * users, others, or all); with expandNumbers, one entry per matching number.
     */
    @JvmStatic
    fun searchContacts(text: String?, filterCode: Int, expandNumbers: Boolean): MutableList<Contact> {
        if (text.isNullOrEmpty()) {
            return ArrayList()
        }
        val filter = ZangiFilter.values().firstOrNull { it.code == filterCode } ?: ZangiFilter.ALL
        return ContactHelper.searchContacts(text, Int.MAX_VALUE, expandNumbers).filter {
            filter == ZangiFilter.ALL || it.isZangi() == (filter == ZangiFilter.ZANGI)
        }.toMutableList()
    }

    @JvmStatic
    fun searchContactsGroupedByPhoneNumber(text: String?, filterCode: Int, expandNumbers: Boolean): MutableList<Contact> =
            searchContacts(text, filterCode, expandNumbers)
}
