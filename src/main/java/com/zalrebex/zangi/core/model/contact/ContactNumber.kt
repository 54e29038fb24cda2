/*
 * Holds one phone number or email that several contacts can share. It can be built from a database
 * cursor, from a Parcel, or empty. Linked contacts cross a Parcel only as a comma-joined string of
 * identifire values, and the engine's contact service resolves them again on read. Ids it cannot
 * find are dropped. equals and compareTo match on fullNumber, then number, then email, while
 * hashCode uses only id.
 */
package com.zalrebex.zangi.core.model.contact

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.ListItemType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.useractivity.LastActivity
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.core.utils.ContactUtils
import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.Serializable
import java.util.HashSet
import java.util.LinkedList

open class ContactNumber : Parcelable, Serializable, Comparable<ContactNumber>, GalleryObject {
    var id: Long? = null
    var number: String? = ""
        get() {
            // Zangi numbers and empty display numbers are derived from fullNumber when it is set
            if (field != "" && field != null && isZangi != 1 || fullNumber == "" || fullNumber == null) {
                // The stored value is kept when it is non-empty and the entry is not Zangi, or
                // when there is no fullNumber; a stored lone "+" is cleared as it is read.
                if (field == "+")
                    field = ""
                return field
            }
            // Internal numbers are tested on the stored display value. For example, with isZangi
            // 1, fullNumber "37455123456" and a non-internal display, the result is
            // "+37455123456".
            return if (isZangi == 1 && ContactsSyncService.isInternalNumber(field)) fullNumber.toString() else "+" + fullNumber
        }

    var fullNumber: String? = ""
        set(value) {
            // Only a value that starts with "+" is changed, and then every "+" in it is removed,
            // so "+37455123456" is stored as "37455123456".
            field = if (value != null && value.startsWith("+")) value.replace("+", "") else value
        }

    val validatedNumbers = arrayOf("87", "10")

    var label: String? = "mobile"
    var email: String? = null
        set(value) {
            // Every assignment goes through this setter, so the email matches in equals and
            // compareTo ignore the case of the input.
            field = value?.lowercase()
        }
    var engineVersion = ""

    var conversations = HashSet<Conversation>()
    var profile: Profile? = null
    private var contactList = LinkedList<Contact>()
    /**
     * The getter returns a new list, so changes to it do not reach contactList. Use the add and
     * remove methods instead. Left out of JSON: each contact holds this number again.
     */
    @get:JsonIgnore
    var contacts: LinkedList<Contact>
        get() = LinkedList(contactList)
        set(value) {
            // This takes the same lock as the add and remove methods. It keeps the passed list
            // itself, while the getter hands out a copy.
            synchronized(this) {
                this.contactList = value
            }
        }

    var isZangi = 0
    var isFavorite = false
    var isSyncProfile = false
    var isIdNumber = false
    var nickName: String? = null

    @JsonIgnore
    @Transient
    var onlineStatus: String? = null
    @JsonIgnore
    @Transient
    var userLastActivity: LastActivity? = null

    companion object {
        /**
         * Identifiers are joined in list order, so contacts "a" and "b" give "a,b", and an empty
         * list gives "".
         */
        fun convertContactsToExtIdsString(contacts: List<Contact>): String {
            var extIdsString = ""
            for (i in contacts.indices) {
                val contact = contacts[i]
                if (extIdsString == "") {
                    extIdsString = contact.identifire
                } else {
                    extIdsString += ',' + contact.identifire
                }
            }
            return extIdsString
        }

        /**
         * Null gives an empty list. Each id is looked up through the engine's contact service, so
         * the engine must be ready, and ids with no contact are skipped.
         */
        fun convertExtIdsStringToContactArray(extIdsString: String?): LinkedList<Contact> {
            val result = LinkedList<Contact>()
            if (extIdsString != null) {
                val arrayExtIds = extIdsString.split(",")
                for (i in arrayExtIds.indices) {
                    val extId = arrayExtIds[i]
                    val contact = ZangiEngine.getInstance().getContactService().getContactByIdentifire(extId)
                    if (contact != null) {
                        result.add(contact)
                    }
                }
            }
            return result
        }

        @JsonIgnore
        fun getNumberName(number: String, display: String?): String? {
            // A non-empty display wins over any lookup.
            if (!TextUtils.isEmpty(display)) {
                return display
            }
            var name: String? = null
            var contact: Contact? = null
            contact = ContactUtils.findContact(number, display)
            if (contact != null) {
                val displayName = contact.getDisplayNameWithoutNumber()
                // The contact's name is the display name and the last name joined by a space, or
                // the last name alone when there is no display name.
                name = if (displayName != null && displayName != "") {
                    displayName + " " + contact.lastName
                } else {
                    contact.lastName
                }
            }
            if (name == null || name == "") {
                val profie: Profile? = ZangiEngine.getInstance().getProfileService().getProfile(number)
                if (profie != null) {
                    name = profie.displayName
                }
            }

            // display is always empty here because of the early return, so an unresolved number
            // falls back to "+number".
            return if (name == null || name == "") if (display == null || display == "") "+$number" else display else name
        }
    }

