/*
 * Models one contact: its names, state flags, avatar location and the ContactNumber objects linked
 * to it. A contact is filled either field by field, from Jackson JSON, or from a database cursor
 * row whose comma-separated number ids are resolved through ContactCache. The number list is
 * changed only through the add/remove methods, which lock on the contact, and getContactNumbers
 * hands out a copy. The name getters fall back step by step from user-created names to first/last
 * names to data on the numbers. getName feeds the cached group letter, equals, hashCode and
 * compareTo.
 */
package com.zalrebex.zangi.core.model.contact

import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import android.text.TextUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.enums.ListItemType
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.messagetype.MediaType
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.util.LinkedList

/**
 * Log tag passed to Logger by the members below.
 */
private val TAG: String = Contact::class.java.simpleName

/**
 * The natural order comes from compareTo: first by name, then by shared numbers, then by
 * identifier.
 */
class Contact : Serializable, Comparable<Contact>, GalleryObject {
    var imageUri: Uri? = null

    @JsonIgnore
    var ppUriSuffix: String? = null

    var displayNumber: String? = null

    var isNumberSearch: Boolean = false

    var isDummy: Boolean = false

    var isFavorite: Boolean = false

    @JsonIgnore
    var isAddGroup: Boolean = false

    var isDeletedObject: Boolean = false

    var isSynced: Boolean = false

    var isInternal: Boolean = false

    var isDownloadedAvatarFromServer: Boolean = false

    /**
     * Read from the contact_field_status column and compared in both equals and hashCode; -1 until
     * set.
     */
    var status = -1

    var version = 1

    /**
     * Filled from the contact_id column, while id below holds the row's auto-increment key and
     * stays null for contacts not built from a cursor.
     */
    var contactId: Long = 0

    var id: Long? = null

    /**
     * For device contacts avatarUri parses this as the numeric contacts id. For internal contacts
     * it names the avatar folder. compareTo returns 0 at once when two identifiers match.
     */
    var identifire: String = ""
        set(value) {
            field = value
        }
    @JsonIgnore
    var modificationDate: Long? = 0
        set(value) {
            field = value
        }
    /**
     * The accessors turn null into "", so after firstName = null a read gives "" and the name
     * getters never see null here.
     */
    var firstName: String? = ""
        get() = field ?: ""
        set(value) {
            field = value ?: ""
        }
    var lastName: String? = ""
        get() = field ?: ""
        set(value) {
            field = value ?: ""
        }
    @JsonIgnore
    var userCreateFirstName: String? = ""
        get() = field ?: ""
        set(value) {
            field = value ?: ""
        }
    @JsonIgnore
    var userCreateLastName: String? = ""
        get() = field ?: ""
        set(value) {
            field = value ?: ""
        }

    /**
     * Worked out on the first read and then cached: the upper-cased first letter of getName, e.g.
     * "anna" gives "A", or "" when the name is empty. Later name changes don't alter it until the
     * field is set back to null.
     */
    var group: String? = null
        get() {
            if (field == null) {
                field = ""
                if (getName() != null && getName()!!.length > 0) {
                    field = getName()!!.substring(0, 1).uppercase()
                }
            }
            return field
        }

    /**
     * The JVM getter name keeps this list apart from getContactNumbers(), which returns a copy.
     */
    @get:JvmName("contactNumbersList")
    @set:JsonIgnore
    var contactNumbers = LinkedList<ContactNumber>()

    constructor() {
    }

