/*
 * Holds one chat's state, either a one-to-one chat keyed by a number JID or a group or channel
 * when zangiGroup is set, and derives display text, member roles and permission states from it. An
 * instance is built empty and then filled by one of the createSingleChat methods, which normalize
 * the number, set conversationJid and mark isComplete. It can also be built from a database cursor
 * row, which builds a ZangiGroup from the same row when the group id is positive and may load the
 * pinned message. Group getters fall back to fixed defaults when zangiGroup is null.
 * contactNumber, name and displayNumber query the storage service on every read. The set of
 * deleted group ids is read from shared preferences and later checked by isKicked.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor
import android.text.TextUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.zangi.core.enums.ListItemType
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.UserAccount
import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.Serializable
import java.util.Date
import java.util.LinkedList

/**
 * Ordering comes from compareTo, which looks only at lastMessageId. GalleryObject is met by the
 * type override, which always returns CHAT_CONTACTS.
 */
class Conversation : Serializable, Comparable<Conversation>, GalleryObject {
    @JsonIgnore
    @get:JsonIgnore
    @set:JsonIgnore
    @Transient
    var lastMessageSpanable: CharSequence? = null

    var viewCountMap: HashMap<String?, Int>? = null

    var zangiMessages: ZangiMessage? = null

    var isNew: Boolean = false

    var conversationJid: String = ""

    var isChannel: Boolean? = false

    var isChannelButtonClicked: Boolean? = false

    var pinnedMessageId: Long = -1

    /**
     * Computed from the group's channel on every read; the backing field and any value assigned
     * are never read, so this is false whenever there is no group or channel.
     */
    var isSensitiveChannel: Boolean = false
        get() = zangiGroup?.channel?.isSensitiveContent == 1

    /**
     * Like isSensitiveChannel, this is true only when the channel flag equals 1.
     */
    var isVerifiedChannel: Boolean = false
        get() = zangiGroup?.channel?.isVerified == 1

    var zangiGroup: ZangiGroup? = null

    /**
     * Filled only by the two addMember overloads, keyed either by the caller's key or by the
     * contact's display number plus a fixed suffix.
     */
    private val members: HashMap<String?, Contact?> = HashMap<String?, Contact?>()
    /**
     * Lazily derived: when the field is null or empty, it is set from conversationJid with the
     * server domain stripped and then cached, so a later change to conversationJid is not seen
     * here while the field is non-empty.
     */
    var e164number: String? = null
        get() {
            if (field == null || field!!.isEmpty()) {
                field = AppUtils.stripServerDomain(this.conversationJid)
            }
            return field
        }

    var displayDate: Date = Date()

    var isComplete: Boolean = false

    /**
     * True exactly when zangiGroup is non-null; the backing field written through the group
     * property is never read by this getter.
     */
    var isGroup: Boolean = false
        get() = this.zangiGroup != null

    var isGroupCall: Boolean = false

    var isSystemMessage: Boolean = false

    /**
     * Written only through the isOutgoingSMS setter, which always passes a non-null Boolean, so
     * the non-null assertion in its getter holds.
     */
    private var outgoingSMS: Boolean? = false
    /**
     * Null when the preference key is absent, and isKicked then treats no group as deleted.
     */
    private var deletedGroupSet: MutableSet<String?>? = null

    var conversationFildId: Long = 0

    var displayName: String? = null

    var backgroundPath: String? = null

    var lastMessageId: Long? = null

    var replyMessageId: Long? = null

    var editMessageId: Long? = null

    var lastUpdateDate: Long = 0

    var groupId: Long? = null

    var displayEmail: String? = null

    var pinnedDate: Long = 0

    var lastMessage: String? = null
    /**
     * Null, the literal text "null" and the empty string all become ""; any other value is trimmed
     * of characters at or below ' '. For example, "  hi \n" becomes "hi".
     */
    open var incompleteText: String? = null
        set(value) {
            if (value == null || value == "null" || value.length <= 0) field = ""
            else {
                // Strips leading and trailing characters up to ' ' (same as String.trim)
                var st = 0
                var len = value.length - 1
                var startFound = false

                // The first phase moves st right past leading blanks, and the second moves len
                // left past trailing ones. For "   ", st reaches 3 while len stays 2, the loop
                // ends, and subSequence(3, 3) gives "".
                while (st <= len) {
                    val checkLeft = if (startFound) len else st
                    val checkStop = value[checkLeft] <= ' '
                    if (startFound) {
                        if (!checkStop) break
                        len--
                    } else {
                        if (checkStop) st++
                        else startFound = true
                    }
                }
                // len is inclusive, so the exclusive end is len + 1.
                field = value.subSequence(st, len + 1).toString()
            }
        }

