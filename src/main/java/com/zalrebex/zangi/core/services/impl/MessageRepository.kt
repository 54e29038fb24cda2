/*
 * Declares the storage contract for messages, conversations, contacts, groups, channels, recents,
 * profiles, giphies, virtual networks and encryption data, and also extends Startable. The contact
 * importer reaches it through ZangiEngine. It reads getAllContacts to build the server payload,
 * and it places bulk contact inserts between beginTransaction and commitTransaction. Members that
 * take an SQLiteDatabase or a Cursor work on a handle or row that the caller supplies. Return
 * types show which lookups may find nothing and which lists may carry null entries, so callers
 * must check both.
 */
package com.zalrebex.zangi.core.services.impl

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.zangi.core.api.Startable
import com.zalrebex.zangi.core.endtoend.SecurityKey
import com.zalrebex.zangi.core.endtoend.UserSubscription
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo
import com.zalrebex.zangi.core.enums.ContentFilter
import com.zalrebex.zangi.core.enums.ConversationType
import com.zalrebex.zangi.core.enums.ZangiFilter
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.sms.Channel
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.model.sms.links.MessageLink
import com.zalrebex.zangi.core.mute.MuteItem
import java.util.TreeSet

/**
 * Only abstract members are declared here; the two default lastName arguments are the only
 * behaviour fixed at this level, and they hold for every implementation.
 */
