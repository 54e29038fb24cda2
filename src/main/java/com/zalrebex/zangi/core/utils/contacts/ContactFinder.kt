package com.zalrebex.zangi.core.utils.contacts

import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.utils.sync.ContactLookup

/**
 * The contact of a recent call: by its number, else by the identity it was made with.
 */
object ContactFinder {

    @JvmStatic
    fun findContact(number: String?, identity: String?): Contact? =
            ContactLookup.findContact(number, null) ?: identity?.let { ContactLookup.findContact(it, it) }
}
