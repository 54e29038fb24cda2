/*
 * Persists contacts in the contacts2 table and keeps ContactCache in step with it, so most reads
 * are served from memory. Writes go to the database first; save then updates the cache and
 * notifies ContactChangeNotifier only if that write did not throw. Reads mostly use the cache:
 * getContacts reads the table only when the cache is empty, and getContactByIdentifier always
 * queries the table. toContentValues and fromCursor are the paired mappings between Contact fields
 * and columns, with booleans stored as 1 or 0.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.enums.ZangiFilter
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier
import java.util.TreeSet

/**
 * Contact DAO backed by the contacts2 table and the in-memory ContactCache.
 */
class ContactDao(private val context: Context) : BaseDao<Contact>() {

    /**
     * Contact numbers are flattened into one id string by
     * Contact.convertContactNumbersToIdsString, and fromCursor parses that string back with the
     * matching converter.
     */
    private fun toContentValues(c: Contact): ContentValues {
        val values = ContentValues()

        // The row id is only written when the contact already has a non-zero one
        if (c.id != null && c.id!!.toLong() != 0L) {
            values.put("contact_field_auto_increment_id", c.id!!.toLong())
        }
        values.put("contact_first_name", c.firstName)
        values.put("contact_last_name", c.lastName)
        values.put("contact_modify_date", c.modificationDate)
        values.put("contact_version", c.version)
        values.put("contact_field_status", c.status)
        values.put("contact_favorite", if (c.isFavorite) 1 else 0)
        values.put("contact_isDeletedObject", if (c.isDeletedObject) 1 else 0)
        values.put("contact_synced", if (c.isSynced) 1 else 0)
        values.put("contact_identifier", c.identifire)
        values.put("contact_id", c.contactId)
        values.put("contact_internal", if (c.isInternal) 1 else 0)
        values.put("contact_downloaded_Avatar_From_Server", if (c.isDownloadedAvatarFromServer) 1 else 0)
        values.put("contact_number_ids", Contact.convertContactNumbersToIdsString(c.contactNumbers))
        values.put("contact_user_create_name", c.userCreateFirstName)
        values.put("contact_user_create_last_name", c.userCreateLastName)

        return values
    }

    /**
     * Insert versus update is chosen by looking the identifier up in ContactCache, not the table,
     * so a contact absent from the cache is always inserted.
     */
    fun save(contact: Contact?) {
        // ═══════════════════════════════════════════════════════════════════════════
        // NULL-SAFETY: Early return if contact is null
        // ═══════════════════════════════════════════════════════════════════════════
        if (contact == null) {
            return
        }

        val database = DatabaseHelper.getWritableDatabase(context)
        val values = toContentValues(contact)
        val dbContact = ContactCache.getContactByIdentifier(contact.identifire)

        try {
            // Example: a cached contact with id 42 updates row 42 and contact.id becomes 42; with
            // no cached contact the row is inserted and contact.id takes the value returned by
            // insert.
            val existingId = dbContact?.id
            if (existingId == null) {
                // No existing contact, insert new
                contact.id = database.insert("contacts2", null, values)
            } else if (existingId != 0L) {
                // Update existing contact
                contact.id = existingId
                // The id is passed as a string argument, for example "42".
                database.update(
                    "contacts2",
                    values,
                    "(contact_field_auto_increment_id = ?)",
                    arrayOf("" + contact.id)
                )
            } else {
                // Cached contact has id 0, insert new
                contact.id = database.insert("contacts2", null, values)
            }
        } catch (e: Exception) {
            Logger.error(ContactDaoTag.getTag(), e.localizedMessage)
            return
        }

        // The cache and listeners are updated only when the write above succeeded.
        if (contact.isDeletedObject) {
            // With KEEP_DELETED_CONTACTS set, deleted contacts stay cached and listeners receive a
            // one-element list; otherwise they are only removed from the cache and no listener is
            // called.
            if (AppConstants.KEEP_DELETED_CONTACTS) {
                ContactCache.addContact(contact)
                val list = ArrayList<Contact>()
                list.add(contact)
                ContactChangeNotifier.onContactsDeleted(list)
            } else {
                ContactCache.removeContact(contact)
            }
        } else {
            ContactCache.addContact(contact)
        }
        values.clear()
    }

    /**
     * Only the cache is emptied and listeners told; contacts2 rows remain, and deleteAll is the
     * call that also empties the table.
     */
    fun clearAll() {
        ContactCache.clear()
        ContactChangeNotifier.onContactsCleared()
    }

    /**
     * A null contact passes a null identifier, so deleteByIdentifier returns without touching the
     * table.
     */
    fun delete(contact: Contact?) {
        deleteByIdentifier(contact?.identifire)
        ContactCache.removeContact(contact)
    }