interface MessageRepository: Startable {
    fun updateContactNumber(contactNumber: ContactNumber)
    /**
     * Unlike most lookups here, the result is non-null, so an implementation must return a
     * SecurityKey or throw when nothing matches packetId.
     */
    fun getSecurityKey2(packetId: String): SecurityKey
    /**
     * The result is nullable, so callers must handle a packetId that has no chat member.
     */
    fun getChatMember(packetId: String): ChatMember?
    fun clearConversation(packetId: String)
    fun flush()
    fun getGiphy(id: String): Giphy?
    fun saveMessage(message: ZangiMessage)
    fun saveChannel(channel: Channel)
    /**
     * Declares non-null RecentCall entries, whereas getAllRecents allows null entries, so callers
     * of that one must filter them out.
     */
    fun getRecentItems(): List<RecentCall>
    fun getMessagesPage(from: String, page: Int, pageSize: Int, time: Long): List<ZangiMessage>
    fun getConversation(from: String?): Conversation?
    fun getMessageLink(packetId: String?): MessageLink?
    fun getProfiles(): List<Profile?>
    fun containsRecent(recent: RecentCall): Boolean
    fun getRecentItem(packetId: String): RecentCall?
    fun deleteChannel(packetId: String)
    fun updateConversation(conversation: Conversation)
    /**
     * The id parameter admits null, so the implementation has to give an answer for a missing id.
     */
    fun hasMessage(messageId: String?): Boolean
    fun deleteContactNumber(packetId: ContactNumber)
    fun getMessageByPacketId(packetId: String): ZangiMessage?
    fun getUnreadCount(packetId: String): Int
    /**
     * Reads through the SQLiteDatabase the caller passes in; entries in the returned list may be
     * null.
     */
    fun readMessages(db: SQLiteDatabase): List<ZangiMessage?>
    /**
     * lastName defaults to null when omitted. Kotlin does not let overriding implementations
     * redeclare that default, so every implementation receives null in that case. The result may
     * still be null, so this call does not guarantee a ContactNumber.
     */
    fun createInternalNumberIfNeeded(number: String, lastName: String? = null): ContactNumber?
    fun getAllMessages(): List<ZangiMessage?>
    fun updateMessage(message: ZangiMessage)
    fun clearRecents()
    fun getConversationSize(packetId: String): ConversationSize?
    fun setLocked(recent: String, lock: Boolean): Boolean
    fun getConversationByMessage(message: ZangiMessage?): Conversation?
    fun isGroupActive(recent: ZangiGroup?): Boolean
    fun readProfile(cursor: Cursor): Profile?
    fun getUnsentMessages(): List<ZangiMessage?>
    /**
     * Takes status as an Int, while getMessageStatus takes it as a String, so callers must pass
     * the form each member declares.
     */
    fun getMessageStatuses(id: String, status: Int): List<MessageStatusInfo?>
    fun setContactStatus(contact: Contact, status: Int)
    fun renameConversation(packetId: String, newName: String)
    fun isMessageRead(msg: ZangiMessage): Boolean
    fun getContact(phone: String?): Contact?
    fun saveMessageInfo(messageInfo: ZangiMessageInfo)
    fun deleteConversation(conversation: Conversation)
    fun getMessageIds(dateTo: String, limit: Int): List<String>
    fun getMessagesByGroup(to: String?): List<ZangiMessage?>
    /**
     * ImportContactsManager.syncContactsToServer calls this when sending contacts is enabled. An
     * empty list makes it clear importToServerRunning and, if ContactsManagerChanges is not
     * started, start it and call ContactsSyncService.checkAndStart. A non-empty list goes through
     * buildContactsPayload, which builds one map per contact. The elements are non-null, so that
     * loop reads each contact without a null check.
     */
    fun getAllContacts(): List<Contact>
    fun resetDatabase()
    fun getMessageCount(from: String): Int
    fun deleteMessagesBetween(fromId: Long, toId: Long)
    fun getCryptInfo(to: String): MuteItem
    fun findMessage(id: String?, includeHidden: Boolean): ZangiMessage?
    fun insertMessage(message: ZangiMessage)
    fun markMessagesDelivered(message: ZangiMessage, lastIds: List<Long?>)
    fun setUnreadCount(packetId: String, count: Int?)
    fun getMessagesForConversation(packetId: String, desc: Boolean): List<ZangiMessage?>
    fun getMessageById(parentId: Long): ZangiMessage?
    fun getAllCryptInfos(): List<MuteItem?>
    fun saveGiphy(giphy: Giphy)
    fun getContactById(email: String): Contact?
    fun getRecent(string: String): RecentCall?
    fun getAllRecents(): List<RecentCall?>
    /**
     * Returns a TreeSet, so the result is ordered by the set's comparator, and any two contacts
     * that compare as equal appear only once; filter may be null.
     */
    fun getSortedContacts(filter: ZangiFilter?): TreeSet<Contact?>
    fun removeGiphy(gif: Giphy)
    fun getProfilesByNumber(number: String?): List<Profile?>
    fun saveVirtualNetworks(networks: Collection<VirtualNetwork?>)
    fun setDisplayName(recent: String, name: String)
    fun saveVirtualNetwork(network: VirtualNetwork)
    fun getGroupMemberCount(group: String): Int
    fun setGroupName(to: String, name: String)
    fun deleteConversationMessages(packetId: String)
    fun isConversationEmpty(conversation: Conversation): Boolean
    fun updateMessageInfo(messageInfo: ZangiMessageInfo)
    fun deleteMessage(message: ZangiMessage)
    fun getPendingMessages(from: String): List<ZangiMessage?>
    /**
     * Both the list and its entries are nullable, so callers need two checks before iterating.
     */
    fun getAllConversations(): List<Conversation?>?
    fun updateConversationArchived(conversation: Conversation, pinned: Boolean): Boolean
    fun isConversationDeleted(conversation: Conversation): Boolean
    fun getLastMessage(from: String?): ZangiMessage?
    fun getSyncTime(number: String, defaultValue: Long): Long
    fun saveSecurityKey(key: SecurityKey)
    fun getContactsWithNumbers(): List<Contact?>
    fun hasCryptInfo(item: MuteItem): Boolean
    fun getGroupName(number: String, presence: String?): String?
    fun getRecentById(id: Long?): RecentCall
    /**
     * Writes through the SQLiteDatabase the caller supplies, so the insert joins any transaction
     * the caller has open on that handle.
     */
    fun insertConversation(conversation: Conversation, db: SQLiteDatabase)
    fun getVirtualNetworks(): List<VirtualNetwork?>
    fun getMessageIdsFor(to: String, db: SQLiteDatabase): List<Long?>
    fun saveConversationSize(conversationSize: ConversationSize?)
    fun addConversation(conversation: Conversation)
    fun removeMessagesByNumber(number: String?)
    fun linkContactNumber(contactNumber: ContactNumber, findContact: Contact?)
    fun updateMessageStatus(messageId: Long, status: String)
    /**
     * The return type is nullable, so callers must handle null even from this get-or-create call;
     * group and recent have no defaults and must be passed every time.
     */
    fun getOrCreateConversation(id: String, name: String, group: Boolean, recent: Boolean): Conversation?
    fun addMessage(message: ZangiMessage)
    fun markMessageRead(message: ZangiMessage)
    fun getContactsForSync(): List<Contact?>
    fun getPendingNumbers(limit: Int): List<String>

