package com.zalrebex.zangi.core.utils

import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.core.utils.sync.ContactLookup
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Contact lookups and change notices for the lists and avatars; the lookups are ContactLookup's.
 */
object ContactUtils {

    @JvmStatic
    fun findContact(number: String?, email: String?): Contact? = ContactLookup.findContact(number, email)

    @JvmStatic
    fun notifyChanged(contact: Contact?) {
        com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier.notifyChanged(contact)
    }

    object ContactChangeNotifier {
        @JvmField
        val ContactLookup = com.zalrebex.zangi.core.utils.sync.ContactLookup

        @JvmField
        val lookup = com.zalrebex.zangi.core.utils.sync.ContactLookup

        @JvmStatic
        fun findContact(number: String?, email: String?): Contact? =
                com.zalrebex.zangi.core.utils.sync.ContactLookup.findContact(number, email)

        /** The favorites, then every contact. */
        fun getContactsList(): ArrayList<ContactWrapper> = notifier().getContacts()

        fun getContactsTabList(): ArrayList<ContactWrapper> = notifier().getContacts()

        /** The favorites part, then every contact. */
        fun getAllContactsList(): ArrayList<ContactWrapper> = notifier().withFavorites(ContactCache.getAllContacts())

        /** The favorites part, then the contacts that use the app now. */
        fun getZangiContactsList(): ArrayList<ContactWrapper> = notifier().withFavorites(ContactCache.getZangiContacts())

        private fun notifier() = com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier.instance
    }

    object ContactNumberValidator {
        @JvmStatic
        fun isNumber(text: String?): Boolean =
                com.zalrebex.zangi.core.utils.sync.ContactNumberValidator.isNumber(text)

        /** Writes the bytes to the path, creating its folder; nothing is written without bytes. */
        @JvmStatic
        fun saveFile(path: String?, bytes: ByteArray?) {
            if (path == null || bytes == null) {
                return
            }
            try {
                File(path).parentFile?.mkdirs()
                FileOutputStream(path).use { it.write(bytes) }
            } catch (e: IOException) {
                Logger.error("ContactUtils", "Cannot save " + path + ": " + e.message)
            }
        }
    }
}