    /**
     * Errors are logged, not thrown, so callers cannot tell whether a row was removed.
     */
    fun deleteByIdentifier(identifire: String?) {
        // ═══════════════════════════════════════════════════════════════════════════
        // NULL-SAFETY: Early return if identifier is null
        // ═══════════════════════════════════════════════════════════════════════════
        if (identifire == null) {
            return
        }
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            val selection = "contact_identifier = ?"
            if (db != null)
                db.delete("contacts2", selection, arrayOf(identifire))
        } catch (e: Exception) {
            Logger.error(ContactDaoTag.getTag(), e.message)
        }
    }

    /**
     * The table rows are removed before clearAll empties the cache and notifies listeners.
     */
    fun deleteAll() {
        val database = DatabaseHelper.getWritableDatabase(context)
        database?.delete("contacts2", null, null)
        clearAll()
    }

    /**
     * Any exception stops filling part way, and the partly filled contact is still returned.
     * Deleted contacts skip number parsing, so their numbers stay as Contact() leaves them.
     */
    fun fromCursor(cursor: Cursor): Contact {
        val contact = Contact()

        try {
            contact.id = cursor.getLong(cursor.getColumnIndex("contact_field_auto_increment_id"))
            contact.firstName = cursor.getString(cursor.getColumnIndex("contact_first_name"))
            contact.lastName = cursor.getString(cursor.getColumnIndex("contact_last_name"))
            contact.modificationDate = cursor.getLong(cursor.getColumnIndex("contact_modify_date"))
            contact.version = cursor.getInt(cursor.getColumnIndex("contact_version"))
            contact.status = cursor.getInt(cursor.getColumnIndex("contact_field_status"))
            contact.isFavorite = cursor.getInt(cursor.getColumnIndex("contact_favorite")) == 1
            contact.isDeletedObject = cursor.getInt(cursor.getColumnIndex("contact_isDeletedObject")) == 1
            contact.isSynced = cursor.getInt(cursor.getColumnIndex("contact_synced")) == 1
            contact.identifire = cursor.getString(cursor.getColumnIndex("contact_identifier"))
            contact.contactId = cursor.getLong(cursor.getColumnIndex("contact_id"))
            contact.isInternal = cursor.getInt(cursor.getColumnIndex("contact_internal")) == 1
            contact.isDownloadedAvatarFromServer =
                cursor.getInt(cursor.getColumnIndex("contact_downloaded_Avatar_From_Server")) == 1

            if (!contact.isDeletedObject) {
                val numbersString = cursor.getString(cursor.getColumnIndex("contact_number_ids"))
                contact.setContactNumbers(Contact.convertContactNumberIdsStringToContactNumberArray(numbersString, contact))
            }
            contact.userCreateFirstName =
                cursor.getString(cursor.getColumnIndex("contact_user_create_name"))
            contact.userCreateLastName =
                cursor.getString(cursor.getColumnIndex("contact_user_create_last_name"))
        } catch (e: Exception) {
            Logger.error(ContactDaoTag.getTag(), e.localizedMessage)
        }

        return contact
    }

    /**
     * A cache with at least one contact answers alone; only an empty cache causes a full table
     * read, and that result is not added to the cache here.
     */
    fun getContacts(): List<Contact> {
        val cachedContacts = ContactCache.getAllContacts()
        if (cachedContacts.size != 0) {
            return cachedContacts
        } else {
            return getContactsFromDatabase()
        }
    }

    // Contacts having a Zangi number that is not an ID number
    fun getZangiContacts(): List<Contact> {
        val zangiLIstArray = ArrayList<Contact>()

        for (con in getContacts()) {
            val contacts = con.contactNumbers

            // A contact is added once, at its first qualifying number.
            for (cn in contacts) {
                // Example: with numbers [a Zangi ID number, a plain Zangi number] the contact is
                // added at the second number and the loop breaks.
                if (cn.isZangi == 1 && !cn.isIdNumber) {
                    zangiLIstArray.add(con)
                    break
                }
            }
        }
        return zangiLIstArray
    }

    /**
     * Bypasses the cache. If several rows share the identifier, each iteration overwrites contact,
     * so the last row in cursor order is returned; null when none match or the query throws.
     */
    fun getContactByIdentifier(identifire: String?): Contact? {
        // ═══════════════════════════════════════════════════════════════════════════
        // NULL-SAFETY: Early return if identifier is null
        // ═══════════════════════════════════════════════════════════════════════════
        if (identifire == null) {
            return null
        }

        var cursor: Cursor? = null
        var contact: Contact? = null
        try {
            val database = DatabaseHelper.getReadableDatabase(context)
            cursor = database.rawQuery("SELECT * FROM contacts2 WHERE contact_identifier = ?", arrayOf(identifire))
            if (cursor != null && cursor!!.moveToFirst()) {
                do {
                    cursor?.let { contact = fromCursor(it) }
                } while (cursor!!.moveToNext())
            }
        } catch (e: Exception) {
            Logger.error(ContactDaoTag.getTag(), e.message)
        } finally {
            // Closing in finally also releases the cursor when the query or fromCursor throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close()
            }
        }
        return contact
    }

    /**
     * Counts cached contacts only, so it returns 0 for an empty cache even if contacts2 has rows,
     * unlike getContacts.
     */
    fun count(): Int {
        return ContactCache.getAllContacts().size
    }

    /**
     * On an exception the rows read so far are returned; a null database gives an empty list.
     */
    fun getContactsFromDatabase(): List<Contact> {
        val lst = ArrayList<Contact>()

        var c: Cursor? = null
        try {
            val db = DatabaseHelper.getReadableDatabase(context)
            if (db != null) {
                c = db.rawQuery("SELECT * FROM contacts2", null)
                if (c != null && c!!.moveToFirst()) {
                    do {
                        lst.add(fromCursor(c!!))
                    } while (c!!.moveToNext())
                }
            }
        } catch (e: Exception) {
            Logger.error(ContactDaoTag.getTag(), e.message)
        } finally {
            if (c != null && !c.isClosed()) {
                c!!.close()
            }
        }
        return lst
    }

    /**
     * The TreeSet orders contacts by Contact's natural ordering, and contacts that compare equal
     * are kept once. Any filter other than ZANGI keeps every favorite.
     */
    fun getFavorites(filterType: ZangiFilter): TreeSet<Contact> {
        val treeset = TreeSet<Contact>()
        val contactList = ContactCache.getAllContacts()
        for (con in contactList) {
            if (con.isFavorite) {
                if (filterType == ZangiFilter.ZANGI) {
                    if (con.isZangi) {
                        treeset.add(con)
                    }
                } else {
                    treeset.add(con)
                }
            }
        }
        return treeset
    }

    /**
     * Returns the same list as getCachedContactList.
     */
    fun getCachedContacts(): List<Contact> {
        return ContactCache.getZangiContacts()
    }

    // Getting unsynced contacts from ContactCache
    fun getUnsyncedContacts(): List<Contact> {

        // Contacts that markNotSynced flagged, or that were saved with isSynced false, appear
        // here.
        val list = ContactCache.getAllContacts();

        val arrayList = ArrayList<Contact>()
        for (contact in list) {
            if (!contact.isSynced) {
                arrayList.add(contact)
            }
        }

        return arrayList
    }

    // Getting Zangi contact list from ContactCache
    fun getCachedContactList(): List<Contact> {
        return ContactCache.getZangiContacts()
    }

    // All cached contacts, or only Zangi contacts when there is no filter text and filterType is 1
    fun selectContacts(filterCharacter: String?, filterType: Int): List<Contact> {
        if (filterCharacter != null && filterCharacter != "") {
            return ContactCache.getAllContacts()
        }
        if (filterType == 1) {
            return ContactCache.getZangiContacts()
        }
        return ContactCache.getAllContacts()
    }

    /**
     * Every contact linked to the number is flagged unsynced and passed to the contact service,
     * unless the number matches the user's own full number or email; for example, a number equal
     * to UserAccount.username changes nothing.
     */
    fun markNotSynced(contactsNumber: ContactNumber?) {
        val linkedList = contactsNumber?.contacts
        if ((linkedList == null) || linkedList.isEmpty()) {
            return
        }
        if (contactsNumber?.fullNumber != UserAccount.username
            && contactsNumber?.email != UserAccount.identityEmail) {
            for (contact in linkedList) {
                contact.isSynced = false
                ZangiEngine.getInstance().getContactService().updateContact(contact)

            }
        }

    }

    /**
     * Only the contact_favorite column is written, matched by identifier; neither the cache nor
     * c.isFavorite is changed, so getFavorites, which reads the cache, does not show the change
     * until the cached contact is updated. setOrUnset is stored as given, and fromCursor treats
     * only 1 as favorite.
     */
    fun setFavorite(c: Contact?, setOrUnset: Int) {
        // ═══════════════════════════════════════════════════════════════════════════
        // NULL-SAFETY: Early return if contact is null
        // ═══════════════════════════════════════════════════════════════════════════
        if (c == null) {
            return
        }

        val database = DatabaseHelper.getWritableDatabase(context)
        val values = ContentValues()
        values.put("contact_favorite", setOrUnset)
        database.update("contacts2", values, "(contact_identifier = ?)", arrayOf("" + c.identifire))
        values.clear()
    }
}