    /**
     * Flag columns hold ints, and only 1 counts as true.
     */
    constructor(cursor: Cursor) {
        id = cursor.getLong(cursor.getColumnIndex("contact_field_auto_increment_id"))
        firstName = cursor.getString(cursor.getColumnIndex("contact_first_name"))
        lastName = cursor.getString(cursor.getColumnIndex("contact_last_name"))
        modificationDate = cursor.getLong(cursor.getColumnIndex("contact_modify_date"))
        version = cursor.getInt(cursor.getColumnIndex("contact_version"))
        status = cursor.getInt(cursor.getColumnIndex("contact_field_status"))
        isFavorite = cursor.getInt(cursor.getColumnIndex("contact_favorite")) == 1
        isDeletedObject = cursor.getInt(cursor.getColumnIndex("contact_isDeletedObject")) == 1
        isSynced = cursor.getInt(cursor.getColumnIndex("contact_synced")) == 1
        identifire = cursor.getString(cursor.getColumnIndex("contact_identifier"))
        contactId = cursor.getLong(cursor.getColumnIndex("contact_id"))
        isInternal = cursor.getInt(cursor.getColumnIndex("contact_internal")) == 1
        isDownloadedAvatarFromServer = cursor.getInt(cursor.getColumnIndex("contact_downloaded_Avatar_From_Server")) == 1
        // The convert call already adds each found number to this contact, and setContactNumbers
        // adds the same numbers again. Because adding removes first, each number ends up in the
        // list once.
        setContactNumbers(convertContactNumberIdsStringToContactNumberArray(cursor.getString(cursor.getColumnIndex("contact_number_ids")), this))
    }

    fun addContactNumberObject(contactNumber: ContactNumber?) {
        if (contactNumber == null) return
        // Removing before adding keeps each number at most once (by equals), and a re-added number
        // moves to the end of the list. The remove and the add run together under one lock.
        synchronized (this) {
            removeContactNumberObject(contactNumber)
            contactNumbers.add(contactNumber)
        }
    }

    /**
     * A null list is ignored. Each element takes the lock on its own, so duplicates inside the
     * list keep only their last position.
     */
    fun addContactNumbers(numbers: List<ContactNumber>?) {
        if (numbers == null) return
        for (contactNumber in numbers) {
            addContactNumberObject(contactNumber)
        }
    }

    /**
     * Doesn't read or change this object: it returns a new Contact parsed from the JSON, or null
     * after logging an IOException. Ignored properties keep their defaults.
     */
    fun deserialize(jsonString: String?): Contact? {
        val mapper = ObjectMapper()
        var newObj: Contact? = null
        try {
            newObj = mapper.readValue(jsonString, Contact::class.java) as Contact
        } catch (e: IOException) {
            Logger.errorWithThrowable(TAG, e.message, e)
        }

        return newObj
    }

    /**
     * identifire and id are not compared. The number lists must match element by element in the
     * same order, so the same numbers in another order make the contacts unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Contact) return false

        if (firstName == "Jordan" && other.firstName == "Jordan") {
            Logger.info("", "")
        }

        if (firstName != other.firstName) return false
        if (lastName != other.lastName) return false
        if (modificationDate != other.modificationDate) return false
        if (getName() != other.getName()) return false
        if (contactNumbers != other.contactNumbers) return false
        if (status != other.status) return false
        if (version != other.version) return false
        return true

    }

    /**
     * Internal contacts decode the PNG file at avatarUri. BitmapFactory gives null when that file
     * is missing or unreadable.
     */
    fun getAvatar(version: Int = 0): Bitmap? {
        var uri = avatarUri
        if (uri == null) return null
        // A device contact's avatarUri is its contacts content URI, not a file: its photo is read
        // through the resolver. A contact without a photo, or contacts the app may no longer read,
        // give null.
        if (!isInternal) return try {
            MainApplication.getMainContext().contentResolver.openInputStream(Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY))?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        return BitmapFactory.decodeFile(uri.path)
    }

