/*
 * Wraps one row of a contact list so rows can be sorted together. Each setter below sets
 * itemViewType and rewrites name, and compareTo orders wrappers by name alone. So the fixed prefix
 * each setter writes decides where a row lands, and the contact name and identifier decide the
 * order within it. The setters overwrite the same fields, so the last one called decides the row's
 * type and position. A wrapper can also hold child wrappers, which it counts and edits itself.
 */
package com.zalrebex.zangi.core.model.contact

import android.graphics.drawable.Drawable
import com.zalrebex.zangi.core.model.http.SearchWithNickNameRequestUserModel
import java.util.Locale

class ContactWrapper : Comparable<ContactWrapper> {
    /**
     * Child rows, changed only by addToContactWrappers and removeFromContactWrappers; the size
     * methods read it.
     */
    private var contactWrappers: ArrayList<ContactWrapper> = ArrayList()
    var imageDrawable: Drawable? = null
    var letterContactWrapper: ContactWrapper? = null
    var isInCall = false
    var realName: String = ""
    var identifier: String? = null
    var name: String = ""

    /**
     * Holds one of the companion constants; it is set only by the property setters, the divider
     * methods and mType.
     */
    var itemViewType: Int = 0
        private set

    // Function forms of the properties, as Kotlin callers write them.
    @JvmName("nameValue") fun getName(): String = name
    @JvmName("identifierValue") fun getIdentifier(): String? = identifier
    @JvmName("imageDrawableValue") fun getImageDrawable(): Drawable? = imageDrawable
    @JvmName("contactObjValue") fun getContactObj(): Contact? = contactObj
    @JvmName("assignContactObj") fun setContactObj(contact: Contact?) { contactObj = contact }
    @JvmName("assignNotFinded") fun setNotFinded(text: String) { notFinded = text }
    var notFinded: String = ""
        set(value) {
            // Every notFinded row gets the same fixed name, so two such rows compare as 0.
            field = value
            itemViewType = NO_FINDED_CONTACT
            name = "\ufffd"
        }

    var searchWithNickNameRequestUserModel: SearchWithNickNameRequestUserModel? = null
        set(value) {
            field = value
            itemViewType = SUB_LIST_SEARCH_RESULT
            name = "\ufffd"
        }

    var favoriteObj: Contact? = null
        set(value) {
            field = value
            itemViewType = FAVOR_TYPE
            // realName keeps only the first character of the compare name, uppercased in the
            // default locale, or a single space when that name is null or empty; "bob" gives "B".
            realName = if (value?.getCompareName() != null && value.getCompareName()!!.isNotEmpty()) {
                value.getCompareName()!!.substring(0, 1).uppercase(Locale.getDefault())
            } else {
                " "
            }
            // String.plus writes a null argument as the text "null". Unlike contactObj, the
            // compare name keeps its case here; for example, "Ann" and "42" give the prefix
            // followed by "Ann42".
            name = "\ufffd\ufffd".plus(value?.getCompareName()).plus(value?.identifire)
            // The value and its identifire must be non-null; otherwise !! throws after field,
            // itemViewType, realName and name are already updated.
            identifier = value?.identifire!!
        }

    var contactObj: Contact? = null
        set(value) {
            field = value
            itemViewType = CONTACT_TYPE
            realName = if (value?.getCompareName() != null && value.getCompareName()!!.isNotEmpty()) {
                value.getCompareName()!!.substring(0, 1).uppercase(Locale.getDefault())
            } else {
                " "
            }
            // The name is uppercased so contacts sort by letter. A section row for "B" has the
            // same prefix plus "B", which is shorter than the prefix plus "BOB…", so it sorts just
            // before those contacts.
            name = SID_DIVIDER_TYPE.plus(value?.getCompareName()?.uppercase(Locale.getDefault())).plus(value?.identifire)
            identifier = value?.identifire!!
        }

    var regProfile: Profile? = null
        set(value) {
            field = value
            itemViewType = PERSONAL_TYPE
            name = REGISTRED_PROFILE_TYPE
        }

    /**
     * Internal alias that reads and writes itemViewType directly, without touching name.
     */
    internal var mType: Int
        get() = itemViewType
        set(type) {
            itemViewType = type
        }

    constructor() {}

    fun addToContactWrappers(wrapper: ContactWrapper) {
        contactWrappers.add(wrapper)
    }

    fun getContactWrapperSize(): Int {
        return contactWrappers.size
    }