    var isPinned: Boolean = false

    var isFromServer: Boolean = false

    var unreadMsgCount: Int = 0

    var currentMute: MuteItem? = null

    var pinnedMessage: ZangiMessage? = null

    constructor() {
        // Only this constructor and the cursor constructor's group branch load the deleted-group
        // set.
        deletedGroupSet =
            MainApplication.getMainContext().getSharedPreferences("DELETED_GROUP", 0)
                .getStringSet("DELETED_GROUP_SET", null)
    }

    /**
     * Adds the state to the group's set. When updateDb is true, it hands the group to the storage
     * service's isGroupActive even if zangiGroup is null, unlike removeGroupState, which returns
     * early.
     */
    fun changeGroupState(state: ZangiGroup.GroupState, updateDb: Boolean) {
        zangiGroup?.addToStateSet(state)
        if (updateDb) {
            val conversation = zangiGroup
            val dao = ZangiEngine.getInstance().getStorageService()
            dao.isGroupActive(conversation)
        }
    }

    val conversationId: String
        get() = this.conversationJid

    /**
     * Outgoing SMS chats get or create a plain number record; all other chats resolve a Zangi
     * number. Both are keyed by conversationId and displayEmail.
     */
    fun createContactNumberForConversationIfNeeded(): ContactNumber {
        if (isOutgoingSMS) {
            return ContactNumberDao.getOrCreateNumber(this.conversationId, this.displayEmail)
        } else {
            return ContactNumberDao.resolveZangiNumber(this.conversationId, this.displayEmail)
        }
    }

    /**
     * Replace removes every '+', not only a leading one: "+37455" becomes "37455". The result
     * becomes both e164number and conversationJid.
     */
    fun createSingleChat(incomingE164number: String) {
        e164number = if (incomingE164number.startsWith("+"))
            incomingE164number.replace("+", "")
        else
            incomingE164number
        conversationJid = e164number!!

        var contactNumber: ContactNumber? =
            ZangiEngine.getInstance().getStorageService().findContactNumber(conversationJid)
        // When storage has no record for the JID, a record is created, and the profile found for
        // the JID is attached, or a new empty Profile if none is found.
        if (contactNumber == null) {
            contactNumber = createContactNumberForConversationIfNeeded()
            contactNumber.profile =
                ZangiEngine.getInstance().getProfileService().findProfile(conversationJid) ?: Profile()
        }
        // The conversation is registered on the number in both branches before it is marked
        // complete.
        contactNumber.addConversation(this)
        this.isComplete = true
    }

    /**
     * The loop does not break, so when several contact numbers match and have an email, the last
     * match sets displayEmail. With no match, displayEmail keeps its earlier value.
     */
    fun createSingleChatWithContact(contact: Contact, incomingE164number: String) {
        e164number = if (incomingE164number.startsWith("+"))
            incomingE164number.replace("+", "")
        else
            incomingE164number
        val contactNumbers: LinkedList<ContactNumber>? = contact.getContactNumbers()
        if (contactNumbers != null && !contactNumbers.isEmpty()) {
            for (temp in contactNumbers) {
                // A number matches if either its short number or its full number equals the
                // normalized e164number.
                if (((temp!!.number != null && temp.number == e164number) ||
                            (temp.fullNumber != null && temp.fullNumber == e164number))
                    && !TextUtils.isEmpty(temp.email)
                ) {
                    displayEmail = temp.email
                }
            }
        }
        conversationJid = if (e164number != null) e164number!! else ""
        this.isComplete = true
    }

    /**
     * Same matching rule as createSingleChatWithContact, applied to one number record, and no
     * storage lookup is made.
     */
    fun createSingleChatWithContactNumber(contactNumber: ContactNumber, incomingE164number: String) {
        e164number = if (incomingE164number.startsWith("+"))
            incomingE164number.replace("+", "")
        else
            incomingE164number

        if (((contactNumber.number != null && contactNumber.number == e164number) ||
                    (contactNumber.fullNumber != null && contactNumber.fullNumber == e164number))
            && !TextUtils.isEmpty(contactNumber.email)
        ) {
            displayEmail = contactNumber.email
        }

        conversationJid = if (e164number != null) e164number!! else ""
        this.isComplete = true
    }

