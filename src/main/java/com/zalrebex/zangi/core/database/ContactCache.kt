/*
 * Keeps contact numbers and contacts in memory, loaded from the database by initialize and held in
 * lists and lookup maps. Numbers are indexed by full number, lowercased e-mail and id, and
 * contacts by identifier and id. Contacts are also split into two lists by isZangi. Notifications
 * and avatar invalidation happen only while ready is true, and initialize sets it only after
 * loading numbers and then contacts, so a load that starts with ready false posts nothing. clear
 * resets the contact structures and ready but keeps every number, only detaching contacts from
 * each one.
 */
package com.zalrebex.zangi.core.database

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier
import java.util.Collections
import java.util.LinkedList
import java.util.Locale

object ContactCache {

    /**
     * In this object entries are only added here, never removed; clearNumberContacts walks this
     * list.
     */
    private val allNumbers = LinkedList<ContactNumber>()

    // Keyed by full number and by e-mail
    private val numberIndex = HashMap<String, ContactNumber>()

    /**
     * Several ids can map to one number object when a duplicate was merged into an existing entry.
     */
    private val numbersById = HashMap<Long, ContactNumber>()

    private val allContacts: MutableList<Contact> = Collections.synchronizedList(LinkedList())
    /**
     * This list and the next are filled by isZangi at insertion and are not re-sorted later.
     */
    private val zangiContacts = LinkedList<Contact>()
    private val nonZangiContacts = LinkedList<Contact>()
    private val contactsByIdentifier = HashMap<String, Contact>()
    private val contactsById = HashMap<Long, Contact>()

    /**
     * Gates every notification and avatar invalidation.
     */
    private var ready = false

    /**
     * Tries the key first, then the lowercased e-mail, and can change the cache. Example: an entry
     * stored under "a@x" with a blank number, looked up with key "123" and e-mail "A@x", gets
     * fullNumber "123" and is also indexed under "123", so later lookups by "123" hit directly.
     */
    fun findNumber(key: String?, email: String?): ContactNumber? {
        var result: ContactNumber? = null

        if (key != null && key != "") {
            result = numberIndex[key]
        }
        if (result != null) return result

        if (email != null && email != "") {
            val lowercaseEmail = email.lowercase(Locale.getDefault())
            result = numberIndex[lowercaseEmail]

            // A number found by e-mail only gets the full number attached and indexed
            if (result != null
                && (result.fullNumber == null || result.fullNumber == "")
                && key != null && key != ""
            ) {
                result.fullNumber = key
                numberIndex[key] = result
            }
        }

        return result
    }

    fun getContactNumberById(id: Long): ContactNumber? {
        return numbersById[id]
    }

    fun addContactNumber(contactNumber: ContactNumber) {
        val fullNumber = contactNumber.fullNumber
        val email = contactNumber.email

        // A number matching an existing entry by full number or e-mail is not added; only its id
        // may be pointed at the existing object.
        val existing = findNumber(fullNumber, email)

        if (existing != null) {
            if (ready) {
                NotificationCenter.postNotification(
                    NotificationId.CONVERSATION_CONTACT_NUMBER_CHANGED,
                    existing.fullNumber,
                )
            }
            if (numbersById[contactNumber.id] == null) {
                // The incoming id must be non-null here, and the mapping is made only when the
                // existing entry has an id of its own.
                indexNumberById(existing, contactNumber.id!!)
            }
            return
        }

        // Adding to the list and to both indexes is done as one step under the object lock.
        synchronized(this) {
            allNumbers.add(contactNumber)
            indexNumber(contactNumber)
            indexNumberById(contactNumber, contactNumber.id!!)
        }

        if (ready) {
            AvatarManager.removeProfileImageCache(contactNumber.fullNumber)
            val contacts = contactNumber.contacts
            for (contact in contacts) {
                NotificationCenter.postNotification(NotificationId.CONTACT_CHANGED, contact.identifire)
            }
            NotificationCenter.postNotification(
                NotificationId.CONVERSATION_CONTACT_NUMBER_CHANGED,
                contactNumber.fullNumber,
            )
        }
    }

    private fun indexNumber(number: ContactNumber) {
        val phone = number.fullNumber
        if (phone != null && phone != "") {
            numberIndex[phone] = number
        }
        val email = number.email
        if (email != null && email != "") {
            numberIndex[email.lowercase(Locale.getDefault())] = number
        }
    }

