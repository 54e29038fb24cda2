/*
 * Keeps the "numbers" table and the in-memory ContactCache in step for phone numbers and emails
 * that belong to contacts. Lookups go only to ContactCache, while save writes the row and then
 * refreshes the cache. getOrCreateNumber and resolveZangiNumber build on save. The remaining
 * methods delete rows, read them back, or bulk-set the sync-profile and engine-version columns.
 * Each write that goes through save also notifies ContactChangeNotifier for every linked contact.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NumberType
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier

object ContactNumberDao {
    /**
     * Callers reach the object as ContactNumberDao.instance too.
     */
    val instance: ContactNumberDao
        get() = this

    /**
     * Projection used by getAllNumbers. Columns are read back by name through getColumnIndex, so
     * the order here does not matter.
     */
    private val numberColumns = arrayOf(
        "number_field_id",
        "display_number",
        "display_email",
        "e164number",
        "label",
        "is_zangi",
        "is_favorite",
        "is_syncProfile",
        "table_number_id_number",
        "table_number_engine_version",
        "contact_nickname",
        "contact_ids"
    )

    /**
     * Builds a new number with fixed defaults (not favorite, label "mobile") and saves it at once.
     * For example "+15551234" gives fullNumber "15551234" and display number "+15551234". A null
     * number leaves both null.
     */
    private fun createNumber(number: String?, email: String?, internality: NumberType): ContactNumber {
        val contactNumber = ContactNumber().apply {
            fullNumber = number?.stripPlus()
            isZangi = internality.value
            isFavorite = false
            label = "mobile"
            this.number = fullNumber?.let { "+$it" }
            this.email = email
        }
        save(contactNumber)
        return contactNumber
    }

    /**
     * Omits number_field_id, so an insert lets the database pick the row id. save adds the id only
     * on the update path.
     */
    private fun ContactNumber.toContentValues(): ContentValues {
        return ContentValues().apply {
            put("display_number", number)
            put("display_email", email)
            put("e164number", e164Number)
            put("label", label)
            put("contact_ids", ContactNumber.convertContactsToExtIdsString(contacts))
            put("is_zangi", isZangi)
            put("is_favorite", isFavorite)
            put("is_syncProfile", isSyncProfile)
            put("table_number_id_number", isIdNumber)
            put("table_number_engine_version", engineVersion)
            put("contact_nickname", nickName)
        }
    }

    /**
     * Removes every plus sign, not only the leading one, and only when the string starts with "+".
     * For example "+1+2" becomes "12", while "1+2" is left unchanged.
     */
    private fun String?.stripPlus(): String? {
        return if (this != null && this.startsWith("+")) this.replace("+", "") else this
    }

    /**
     * Upserts by cache lookup. A number with neither fullNumber nor email is ignored entirely.
     */
    fun save(contactNumberUser: ContactNumber?) {
        if (contactNumberUser == null) return
        val numberEmpty = contactNumberUser.fullNumber.isNullOrEmpty()
        val hasEmail = !contactNumberUser.email.isNullOrEmpty()
        if (numberEmpty && !hasEmail) return

        val db = DatabaseHelper.getWritableDatabase(MainApplication.getMainContext())
        val hashMapNew = contactNumberUser.toContentValues()
        val cached = ContactCache.findNumber(contactNumberUser.fullNumber, contactNumberUser.email)
        try {
            // A number already known to the cache keeps its row id and is updated in place
            if (cached != null && cached.id != null) {
                contactNumberUser.id = cached.id
                hashMapNew.put("number_field_id", contactNumberUser.id)
                val updated = db.update(
                    "numbers",
                    hashMapNew,
                    "(number_field_id = ?)",
                    arrayOf("" + contactNumberUser.id)
                )
                // Zero updated rows means the cached id has no row in the table, so a fresh row is
                // inserted and its new id replaces the cached one.
                if (updated == 0) {
                    contactNumberUser.id = db.insert("numbers", null, hashMapNew)
                }
            } else {
                contactNumberUser.id = db.insert("numbers", null, hashMapNew)
            }
        } catch (e: Exception) {
            // Database errors are only logged. The cache update and notifications below still run.
            Logger.errorWithThrowable(ContactNumberDaoLogTag.tag, e.message, e)
        }

        // The cache is refreshed after the write so later findNumber calls see the id assigned
        // above.
        ContactCache.addContactNumber(contactNumberUser)

        for (contactObj in contactNumberUser.contacts) {
            ContactChangeNotifier.notifyChanged(contactObj)
        }
    }

    /**
     * Synchronized so that two threads asking for the same unknown number cannot both pass the
     * cache miss and create two rows.
     */
    @Synchronized
    fun getOrCreateNumber(number: String?, email: String?): ContactNumber {
        return findNumber(number, email) ?: run {
            // A gid-style number that comes with an email is stored without the number
            val isEmailRealEmail = !email.isNullOrEmpty()
            val isZangiUserGid = number?.contains("gid") == true
            var num = if (isEmailRealEmail && isZangiUserGid) null else number
            // New numbers always start as not internal. resolveZangiNumber flips this afterwards.
            createNumber(num, email, NumberType.notInternalNumber)
        }
    }

    /**
     * Each step below saves on its own, so one call can write the same row up to three times.
     */
    fun resolveZangiNumber(number: String?, email: String?): ContactNumber {
        val numberObj = getOrCreateNumber(number, email)
        numberObj.isZangi = NumberType.internalNumber.value
        save(numberObj)

        // Fills the email onto an existing number that was found or created without one.
        if (!email.isNullOrEmpty() && numberObj.email == null) {
            numberObj.email = email
            save(numberObj)
        }

        // This case arises when getOrCreateNumber dropped a gid-style number because an email was
        // given. The raw number is stored back as fullNumber, without stripping the plus.
        if (!email.isNullOrEmpty() && numberObj.fullNumber.isNullOrEmpty() && number != null) {
            numberObj.fullNumber = number
            save(numberObj)
        }
        return numberObj
    }

    /**
     * Deletes the row only when no conversation and no contact still reference this number. The
     * cache entry is left as it is.
     */
    fun deleteIfUnused(contactNumberUser: ContactNumber) {
        if (contactNumberUser.conversations.size > 0) return
        if (contactNumberUser.contacts.size > 0) return

        val db = DatabaseHelper.getWritableDatabase(MainApplication.getMainContext())
        db.delete(
            "numbers",
            "number_field_id = " + contactNumberUser.id,
            null
        )
    }

    /**
     * Unlinks the contact and number from each other on both sides. Engine-side deletion runs only
     * for a contact not already marked deleted.
     */
    fun removeContactFromNumber(contactNumberUser: ContactNumber, contact: Contact?) {
        if (contact != null) {
            contact.removeContactNumberObject(contactNumberUser)
            contactNumberUser.removeContactObject(contact)
            if (!contact.isDeletedObject) {
                ZangiEngine.getInstance().engineCore.deleteContact(contact)
                ZangiEngine.getInstance().engineCore.deleteContactNumber(contactNumberUser)
            }
        }

        // An orphaned number loses its row. A number still in use instead goes to the engine
        // core's deleteContactNumber.
        if (contactNumberUser.contacts.size == 0 && contactNumberUser.conversations.size == 0) {
            deleteIfUnused(contactNumberUser)
        } else {
            ZangiEngine.getInstance().engineCore.deleteContactNumber(contactNumberUser)
        }
    }

    /**
     * Reads every row straight from the database, bypassing the cache. On any exception the rows
     * read so far are returned and the error is logged.
     */
    fun getAllNumbers(): List<ContactNumber> {
        val list = mutableListOf<ContactNumber>()
        var cursor: Cursor? = null
        try {
            val db = DatabaseHelper.getReadableDatabase(MainApplication.getMainContext())
            db?.let {
                cursor = it.query(
                    "numbers",
                    numberColumns,
                    null, null, null, null, null
                )
                if (cursor != null && cursor!!.moveToFirst()) {
                    do {
                        val contactNumber = ContactNumber()
                        contactNumber.id = cursor!!.getLong(cursor!!.getColumnIndex("number_field_id"))
                        contactNumber.number = cursor!!.getString(cursor!!.getColumnIndex("display_number"))
                        contactNumber.email = cursor!!.getString(cursor!!.getColumnIndex("display_email"))
                        contactNumber.fullNumber = cursor!!.getString(cursor!!.getColumnIndex("e164number"))
                        contactNumber.label = cursor!!.getString(cursor!!.getColumnIndex("label"))
                        val contactStr = cursor!!.getString(cursor!!.getColumnIndex("contact_ids"))
                        // contact_ids holds the contact references as one string, converted the
                        // same way toContentValues writes it.
                        contactNumber.contacts = ContactNumber.convertExtIdsStringToContactArray(contactStr)
                        contactNumber.isZangi = cursor!!.getInt(cursor!!.getColumnIndex("is_zangi"))
                        // Boolean columns are stored as integers, and only the value 1 reads as
                        // true.
                        val fav = cursor!!.getInt(cursor!!.getColumnIndex("is_favorite")) == 1
                        contactNumber.isFavorite = fav
                        val isProfile = cursor!!.getInt(cursor!!.getColumnIndex("is_syncProfile")) == 1
                        contactNumber.isSyncProfile = isProfile
                        val idNumberInt = cursor!!.getInt(cursor!!.getColumnIndex("table_number_id_number")) == 1
                        contactNumber.isIdNumber = idNumberInt
                        // A null engine version column becomes an empty string.
                        contactNumber.engineVersion = cursor!!.getString(cursor!!.getColumnIndex("table_number_engine_version")).orEmpty()
                        contactNumber.nickName = cursor!!.getString(cursor!!.getColumnIndex("contact_nickname"))
                        list.add(contactNumber)
                    } while (cursor!!.moveToNext())
                }
            }
        } catch (ex: Exception) {
            Logger.error(ContactNumberDaoLogTag.tag, ex.message)
        } finally {
            if (cursor != null && !cursor!!.isClosed) cursor!!.close()
        }
        return list
    }

    /**
     * Lookup goes only to the cache, never the database.
     */
    fun findNumber(number: String?, email: String? = null): ContactNumber? {
        return ContactCache.findNumber(number, email)
    }

    /**
     * The query only checks that the table has at least one row before clearing the flag on all
     * rows.
     */
    fun clearSyncProfiles() {
        val db = DatabaseHelper.getWritableDatabase(MainApplication.getMainContext());
        if (db != null) {
            var cursor: Cursor? = null
            try {
                cursor = db.query(
                    "numbers",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                )
                if (cursor != null && cursor.moveToFirst()) {

                    val cv = ContentValues()
                    cv.put("is_syncProfile", 0)
                    db.update(
                        "numbers",
                        cv,
                        null, null
                    )
                    // Reloads every row from the database to find each cached object whose flag
                    // must also be cleared.
                    for (numberObj in getAllNumbers()) {
                        ContactCache.findNumber(numberObj.fullNumber, numberObj.email)?.isSyncProfile = false
                    }

                }
            } catch (ex: Exception) {
                Logger.error(ContactNumberDaoLogTag.tag, ex.message)
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * The cache stores "" for a null version, while the database column receives null.
     */
    fun updateEngineVersion(engineVersion: String?, number: String, email: String?) {
        val numberObj = ContactCache.findNumber(number, email)
        numberObj?.engineVersion = engineVersion ?: ""
        val db = DatabaseHelper.getWritableDatabase(MainApplication.getMainContext())
        if (db != null) {
            val cv = ContentValues().apply {
                put("table_number_engine_version", engineVersion)
            }
            val whereClause: String
            val whereArgs: Array<String?>
            if (email != null && email != "") {
                whereClause =
                    "(display_email = ? OR display_number = ? OR e164number = ?)"
                whereArgs = arrayOf(email, number, number)
            } else {
                whereClause =
                    "(display_number = ? OR e164number = ?)"
                whereArgs = arrayOf(number, number)
            }
            db.update(
                "numbers",
                cv,
                whereClause,
                whereArgs
            )
        }
    }

    /**
     * Sets the flag in the cache and on every row whose email or either number column matches,
     * using the same matching as updateEngineVersion with an email.
     */
    fun markSyncProfile(number: String?, email: String?) {
        val numberObj = ContactCache.findNumber(number, email)
        numberObj?.isSyncProfile = true

        val db = DatabaseHelper.getWritableDatabase(MainApplication.getMainContext());
        if (db != null) {
            val cv = ContentValues().apply {
                put("is_syncProfile", 1)
            }
            db.update(
                "numbers",
                cv,
                "(display_email = ? OR display_number = ? OR e164number = ?)",
                arrayOf(email, number, number)
            )
        }
    }
}