    /**
     * Without a group configuration the state is ONLY_ADMINS. When everyone is admin, it is
     * ALL_MEMBERS. Otherwise it is the configured addMember value, defaulting to ONLY_ADMINS.
     */
    val addMemberState: MemberConfigeState get() {
        val config = zangiGroup?.configuration ?: return MemberConfigeState.ONLY_ADMINS
        return when {
            config.adminState === AdminState.ALL_ADMIN -> MemberConfigeState.ALL_MEMBERS
            else -> config.addMember ?: MemberConfigeState.ONLY_ADMINS
        }
    }

    /**
     * Both a missing configuration and a missing adminState resolve to ALL_ADMIN.
     */
    val adminState: AdminState get() {
        val config = zangiGroup?.configuration ?: return AdminState.ALL_ADMIN
        return config.adminState ?: AdminState.ALL_ADMIN
    }

    /**
     * Adds one to the number of ADMIN-role members; for example, two admins give 3, and with no
     * group the result is 1.
     */
    val adminsCount: Int
        get() {
            val members = zangiGroup?.actualMembers ?: return 1
            var count = 0
            for (member in members) {
                if (member.memberType == MemberRole.ADMIN) {
                    count++
                }
            }
            return count + 1
        }

    /**
     * Looked up in storage on each read by conversationId and displayEmail, and excluded from
     * Jackson output.
     */
    @get:JsonIgnore
    val contactNumber: ContactNumber? get() =
        ZangiEngine.getInstance().getStorageService().getContactNumber(this.conversationId, this.displayEmail)

    fun getConversationGroupName(): String? = zangiGroup?.filedName

    /**
     * A deleted group returns deletedText. A channel returns its subscriber count with a string
     * chosen for 1, 2 or any other count, so 0 takes the last branch. Any other conversation
     * returns the actual member count followed by additionalText.
     */
    fun getConversationMembersString(
        additionalText: String,
        deletedText: String
    ): String {
        if (isDeletedGroup) return deletedText

        if (isChannel == true) {
            val count = zangiGroup?.channel?.membersCount ?: 0
            return when (count) {
                1 -> "$count ${MainApplication.getMainContext().getString(R.string.subscriber)}"
                2 -> "$count ${MainApplication.getMainContext().getString(R.string.subscriber_two)}"
                else -> "$count ${MainApplication.getMainContext().getString(R.string.more_subscribers_text)}"
            }
        }

        return "${zangiGroup?.actualMembers?.size} $additionalText"
    }

    /**
     * Defaults to true when the group or the contact number gives no value.
     */
    val conversationSyncProfile: Boolean
        get() = if (this.isGroup) {
            this.zangiGroup?.isSyncProfile ?: true
        } else {
            val contactNumber = this.contactNumber
            contactNumber?.isSyncProfile ?: true
        }

    /**
     * Returns "" without a contact number. In email mode, a non-empty email wins. Internal Zangi
     * numbers are shown as they are, and every other full number is prefixed with "+", so 37455
     * becomes "+37455".
     */
    val displayNumber: String get() {
        val contactNumber = this.contactNumber ?: return ""
        val email = contactNumber.email
        if (email != null && email != "" && AppConstants.isEmailModeEnabled) return email
        if (contactNumber.isZangi == 1) {
            if (ContactsSyncService.isInternalNumber(contactNumber.fullNumber)) {
                return contactNumber.fullNumber.toString()
            }
        }
        return "+" + contactNumber.fullNumber
    }

    /**
     * Unlike addMemberState, the all-admin case maps to ONLY_ADMINS here; otherwise the configured
     * editName value applies.
     */
    val editNameState: MemberConfigeState get() {
        val config = zangiGroup?.configuration ?: return MemberConfigeState.ONLY_ADMINS
        return when {
            config.adminState === AdminState.ALL_ADMIN -> MemberConfigeState.ONLY_ADMINS
            else -> config.editName ?: MemberConfigeState.ONLY_ADMINS
        }
    }

    /**
     * Same rule as editNameState, using the configured editPhoto value.
     */
    val editPhotoState: MemberConfigeState get() {
        val config = zangiGroup?.configuration ?: return MemberConfigeState.ONLY_ADMINS
        return when {
            config.adminState === AdminState.ALL_ADMIN -> MemberConfigeState.ONLY_ADMINS
            else -> config.editPhoto ?: MemberConfigeState.ONLY_ADMINS
        }
    }

    val me: ChatMember? get() = zangiGroup?.me

