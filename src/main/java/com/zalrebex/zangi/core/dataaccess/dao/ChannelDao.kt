/*
 * Stores Channel records in the t_channel table and reads them back by uid or link. buildValues
 * turns a Channel into column values for insert and update, and reads pass a cursor on a row of
 * the columns projection to the Channel(Cursor) constructor. When no row has the uid, getByUid
 * creates and inserts a blank channel, so it returns a Channel whenever the query succeeds.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.Channel
import com.zalrebex.zangi.core.utils.Logger

class ChannelDao {
    /**
     * Projection for both queries, so the cursor handed to Channel(Cursor) holds exactly these
     * columns.
     */
    private val columns: Array<String> = arrayOf("ch_id", "ch_uid", "ch_name",
            "ch_description", "ch_link",
            "ch_type", "ch_access_type",
            "ch_access_price", "ch_currency",
            "ch_members_count", "ch_members",
            "ch_user_status", "ch_is_sensitive_content",
            "ch_is_verified", "ch_group_id")

    /**
     * ch_id is left out, so insert never supplies it and update never changes it; for a null
     * channel every value is null except ch_type 2, ch_access_type 0 and ch_access_price 0.0.
     */
    private fun buildValues(channel: Channel?): ContentValues = ContentValues().apply {
        put("ch_uid", channel?.filedUid)
        put("ch_name", channel?.channelName)
        put("ch_description", channel?.channelDescription)
        put("ch_link", channel?.channelLink)
        put("ch_type", channel?.channelType?.ordinal ?: 2)
        put("ch_access_type", channel?.channelAccessType?.ordinal ?: 0)
        put("ch_access_price", channel?.amount ?: 0.0)
        put("ch_currency", channel?.currency)
        put("ch_members_count", channel?.membersCount)
        put("ch_members", channel?.members)
        put("ch_user_status", channel?.userStatus)
        put("ch_is_sensitive_content", channel?.isSensitiveContent)
        put("ch_is_verified", channel?.isVerified)
        put("ch_group_id", channel?.groupId)
    }

    fun getByUid(groupUid: String): Channel? {
        var cur: Cursor? = null
        var result: Channel? = null
        try {
            val db = DatabaseHelper.getReadableDatabase(MainApplication.context) ?: return null
            val where = "(ch_uid = ?)"
            cur = db.query("t_channel", columns, where, arrayOf(groupUid), null, null, null)
            if (cur == null) return null
            if (!cur.moveToFirst()) {
                // no stored row yet: create one for this uid
                result = Channel().apply { filedUid = groupUid }
                // insert sets filedId from the new row id; result is assigned first, so if insert
                // throws, the unsaved Channel is still returned after logging.
                insert(result)
            } else {
                result = Channel(cur)
            }
        } catch (ex: Exception) {
            Logger.error("GroupDao.TAG", ex.message)
        } finally {
            cur?.close()
        }
        return result
    }

    fun deleteByUid(uid: String) {
        val db = DatabaseHelper.getWritableDatabase(MainApplication.context)
        db.delete("t_channel", "ch_uid=?", arrayOf(uid))
    }

    fun getByLink(nickname: String): Channel? {
        val db = DatabaseHelper.getReadableDatabase(MainApplication.context)
        val where = "(ch_link = ?)"
        var cursor: Cursor? = null
        try {
            cursor = db.query("t_channel", columns, where, arrayOf(nickname), null, null, null)
            // Only the first row with this link is returned; an exception is swallowed and yields
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                return Channel(cursor)
            }
        } catch (ex: Exception) {
            // ignore
        } finally {
            cursor?.close()
        }
        return null
    }

    fun insert(channel: Channel?) {
        val db = DatabaseHelper.getWritableDatabase(MainApplication.context)
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
        // value becomes filedId.
        channel?.filedId = db.insert("t_channel", null, buildValues(channel))
    }

    fun update(channel: Channel?) {
        val db = DatabaseHelper.getWritableDatabase(MainApplication.context)
        // Rows are matched on ch_id, so filedId must already identify the stored row, as insert
        // sets it.
        db.update("t_channel", buildValues(channel),
                "ch_id='" + channel?.filedId + "'",
                null as Array<String>?)
    }

    fun updateUserStatus(chUid: String?, status: Int?) {
        // A null uid or status leaves the table untouched; otherwise only ch_user_status changes,
        // on every row with that uid.
        if (chUid == null || status == null) return
        val cv = ContentValues().apply { put("ch_user_status", status) }
        val db = DatabaseHelper.getWritableDatabase(MainApplication.context)
        db.update("t_channel", cv, "ch_uid=?", arrayOf(chUid))
    }
}
