/*
 * Keeps the t_conversation table and the shared ConversationsCache in step, so that most writes
 * here update a row and then put the same Conversation object into the cache. Creating a DAO reads
 * every conversation row, joined with its group, channel, last message, user profile and mute
 * rows, and loads the result into the cache. After that, lookups such as getOrCreateConversation
 * and the getCached methods are answered from the cache first. Inserts and full updates also link
 * one-to-one conversations to a ContactNumber, creating one if none exists. The methods taking an
 * SQLiteDatabase use the caller's handle and do less of that follow-up work.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.services.impl.ConversationsCache
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NumberType
import com.zalrebex.zangi.core.utils.StringUtils

import java.util.ArrayList
import java.util.Date

class ConversationDAO(private var context: Context) {
    private val TAG = ConversationDAO::class.java.simpleName
    /**
     * Group lookups for insertConversation, insertConversationWithDb and loadConversationByJid;
     * built once per DAO.
     */
    private val groupDao = GroupDao(context)

    /**
     * Projection used only by loadConversationByJid; the bulk load in loadAllConversations uses
     * SELECT * so that the joined tables' columns are also on the cursor.
     */
    private val columns = arrayOf(
        "c_conversation_id",
        "c_incomplete_text",
        "c_background",
        "c_last_message_id",
        "c_last_update_date",
        "c_group_id",
        "c_conv_pinned",
        "c_conv_pin_date",
        "is_outgoing_sms",
        "c_conversation_jid",
        "c_conversation_email",
        "c_is_channel",
        "c_is_verified",
        "c_conv_pinned_message_id",
        "c_conversation_last_message"
    )

    /**
     * Building a DAO is not cheap: it runs the full joined query and adds every kept conversation
     * to the shared cache.
     */
    init {
        // The two DAOs are constructed and thrown away before the load; only their construction
        // runs, and no instance is kept.
        ContactDao(context)
        ChatMemberDao(context)
        val list = loadAllConversations(DatabaseHelper.getReadableDatabase(context))
        ConversationsCache.addConversations(list)
    }

    /**
     * Synchronized on this DAO, so two inserts through the same instance do not interleave; the
     * cache add at the end makes the new row visible to getCachedConversation.
     */
    @Synchronized
    fun insertConversation(conversation: Conversation?, isGroup: Boolean, isChannel: Boolean) {
        if (conversation == null) return
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            // For groups the group row is looked up by jid, and groupId takes that group's
            // filedId; if no group is found, groupId becomes null and the row is stored without a
            // group link.
            if (isGroup) {
                conversation.zangiGroup = groupDao.getGroupByUid(
                    conversation.conversationJid,
                    isChannel
                )
                conversation.groupId = conversation.zangiGroup?.filedId
            }
            // A null database throws here and lands in the catch, so nothing reaches the cache.
            // Android's insert returns -1 on a failed insert, which is then stored as the
            // conversation's id.
            val id = db!!.insert(
                "t_conversation",
                null,
                toContentValues(conversation)
            )
            conversation.conversationFildId = id
            // Pin state is not in toContentValues, so an insert never writes c_conv_pinned or
            // c_conv_pin_date.
            Logger.info("DB_INSERT_ID", "CONVERSATION_INSERT_ID$id")
            attachConversationToContact(conversation)
            // Mute state is attached before caching so readers of the cache see it straight away.
            conversation.currentMute = ZangiEngine.getInstance().getMuteService().getMuteItem(conversation)
            ConversationsCache.addConversation(conversation)
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    /**
     * Unlike insertConversation, this one runs on the caller's database and only writes the row.
     * It skips the contact link, mute lookup and cache add, and it always looks up the group with
     * isChannel false.
     */
    @Synchronized
    fun insertConversationWithDb(conversation: Conversation?, isGroup: Boolean, db: SQLiteDatabase) {
        if (conversation == null) return
        try {
            if (isGroup) {
                conversation.zangiGroup = groupDao.getGroupByUid(
                    conversation.conversationJid,
                    false
                )
                conversation.groupId = conversation.zangiGroup?.filedId
            }
            val id = db.insert(
                "t_conversation",
                null,
                toContentValues(conversation)
            )
            conversation.conversationFildId = id
            Logger.info("DB_INSERT_ID", "CONVERSATION_INSERT_ID$id")
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    fun isCached(jid: String): Boolean {
        return ConversationsCache.containsJid(jid)
    }

    /**
     * Writes every editable column of the row matched by conversationFildId, then relinks the
     * contact and adds or updates the cache entry. The result only says whether the conversation
     * was non-null: a failed write is logged and true is still returned.
     */
    fun updateConversation(conversation: Conversation?): Boolean {
        if (conversation == null) return false
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            val values = ContentValues()
            values.put(
                "c_incomplete_text",
                conversation.incompleteText
            )
            values.put(
                "c_background",
                conversation.backgroundPath
            )
            values.put(
                "c_last_message_id",
                conversation.lastMessageId
            )
            values.put(
                "c_last_update_date",
                conversation.lastUpdateDate
            )
            values.put("c_group_id", conversation.groupId)
            values.put(
                "c_conversation_jid",
                conversation.conversationJid
            )
            values.put(
                "c_is_channel",
                if (conversation.isChannel == true) 1 else 0
            )
            values.put(
                "c_is_verified",
                if (conversation.isVerifiedChannel) 1 else 0
            )
            values.put(
                "c_conversation_email",
                conversation.displayEmail
            )
            // A null lastMessage is stored as an empty string, never as SQL NULL; toContentValues
            // and the other update methods do the same.
            if (conversation.lastMessage != null)
                values.put(
                    "c_conversation_last_message",
                    conversation.lastMessage
                )
            else
                values.put("c_conversation_last_message", "")
            values.put("c_conv_pinned", conversation.isPinned)
            values.put("c_conv_pin_date", conversation.pinnedDate)
            values.put(
                "is_outgoing_sms",
                if (conversation.isOutgoingSMS) 1 else 0
            )
            // Column name used as written; toContentValues writes the same key.
            values.put(
                "TABLE_CONVERSATION_SERVER",
                if (conversation.isFromServer) 1 else 0
            )
            values.put(
                "c_conversation_unread_messages_count",
                conversation.unreadMsgCount
            )
            values.put(
                "c_conv_pinned_message_id",
                conversation.pinnedMessageId
            )

            // The row is matched on conversationFildId; a conversation that was never inserted, or
            // whose insert returned -1, matches no row, and the cache is still updated.
            db!!.update(
                "t_conversation", values,
                "c_conversation_id='" + conversation.conversationFildId + "'",
                null
            )

            attachConversationToContact(conversation)
            ConversationsCache.addOrUpdateConversation(conversation)
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }

        return true
    }

    /**
     * Same column set as updateConversation except TABLE_CONVERSATION_SERVER and the unread count.
     * It uses the caller's database and skips the contact relink, but it still updates the cache.
     */
    fun updateConversationWithDb(conversation: Conversation?, _db: SQLiteDatabase): Boolean {
        if (conversation == null) return false
        try {
            val values = ContentValues()
            values.put(
                "c_incomplete_text",
                conversation.incompleteText
            )
            values.put(
                "c_background",
                conversation.backgroundPath
            )
            values.put(
                "c_last_message_id",
                conversation.lastMessageId
            )
            values.put(
                "c_last_update_date",
                conversation.lastUpdateDate
            )
            values.put("c_group_id", conversation.groupId)
            values.put(
                "c_conversation_jid",
                conversation.conversationJid
            )
            values.put(
                "c_conversation_email",
                conversation.displayEmail
            )
            if (conversation.lastMessage != null)
                values.put(
                    "c_conversation_last_message",
                    conversation.lastMessage
                )
            else
                values.put("c_conversation_last_message", "")

            values.put("c_conv_pinned", conversation.isPinned)
            values.put("c_conv_pin_date", conversation.pinnedDate)
            values.put(
                "is_outgoing_sms",
                if (conversation.isOutgoingSMS) 1 else 0
            )
            values.put(
                "c_is_channel",
                if (conversation.isChannel == true) 1 else 0
            )
            values.put(
                "c_is_verified",
                if (conversation.isVerifiedChannel) 1 else 0
            )
                values.put(
                "c_conv_pinned_message_id",
                conversation.pinnedMessageId
            )

            _db.update(
                "t_conversation", values,
                "c_conversation_id='" + conversation.conversationFildId + "'",
                null
            )
            ConversationsCache.addOrUpdateConversation(conversation)
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }

        return true
    }

    /**
     * The in-memory flag and date are set before the write. If the write throws, the object stays
     * changed while false is returned. A null isPinned counts as unpinned.
     */
    fun setConversationPinned(conversation: Conversation?, isPinned: Boolean?): Boolean {
        var success = false
        if (conversation == null) return false
        conversation.isPinned = isPinned ?: false
        // The pin date is refreshed on unpin too, so it records the last pin change, not only the
        // last pin.
        conversation.pinnedDate = System.currentTimeMillis()
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            val values = ContentValues()
            values.put("c_conv_pinned", if (isPinned == true) 1 else 0)
            values.put("c_conv_pin_date", conversation.pinnedDate)
            db!!.update(
                "t_conversation", values,
                "c_conversation_id='" + conversation.conversationFildId + "'",
                null
            )
            ConversationsCache.addOrUpdateConversation(conversation)
            success = true
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
        return success
    }

    /**
     * Writes only the unread count and leaves the cache alone. There is no try block, so a null
     * database or SQL error propagates to the caller.
     */
    fun updateUnreadCount(conversation: Conversation) {
        val values = ContentValues()
        values.put(
            "c_conversation_unread_messages_count",
            conversation.unreadMsgCount
        )
        DatabaseHelper.getWritableDatabase(context)!!.update(
            "t_conversation",
            values,
            "c_conversation_id='" + conversation.conversationFildId + "'",
            null
        )
    }

    /**
     * Saves the draft state: the draft text plus the reply and edit message ids, which only this
     * method writes. Returns false only if the write or cache update threw.
     */
    fun updateDraft(conversation: Conversation): Boolean {
        var success = false
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            val values = ContentValues()
            values.put("c_incomplete_text", conversation.incompleteText)
            values.put("c_reply_message_id", conversation.replyMessageId)
            values.put("c_edit_message_id", conversation.editMessageId)

            db!!.update(
                "t_conversation", values,
                "c_conversation_id='" + conversation.conversationFildId + "'",
                null
            )

            ConversationsCache.addOrUpdateConversation(conversation)
            success = true
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }

        return success
    }

    /**
     * Writes just the last-message preview. As in updateConversation, true means only that the
     * conversation was non-null.
     */
    fun updateLastMessage(conversation: Conversation?): Boolean {
        if (conversation == null) return false
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            val values = ContentValues()
            if (conversation.lastMessage != null)
                values.put(
                    "c_conversation_last_message",
                    conversation.lastMessage
                )
            else
                values.put("c_conversation_last_message", "")
            db!!.update(
                "t_conversation", values,
                "c_conversation_id='" + conversation.conversationFildId + "'",
                null
            )
            ConversationsCache.addOrUpdateConversation(conversation)
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }

        return true
    }

    /**
     * Writes the core subset of columns (draft, background, last message id and date, group, jid,
     * email and preview) through the caller's database. It uses the cache's updateConversation
     * rather than addOrUpdateConversation.
     */
    fun persistConversation(conversation: Conversation, db: SQLiteDatabase) {
        try {
            val values = ContentValues()
            values.put(
                "c_incomplete_text",
                conversation.incompleteText
            )
            values.put(
                "c_background",
                conversation.backgroundPath
            )
            values.put(
                "c_last_message_id",
                conversation.lastMessageId
            )
            values.put(
                "c_last_update_date",
                conversation.lastUpdateDate
            )
            values.put("c_group_id", conversation.groupId)
            values.put(
                "c_conversation_jid",
                conversation.conversationJid
            )
            values.put(
                "c_conversation_email",
                conversation.displayEmail
            )
            if (conversation.lastMessage != null)
                values.put(
                    "c_conversation_last_message",
                    conversation.lastMessage
                )
            else
                values.put("c_conversation_last_message", "")
            db.update(
                "t_conversation", values,
                "c_conversation_id='" + conversation.conversationFildId + "'",
                null
            )
            ConversationsCache.updateConversation(conversation)
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }

    }

    /**
     * Cache-first: an existing conversation for the jid is returned unchanged, and displayEmail,
     * fromServer and isChannel are then ignored. Only on a miss is a new row created and cached
     * via insertConversation.
     */
    fun getOrCreateConversation(
        jid: String,
        displayEmail: String?,
        isGroup: Boolean,
        fromServer: Boolean,
        isChannel: Boolean = false
    ): Conversation {
        var conversation = ConversationsCache.getConversationByJid(jid)
        if (conversation == null) {
            conversation = Conversation()
            conversation.conversationJid = jid
            conversation.displayEmail = displayEmail
            conversation.backgroundPath = ""
            conversation.isFromServer = fromServer
            conversation.isChannel = isChannel

            // One-to-one chats make sure the jid has a ContactNumber. A number whose isZangi is
            // not 1 is switched to internalNumber, then saved and refreshed through the contact
            // service.
            if (!isGroup) {
                val contactNumberDao = ContactNumberDao.instance
                val cn = contactNumberDao.getOrCreateNumber(jid, displayEmail)
                if (cn.isZangi != 1) {
                    cn.zangi = NumberType.internalNumber.value
                    ZangiEngine.getInstance().getContactService().updateContactNumber(cn)
                    ZangiEngine.getInstance().getContactService().refreshContactNumber(cn)
                }
            }

            // The new object is returned even if the insert failed; in that case it is neither
            // cached nor given a valid id.
            insertConversation(conversation, isGroup, isChannel)
        }
        return conversation
    }

    /**
     * Reads the first row with this jid. If there is none, it inserts a bare conversation through
     * the same database without caching it. Returns null for a null database, or if an exception
     * comes before a conversation was assigned.
     */
    fun loadConversationByJid(jid: String, isGroup: Boolean, database: SQLiteDatabase?): Conversation? {
        if (database == null) return null
        var cursor: Cursor? = null
        var conversation: Conversation? = null
        try {
            cursor = database.query(
                "t_conversation",
                columns,
                "(c_conversation_jid = ?)",
                arrayOf(jid),
                null,
                null,
                null
            )
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    conversation = Conversation(cursor)
                    // The group is only resolved when the row carries a group id.
                    if (conversation.groupId != null) {
                        conversation.zangiGroup = groupDao.getGroupById(conversation.groupId)
                    }
                } else {
                    conversation = Conversation()
                    conversation.conversationJid = jid
                    conversation.backgroundPath = ""
                    insertConversationWithDb(conversation, isGroup, database)
                }
            }
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        } finally {
            cursor?.close()
        }
        return conversation
    }

    /**
     * Normalizes the jid for the cache lookup by dropping every '+', so "+37412" is looked up as
     * "37412". A null jid fails the email!! check and throws.
     */
    fun resolveConversation(conversation: Conversation): Conversation {
        var email = conversation.conversationJid
        if (email != null && email.contains("+")) {
            email = conversation.conversationJid.replace("+", "")
        } else email = conversation.conversationJid

        val cache = ConversationsCache.getConversationByJid(email!!)
        // On a hit, the caller's draft text is copied onto the cached instance, and that cached
        // instance is returned in place of the argument.
        if (cache != null) {
            cache.incompleteText = conversation.incompleteText
            return cache
        }

        // On a miss the argument is inserted with its own jid, which still carries any '+' that
        // was stripped for the lookup.
        insertConversation(
            conversation,
            conversation.isGroup,
            conversation.isChannel ?: false
        )
        return conversation
    }

    /**
     * Clears the table and then the whole cache; a null database skips the delete but the cache is
     * still cleared.
     */
    fun deleteAll() {
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            db?.delete("t_conversation", null, null)
            ConversationsCache.clearAll()
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    /**
     * Removes every row with this jid and its cache entry. A null jid is ignored.
     */
    fun deleteByJid(jid: String?) {
        if (jid == null) return
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            db?.delete("t_conversation", "c_conversation_jid = ?", arrayOf(jid))
            ConversationsCache.removeByJid(jid)
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    /**
     * Lists the jid of every row, with no filtering, so it can include conversations that
     * loadAllConversations leaves out of the cache. Returns an empty list on a null database or on
     * error.
     */
    fun getAllJids(): List<String> {
        val list = ArrayList<String>()
        var cursor: Cursor? = null
        try {
            val db = DatabaseHelper.getReadableDatabase(context)
            if (db != null) {
                cursor = db.query(
                    "t_conversation",
                    arrayOf("c_conversation_jid"),
                    null,
                    null,
                    null,
                    null,
                    null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        list.add(cursor.getString(cursor.getColumnIndex("c_conversation_jid")))
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        } finally { cursor?.close() }
        return list
    }

    /**
     * Returns the cache's total unread count across conversations, not the number of cached
     * conversations.
     */
    fun getCachedCount(): Int {
        return ConversationsCache.getTotalUnreadCount()
    }

    fun getCachedConversation(jid: String?): Conversation? {
        if (jid == null) return null
        return ConversationsCache.getConversationByJid(jid)
    }

    fun getCachedConversations(): List<Conversation?> {
        return ConversationsCache.conversations
    }

    /**
     * Returns all row ids stored for one jid, oldest id first. More than one entry means the same
     * jid has several rows, and an empty list means a null jid, a null database, no match or an
     * error.
     */
    fun getIdsByJid(jid: String?, database: SQLiteDatabase?): List<Long?> {
        val list = ArrayList<Long?>()
        if (jid == null) return list
        var cursor: Cursor? = null
        if (database != null) {
            try {
                val selectQuery =
                    "SELECT * FROM t_conversation WHERE c_conversation_jid = ? ORDER BY c_conversation_id ASC "
                cursor = database.rawQuery(selectQuery, arrayOf(jid))
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        list.add(cursor.getLong(cursor.getColumnIndex("c_conversation_id")))
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                Logger.error(TAG, e.message)
            } finally {
                cursor?.close()
            }
        }
        return list
    }

    /**
     * Builds conversations from the joined query, newest c_last_update_date first. A row is kept
     * only if its last message exists in the message table or it has a non-empty draft: for
     * example, a row with no matching message and an empty draft is dropped.
     */
    fun loadAllConversations(database: SQLiteDatabase?): List<Conversation> {
        val list = ArrayList<Conversation>()
        if (database == null) return list
        var cursor: Cursor? = null
        try {
            cursor = database.rawQuery(buildSelectQuery(), null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val conversation = createConversationFromCursor(cursor)
                    if (!cursor.isNull(cursor.getColumnIndex("message_id")) || !TextUtils.isEmpty(conversation.incompleteText)) {
                        list.add(conversation)
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * Despite the name, this returns the cache's group conversations, not all of them.
     */
    fun getCachedConversationList(): List<Conversation> = ConversationsCache.getZangiGroupConversations()

    /**
     * Full row image used by both insert methods. The pin columns are left out, while unread count
     * and the TABLE_CONVERSATION_SERVER flag are included.
     */
    private fun toContentValues(conversation: Conversation): ContentValues {
        val values = ContentValues()
        values.put("c_incomplete_text", conversation.incompleteText)
        values.put("c_background", conversation.backgroundPath)
        values.put("c_last_message_id", conversation.lastMessageId)
        values.put("c_last_update_date", conversation.lastUpdateDate)
        values.put("c_group_id", conversation.groupId)
        values.put("c_conversation_jid", conversation.conversationJid)
        values.put("c_conversation_email", conversation.displayEmail)
        if (conversation.lastMessage != null) {
            values.put("c_conversation_last_message", conversation.lastMessage)
        } else {
            values.put("c_conversation_last_message", "")
        }
        values.put("is_outgoing_sms", if (conversation.isOutgoingSMS) 1 else 0)
        values.put("TABLE_CONVERSATION_SERVER", if (conversation.isFromServer) 1 else 0)
        values.put("c_conversation_unread_messages_count", conversation.unreadMsgCount)
        values.put("c_is_channel", if (conversation.isChannel == true) 1 else 0)
        values.put("c_is_verified", if (conversation.isVerifiedChannel) 1 else 0)
        values.put("c_conv_pinned_message_id", conversation.pinnedMessageId)
        return values
    }

    fun getCachedById(id: Long?): Conversation? {
        if (id == null) return null
        return ConversationsCache.getConversationById(id)
    }

    fun getUnreadCountByJid(jid: String): Int { return ConversationsCache.getUnreadCount(jid) }

    /**
     * SELECT * over the joins puts each conversation's group, channel, last message, profile and
     * mute columns on one cursor row, which createConversationFromCursor reads through several
     * cursor-based constructors.
     */
    private fun buildSelectQuery(): String {
        return "SELECT * FROM t_conversation" +
            joinGroupClause() + joinChannelClause() + joinMessageClause() + joinProfileClause() + joinMuteClause() +
            " ORDER BY c_last_update_date DESC "
    }

    private fun joinGroupClause(): String {
        return " LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
    }

    private fun joinChannelClause(): String {
        return " LEFT OUTER JOIN t_channel ON c_group_id = ch_group_id"
    }
    
    private fun joinMessageClause(): String {
        // Left joins keep conversations whose last message row is missing; loadAllConversations
        // checks message_id for NULL to detect that case.
        return " LEFT OUTER JOIN message ON c_last_message_id = message_id"
    }
    
    private fun joinProfileClause(): String {
        // Profile columns come from user_profile rows whose id equals the conversation jid; they
        // feed setProfileFromCursor.
        return " LEFT OUTER JOIN user_profile ON id = c_conversation_jid"
    }
    
    private fun joinMuteClause(): String {
        // Prefix match: a mute item with strid "abc" applies to the jids "abc" and "abc123".
        return " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' "
    }

    /**
     * Builds the conversation, its last message and its mute item from the same joined row. It
     * then finishes it as a group or one-to-one chat and attaches it to a contact number.
     */
    private fun createConversationFromCursor(cursor: Cursor): Conversation {
        val conversation = Conversation(cursor)
        val message = ZangiMessage(cursor)
        conversation.currentMute = MuteItem(cursor)
        conversation.zangiMessages = message

        // The group branch is taken when the cursor-built conversation already has a group object.
        if (conversation.zangiGroup != null) {
            finishGroupConversation(conversation, message)
        } else {
            finishSingleConversation(conversation, message)
        }

        // Without a stored last message, derive it from the joined message row
        if (conversation.lastMessage == null || conversation.lastMessage!!.isEmpty()) {
            val msg = message.msg ?: ""
            // The notification handler is given the joined message text, or "" when the message
            // row is absent; a null handler skips the call.
            ZangiEngine.getInstance().getContactService().getNotificationsHandler()?.updateConversationNotification(msg, conversation)
        }

        bindContactNumber(cursor, conversation)
        return conversation
    }

    /**
     * Flags jids that start with the system prefix, ignoring case. It also sets the display date
     * from the message time and marks the conversation complete.
     */
    private fun finishGroupConversation(conversation: Conversation, message: ZangiMessage?) {
        if (conversation.conversationJid != null &&
            conversation.conversationJid!!.startsWith("0000000009", true)
        ) {
            conversation.systemMessage = true
        }
        if (message != null) conversation.displayDate = Date(message.time)
        conversation.complete = true
    }

    /**
     * The server domain is stripped before the jid is inspected. The net effect is that
     * systemMessage is set exactly when the stripped jid starts with the prefix, because any such
     * jid also meets the outer contains test.
     */
    private fun finishSingleConversation(conversation: Conversation, message: ZangiMessage) {
        val cleaned = AppUtils.stripServerDomain(conversation.conversationJid)
        val parsed = StringUtils.parseLongOrDefault(cleaned, -1L)
        // Non-numeric jids with the system prefix are shown as system messages
        if (parsed == -1L || cleaned == null || cleaned.contains("0000000009")) {
            if (cleaned != null && cleaned.startsWith("0000000009", true)) {
                conversation.systemMessage = true
            }
        }

        // The display date comes from the joined message's time, which is read even when no
        // message row matched.
        conversation.displayDate = Date(message.time)
        conversation.complete = true
    }

    /**
     * Only for one-to-one chats with a non-empty conversationId; it finds or creates the number,
     * sets its profile from the cursor, and registers the conversation on it.
     */
    private fun bindContactNumber(cursor: Cursor, conversation: Conversation) {
        if (conversation.isGroup || conversation.conversationId == "") return
        var cn = ContactCache.findNumber(conversation.conversationId, conversation.displayEmail)
        val cnId = cn?.id ?: 0L

        // When the cache has no number, or one with id 0, a number is created through the contact
        // service and the conversation is also asked to create its own if needed.
        if (cnId == null || cnId == 0L) {
            if (!conversation.isGroup) {
                cn = ZangiEngine.getInstance().getContactService().createContactNumber(conversation.conversationId, null)
                conversation.createContactNumberForConversationIfNeeded()
            }
        }

        if (cn != null) {
            setProfileFromCursor(cursor, cn)
            cn.addConversation(conversation)
        }
    }

    private fun setProfileFromCursor(cursor: Cursor, cn: ContactNumber) {
        cn.setProfile(ZangiEngine.getInstance().getContactService().getProfileFromCursor(cursor))
    }

    /**
     * Returns without touching the number if it has no fullNumber. A missing profile is replaced
     * by an empty Profile, so the number always ends up with a non-null profile after this runs.
     */
    private fun loadProfile(number: ContactNumber) {
        val formatted = number.fullNumber ?: return
        var p = ZangiEngine.getInstance().getProfileService().getProfile(formatted)
        if (p == null) p = Profile()
        number.setProfile(p)
    }

    private fun attachConversationToContact(conversation: Conversation) {
        linkConversationToContact(conversation)
    }

    /**
     * Groups are skipped. A number missing from the contact service is created from the
     * conversation. The number!! throws if that also yields null, and the exception is caught by
     * the calling insert or update.
     */
    private fun linkConversationToContact(conversation: Conversation) {
        if (conversation.isGroup) return
        var number = ZangiEngine.getInstance().getContactService().getContactNumber(conversation.conversationJid, conversation.displayEmail)
        if (number == null) number = conversation.createContactNumberForConversationIfNeeded()

        loadProfile(number!!)
        number.addConversation(conversation)
    }
}