    /**
     * A null number or no group gives OWNER. An empty member list or a number not found gives
     * DELETED. Otherwise the matching member's role is returned.
     */
    fun getMemberType(number: String?): MemberRole {
        if (number == null) return MemberRole.OWNER
        val conversation = zangiGroup ?: return MemberRole.OWNER
        val members = conversation.actualMembers
        if (members != null && members.isEmpty()) {
            return MemberRole.DELETED
        }

        for (member in conversation.actualMembers) {
            if (member.number == number) return member.memberType
        }
        return MemberRole.DELETED
    }

    /**
     * Returns the group's actualMembers, or a new empty list when there is no group.
     */
    fun getMembers(): List<ChatMember> {
        val zangiGroup = this.zangiGroup
        if (zangiGroup != null) {
            return zangiGroup.actualMembers
        }
        return ArrayList()
    }

    val membersCount: Int
        get() = this.zangiGroup?.actualMembers?.size ?: 0

    /**
     * Finds the entry whose number equals the signed-in username; no group or no match gives
     * DELETED.
     */
    fun getMyState(): MemberRole {
        val zangiGroup = this.zangiGroup ?: return MemberRole.DELETED
        val mList = zangiGroup.actualMembers
        if (mList != null) {
            for (chatMember in mList) {
                if (chatMember.number == UserAccount.getUsername()) return chatMember.memberType
            }
        }
        return MemberRole.DELETED
    }

    /**
     * Names are resolved in this order: system message, then channel or group name with a fixed
     * fallback, then the personal name. After that come the first contact's name, the profile
     * display name and the nickname. Last, ProfileService builds a name from the profile and the
     * email or display number.
     */
    val name: String
        get() {
            if (isSystemMessage) return "Messenger"
            if (this.isGroup) {
                return if (isChannel == true) {
                    zangiGroup?.channel?.channelName ?: "CHANNEL"
                } else {
                    zangiGroup?.name ?: "Group"
                }
            }
            if (this.isPersonal) return this.personalContactName
            val c = contactNumber?.getFirstContact()
            var name = if ((c?.getName()) != null && c.getName() != "") c.getName() else ""
            if (name!!.isEmpty()) {
                name = contactNumber?.profile?.displayName ?: ""
            }
            if (name!!.isEmpty()) {
                name = contactNumber?.nickName ?: ""
            }
            if (name != "") {
                return name!!
            }
            val number = if (!TextUtils.isEmpty(displayEmail) && AppConstants.isEmailModeEnabled) displayEmail!! else displayNumber
            return ProfileService.profileDisplayName(contactNumber?.profile, number)
        }

    /**
     * Gives the profile display name followed by the localized "you" in parentheses, or only "you"
     * when there is no display name.
     */
    private val personalContactName: String
        get() {
            if (contactNumber?.profile != null && !TextUtils.isEmpty(contactNumber!!.profile!!.displayName)) {
                return contactNumber!!.profile!!.displayName + " (" + MainApplication.getMainContext()
                    .getString(R.string.you) + ")"
            }
            return MainApplication.getMainContext().getString(R.string.you)
        }

    val owner: ChatMember? get() {
        return this.zangiGroup?.owner
    }

    override val type: ListItemType
        get() = ListItemType.CHAT_CONTACTS

    /**
     * Without a group this counts as active; isGroupCreated below defaults to true the same way.
     */
    val isActive: Boolean
        get() = this.zangiGroup?.isActive ?: true

    /**
     * Channels and non-group conversations are never reported as deleted.
     */
    val isDeletedGroup: Boolean
        get() {
            if (!isGroup || zangiGroup == null) return false
            return if (isChannel != true) zangiGroup!!.isDeleted else false
        }

    val isGroupAvatarExist: Boolean
        get() {
            if (zangiGroup == null) return false
            return zangiGroup!!.isAvatarExist
        }

    val isGroupCreated: Boolean
        get() = this.zangiGroup?.isCreated ?: true

    /**
     * Only non-channel groups can be kicked: either the group's kicked flag is set or its filedUid
     * is in the deleted-group set from preferences.
     */
    val isKicked: Boolean
        get() {
            if (!isGroup || zangiGroup == null) return false
            if (isChannel != true) {
                if (zangiGroup!!.isKicked) return true
                if ((deletedGroupSet ?: return false).contains(zangiGroup!!.filedUid)) return true
            } else {
                return false
            }
            return false
        }