    constructor() {}

    constructor(parcel: Parcel) {
        readFromParcel(parcel)
    }

    constructor(cursor: Cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex("number_field_id"))
        this.number = cursor.getString(cursor.getColumnIndex("display_number"))
        this.email = cursor.getString(cursor.getColumnIndex("display_email"))
        // A null column becomes "", so the number getter then returns the stored display value
        // unchanged.
        this.fullNumber = cursor.getString(cursor.getColumnIndex("e164number")) ?: ""
        this.label = cursor.getString(cursor.getColumnIndex("label"))

        val extIds = cursor.getString(cursor.getColumnIndex("contact_ids"))
        // Contacts are resolved during construction, so the engine's contact service must be
        // available before rows are read.
        this.contacts = ContactNumber.convertExtIdsStringToContactArray(extIds)

        this.isZangi = cursor.getInt(cursor.getColumnIndex("is_zangi"))
        // Only the value 1 maps to true; any other integer gives false.
        this.isFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1
        this.isSyncProfile = cursor.getInt(cursor.getColumnIndex("is_syncProfile")) == 1

        this.engineVersion = cursor.getString(cursor.getColumnIndex("table_number_engine_version")) ?: ""
        this.isIdNumber = cursor.getInt(cursor.getColumnIndex("table_number_id_number")) == 1
        this.nickName = cursor.getString(cursor.getColumnIndex("contact_nickname"))
    }

    private fun readFromParcel(`in`: Parcel?) {
        // Values must be read in exactly the order writeToParcel writes them, so a new field has
        // to be added to both methods at the same position. The leading boolean says whether an id
        // follows.
        id = if (`in`!!.readBoolean()) `in`.readLong() else null
        number = `in`.readString() ?: ""
        fullNumber = `in`.readString() ?: ""
        email = `in`.readString()
        // A null label falls back to the same "mobile" default as a new object.
        label = `in`.readString() ?: "mobile"
        isFavorite = `in`.readBoolean()
        isZangi = `in`.readInt()
        isSyncProfile = `in`.readBoolean()
        val extIds = `in`.readString()
        contacts = ContactNumber.convertExtIdsStringToContactArray(extIds)
        engineVersion = `in`.readString() ?: ""
        nickName = `in`.readString()
    }

    @JsonIgnore
    fun addConversation(conversation: Conversation) {
        conversations.add(conversation)
    }

    @JsonIgnore
    fun clearContacts() {
        contactList.clear()
    }

    /**
     * A match means the other object's value contains this one, not that the two are equal. For
     * example, fullNumber "55123456" matches another fullNumber "37455123456", but the call made
     * the other way round does not match.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ContactNumber) {
            if (!TextUtils.isEmpty(other.fullNumber) && !TextUtils.isEmpty(fullNumber)) {
                if (other.fullNumber!!.contains(fullNumber!!)) {
                    return true
                }
            }
            if (!TextUtils.isEmpty(other.number) && !TextUtils.isEmpty(number)) {
                // Both sides use the number getter, so derived "+"-prefixed values are compared.
                if (other.number!!.contains(number!!)) {
                    return true
                }
            }
            if (!TextUtils.isEmpty(other.email) && !TextUtils.isEmpty(email)) {
                if (other.email!!.contains(email!!)) {
                    return true
                }
            }
        }
        return false
    }

    @JsonIgnore
    fun getE164Number(): String? {
        return fullNumber
    }

    @JsonIgnore
    fun getFirstContact(): Contact? {
       // Returns null when no contact is linked.
       return  contactList?.firstOrNull()
    }

    // Property and function forms of the members above, as Kotlin callers write them.
    @get:JvmName("firstContact") val firstContact: Contact? get() = getFirstContact()
    /**
     * The JvmName annotations give each accessor and function its own JVM name. Without them,
     * pairs such as the e164Number getter and getE164Number() would compile to the same signature.
     */
    @get:JvmName("e164Number") val e164Number: String? get() = getE164Number()
    var zangi: Int
        @JvmName("zangi") get() = isZangi
        @JvmName("zangi") set(value) { isZangi = value }
    var idNumber: Boolean
        @JvmName("idNumber") get() = isIdNumber
        @JvmName("idNumber") set(value) { isIdNumber = value }
    @JvmName("zangiValue") fun isZangi(): Int = isZangi
    @JvmName("assignZangi") fun setZangi(zangi: Int) { isZangi = zangi }
    /**
     * Returns the copy made by the contacts getter, so edits to it do not change the links.
     */
    @JvmName("contactsCopy") fun getContacts(): LinkedList<Contact> = contacts
    @JvmName("assignProfile") fun setProfile(profile: Profile?) { this.profile = profile }
    @JvmName("nickNameValue") fun getNickName(): String? = nickName
    @JvmName("assignEmail") fun setEmail(email: String?) { this.email = email }


    @JsonIgnore
    fun getKey(): String? {
        // Returns the email when one is set, otherwise fullNumber without its "+".
        return if (email == null || email == "")fullNumber else email
    }

    @get:JsonIgnore
    val isHaveEmail: Boolean get() {
        return !TextUtils.isEmpty(email)
    }

    @get:JsonIgnore
    override val type: ListItemType get() {
        return ListItemType.ZANGI_NUMBER
    }

    override fun hashCode(): Int {
        // id 5 gives 205 and a null id gives 199; a Long id is cut down to an Int.
        return 200 + if(id == null) -1 else id!!.toInt()
    }

    @JsonIgnore
    fun removeContact(contact: Contact) {
        // The loop breaks right after the removal. Going on iterating a LinkedList after changing
        // it would throw ConcurrentModificationException.
        synchronized(this) {
            for (cnt in contactList) {
                if (cnt.identifire == contact.identifire) {
                    contactList.remove(cnt)
                    break
                }
            }
        }
    }

    fun addContactObject(contact: Contact?) {
        // A null argument is ignored, and a contact whose identifire is already present is not
        // added again.
        if (contact == null) return
        synchronized(this) {
            var isAdd = true
            for (cnt in contactList) {
                if (cnt.identifire == contact.identifire) {
                    isAdd = false
                    break
                }
            }
            if (isAdd) {
                contactList.add(contact)
            }
        }
    }

    fun removeContactObject(contact: Contact?) {
        if (contact == null) return
        synchronized(this) {
            for (cnt in contactList) {
                if (cnt.identifire == contact.identifire) {
                    contactList.remove(cnt)
                    break
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeBoolean(id != null)
        if (id != null) {
            dest.writeLong(id!!)
        }
        dest.writeString(number)
        dest.writeString(fullNumber)
        dest.writeString(email)
        dest.writeString(label)
        dest.writeBoolean(isFavorite)
        dest.writeInt(isZangi)
        dest.writeBoolean(isSyncProfile)

        // Only identifiers are written; the reading side finds the Contact objects again through
        // the contact service.
        val extIds = ContactNumber.convertContactsToExtIdsString(contactList)
        dest.writeString(extIds)
        dest.writeString(engineVersion)
        dest.writeString(nickName)
    }

    /**
     * Returns 0 when fullNumber, number or email are exactly equal and non-empty on both sides,
     * and 1 otherwise, whichever object the call is made on.
     */
    override fun compareTo(other: ContactNumber): Int {
        if (!TextUtils.isEmpty(other.fullNumber) && !TextUtils.isEmpty(fullNumber)) {
            if (other.fullNumber == fullNumber) {
                return 0
            }
        }
        if (!TextUtils.isEmpty(other.number) && !TextUtils.isEmpty(number)) {
            if (other.number == number) {
                return 0
            }
        }
        if (!TextUtils.isEmpty(other.email) && !TextUtils.isEmpty(email)) {
            if (other.email == email) {
                return 0
            }
        }
        return 1
    }
}