    fun getInternalContactWrappersSize(): Int {
        var size = 0
        for (cw in contactWrappers) {
            // Children without a contactObj are skipped, not counted.
            if (cw.contactObj != null && cw.contactObj!!.isZangi())
                size++
        }
        return size
    }

    fun removeFromContactWrappers(wrapper: ContactWrapper) {
        contactWrappers.remove(wrapper)
    }

    fun setFavoriteDivider() {
        itemViewType = HEADER_FAVORITE_TYPE
        name = FAVOR_DIVIDER_TYPE
    }

    fun setRegProfileDivider() {
        itemViewType = HEADER_PERSONAL_TYPE
        name = REGISTRED_PROFILE_DIVIDER_TYPE
    }

    fun setSectionType(letter: String) {
        itemViewType = SECTION_TYPE
        // Because the prefix matches the one contactObj uses, section headers interleave with
        // contact rows by letter.
        name = SID_DIVIDER_TYPE.plus(letter)
        realName = letter
    }

    fun setSubListCreateChannelType() {
        itemViewType = SUB_LIST_CREATE_CHANNEL_TYPE
        name = CREATE_CHANNEL_DIVIDER_TYPE
    }

    fun setSubListCreateDescriptionType() {
        itemViewType = SUB_LIST_DESCRIPTION_TYPE
        name = DESCRIPTION_DIVIDER_TYPE
    }

    fun setSubListCreateGroup() {
        itemViewType = SUB_LIST_CREATE_GROUP_TYPE
        name = CREATE_GROUP_DIVIDER_TYPE
    }

    fun setSubListCreateGroupType() {
        itemViewType = SUB_LIST_CREATE_GROUP
        name = CREATE_GROUP_TYPE
    }

    fun setSubListFavorite() {
        itemViewType = SUB_LIST_ADD_FAVORITE_TYPE
        name = FAVORITE_DIVIDER_TYPE
    }

    fun setSubListInvite() {
        itemViewType = SUB_LIST_INVITE_TYPE
        name = INVITE_DIVIDER_TYPE
    }

    fun setSubListPersonal() {
        itemViewType = PERSONAL_TYPE
        name = PERSONAL_DIVIDER_TYPE
    }

    override fun compareTo(other: ContactWrapper): Int {
        // Plain lexicographic String comparison: the leading prefix characters are compared before
        // any contact text.
        return name.compareTo(other.name)
    }

    enum class TYPE {
        FAVORITENUMBER,
        ZANGICONTACT
    }

    companion object {

        // Prefixes of name, which sets the order used by compareTo
        private const val SID_DIVIDER_TYPE = "\ufffd\ufffd\ufffd\ufffd"
        private const val FAVOR_DIVIDER_TYPE = "\ufffdE"

        /**
         * View type numbers; setSubListPersonal and regProfile both produce PERSONAL_TYPE (10) but
         * write different names.
         */
        const val HEADER_FAVORITE_TYPE = 6
        const val CONTACT_TYPE = 0
        const val FAVOR_TYPE = 1
        const val SECTION_TYPE = 2
        const val NO_FINDED_CONTACT = 5

        const val SUB_LIST_CREATE_GROUP_TYPE = 11
        const val SUB_LIST_CREATE_GROUP = 14
        const val SUB_LIST_CREATE_CHANNEL_TYPE = 12
        const val SUB_LIST_INVITE_TYPE = 7
        const val SUB_LIST_ADD_FAVORITE_TYPE = 8
        const val SUB_LIST_SEARCH_RESULT = 13
        const val SUB_LIST_DESCRIPTION_TYPE = 15

        const val PERSONAL_TYPE = 10

        private const val REGISTRED_PROFILE_TYPE = "\ufffdD"
        const val HEADER_PERSONAL_TYPE = 9
        private const val REGISTRED_PROFILE_DIVIDER_TYPE = "\ufffdA"

        private const val CREATE_GROUP_TYPE = "\ufffd\ufffd\ufffdA"
        private const val CREATE_CHANNEL_DIVIDER_TYPE = "\ufffdB"
        private const val CREATE_GROUP_DIVIDER_TYPE = "\ufffdD"
        private const val INVITE_DIVIDER_TYPE = "\ufffdC"
        private const val FAVORITE_DIVIDER_TYPE = "\ufffd\ufffd\ufffdA"
        private const val PERSONAL_DIVIDER_TYPE = "\ufffdB"

        private const val DESCRIPTION_DIVIDER_TYPE = "\ufffdC"
    }
}