    /**
     * The id argument can differ from number.id, as when a merged duplicate's id is pointed at the
     * existing entry.
     */
    private fun indexNumberById(number: ContactNumber, id: Long) {
        if (number.id != null) {
            numbersById[id] = number
        }
    }

    fun getAllContacts(): List<Contact> {
        // Returns a copy so callers can iterate while the shared list changes.
        return LinkedList(allContacts)
    }

    fun getContactByIdentifier(identifier: String?): Contact? {
        if (identifier == null) return null
        return contactsByIdentifier[identifier]
    }

    /** The contacts that use the app now: a contact found to use it after it was added counts too. */
    fun getZangiContacts(): List<Contact> {
        return LinkedList(getAllContacts().filter { it.isZangi })
    }

    fun addContact(contact: Contact?) {
        // Contacts without an identifier are ignored, since the identifier is the key for finding
        // duplicates.
        val identifire = contact?.identifire ?: return

        val already = getContactByIdentifier(identifire)
        // On a duplicate identifier the cached object stays and the new one is dropped; only a
        // change notice is sent for the cached one.
        if (already != null) {
            if (ready) {
                notifyContactChanged(already)
            }
            return
        }

        allContacts.add(contact)
        contactsByIdentifier[identifire] = contact
        val id = contact.id
        if (id != null) contactsById[id] = contact
        if (contact.isZangi) {
            zangiContacts.add(contact)
        } else {
            nonZangiContacts.add(contact)
        }
        if (ready) {
            ContactChangeNotifier.onContactAdded(contact)
        }
        // Before ready this call does nothing, so contacts added during loading stay silent.
        notifyContactChanged(contact)
    }

    fun removeContact(contact: Contact?) {
        if (contact == null) return

        // Unlinks the contact from its numbers, because numbers stay cached after the contact is
        // removed.
        val numbers = contact.contactNumbers
        for (cn in numbers) {
            cn.removeContact(contact)
        }

        allContacts.remove(contact)
        zangiContacts.remove(contact)
        nonZangiContacts.remove(contact)

        val identifire = contact.identifire
        if (identifire != null) contactsByIdentifier.remove(identifire)

        val id = contact.id
        if (id != null) contactsById.remove(id)

        if (ready) {
            // onContactsDeleted takes a list, so the single contact is wrapped in one.
            val deleted = ArrayList<Contact>()
            deleted.add(contact)
            ContactChangeNotifier.onContactsDeleted(deleted)
            notifyContactChanged(contact)
        }
    }

    fun initialize() {
        loadNumbers()
        loadContacts()
        // Set last so both loads above run without notifications.
        ready = true
    }

    private fun loadNumbers() {
        val dbNumbers = ContactNumberDao.getAllNumbers()
        for (n in dbNumbers) {
            addContactNumber(n)
        }
    }

    private fun loadContacts() {
        val dbManager = ZangiEngine.getInstance().getDbManager()
        val contacts = dbManager.getAllContactsFromDb()
        for (c in contacts) {
            // Rows flagged as deleted are skipped.
            if (c.isDeletedObject) continue
            addContact(c)
        }
    }

    fun clear() {
        contactsByIdentifier.clear()
        contactsById.clear()
        allContacts.clear()
        zangiContacts.clear()
        nonZangiContacts.clear()
        // Numbers and their indexes survive a clear; only their links to contacts are dropped.
        clearNumberContacts()
        ready = false
    }

    fun clearNumberContacts() {
        for (cn in allNumbers) {
            cn.clearContacts()
        }
    }

    /**
     * Invalidates the contact's avatar, posts CONTACT_CHANGED for it and
     * CONVERSATION_CONTACT_NUMBER_CHANGED for each of its numbers.
     */
    private fun notifyContactChanged(contact: Contact) {
        val identifire = contact.identifire ?: return
        if (!ready) return

        AvatarManager.removeContactAvatarForRecalculate(identifire)
        NotificationCenter.postNotification(NotificationId.CONTACT_CHANGED, identifire)

        val numbers = contact.contactNumbers
        for (number in numbers) {
            NotificationCenter.postNotification(
                NotificationId.CONVERSATION_CONTACT_NUMBER_CHANGED,
                number.fullNumber,
            )
        }
    }
}