    /**
     * Uses the same null default for lastName as createInternalNumberIfNeeded; the result may be
     * null.
     */
    fun getContactNumber(number: String, lastName: String? = null): ContactNumber?
    fun getMessagesByType(chatId: String?, category: String?, lastId: ContentFilter?): List<ZangiMessage>
    fun getGroupMembers(groupId: String): List<String>
    fun saveProfile(profile: Profile?, packetId: String)
    fun hasContactNumber(number: String?): Boolean
    fun insertContactNumber(contactNumber: ContactNumber)
    fun deleteSecurityKey(packetId: String)
    fun updateMessageText(message: ZangiMessage)
    fun removeChannel(packetId: String)
    fun removeGroup(packetId: String)
    fun clearCache()
    fun getChannel(packetId: String): Channel?
    fun getTotalUnreadCount(): Int
    fun getGroupMemberIds(packetId: String): List<String>
    fun resendMessage(msg: ZangiMessage)
    fun hasChannel(channelName: String): Boolean
    fun getAllContactsSorted(): List<Contact?>?
    fun getGroup(packetId: String?): ZangiGroup?
    fun refreshGroups()
    fun updateMessageDate(message: ZangiMessage)
    fun saveChatMember(from: ChatMember)
    fun setProfileName(packetId: Profile?, userIdentifier: String)
    fun updateConversationSize(conversationSize: ConversationSize)
    fun getConversationCount(): Int
    fun saveMessageStatus(messageStatusInfo: MessageStatusInfo)
    /**
     * Ends the unit of work opened by beginTransaction.
     * ImportContactsManager.importContactsFromDevice calls this once, after adding every device
     * contact through ContactsManagerDB.addContact. It then sets importInProgress to false and
     * persists the imported flag.
     */
    fun commitTransaction()
    fun addChangeListener(packetId: NetworkStateHandler)
    fun getContactsList(): List<Contact>
    fun getMessagesPaged(to: String, offset: Int, pageSize: Int): List<ZangiMessage?>
    fun getProfile(userIdentifier: String): Profile?
    fun setGroupAvatar(packetId: String, avatar: String)
    fun getMessagesByGroupId(groupId: String): List<ZangiMessage?>
    fun getContactsLimited(to: String?, lastId: Int): List<Contact?>
    fun removeMessage(message: ZangiMessage?)
    fun getAllGroupIds(): List<String?>
    fun getSubscription(userIdentifier: String): UserSubscription?
    fun getFailedMessages(): List<ZangiMessage?>
    fun getUnreadMessages(): List<ZangiMessage?>
    fun setConversationType(type: Int, conversation: Conversation)
    fun getMessagesSince(oneMinuteAgo: Long, db: SQLiteDatabase): List<ZangiMessage?>
    fun saveLiveDuration(liveDuration: LiveDuration?)
    fun updateMessageStatusInfo(messageStatusInfo: MessageStatusInfo)
    fun getChatMembers(groupId: Long): List<ChatMember>
    fun getCryptStatus(subscription: UserSubscription?): CryptStatusInfo
    fun getConversationById(id: Long): Conversation?
    fun deleteContact(contact: Contact)
    /**
     * Both defaultValue and the result are Boolean?, so callers can get three answers: true, false
     * or null.
     */
    fun getFlag(packetId: String, defaultValue: Boolean?): Boolean?
    fun cloneConversation(defaultConversation: Conversation):Conversation
    fun isGroupSaved(group: ZangiGroup): Boolean
    fun readConversations(db: SQLiteDatabase): List<Conversation?>?
    fun getMessageStatus(id: String, status: String): MessageStatusInfo?
    fun getChangeListener(): NetworkStateHandler
    fun setConversationMuted(packetId: String, muted: Boolean)
    fun insertMessageInConversation(conversation: Conversation, message: ZangiMessage, db: SQLiteDatabase)
    fun getActiveConversations(): List<Conversation?>
    fun getUnsentCount(to: String): Int
    fun setRecentName(id: Long?, name: String)
    fun getMessagesByNumber(number: String?): List<ZangiMessage>
    fun isGroupDeleted(group: ZangiGroup): Boolean
    fun deleteGroupMembers(packetId: String)
    fun getMessage(id: String?): ZangiMessage?
    fun isCryptInfoValid(item: MuteItem): Boolean
    fun updateMessageStatusDb(message: ZangiMessage, db: SQLiteDatabase)
    /**
     * Must come before commitTransaction. The device import calls it through
     * engine.messageRepository before it reads contacts from ContactsNativeManager, so all inserts
     * of one import fall between the two calls.
     */
    fun beginTransaction()
    fun getMessagesToSend(): List<ZangiMessage?>
    fun updateMessageTime(message: ZangiMessage)
    fun markMessageSent(message: ZangiMessage)
    /**
     * Declared as a mutable ArrayList with nullable entries, while the other list lookups declare
     * List.
     */
    fun getGiphies(): ArrayList<Giphy?>
    fun removeGroupById(packetId: String)
    fun getGroupById(id: Long): ZangiGroup?
    fun findConversation(packetId: String, isGroup: Boolean) : Conversation?
    fun getContactsOrdered(): List<Contact?>
    fun removeMessageFromCache(message: ZangiMessage)
    fun saveContact(contact: Contact)
    fun saveMessageLink(messageLink: MessageLink)
    /**
     * id and category are required, but conversationType may be null.
     */
    fun getMessagesByCategory(id: String, category: String, conversationType: ConversationType?): List<ZangiMessage>
    fun updateUnreadCount(packetId: String, i: Int)
    fun markMessageDelivered(message: ZangiMessage)
    fun updateMessageBody(message: ZangiMessage)
    /**
     * Like insertConversation and insertMessageInConversation, this works on the caller's
     * SQLiteDatabase, so several row writes can share one handle.
     */
    fun insertMessageRow(message: ZangiMessage, db: SQLiteDatabase)
    /**
     * All three parameters are non-null Strings, so callers must pass a value for both names.
     */
    fun updateContactInfo(packetId: String, firstName: String, displayName: String)
}
