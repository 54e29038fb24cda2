/*
 * Defines, creates and migrates the app's SQLite schema through one shared helper object that the
 * companion hands out. A fresh install goes through onCreate, which builds every table at its
 * latest shape. An existing database goes through onUpgrade, which runs a chain of version-guarded
 * steps from the stored version up to 80. These steps add columns, create missing tables and
 * rewrite stored values, using the private create and update helpers and isFieldExist. Several
 * steps also reach into the engine's chat database and preferences, so the engine must already be
 * usable when the database is first opened.
 */
package com.zalrebex.zangi.core.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ZangiFileUtils
import com.zalrebex.zangi.core.values.EmojiSource
import com.zalrebex.zangi.core.values.StringPair
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.ArrayList
import java.util.TreeMap

/**
 * Helper to creates database with all tables
 * This class works as singleton
 * for creating object use obtain of its companion
 */
class ZangiDatabaseHelper
/**
 * Instantiates a new helper.
 *
 * @param context the context
 */
(context: Context) : SQLiteOpenHelper(
    context,
    AppUtils.getIdentityDisplayNameOrDefault("zangi") + ".db",
    null,
    80
) {
    // Adds one to every positive message status and leaves zero and negative statuses alone; for
    // example, a stored status of 2 becomes 3 while 0 and -1 keep their values.
    private fun incrementMessageStatus(db: SQLiteDatabase?) {
        db?.execSQL("UPDATE message SET status = status + 1 WHERE status>0")
    }

    // Renumbers message types through a fixed sequence of single updates, each of which sees the
    // rows already changed by the ones before it, so the order is part of the mapping.
    private fun remapMessageTypes(db: SQLiteDatabase?) {
        updateMessageType("6", "9", db)
        updateMessageType("7", "115", db)
        updateMessageType("8", "101", db)

        updateMessageType("11", "106", db)
        updateMessageType("12", "104", db)
        updateMessageType("13", "103", db)

        updateMessageType("15", "17", db)
        updateMessageType("16", "17", db)

        // This runs after type 12 was moved away earlier in this method, so a row of type 18 ends
        // as 12 and is not carried on to 104; the later rules that target 13, 15, 11, 10 and 16
        // depend on the same ordering.
        updateMessageType("18", "12", db)
        updateMessageType("19", "13", db)
        updateMessageType("20", "14", db)
        updateMessageType("21", "15", db)
        updateMessageType("22", "11", db)
        updateMessageType("23", "10", db)

        updateMessageType("25", "16", db)
        updateMessageType("26", "113", db)
        updateMessageType("35", "114", db)
        updateMessageType("36", "27", db)

        updateMessageType("39", "160", db)
        updateMessageType("41", "162", db)
        updateMessageType("42", "163", db)
        updateMessageType("43", "164", db)
        updateMessageType("44", "175", db)
    }

    // Uses IF NOT EXISTS, so calling it from both onCreate and an upgrade step leaves an existing
    // gif table and its rows untouched.
    private fun createGifTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE IF NOT EXISTS gif_Table (gif_id TEXT, gif_path TEXT, gif_thumb_path TEXT, gif_time BIGINT, gif_height INT, gif_width INT );")
    }

    // Plain CREATE TABLE, so a second call on a database that already has t_chat_members throws;
    // the same holds for every create helper here that lacks IF NOT EXISTS.
    private fun createChatMembersTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE t_chat_members (m_id INTEGER PRIMARY KEY AUTOINCREMENT, m_chatjid TEXT, m_chatemail TEXT, m_member_group_id BIGINT, m_member_chat_uid TEXT,m_memberrole INT,m_member_configuration_id INT,m_memberjid TEXT);")
    }

    // Creates the group table at its latest column set; upgrade steps add the later columns one by
    // one to older copies.
    private fun createGroupTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE t_group (g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, g_name TEXT, g_uid TEXT, g_state INT, g_status TEXT, g_members TEXT, g_avatar TEXT, g_configuration_id INT, g_syncProfile INT, g_type INT, g_channel_id INT, g_recent_id INT);")
    }

    // Creates the per-member permission table; the log tag text here does not name this table.
    private fun createMemberConfigurationTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createSecurityKeyTable()")
        db?.execSQL("CREATE TABLE t_member_configuration (t_m_c_id INTEGER PRIMARY KEY AUTOINCREMENT, t_m_c_add_member INT, t_m_c_admin_state INT, t_m_c_edit_name INT, t_m_c_edit_photo INT, t_m_c_group_id TEXT, t_m_c_member_id TEXT );")
    }

    // Link preview rows are keyed by message id and conversation jid without a primary key;
    // table_links_uri_status starts at 0.
    private fun createMessageLinkTable(db: SQLiteDatabase?) {
        Logger.info(TAG, "createMessageLinkTable()")
        db?.execSQL("CREATE TABLE table_links (table_links_msg_id TEXT , table_links_conv_jid TEXT , table_links_uri TEXT, table_links_uri_status INT DEFAULT 0 , table_links_title TEXT, table_links_description TEXT, table_links_image_name TEXT );")
    }

    // Per-user delivery state for a message, keyed by conversation jid, message id and user id
    // with no uniqueness constraint.
    private fun createMessageStatusTable(db: SQLiteDatabase?) {
        Logger.info(
            ZangiDatabaseHelper.TAG,
            "createMessageStatusTable()"
        )
        db?.execSQL("CREATE TABLE t_msg_status (t_msg_status_conv_jid TEXT,t_msg_status_msg_id TEXT,t_msg_status_msg_status INT,t_msg_status_time INT,t_msg_status_user_id TEXT );")
    }

    /**
     * Creates table message
     *
     * @param db - readable or writable DB
     */
    private fun createMessageTable(db: SQLiteDatabase?) {
        // Builds the message table at its full latest shape, with msgId unique; relID is not in
        // this list and is added separately by onCreate and by the version 24 upgrade step.
        db?.execSQL("CREATE TABLE message (message_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,date INT,chatWith TEXT,msgFrom TEXT,msgTo TEXT,message_msg TEXT,extra TEXT,info TEXT,type INT,message_edit INT DEFAULT 0,file_size INT,file_duration INT,isUnread INT,status INT,isIncoming INT,isGroup INT,seen INT,conv_id BIGINT, msg_file_transfer_id INT DEFAULT -1, msg_byte_data BLOB DEFAULT NULL, msg_calulation_info INT, msg_Live_duration INT, reply_message_id INT, ext TEXT, need_to_download INT DEFAULT 0, table_message_aspect_ratio INT, table_message_image_url TEXT, table_message_is_outgoing_sms INT DEFAULT 0, table_message_email TEXT,table_message_encrypt_thumb BLOB DEFAULT NULL, table_message_encrypt_info TEXT, table_message_remote_path TEXT, table_message_encrypt_message TEXT, table_message_resend_count INT, table_message_exist_key INT, e2e_encrypt_info INT, TABLE_MESSAGE_VERIFIED INT, TABLE_MESSAGE_DESCRIPTION TEXT, TABLE_MESSAGE_TITLE TEXT, TABLE_MESSAGE_CANNONICAL_URL TEXT, TABLE_MESSAGE_IS_VIDEO_URL INT, TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL INT, TABLE_MESSAGE_FIELD_PARENT_ID BIGINT, TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID TEXT, TABLE_MESSAGE_PART_COUNT INT DEFAULT -1, TABLE_MESSAGE_VIEW_COUNT INT, TABLE_MESSAGE_TRANSFER_STATUS INT DEFAULT 0, TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE INT, UNIQUE (msgId) );")
    }

    // Rewrites each conversation whose jid contains "@" to use the bare number, re-inserting its
    // messages with that number as chat and as sender or recipient. It returns only the
    // conversations it handled; jids that are null or have no "@" are skipped.
    private fun migrateConversations(db: SQLiteDatabase?): List<Conversation> {
        val conversations: MutableList<Conversation> = ArrayList<Conversation>()
        try {
            run {
                for (conversation in ZangiEngine.getInstance().getChatDatabase().readConversations(
                    db
                )) {
                    // Conversations with a null jid or one without "@" are skipped, so they are
                    // neither rewritten nor returned.
                    val conversationJid = conversation.getConversationJid()
                    if (conversationJid == null || !conversationJid.contains("@")) {
                        continue
                    }

                    val messages: List<ZangiMessage> =
                        ZangiEngine.getInstance().getChatDatabase()
                            .getMessagesSince(conversation.getConversationFildId(), db)
                    // Removes the server-domain part of the jid; the result becomes the chat value
                    // of every message and the conversation's new jid.
                    val phone = AppUtils.stripServerDomain(conversationJid)
                    for (message in messages) {
                        // Incoming messages get the number as sender, outgoing ones as recipient;
                        // the chat field is set in both branches.
                        if (message.isIncoming()) {
                            message.setChat(phone)
                            message.setFrom(phone)
                        } else {
                            message.setChat(phone)
                            message.setTo(phone)
                        }
                        // Writes each rewritten message through the chat database using the same
                        // db handle, so it runs inside the upgrade's transaction.
                        ZangiEngine.getInstance().getChatDatabase().insertMessageRow(message, db)
                    }
                    conversation.setConversationJid(phone)
                    // The conversation is written back only after all of its messages, with the
                    // stripped jid.
                    ZangiEngine.getInstance().getChatDatabase().insertConversation(conversation, db)
                    conversations.add(conversation)
                }
            }
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
            Logger.error(TAG, e.toString())
        }
        return conversations
    }

    // mute_item_strid is UNIQUE, so a second mute row for the same id fails on insert.
    private fun createMuteItemsTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE mute_items (mute_id INTEGER PRIMARY KEY AUTOINCREMENT, mute_item_strid TEXT UNIQUE, mute_item_convid INT, mute_item_znumid INT, mute_type INT, mute_time INT, mute_delta INT);")
    }

    // Creates the blocked-numbers table; numbers are stored as text with an extra text field.
    private fun createBlockedNumbersTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE blocked_numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, ext_field TEXT );")
    }

    // Builds the numbers table at its latest shape; recreateNumbersTable drops it and calls this
    // again.
    private fun createNumbersTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE numbers (number_field_id INTEGER PRIMARY KEY AUTOINCREMENT, display_number TEXT, display_email TEXT, e164number TEXT, label TEXT, contact_ids TEXT, is_zangi INT, is_favorite INT, is_syncProfile INT, table_number_id_number INT, contact_nickname TEXT, table_number_engine_version TEXT);")
    }

    // Creates the channel table at its latest shape, including the sensitive-content and verified
    // flags that version 77 adds to older copies.
    private fun createChannelTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE t_channel (ch_id INTEGER PRIMARY KEY AUTOINCREMENT,  ch_uid TEXT, ch_name TEXT, ch_description TEXT, ch_link TEXT, ch_type INT, ch_access_type INT, ch_access_price INT, ch_currency TEXT, ch_members_count INT, ch_members TEXT, ch_user_status INT, ch_is_sensitive_content INT, ch_is_verified INT, ch_group_id INT);")
    }

    /**
     * Creates table zibil_conversations
     */
    private fun createZibilConversationsTable(db: SQLiteDatabase?) {
        // Holds the older conversation-shaped message layout with msgId unique; the version 21
        // step renames the old conversations table to this name.
        db?.execSQL("CREATE TABLE zibil_conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,date INT,chatWith TEXT,msgFrom TEXT,msgTo TEXT,message TEXT,extra TEXT,info TEXT,type INT,file_size INT,file_duration INT,isUnread INT,status INT,isIncoming INT,isGroup INT,isDelivered INT,seen INT,seenDelivered INT, UNIQUE (msgId) );")
    }

    /**
     * Create pending messages table
     *
     * @param db - readable or writable DB
     */
    private fun createPendingTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createPendingTable()")
        // Queue of pending outgoing work, with message text, time, ids and type flags for each
        // entry.
        db?.execSQL("CREATE TABLE Pending (pending_id INTEGER PRIMARY KEY AUTOINCREMENT, pending_message TEXT, pending_time INT, pending_message_id TEXT, pending_is_internal INT, pending_type INT, pending_parent_id INT, pending_message_type INT, pending_is_block_batch INT);")
    }

    // call_id is UNIQUE and call_traffic defaults to -1; upgraded databases get the same
    // uniqueness through the call_id_idx index built in the version 21 step.
    private fun createRecentsTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, status INT, startTime BIGINT, endTime BIGINT, e164number TEXT, number TEXT, email TEXT, call_traffic INT DEFAULT -1, call_id TEXT UNIQUE, network_id INT, recent_back_termination INT DEFAULT 0, network_call_name TEXT, recent_group_fled_uid INT);")
    }

    // Key records stored as blobs under a text primary key, so inserting the same id twice fails.
    private fun createSecurityKeyTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createSecurityKeyTable()")
        db?.execSQL("CREATE TABLE security_key (security_key_id TEXT PRIMARY KEY , security_key_rec_data_length INTEGER, security_key_o_key_public BLOB, security_key_record_data BLOB );")
    }

    // Creates four related tables in one go: buckets, their images, their box layouts, and the
    // images placed in each box; any one already existing makes the call throw.
    private fun createBucketTables(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE bucket (id INTEGER PRIMARY KEY AUTOINCREMENT, key INT , title TEXT, path TEXT, downloaded INT , fake INT, show INT, sort_id INT, is_sticker_seen INT DEFAULT 1, is_for_info INT DEFAULT 0);")
        db?.execSQL("CREATE TABLE bucket_images (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, title TEXT, path TEXT );")
        db?.execSQL("CREATE TABLE bucket_box (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, row_count INT, column_count INT );")
        db?.execSQL("CREATE TABLE box_images (box_id INT, image_id INT, x_count INT, y_count INT, x_position INT, y_position INT, file_path TEXT );")
    }

    // The id column is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so callers supply or
    // reuse the row id.
    private fun createUserProfileTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE user_profile (id INTEGER PRIMARY KEY , first_name TEXT, last_name TEXT, photo_hash TEXT, profile_state INT, cont_extid INT, TABLE_USER_PROFILE_PATH TEXT );")
    }

    // t_v_n_id is the primary key and is filled from the imported network ids, not generated; the
    // log tag text here does not name this table.
    private fun createVirtualNetworkTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createSecurityKeyTable()")
        db?.execSQL("CREATE TABLE t_virtual_network (t_v_n_id INTEGER PRIMARY KEY, t_v_n_nikname TEXT, t_v_n_label TEXT, t_v_n_callname TEXT );")
    }

    // Per-message layout hints; every int column defaults to -1 so an unset value can be told
    // apart from 0.
    private fun createMessageInfoTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE message_info (messageInfo_id INTEGER PRIMARY KEY AUTOINCREMENT,zangiMessageInfo_hasLink INT DEFAULT -1,zangiMessage_id TEXT,zangiMessageInfo_width INT DEFAULT -1,zangimessageInfo_lWidth INT DEFAULT -1,zangiMessageInfo_hasSmile INT DEFAULT -1);")
    }

    // Live-duration time defaults to 0 for each message id.
    private fun createMessageLiveDurationTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE message_live_duration (message_live_duration_id INTEGER PRIMARY KEY AUTOINCREMENT,message_live_duration_msg_id TEXT,message_live_duration_time INT DEFAULT 0);")
    }

    /**
     * Creates table contacts2 if it does not exist
     *
     * @param db - readable or writable DB
     */
    private fun createContactsTable(db: SQLiteDatabase?) {
        // IF NOT EXISTS lets the version 70 step call this even when version 66 already rebuilt
        // contacts2.
        db?.execSQL("CREATE TABLE IF NOT EXISTS contacts2 (contact_field_auto_increment_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_first_name TEXT, contact_last_name TEXT, contact_modify_date INT ,contact_field_status INT, contact_isDeletedObject INT, contact_synced INT, contact_id INT, contact_identifier TEXT, contact_internal INT, contact_downloaded_Avatar_From_Server INT, contact_favorite INT, contact_number_ids TEXT, contact_user_create_name TEXT, contact_user_create_last_name TEXT, contact_version INT);")
    }

    /**
     * Remove duplicate conversations
     *
     * @param conversations
     */
    private fun func_removeDuplicateConversations(db: SQLiteDatabase, conversations: List<Conversation>) {
        // For each conversation it asks the chat database for message ids by jid, and when more
        // than one comes back it deletes the t_conversation row whose id equals the first of them.
        try {
            for (conv in conversations) {
                val result = ZangiEngine.getInstance().getChatDatabase()
                    .getMessageIdsFor(conv.getConversationJid(), db)
                // A result of zero or one id leaves the conversation alone.
                if (result.size > 1) {
                    // The element is read as a Number and widened to Long before it is spliced
                    // into the where clause.
                    val rowToDelete = (result[0] as Number).toLong()
                    db.delete(
                        "t_conversation",
                        "c_conversation_id = '" + rowToDelete + "'",
                        null
                    )
                }
            }
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    /**
     * Import virtual networks from settings table
     *
     * @param db
     */
    private fun importVirtualNetworks(db: SQLiteDatabase?) {
        // Reads the stored network list JSON from the settings table, turns each entry into a
        // VirtualNetwork, and inserts it into t_virtual_network using the network id as the row
        // key.
        var value: String? = null
        var cursor: Cursor? = null
        val columns = arrayOf<String>(
            "key",
            "value"
        )
        try {
            // key is the settings primary key, so the query matches at most one row.
            cursor = db?.query(
                "settings",
                columns,
                "key=" + "'" + "com.zalrebex.elloapp.VIRTUAL_NETWORK_LIST" + "'",
                null,
                null,
                null,
                null
            )
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // If several rows came back the last one would win; with the primary key there
                    // is at most one.
                    do {
                        value = cursor.getString(cursor.getColumnIndex("value"))
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.error(TAG, e.message)
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close()
            }
        }

        // A missing or empty value skips parsing and inserts nothing; the Gson call is outside the
        // try block, so malformed JSON throws into onUpgrade.
        if (value != null && value.isNotEmpty()) {
            // parse json
            val listType = VirtualNetworkListType().getType()
            // Gson fills the private fields of VirtualNetworkJson by their names from the JSON,
            // using the list type captured by VirtualNetworkListType.
            val lst: List<VirtualNetworkJson>? = Gson().fromJson<List<VirtualNetworkJson>?>(
                value,
                listType
            )
            val networks: MutableList<VirtualNetwork> = ArrayList<VirtualNetwork>()
            if (lst != null) {
                for (entry in lst) {
                    networks.add(
                        VirtualNetwork(
                            entry.getNetworkId(),
                            entry.getNickname(),
                            entry.getLabel(),
                            entry.getCallName()
                        )
                    )
                }
            }

            // Collects the row ids returned by each insert; SQLiteDatabase.insert returns -1
            // instead of throwing when a row fails, such as on a duplicate t_v_n_id.
            val insertedValues: MutableList<Long?> = ArrayList<Long?>()
            for (net in networks) {
                val cv = ContentValues()
                cv.put("t_v_n_id", net.getNetworkId())
                cv.put("t_v_n_nikname", net.getNickname())
                cv.put("t_v_n_label", net.getLabel())
                cv.put("t_v_n_callname", net.getCallName())
                insertedValues.add(db?.insert("t_virtual_network", null, cv))
            }
        }
    }

    // Per-jid media size totals, each defaulting to 0.
    private fun createCallSizeTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE t_c_size (t_c_size_field_id INTEGER PRIMARY KEY AUTOINCREMENT,t_c_size_jid TEXT,t_c_images_size INT DEFAULT 0,t_c_videos_size INT DEFAULT 0,t_c_files_size INT DEFAULT 0,t_c_voice_size INT DEFAULT 0);")
    }

    // Drops and rebuilds the numbers table, so every stored number row is lost and the table comes
    // back empty at its latest shape.
    private fun recreateNumbersTable(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE numbers")
        createNumbersTable(db)
    }

    // Drops the table named contacts and then creates contacts2 if it is not already present.
    private fun recreateContactsTable(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE contacts")
        createContactsTable(db)
    }


    // c_conv_pinned and is_outgoing_sms default to 0; the other columns start NULL on new rows.
    private fun createConversationTable(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE t_conversation (c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT, c_background TEXT, c_incomplete_text TEXT, c_last_message_id BIGINT,c_reply_message_id BIGINT,c_edit_message_id BIGINT,c_last_update_date BIGINT,c_conversation_jid TEXT,c_conversation_email TEXT,c_conversation_last_message TEXT,c_conv_pinned INT DEFAULT 0,is_outgoing_sms INT DEFAULT 0,c_conv_pin_date BIGINT,c_group_id BIGINT,c_is_channel INT,c_conversation_unread_messages_count INT,c_conv_pinned_message_id BIGINT,c_is_verified INT,TABLE_CONVERSATION_SERVER INT);")
    }

    /**
     * Updates member roles
     *
     * @param db - readable or writable DB
     */
    private fun updateMemberRoles(db: SQLiteDatabase?) {
        // The order matters: roles are moved 0 to 2 first and then 3 to 0, so a member with role 3
        // ends at 0. In the reverse order it would go 3 to 0 to 2.
        db?.execSQL("UPDATE t_chat_members SET m_memberrole = 2 WHERE m_memberrole=0")
        db?.execSQL("UPDATE t_chat_members SET m_memberrole = 0 WHERE m_memberrole=3")
    }

    // Creates the emoji table and then starts a background thread that fills it, so the caller
    // returns before the table is populated.
    private fun createEmojiTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createEmojiTable()")
        db?.execSQL("CREATE TABLE emoji_us (emoji_name TEXT, emoji_code TEXT );")
        // Fills the emoji table in the background
        Thread {
            val emojiPairs: ArrayList<StringPair> = EmojiSource().getEmojiPairs()
            val max = emojiPairs.size
            for (i in 0..<max) {
                val pair = emojiPairs[i]
                ZangiEngine.getInstance().getChatDatabase()
                    .setDisplayName(pair.getSecondValue(), pair.getFirstValue())
            }
        }.start()
    }

    // Moves every message row from one type to another; both values are spliced into the SQL as
    // given.
    private fun updateMessageType(oldType: String, newType: String, db: SQLiteDatabase?) {
        db?.execSQL("UPDATE message SET type = " + newType + " WHERE type=" + oldType)
    }

    /**
     * Create end-2-end a subscription table
     *
     * @param db - readable or writable DB
     */
    private fun createEnd2EndSubscriptionTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createEnd2EndSubscriptionTable()")
        db?.execSQL("CREATE TABLE end_to_end_subscription (end_to_end_subscription_id TEXT PRIMARY KEY , end_to_end_subscription_status INT DEFAULT 0 );")
    }

    // Translates old message and transfer statuses into the enum values; each statement sees the
    // results of the ones before it, so reordering changes which rows each rule matches.
    private fun updateTransferAndMessageStatuses(db: SQLiteDatabase?) {
        // Runs first, while failed sends still carry a negative status, and marks them as failed
        // transfers for every type except file.
        db?.execSQL("UPDATE message SET TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferFailed.value + " WHERE (status<0 AND type!= " + MessageType.file.value + ")")
        db?.execSQL("UPDATE message SET status = " + MessageStatus.preAckServer.value + " WHERE status=0")
        db?.execSQL("UPDATE message SET status = " + MessageStatus.serverRecived.value + " WHERE status=1")
        db?.execSQL("UPDATE message SET status = " + MessageStatus.seen.value + " WHERE seen=1")
        // Any incoming message still at or below pending is treated as delivered.
        db?.execSQL("UPDATE message SET status = " + MessageStatus.delivery.value + " WHERE (isIncoming=1 AND status<=" + MessageStatus.pending.value + ")")
        // Uses the failure marks set at the start to put those messages back to pending.
        db?.execSQL("UPDATE message SET status = " + MessageStatus.pending.value + " WHERE TABLE_MESSAGE_TRANSFER_STATUS=" + MessageTransferStatus.transferFailed.value)
        // Media and file messages already past pending are marked as fully transferred.
        db?.execSQL("UPDATE message SET TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferDone.value + " WHERE (type=" + MessageType.image.value + " OR type=" + MessageType.video.value + " OR type=" + MessageType.thumb_image.value + " OR type=" + MessageType.thumb_video.value + " OR type=" + MessageType.file.value + " OR type=" + MessageType.voice.value + ") AND status>" + MessageStatus.pending.value)
    }

    /*
	 * Update old sticker values to new numeric values
	 */
    fun updateOldStickerValues(db: SQLiteDatabase?) {
        // Replaces sticker names stored in the message info column with their numeric codes, one
        // update per name.
        Logger.error(TAG, "!!!!!Update old stickers to new numeric values")
        // A TreeMap makes the updates run in alphabetical key order; no code value equals a key,
        // so that order does not change the result.
        val stickerMap: TreeMap<String, String> = TreeMap<String, String>()
        stickerMap.put("yes", "1000_1000")
        stickerMap.put("zangi", "1000_1001")
        stickerMap.put("no", "1000_1002")
        stickerMap.put("sheep", "1000_1019")
        stickerMap.put("worm_apple", "1000_1008")
        stickerMap.put("scul", "1000_1024")
        stickerMap.put("cat", "1000_1023")
        stickerMap.put("cactoos", "1000_1003")
        stickerMap.put("iceman", "1000_1017")
        stickerMap.put("ok", "1000_1004")
        stickerMap.put("hahaha", "1000_1030")
        stickerMap.put("wtf", "1000_1015")
        stickerMap.put("wow", "1000_1005")
        stickerMap.put("great", "1000_1018")
        stickerMap.put("of", "1000_1010")
        stickerMap.put("crash", "1000_1033")
        stickerMap.put("hello", "1000_1012")
        stickerMap.put("bye", "1000_1014")
        stickerMap.put("thanku", "1000_1013")
        stickerMap.put("callme", "1000_1011")
        stickerMap.put("beer", "1000_1027")
        stickerMap.put("lips", "1000_1034")
        stickerMap.put("hearts", "1000_1009")
        stickerMap.put("box", "1000_1026")
        stickerMap.put("flower_stik", "1000_1016")
        stickerMap.put("clock", "1000_1029")
        stickerMap.put("cup", "1000_1028")
        // Each key is matched exactly against info, so a row is changed only when its whole info
        // value equals a sticker name.
        for (stickerKey in stickerMap.navigableKeySet()) {
            try {
                var stickerValue: String? = stickerMap.get(stickerKey)
                val whereClause = "info='" + stickerKey + "'"
                val contentValues = ContentValues()
                contentValues.put("info", stickerValue)
                db?.update("message", contentValues, whereClause, null)
            } catch (e: Exception) {
                Logger.error(TAG, "!!!!!Can't update conversation func_updateOldStickerValues")
                Logger.error(TAG, stickerKey)
            }
        }
    }

    /**
     * Closes database
     */
    override fun close() {
        // Clearing the singleton after closing makes the next obtain build a fresh helper.
        super.close()
        instance = null
    }

    // Adds a column only when isFieldExist reports it missing, mapping the column type through
    // DbColumnType.sqlTypeOf. If the table itself is absent, isFieldExist returns false and the
    // ALTER statement then throws to the caller.
    fun addColumnIfMissing(sqLiteDatabase: SQLiteDatabase?, tableName: String?, columnName: String, type: DbColumnType) {
        if (!isFieldExist(sqLiteDatabase, tableName, columnName)) {
            sqLiteDatabase?.execSQL(
                "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + DbColumnType.sqlTypeOf(type)
            )
        }
    }
    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should
     * happen.
     *
     * @param db The database.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        // The settings table is created first; insertSetting and importVirtualNetworks read and
        // write it as key/value text pairs.
        db?.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);")

        createZibilConversationsTable(db)

        createRecentsTable(db)

        createNumbersTable(db)
        createContactsTable(db)

        createBucketTables(db)

        createBlockedNumbersTable(db)

        createUserProfileTable(db)

        createGifTable(db)

        // The message table must exist before the relID check below and before the message-related
        // tables that refer to its ids.
        createMessageTable(db)

        createConversationTable(db)
        createGroupTable(db)
        createChannelTable(db)
        createChatMembersTable(db)
        createMessageLinkTable(db)

        createMuteItemsTable(db)

        createMessageLiveDurationTable(db)
        createCallSizeTable(db)
        createMessageInfoTable(db)
        createSecurityKeyTable(db)
        createEnd2EndSubscriptionTable(db)
        createMemberConfigurationTable(db)
        createVirtualNetworkTable(db)

        createEmojiTable(db)
        createPendingTable(db)

        // The file-worker table is created by its DAO so that DAO owns its schema on both paths;
        // the version 67 step calls the same method.
        FileWorkerDao.createFileWorkerTable(db)

        // relID is not part of createMessageTable, so a fresh database gets it here, the same way
        // an upgraded one gets it in step 24.
        if (!isFieldExist(db, "message", "relID")) {
            db?.execSQL("ALTER TABLE message ADD COLUMN relID TEXT")
        }
        // Created after everything else; a fresh database runs no migration code, only these
        // create calls.
        createMessageStatusTable(db)

        Logger.info(TAG, "Tables created")
    }

    /**
     * Called when the database needs to be upgraded. The implementation should
     * use this method to drop tables, add tables, or do anything else it needs
     * to upgrade to the new schema version.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Every step uses the db directly, so a null handle skips all migration.
        if (db == null) {
            return
        }
        Logger.info(TAG, "Upgrade sqlite to newVersion=" + newVersion)
        // Each guard compares with the stored version, so an old database runs every later block
        // in order. For example, oldVersion 78 runs only the blocks for versions below 79 and
        // below 80. A new schema change needs a new block here, the version in the constructor
        // raised, and the matching create call in onCreate updated.
        if (oldVersion < 6) {
            Logger.info(TAG, "Upgrade sqlite to version 6")
        }

        // Version 7 renames the stored custom background image to an identity-specific file name
        // and copies several preference values into the database.
        if (oldVersion < 7) {
            val sp = StoragePaths
            val oldFile = File(sp.getTempDir() + "customBackground.jpg")
            if (oldFile.exists()) {
                val newFile =
                    File(sp.getTempDir() + AppUtils.getIdentityDisplayNameOrDefault("customBackground") + ".jpg")
                oldFile.renameTo(newFile)
            }
            // The background value is read from preferences with a fixed default and passed to
            // setGroupAvatar under the preference's own key.
            val nick = ZangiEngine.getInstance().getPreferences()
                .getString("DEFAULT_BACKGROUND_PATH", "a007.jpg")
            ZangiEngine.getInstance().getChatDatabase().setGroupAvatar(
                "DEFAULT_BACKGROUND_PATH",
                nick
            )

            ZangiEngine.getInstance().getChatDatabase().setGroupAvatar(
                "SHOW_ONLINE_STATUS",
                ZangiEngine.getInstance().getPreferences().getBoolean(
                    "SHOW_ONLINE_STATUS",
                    true
                ).toString()
            )
            // insertSetting writes directly into the settings table through this upgrade's db; an
            // existing key is left as it was because the insert does not replace.
            this.insertSetting(
                AppConstants.switchToLeftKey,
                java.lang.Boolean.FALSE.toString(),
                db
            )
            this.insertSetting(
                AppConstants.quickChatEnableKey,
                ZangiEngine.getInstance().getPreferences().getBoolean(
                    AppConstants.quickChatEnableKey,
                    false
                ).toString(),
                db
            )
            this.insertSetting(
                "SHOW_TYPING",
                ZangiEngine.getInstance().getPreferences().getBoolean(
                    "SHOW_TYPING",
                    true
                ).toString(),
                db
            )
            this.insertSetting(
                "SHOW_ONLINE_STATUS",
                ZangiEngine.getInstance().getPreferences().getBoolean(
                    "SHOW_ONLINE_STATUS",
                    true
                ).toString(),
                db
            )
            if (!ZangiEngine.getInstance().getPreferences().getBoolean(
                    AppConstants.syncDoneKey,
                    false
                ) && !ZangiEngine.getInstance().getChatDatabase().getAllContacts().isEmpty()
            ) {
            }
        }
        if (oldVersion < 11) {
            // The new column is NULL on existing rows. The next statement sets seen to 1 on every
            // pre-existing message.
            db.execSQL("ALTER TABLE conversations ADD COLUMN seen INT")
            db.execSQL("UPDATE conversations SET seen = 1")
        }
        // Creates the bucket tables and then rewrites old sticker names in messages to numeric
        // codes.
        if (oldVersion < 12) {
            createBucketTables(db)
            updateOldStickerValues(db)
        }
        // Adds file_duration to the old conversations table, which the version 21 step later
        // renames.
        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN file_duration INT")
        }

        if (oldVersion < 15) {
            createBlockedNumbersTable(db)
        }
        // Resets the stored background value to the fixed default and clears a stored preference
        // string.
        if (oldVersion < 16) {
            ZangiEngine.getInstance().getChatDatabase().setGroupAvatar(
                "DEFAULT_BACKGROUND_PATH",
                "a007.jpg"
            )
            // The same preference key is set to null again in steps 17, 27 and 31, so every
            // upgrade path crossing any of these versions clears it.
            ZangiEngine.getInstance().getPreferences().setString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        if (oldVersion < 17) {
            ZangiEngine.getInstance().getPreferences().setString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        // Creates the user profile table and asks the connection listener for the version of the
        // backgrounds bucket.
        if (oldVersion < 18) {
            createUserProfileTable(db)
            ZangiEngine.getInstance().getConnectionListener().requestVersion(
                ZangiFileUtils.getBackgroundsBucketDestination()
            )
        }
        // Removes one entry from the shared preferences file named after the current profile's
        // key; commit writes it synchronously.
        if (oldVersion < 19) {
            ZangiEngine.getInstance().getConnectionListener().requestVersion(
                ZangiFileUtils.getBackgroundsBucketDestination()
            )
            val profile: Profile = ZangiEngine.getInstance().getZangiProfileService().getCurrentProfile()
            MainApplication.getApplicationContext().getSharedPreferences(
                AppConstants.hashMapFromPreferenceKey + profile.getKey(),
                Context.MODE_PRIVATE
            ).edit().remove(AppConstants.hashMapInPreferenceKey).commit()
        }

        // The column default of -1 also fills every existing recents row.
        if (oldVersion < 20) {
            db.execSQL("ALTER TABLE recents ADD COLUMN call_traffic INT DEFAULT -1")
        }
        // Version 21 keeps the old conversations data under a new name, builds the new
        // conversation, group, member and message tables, moves messages across through the chat
        // database, then empties the renamed table.
        if (oldVersion < 21) {
            db.execSQL("ALTER TABLE conversations RENAME TO zibil_conversations;")

            createConversationTable(db)
            createGroupTable(db)
            createChatMembersTable(db)
            createMessageTable(db)

            // Messages are read and written through the chat database using this same db, so the
            // copy happens in the upgrade transaction.
            for (message in ZangiEngine.getInstance().getChatDatabase().readMessages(db)) {
                ZangiEngine.getInstance().getChatDatabase().updateMessageStatusDb(message, db)
            }

            // Deletes the rows but keeps the zibil_conversations table, matching onCreate, which
            // also creates it.
            db.delete("zibil_conversations", null, null)

            createMessageLinkTable(db)
            createMuteItemsTable(db)

            // Existing recents get call_id copied from their unique id, so the unique index built
            // next cannot meet duplicates.
            db.execSQL("ALTER TABLE recents ADD COLUMN call_id TEXT")
            db.execSQL("UPDATE recents SET call_id=id")
            db.execSQL("CREATE UNIQUE INDEX call_id_idx ON recents(call_id)")
        }
        // Checked first because createMessageTable in step 21 already includes this column on
        // databases upgraded across that step.
        if (oldVersion < 22) {
            if (!isFieldExist(db, "message", "msg_file_transfer_id")) {
                db.execSQL("ALTER TABLE message ADD COLUMN msg_file_transfer_id INT DEFAULT -1")
            }
        }
        // Adds each bucket flag only if missing; the defaults fill existing rows, 0 for
        // is_for_info and 1 for is_sticker_seen.
        if (oldVersion < 23) {
            if (!isFieldExist(db, "bucket", "is_for_info")) {
                db.execSQL("ALTER TABLE bucket ADD COLUMN is_for_info INT DEFAULT 0")
            }
            if (!isFieldExist(db, "bucket", "is_sticker_seen")) {
                db.execSQL("ALTER TABLE bucket ADD COLUMN is_sticker_seen INT DEFAULT 1")
            }
        }

        // Sets every conversation's incomplete text to an empty string, then adds relID to
        // messages if it is missing.
        if (oldVersion < 24) {
            val values = ContentValues()

            values.put(
                "c_incomplete_text",
                ""
            )
            db.update("t_conversation", values, null, null)

            addColumnIfMissing(db, "message", "relID", DbColumnType.DBSTRING)
        }

        // Plain create, so it relies on t_msg_status not existing before version 25.
        if (oldVersion < 25) {
            createMessageStatusTable(db)
        }

        if (oldVersion < 26) {
            addColumnIfMissing(db, "t_conversation", "c_conv_pinned", DbColumnType.DBINT_DEFAULT)
            addColumnIfMissing(db, "t_conversation", "c_conv_pin_date", DbColumnType.DBBIGINT_DEFAULT)
        }

        // Rewrites conversation jids to bare numbers; a database below 27 also passes the step 29
        // guard and so runs the migration a second time.
        if (oldVersion < 27) {
            migrateConversations(db)
            ZangiEngine.getInstance().getPreferences().setString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }

        if (oldVersion < 28) {
            addColumnIfMissing(db, "message", "message_edit", DbColumnType.DBINT_DEFAULT)
        }

        // Runs the jid migration and then removes duplicate conversations among those it returned.
        if (oldVersion < 29) {
            val conversations: List<Conversation> =
                this.migrateConversations(db)
            this.func_removeDuplicateConversations(db, conversations)
        }

        if (oldVersion < 30) {
            addColumnIfMissing(db, "message", "msg_byte_data", DbColumnType.DBBLOB_DEFAULT)
        }
        if (oldVersion < 31) {
            ZangiEngine.getInstance().getPreferences().setString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        // Adds two message columns and the message-info table, then shifts positive statuses up by
        // one.
        if (oldVersion < 32) {
            addColumnIfMissing(db, "message", "msg_calulation_info", DbColumnType.DBINT)
            addColumnIfMissing(db, "message", "reply_message_id", DbColumnType.DBINT)

            createMessageInfoTable(db)
            // Must run only once per database; the guard keeps a database already at 32 or later
            // from shifting statuses again.
            incrementMessageStatus(db)
        }
        if (oldVersion < 33) {
            createMessageLiveDurationTable(db)
            addColumnIfMissing(db, "message", "msg_Live_duration", DbColumnType.DBINT)
        }

        if (oldVersion < 34) {
            this.createCallSizeTable(db)
        }

        // Each of these single-column steps is idempotent through addColumnIfMissing, so a column
        // that already exists is not added twice.
        if (oldVersion < 36) {
            addColumnIfMissing(db, "message", "need_to_download", DbColumnType.DBINT)
        }

        if (oldVersion < 37) {
            addColumnIfMissing(db, "message", "table_message_aspect_ratio", DbColumnType.DBINT)
        }

        if (oldVersion < 39) {
            addColumnIfMissing(db, "message", "table_message_image_url", DbColumnType.DBSTRING)
        }

        if (oldVersion < 41) {
            createGifTable(db)
            addColumnIfMissing(db, "message", "ext", DbColumnType.DBSTRING)
        }

        // Adds the gif path columns, which an older gif_Table may lack even though the create
        // statement now includes them.
        if (oldVersion < 42) {
            addColumnIfMissing(db, "gif_Table", "gif_path", DbColumnType.DBSTRING)
            addColumnIfMissing(db, "gif_Table", "gif_thumb_path", DbColumnType.DBSTRING)
        }

        if (oldVersion < 43) {
            addColumnIfMissing(db, "gif_Table", "gif_height", DbColumnType.DBSTRING)
        }

        if (oldVersion < 44) {
            addColumnIfMissing(db, "numbers", "display_email", DbColumnType.DBSTRING)
        }

        if (oldVersion < 45) {
            addColumnIfMissing(db, "message", "table_message_email", DbColumnType.DBSTRING)
        }

        if (oldVersion < 46) {
            addColumnIfMissing(db, "recents", "email", DbColumnType.DBSTRING)
        }

        if (oldVersion < 47) {
            addColumnIfMissing(db, "t_conversation", "c_conversation_email", DbColumnType.DBSTRING)
        }

        if (oldVersion < 48) {
            addColumnIfMissing(db, "t_chat_members", "m_chatemail", DbColumnType.DBSTRING)
        }

        if (oldVersion < 49) {
            addColumnIfMissing(db, "t_c_size", "t_c_voice_size", DbColumnType.DBINT)
        }

        if (oldVersion < 51) {
            addColumnIfMissing(db, "t_conversation", "is_outgoing_sms", DbColumnType.DBINT)
            addColumnIfMissing(db, "message", "table_message_is_outgoing_sms", DbColumnType.DBINT)
        }

        if (oldVersion < 52) {
            addColumnIfMissing(db, "message", "table_message_encrypt_message", DbColumnType.DBSTRING)
            addColumnIfMissing(db, "message", "table_message_encrypt_info", DbColumnType.DBSTRING)
            addColumnIfMissing(db, "message", "table_message_remote_path", DbColumnType.DBSTRING)
            addColumnIfMissing(db, "message", "table_message_encrypt_thumb", DbColumnType.DBINT)
            addColumnIfMissing(db, "message", "table_message_resend_count", DbColumnType.DBBLOB_DEFAULT)
            addColumnIfMissing(db, "message", "e2e_encrypt_info", DbColumnType.DBINT)
            createSecurityKeyTable(db)
            createEnd2EndSubscriptionTable(db)
        }

        if (oldVersion < 53) {
            addColumnIfMissing(db, "t_conversation", "c_conversation_last_message", DbColumnType.DBSTRING)
        }

        // The subscription table is created only if its id column is missing, which is also what
        // isFieldExist reports when the table does not exist at all.
        if (oldVersion < 55) {
            addColumnIfMissing(db, "message", "table_message_exist_key", DbColumnType.DBINT)
            if (!isFieldExist(
                    db, "end_to_end_subscription",
                    "end_to_end_subscription_id"
                )
            ) {
                createEnd2EndSubscriptionTable(db)
            }
        }

        // Creates the member configuration table, links groups and members to it by id columns,
        // then renumbers member roles.
        if (oldVersion < 57) {
            createMemberConfigurationTable(db)
            addColumnIfMissing(db, "t_group", "g_configuration_id", DbColumnType.DBINT)
            addColumnIfMissing(db, "t_chat_members", "m_member_configuration_id", DbColumnType.DBINT)
            updateMemberRoles(db)
        }

        // Creates the network table and then imports the list stored in settings; a JSON parse
        // error here propagates out of the upgrade.
        if (oldVersion < 58) {
            createVirtualNetworkTable(db)
            importVirtualNetworks(db)
        }

        // Both recents columns are guarded individually; network_id defaults to 0 on existing
        // rows.
        if (oldVersion < 59) {
            if (!isFieldExist(
                    db, "recents",
                    "network_id"
                )
            ) {
                db.execSQL("ALTER TABLE recents ADD COLUMN network_id INT DEFAULT 0")
            }

            if (!isFieldExist(
                    db, "recents",
                    "network_call_name"
                )
            ) {
                db.execSQL("ALTER TABLE recents ADD COLUMN network_call_name TEXT")
            }
        }

        // Adds the back-termination flag to recents and the sync-profile flags to numbers and
        // groups.
        if (oldVersion < 61) {
            addColumnIfMissing(db, "recents", "recent_back_termination", DbColumnType.DBINT_DEFAULT)
            addColumnIfMissing(db, "numbers", "is_syncProfile", DbColumnType.DBBIGINT)
            addColumnIfMissing(db, "t_group", "g_syncProfile", DbColumnType.DBBIGINT)
        }
        if (oldVersion < 62) {
            addColumnIfMissing(db, "t_conversation", "TABLE_CONVERSATION_SERVER", DbColumnType.DBINT_DEFAULT)
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_VERIFIED", DbColumnType.DBBIGINT)
            addColumnIfMissing(db, "user_profile", "TABLE_USER_PROFILE_PATH", DbColumnType.DBSTRING)
        }

        if (oldVersion < 63) {
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_DESCRIPTION", DbColumnType.DBSTRING)
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_TITLE", DbColumnType.DBSTRING)

        }

        if (oldVersion < 64) {
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_CANNONICAL_URL", DbColumnType.DBSTRING)
        }

        if (oldVersion < 65) {
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_IS_VIDEO_URL", DbColumnType.DBINT)
        }

        // Version 66 creates the emoji and pending tables, adds several columns, renumbers message
        // types, and rebuilds contacts and numbers, discarding their stored rows.
        if (oldVersion < 66) {
            createEmojiTable(db)
            addColumnIfMissing(db, "recents", "recent_group_fled_uid", DbColumnType.DBINT)
            addColumnIfMissing(db, "t_group", "g_recent_id", DbColumnType.DBINT)
            addColumnIfMissing(db, "t_conversation", "c_conversation_unread_messages_count", DbColumnType.DBINT)
            addColumnIfMissing(db, "t_conversation", "c_reply_message_id", DbColumnType.DBBIGINT)
            addColumnIfMissing(db, "t_conversation", "c_edit_message_id", DbColumnType.DBBIGINT)

            // Runs before the separate 112 to 10 update at the end of this block, so rows already
            // renumbered into 10 here are not affected by that later rule.
            remapMessageTypes(db)
            createPendingTable(db)
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_FIELD_PARENT_ID", DbColumnType.DBBIGINT)
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", DbColumnType.DBSTRING)
            // Drops the contacts table and the numbers table and rebuilds them empty at their
            // latest shapes.
            recreateContactsTable(db)
            recreateNumbersTable(db)
            updateMessageType("112", "10", db)
        }
        // Creates the file-worker table through its DAO, matching the onCreate call.
        if (oldVersion < 67) {
            FileWorkerDao.createFileWorkerTable(db)
        }
        // Adds the transfer status column before updateTransferAndMessageStatuses runs, since
        // those statements read and write it.
        if (oldVersion < 68) {
            addColumnIfMissing(db, "numbers", "table_number_engine_version", DbColumnType.DBSTRING)
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_PART_COUNT", DbColumnType.DBINT)
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_TRANSFER_STATUS", DbColumnType.DBINT_DEFAULT)
            updateTransferAndMessageStatuses(db)
        }
        if (oldVersion < 69) {
            addColumnIfMissing(db, "numbers", "table_number_id_number", DbColumnType.DBINT_DEFAULT)
        }
        // Creates contacts2 only if absent and adds contact_ids to numbers.
        if (oldVersion < 70) {
            createContactsTable(db)
            addColumnIfMissing(db, "numbers", "contact_ids", DbColumnType.DBSTRING)
        }
        if (oldVersion < 72) {
            addColumnIfMissing(db, "contacts2", "contact_id", DbColumnType.DBINT)
        }
        if (oldVersion < 73) {
            addColumnIfMissing(db, "t_conversation", "c_is_channel", DbColumnType.DBBIGINT)
            addColumnIfMissing(db, "t_conversation", "c_conv_pinned_message_id", DbColumnType.DBBIGINT)
            addColumnIfMissing(db, "t_group", "g_channel_id", DbColumnType.DBINT)
            createChannelTable(db)
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_VIEW_COUNT", DbColumnType.DBINT)
        }
        if (oldVersion < 74) {
            addColumnIfMissing(db, "numbers", "contact_nickname", DbColumnType.DBSTRING)
        }
        if (oldVersion < 75) {
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL", DbColumnType.DBINT)
        }
        if (oldVersion < 76) {
            addColumnIfMissing(db, "t_conversation", "c_is_verified", DbColumnType.DBBIGINT)
        }
        if (oldVersion < 77) {
            addColumnIfMissing(db, "t_channel", "ch_is_sensitive_content", DbColumnType.DBINT)
            addColumnIfMissing(db, "t_channel", "ch_is_verified", DbColumnType.DBINT)
        }
        if (oldVersion < 78) {
            addColumnIfMissing(db, "contacts2", "contact_user_create_name", DbColumnType.DBSTRING)
        }
        if (oldVersion < 79) {
            addColumnIfMissing(db, "contacts2", "contact_user_create_last_name", DbColumnType.DBSTRING)
        }
        // The last step matches the version 80 passed to the constructor.
        if (oldVersion < 80) {
            addColumnIfMissing(db, "message", "TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE", DbColumnType.DBINT)
        }
    }

    // Captures the generic list type so Gson can parse the JSON array into VirtualNetworkJson
    // objects.
    internal class VirtualNetworkListType : TypeToken<ArrayList<VirtualNetworkJson>>()

    // Gson target for one network entry; its fields are filled by reflection and only read through
    // the getters.
    internal class VirtualNetworkJson {
        private var networkId: Long? = null
        private var nickname: String? = null
        private var label: String? = null
        private var callName: String? = null

        fun getNetworkId(): Long? {
            return networkId
        }

        fun getNickname(): String? {
            return nickname
        }

        fun getLabel(): String? {
            return label
        }

        fun getCallName(): String? {
            return callName
        }
    }


    /**
     * Insert setting.
     *
     * @param key   the key
     * @param value the value
     * @param db    the db
     */
    fun insertSetting(key: String?, value: String?, db: SQLiteDatabase?) {
        // Adds one key/value row to the settings table using the db passed in; because key is the
        // primary key, a repeated key makes the insert return -1 and the existing value stays.
        Logger.error(TAG, "!!!!!Insert setting key=" + key + " value" + value)
        try {
            val cv = ContentValues()
            cv.put("key", key)
            cv.put("value", value)
            // A null db skips the insert without error.
            db?.insert("settings", null, cv)
        } catch (e: Exception) {
            Logger.error(TAG, "!!!!!Can't insert settings")
            Logger.error(TAG, e.message)
        }
    }

    /**
     * Checks if is field exist.
     *
     * @param db        the db
     * @param tableName the table name
     * @param fieldName the field name
     * @return true, if is field exist
     */
    fun isFieldExist(db: SQLiteDatabase?, tableName: String?, fieldName: String?): Boolean {
        // Opens a one-row cursor on the table and looks the column up in the cursor's column list,
        // which is present even when the table is empty.
        var isExist = false
        var res: Cursor? = null
        try {
            // Table and field names are spliced in as given; a missing table makes rawQuery throw,
            // which is caught and reported as false.
            res = db?.rawQuery("SELECT * from " + tableName + " limit 1", null)
            if (res != null) {
                if (res.getColumnIndex(fieldName) != -1) {
                    isExist = true
                }
            } else {
                // A null db yields a null cursor, which this turns into an exception so it is
                // logged and the result stays false.
                throw NullPointerException()
            }
        } catch (e: Exception) {
            Logger.error(TAG, "isFieldExist() e = " + e)
        } finally {
            if (res != null) {
                res.close()
            }
        }
        Logger.info(
            TAG,
            "tableName = " + tableName + " fieldName = " + fieldName + " isFieldExist()  = " + isExist
        )
        return isExist
    }

    /**
     * Mark all messages seen.
     *
     * @param db the db
     */
    fun markAllMessagesSeen(db: SQLiteDatabase?) {
        // Sets seen to 1 on every message row, with no filter; failures are logged and swallowed.
        Logger.error(TAG, "!!!!!Update conversation table for seen functionality")
        try {
            val cv = ContentValues()
            cv.put("seen", 1)
            db?.update("message", cv, null, null)
        } catch (e: Exception) {
            Logger.error(TAG, "!!!!!Can't update conversation")
            Logger.error(TAG, e.message)
        }
    }

    // Holds the single helper shared by obtain and cleared by close, plus the log tag used
    // throughout the class.
    companion object factory {
        private var instance: ZangiDatabaseHelper? = null
        private val TAG = ZangiDatabaseHelper::class.java.getCanonicalName()

        /**
         * Deletes the named database file through the context, returning false both when nothing
         * was deleted and when the call throws.
         */
        fun deleteDatabase(_context: Context, name: String): Boolean {
            try {
                return _context.deleteDatabase(name)
            } catch (ignore: Exception) {
            }
            return false
        }

        /**
         * Builds this helper class, works as singleton
         *
         * @param context the context
         * @return the database helper
         */
        fun obtain(context: Context): ZangiDatabaseHelper? {
            // The helper is built lazily on first use; later calls return the same object until
            // close clears it.
            if (instance == null) {
                // The target file name comes from the identity display name, falling back to the
                // same default the constructor uses, so both resolve to the same path.
                val newDbFile = context.getDatabasePath(
                    AppUtils.getIdentityDisplayNameOrDefault("zangi") + ".db"
                )

                // A database under the fixed legacy name is moved to the identity-based name
                // before the helper opens it.
                val oldDbFile = context.getDatabasePath("zangi.db")
                if (oldDbFile.exists()) {
                    Logger.info(TAG, "!!!!!App.db exist " + oldDbFile.exists())
                    // The rename happens only when the target does not exist yet, so an existing
                    // identity-based database is never overwritten. When both names resolve to the
                    // same file, this check stops the rename.
                    if (!newDbFile.exists()) {
                        Logger.error(
                            TAG,
                            "!!!!!newDbFile.getName " + newDbFile.getName()
                        )
                        Logger.info(TAG, "!!!!!App.db exist " + newDbFile.exists())
                        // The result of renameTo is not checked; if it fails, the helper opens or
                        // creates the identity-based file instead.
                        oldDbFile.renameTo(newDbFile)
                    }
                }

                if ((AppUtils.getIdentityDisplayNameOrDefault("zangi")
                            != "zangi")
                ) {
                    instance = ZangiDatabaseHelper(context)
                } else {
                    instance = ZangiDatabaseHelper(context)
                }
            }
            // Returns the shared helper; the database itself is opened later, when a caller asks
            // for a readable or writable handle.
            return instance
        }
    }
}