    // A local address, not sent: under the test host Uri.getCanonicalUri (hidden on devices) returns the Uri itself, a cycle for the JSON writer.
    @get:JsonIgnore
    val avatarUri: Uri?
        get() {
            // Internal contacts point to "<identifire>/image.png" under the contactAvatar storage
            // path. Others get the contacts content URI for their numeric id. A non-numeric
            // identifire throws inside the try and ends as a logged null.
            try {
                if (isInternal) {
                    val storagePaths = StoragePaths.instance
                    val path = storagePaths.getPathByType("$identifire/image.png", MediaType.contactAvatar)
                    val file = File(path)
                    val result = Uri.fromFile(file)
                    if (result == null) return null
                    else return result
                } else {

                    return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, identifire.toLong())

                }
            } catch (e: Exception) {
                Logger.error(TAG, e.localizedMessage)
            }
            return null

        }

    @JsonIgnore
    fun getCompareName(): String {
        var name: String?
        if (!TextUtils.isEmpty(getUserCreatedFirstAndLastName())) {
            name = getUserCreatedFirstAndLastName()
        } else if (!firstName.isNullOrEmpty() && !lastName.isNullOrEmpty()) {
            name = firstName + " " + lastName
        } else if (!firstName.isNullOrEmpty()) {
            name = firstName
        } else if (!lastName.isNullOrEmpty()) {
            name = lastName
        } else {
            name = ""
            for (contactNumber in contactNumbers) {
                val email = contactNumber.email
                if (email != null && email.replace(" ".toRegex(), "").isNotEmpty()) {
                    return email
                }

            }
        }

        if (name.isNullOrEmpty()) {
            name = displayNumber
        }

        return name ?: ""
    }

    /**
     * Built from firstName/lastName only; user-created names play no part.
     */
    fun getContactDisplayName(): String {
        return makeDisplayName(firstName, lastName)
    }

    /**
     * When there is no first/last name, this uses the profile display name of the numbers in
     * fullNumber order. Next it tries the first sorted number's email, then "+" plus its
     * fullNumber. For example, "37499" gives "+37499", while an internal contact's internal number
     * is shown without the plus.
     */
    fun getContactName(): String {
        var name = getContactDisplayName()
        if (name != "") return name
        if (contactNumbers.size == 0) return name
        // A number without a fullNumber sorts as "". Sorting makes the chosen profile name and
        // fallback number independent of insertion order.
        val sortedArray = contactNumbers.sortedBy { it.fullNumber ?: "" }
        for (contactNumber in sortedArray) {
            if (contactNumber.profile != null) {
                name = contactNumber.profile!!.displayName
            }
            if (name != "") break
        }
        if (name == "") {
            // Never out of range, since an empty list returned at the size check above.
            val cn: ContactNumber? = sortedArray[0]
            if (cn != null) {
                if (cn.email != null && cn.email != "") name = cn.email ?: ""
                else if (cn.fullNumber != null && cn.fullNumber != "") {
                    val number = cn.fullNumber ?: ""
                    name = ("+" + number)
                    if (isInternal && ContactsSyncService.isInternalNumber(number)) {
                        name = number
                    }
                }
            }
        }
        return name
    }

    /**
     * Changes to the returned list leave this contact's numbers untouched.
     */
    fun getContactNumbers(): LinkedList<ContactNumber> {
        return LinkedList(contactNumbers)
    }

    @JsonIgnore
    fun getDisplayName(): String {
        var name: String? = if (firstName != null && firstName != "") (firstName + " " + lastName) else lastName
        if (name == null || name == "") {
            val p = contactNumbers
            if (p.size > 0) {
                val cn = p[0]
                val nickName = cn.nickName
                if (!nickName.isNullOrEmpty()) name = nickName
                else if (cn.email != null) name = cn.email
                else if (cn.fullNumber != null) name = "+" + cn.fullNumber
            }
        }
        if (name == null) name = getName()
        var res = ""
        if (name != null) res = name
        if (!TextUtils.isEmpty(getUserCreatedFirstAndLastName())) res = getUserCreatedFirstAndLastName()
        return res
    }

    @JsonIgnore
    fun getDisplayNameWithoutNumber(): String {
        var useName: String
        val trimedName = getUserCreatedFirstAndLastName().trim()
        if (!TextUtils.isEmpty(trimedName)) {
            useName = getUserCreatedFirstAndLastName()
        } else

            if (!firstName.orEmpty().replace(" ".toRegex(), "").isEmpty() && !lastName.orEmpty().replace(" ".toRegex(), "").isEmpty()) {
                useName = firstName + " " + lastName
            } else if (!firstName.orEmpty().replace(" ".toRegex(), "").isEmpty()) {
                useName = firstName!!
            } else if (!lastName.orEmpty().replace(" ".toRegex(), "").isEmpty()) {
                useName = lastName!!
            } else {
                useName = ""
                for (contactNumber in contactNumbers) {
                    var profileName = contactNumber.profile?.displayName
                    if (!profileName.isNullOrEmpty()) {
                        useName = profileName
                        break
                    } else {
                        val email = contactNumber.email
                        val nickName = contactNumber.nickName
                        if (!nickName.isNullOrEmpty()) {
                            useName = nickName
                            break
                        } else if (email != null && email.replace(" ".toRegex(), "").isNotEmpty()) {
                            if (AppConstants.showEmailAsName) {
                                useName = email
                                break
                            }
                        }
                    }
                }
            }

        return useName
    }

    fun getFirstContactNumber(): ContactNumber? {
        if (contactNumbers.size > 0) {
            return contactNumbers.first()
        }
        return null
    }

    /**
     * group, equals, hashCode and the name property all go through this alias.
     */
    fun getName(): String? {
        return getDisplayNameWithoutNumber()
    }

    // Property and setter forms of the members above, as Kotlin callers write them.
    @get:JvmName("name") val name: String? get() = getName()
    @get:JvmName("displayNameValue") val displayName: String get() = getDisplayName()
    @get:JvmName("firstContactNumber") val firstContactNumber: ContactNumber? get() = getFirstContactNumber()
    @get:JvmName("contactName") val contactName: String get() = getContactName()
    @get:JvmName("idNumbers") val idNumbers: MutableList<ContactNumber> get() = getIdNumbers()
    @get:JvmName("displayNameWithoutNumber") val displayNameWithoutNumber: String get() = getDisplayNameWithoutNumber()
    @get:JvmName("zangiContact") val isZangi: Boolean get() = isZangi()
    /**
     * Reads and writes the same flag as isSynced; addGroup does the same for isAddGroup.
     */
    var synced: Boolean
        @JvmName("synced") get() = isSynced
        @JvmName("synced") set(value) { isSynced = value }
    var addGroup: Boolean
        @JvmName("addGroup") get() = isAddGroup
        @JvmName("addGroup") set(value) { isAddGroup = value }
    /**
     * These JVM-named setters write the same backing flags as the properties above.
     */
    @JvmName("assignSynced") fun setSynced(synced: Boolean) { isSynced = synced }
    @JvmName("assignDeletedObject") fun setDeletedObject(deleted: Boolean) { isDeletedObject = deleted }
    @JvmName("assignAddGroup") fun setAddGroup(addGroup: Boolean) { isAddGroup = addGroup }

    @get:JsonIgnore
    override val type: ListItemType get() {
        return ListItemType.ZANGI_CONTACT
    }

    @JsonIgnore
    fun getIdNumbers(): MutableList<ContactNumber> {
        var tmp = mutableListOf<ContactNumber>()
        for (contactNumber in contactNumbers) {
            if (contactNumber.isIdNumber) tmp.add(contactNumber)
        }
        return tmp
    }

    @JsonIgnore
    fun getOnlyZangiNumbersList(): MutableList<ContactNumber> {
        var tmp = mutableListOf<ContactNumber>()

        for (zc in contactNumbers) {
            if (zc.isZangi === 1) {
                tmp.add(zc)
            }
        }

        return tmp
    }

    /**
     * Example: "Ann" and "Lee" give "Ann Lee", and only one of them gives that one. Unlike
     * getUserFirstNameAndLastName, parts made only of spaces count here.
     */
    fun getUserCreatedFirstAndLastName(): String {
        if (!userCreateFirstName.isNullOrEmpty() && !userCreateLastName.isNullOrEmpty()) {
            return userCreateFirstName + " " + userCreateLastName
        } else if (!userCreateFirstName.isNullOrEmpty()) {
            return userCreateFirstName as String
        } else if (!userCreateLastName.isNullOrEmpty()) {
            return userCreateLastName as String
        }
        return ""
    }

    @JsonIgnore
    fun getUserFirstNameAndLastName(): String {
        if (!firstName.orEmpty().replace(" ".toRegex(), "").isEmpty() && !lastName.orEmpty().replace(" ".toRegex(), "").isEmpty()) {
            return firstName + " " + lastName
        } else if (!firstName.orEmpty().replace(" ".toRegex(), "").isEmpty()) {
            return firstName!!
        } else if (!lastName.orEmpty().replace(" ".toRegex(), "").isEmpty()) {
            return lastName!!
        } else {
            return ""
        }
    }

    @JsonIgnore
    fun getUserName(): String {
        for (contactNumber in contactNumbers) {
            val email = contactNumber.email
            val nickName = contactNumber.nickName
            if (!nickName.isNullOrEmpty()) {
                return nickName
            } else if (email != null && email.replace(" ".toRegex(), "").isNotEmpty()) {
                if (AppConstants.showEmailAsName) {
                    return email
                }
            }
        }

        return ""
    }

    /**
     * Mixes the same fields that equals compares, so contacts that are equal also hash alike.
     */
    override fun hashCode(): Int {
        var result = getName().hashCode()
        result = 31 * result + firstName.hashCode()
        result = 31 * result + lastName.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + (modificationDate?.hashCode() ?: 0)
        result = 31 * result + contactNumbers.hashCode()
        return result
    }

    @JsonIgnore
    fun isAnyNotFavoriteNumber(): Boolean {
        for (cn in contactNumbers) {
            if (!cn.isFavorite) {
                return true
            }
        }
        return false
    }

    @JsonIgnore
    fun isMe(): Boolean {
        val engine = ZangiEngine.getInstance()
        val engNum = engine.getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)
        try {
            if (contactNumbers.size == 1) {
                return contactNumbers[0].fullNumber!!.contains(engNum)
            } else if (contactNumbers.size > 1) {
                var i = 0
                val s = contactNumbers.size
                while (i < s) {
                    if (contactNumbers[i].fullNumber != null) {
                        if (contactNumbers[i].fullNumber!!.contains(engNum)) {
                            return true
                        }
                    }
                    i++
                }
                return false
            }
            return false
        } catch (e: Exception) {
            try {
                return contactNumbers[0].number!!.contains(engNum)
            } catch (e1: Exception) {
                return false
            }
        }

    }

    @JsonIgnore
    fun isNumberExist(number: String?): Boolean {
        if (number != null && contactNumbers.size != 0) {
            for (tmpNumber in contactNumbers) {
                val numToFind = number.replace(" ".toRegex(), "").replace("-".toRegex(), "")
                val oneOfNumber = (if (tmpNumber.number != null) (tmpNumber.number)!!.replace(" ".toRegex(), "") else "")
                val e164NumberStr = (if (tmpNumber.getE164Number() != null) (tmpNumber.getE164Number())!!.replace(" ".toRegex(), "") else "e164NumberStr")
                if (numToFind == oneOfNumber.replace("-".toRegex(), "") || numToFind == e164NumberStr) {
                    return true
                }
            }
        }
        return false
    }

    @JsonIgnore
    fun isZangi(): Boolean {

        for (zc in contactNumbers) {
            if (zc.isZangi === 1) {
                return true
            }
        }
        return false
    }

    /**
     * Null counts as empty, but nothing is trimmed, so a name of one space still counts as
     * present.
     */
    fun makeDisplayName(fn: String?, ln: String?): String {
        val name1 = fn ?: ""
        val name2 = ln ?: ""
        if (name1 != "" && name2 != "") return (name1 + " " + name2)
        if (name1 != "" && name2 == "") return name1
        if (name1 == "" && name2 != "") return name2
        return ""
    }

    /**
     * Removes the first element equal to cn, under the same lock that addContactNumberObject uses.
     */
    fun removeContactNumberObject(cn: ContactNumber?) {
        if (cn == null) return
        synchronized (this) {
            contactNumbers.remove(cn)
        }
    }

    /**
     * Each removal takes the lock on its own, so the batch as a whole is not atomic.
     */
    fun removeContactNumbers(numbers: List<ContactNumber>?) {
        if (numbers == null) return
        for (contactNumber in numbers) {
            removeContactNumberObject(contactNumber)
        }
    }

    fun serialize(): String? {
        val mapper = ObjectMapper()
        var result: String? = null
        try {
            result = mapper.writeValueAsString(this)
        } catch (e: IOException) {
            Logger.errorWithThrowable(TAG, e.message, e)
        }

        return result
    }

    /**
     * Appends rather than replaces: numbers already held stay, and any that are passed again move
     * to the end.
     */
    fun setContactNumbers(contactNumbers: List<ContactNumber>?) {
        addContactNumbers(contactNumbers)
    }

    override fun compareTo(other: Contact): Int {
        // Names decide only when both are non-empty, compared case-insensitively. For example,
        // "anna" against "Bob" is negative.
        if (identifire == other.identifire) {
            return 0
        }
        var comparCount = 0
        if (getCompareName() != "" && other.getCompareName() != "") {
            comparCount = getCompareName().compareTo(other.getCompareName(), true)
        }
        if (comparCount != 0) {
            return comparCount
        }

        // With equal or missing names, sharing any number counts as the same contact, and
        // otherwise the identifiers decide the order.
        if (!other.contactNumbers.isEmpty()) {
            for (contactNumber in other.contactNumbers) {
                if (isNumberExist(contactNumber.getE164Number()) || isNumberExist(contactNumber.number)) {
                    return 0
                }
            }
            return identifire.compareTo(other.identifire)
        } else if (!contactNumbers.isEmpty() || !other.contactNumbers.isEmpty()) {
            return identifire.compareTo(other.identifire)
        } else {
            // Two contacts with the same or missing names and no numbers at all compare as equal.
            return 0
        }
    }

    companion object {

        /**
         * Parses a comma-separated id list, so "3,,5" gives ids 3 and 5, and a non-numeric segment
         * throws from valueOf. Ids missing from the cache are skipped. Each number found gets a
         * back-reference to contactObj and is added to it as well.
         */
        fun convertContactNumberIdsStringToContactNumberArray(contactNumberIds: String?, contactObj: Contact?): List<ContactNumber> {
            var contactNumbers: MutableList<ContactNumber> = ArrayList()
            if (contactNumberIds != null) {
                val idsArr = contactNumberIds.split(",")

                for (id in idsArr) {
                    if (id == "") continue
                    val numberId = java.lang.Long.valueOf(id)
                    val contactNumber = ContactCache.getContactNumberById(numberId)

                    if (contactNumber != null) {
                        contactNumber.addContactObject(contactObj)
                        contactNumbers.add(contactNumber)
                    }
                    contactObj?.addContactNumberObject(contactNumber)
                }
            }
            return contactNumbers
        }

        /**
         * Reverses the parsing above: ids 3, -1 and 5 give "3,5". A null or -1 id is logged and
         * skipped, and an empty list gives "".
         */
        fun convertContactNumbersToIdsString(contactNumberIdsArr: List<ContactNumber>): String {
            var result = ""
            for (obj in contactNumberIdsArr) {
                var number: Long? = obj.id
                if (number == null || number.toLong() == -1L) {
                    Logger.error(TAG, "found not legal contactNumber " + obj.fullNumber)
                    continue
                }
                if (result == "") {
                    result = number.toString()
                } else {
                    result += "," + number.toString()
                }
            }
            return result
        }
    }
}