    /**
     * Muted means a mute item exists and its type is anything but NOT_MUTED.
     */
    val isMuted: Boolean
        get() = this.currentMute != null && (currentMute!!.type != MuteItem.MuteType.NOT_MUTED)

    var isOutgoingSMS: Boolean
        get() = outgoingSMS!!
        set(value) {
            outgoingSMS = value
        }

    /**
     * Personal means the chat's number equals the user's own identity display name.
     */
    val isPersonal: Boolean
        get() = AppUtils.getIdentityDisplayName() == this.e164number

    // Function and property forms of the members above, as Kotlin callers write them.
    @JvmName("groupFlag") fun isGroup(): Boolean = isGroup
    @JvmName("channelFlag") fun isChannel(): Boolean? = isChannel
    @JvmName("groupCallFlag") fun isGroupCall(): Boolean = isGroupCall
    @JvmName("systemMessageFlag") fun isSystemMessage(): Boolean = isSystemMessage
    @JvmName("fromServerFlag") fun isFromServer(): Boolean = isFromServer
    @JvmName("personalFlag") fun isPersonal(): Boolean = isPersonal
    @JvmName("conversationJidValue") fun getConversationJid(): String = conversationJid
    /**
     * A null JID is stored as "" so conversationJid stays non-null.
     */
    @JvmName("assignConversationJid") fun setConversationJid(jid: String?) { conversationJid = jid ?: "" }
    @JvmName("conversationFildIdValue") fun getConversationFildId(): Long = conversationFildId
    @JvmName("zangiGroupValue") fun getZangiGroup(): ZangiGroup? = zangiGroup
    @JvmName("assignChannel") fun setChannel(channel: Boolean?) { isChannel = channel }
    /**
     * These properties forward to the is-prefixed members; reading group always reflects whether
     * zangiGroup is set.
     */
    var group: Boolean
        @JvmName("group") get() = isGroup
        @JvmName("group") set(value) { isGroup = value }
    var channel: Boolean?
        @JvmName("channel") get() = isChannel
        @JvmName("channel") set(value) { isChannel = value }
    var systemMessage: Boolean
        @JvmName("systemMessage") get() = isSystemMessage
        @JvmName("systemMessage") set(value) { isSystemMessage = value }
    var complete: Boolean
        @JvmName("complete") get() = isComplete
        @JvmName("complete") set(value) { isComplete = value }

    fun removeGroupAvatar() {
        zangiGroup?.removeAvatar()
    }

    /**
     * Does nothing without a group; otherwise removes the state and, if asked, passes the group to
     * isGroupActive.
     */
    fun removeGroupState(state: ZangiGroup.GroupState, updateDb: Boolean) {
        val group = zangiGroup ?: return
        group.removeFromStateSet(state)
        if (updateDb) {
            ZangiEngine.getInstance().getStorageService().isGroupActive(group)
        }
    }

    /**
     * Builds a ChatMember with the number and MEMBER role and passes it to the group's
     * removeMember, then optionally calls isGroupActive.
     */
    fun removeMember(memberNumber: String, updateDb: Boolean) {
        val g = zangiGroup ?: return
        val memberObj = ChatMember(memberNumber, MemberRole.MEMBER)
        g.removeMember(memberObj)
        if (updateDb) {
            ZangiEngine.getInstance().getStorageService().isGroupActive(g)
        }
    }

    fun addMember(key: String, member: Contact) {
        this.members[key] = member
    }

    /**
     * The key is displayNumber with a fixed domain suffix appended, matching JID-style keys.
     */
    fun addMember(member: Contact) {
        this.members[member.displayNumber + "@msg.messenger.example"] = member
    }

    /**
     * Orders by lastMessageId in ascending order; 5 against 9 gives -1. If either id is null, the
     * result is 0, so such conversations compare equal to everything.
     */
    override fun compareTo(other: Conversation): Int {
        if (lastMessageId != null && other.lastMessageId != null) {
            val idx = lastMessageId
            val oidx = other.lastMessageId
            return if (idx!! < oidx!!) -1 else (if (idx == oidx) 0 else 1)
        }
        return 0
    }

    /**
     * Reads name and displayNumber, so printing an instance queries storage.
     */
    override fun toString(): String {
        return "{\n" +
                " conversationJid = $conversationJid\n" +
                " displayName = $name\n" +
                " displayEmail = $displayEmail\n" +
                " displayNumber = ${displayNumber}\n" +
                " e164number = $e164number\n" +
                " groupId = $groupId\n" +
                " outgoingSMS = $outgoingSMS\n }"
    }

    /**
     * getColumnIndex returns -1 for a missing column. Only the pinned-message column is checked,
     * so every other column must be in the cursor's projection.
     */
    constructor(cursor: Cursor) {
        val conversation_id_column: Int = cursor.getColumnIndex("c_conversation_id")
        val incomplete_text_column: Int = cursor.getColumnIndex("c_incomplete_text")
        val background_column: Int = cursor.getColumnIndex("c_background")
        val last_message_id_column: Int = cursor.getColumnIndex("c_last_message_id")
        val reply_message_id: Int = cursor.getColumnIndex("c_reply_message_id")
        val edit_message_id: Int = cursor.getColumnIndex("c_edit_message_id")
        val last_update_date_column: Int = cursor.getColumnIndex("c_last_update_date")
        val last_group_column: Int = cursor.getColumnIndex("c_group_id")
        val is_channel: Int = cursor.getColumnIndex("c_is_channel")
        val c_conversation_jid: Int = cursor.getColumnIndex("c_conversation_jid")
        val c_conversation_email: Int = cursor.getColumnIndex("c_conversation_email")
        val c_conv_pinned: Int = cursor.getColumnIndex("c_conv_pinned")
        val c_conv_pinned_date: Int = cursor.getColumnIndex("c_conv_pin_date")
        val is_outgoing_sms: Int = cursor.getColumnIndex("is_outgoing_sms")
        val c_conversation_last_message: Int = cursor.getColumnIndex("c_conversation_last_message")
        val table_conversation_server: Int = cursor.getColumnIndex("TABLE_CONVERSATION_SERVER")
        val c_conversation_unread_count: Int =
            cursor.getColumnIndex("c_conversation_unread_messages_count")
        val c_conv_pinned_message_id: Int = cursor.getColumnIndex("c_conv_pinned_message_id")

        var i: Int

        this.conversationFildId = cursor.getLong(conversation_id_column)
        // Goes through the setter, so the stored text is trimmed, and null becomes "".
        this.incompleteText = cursor.getString(incomplete_text_column)
        this.backgroundPath = cursor.getString(background_column)
        // getLong returns a primitive, so these nullable ids are always non-null after this
        // constructor.
        this.lastMessageId = cursor.getLong(last_message_id_column)
        this.replyMessageId = cursor.getLong(reply_message_id)
        this.editMessageId = cursor.getLong(edit_message_id)
        this.lastUpdateDate = cursor.getLong(last_update_date_column)
        this.groupId = cursor.getLong(last_group_column)
        i = cursor.getInt(is_channel)
        this.isChannel = i == 1
        // The JID column must not be NULL, because conversationJid is a non-null String.
        this.conversationJid = cursor.getString(c_conversation_jid)
        this.displayEmail = cursor.getString(c_conversation_email)
        this.pinnedDate = cursor.getLong(c_conv_pinned_date)
        // Any positive value counts as outgoing.
        this.isOutgoingSMS = cursor.getInt(is_outgoing_sms) > 0
        val lastMessage: String? = cursor.getString(c_conversation_last_message)
        // A non-null last message is handed to the storage change listener, if one is registered,
        // together with this conversation; only the NULL case sets lastMessage here.
        if (lastMessage != null) {
            val listener = ZangiEngine.getInstance().getStorageService().changeListener
            if (listener != null) {
                listener.updateConversationNotification(lastMessage, this)
            }
        } else {
            this.lastMessage = ""
        }
        // The group is built from the same cursor row. Unlike the no-arg constructor, the
        // deleted-group set is loaded only here, and isKicked returns false for non-groups anyway.
        if (groupId != null && groupId!! > 0) {
            this.zangiGroup = ZangiGroup(cursor)
            deletedGroupSet =
                MainApplication.getMainContext().getSharedPreferences("DELETED_GROUP", 0)
                    .getStringSet("DELETED_GROUP_SET", null)
        }
        this.isPinned = cursor.getInt(c_conv_pinned) != 0
        this.isFromServer = cursor.getInt(table_conversation_server) == 1
        this.unreadMsgCount = cursor.getInt(c_conversation_unread_count)
        // The pinned-message column is optional; when present, the message is fetched from storage
        // by that id.
        if (c_conv_pinned_message_id != -1) {
            this.pinnedMessageId = cursor.getLong(c_conv_pinned_message_id)
            this.pinnedMessage = ZangiEngine.getInstance().getStorageService().getMessageById(pinnedMessageId)
        }
    }
}
