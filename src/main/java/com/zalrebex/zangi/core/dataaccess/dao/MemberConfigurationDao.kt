/*
 * Persists MemberConfiguration objects as rows of t_member_configuration, found either by row id
 * or by group id. Both lookups open a readable database from the application context and build the
 * object through fromCursor. They return null when the database is missing, the key is empty, no
 * row matches or an exception is thrown, and the exception is only logged. Writes are synchronized
 * on the object, store each setting as an enum ordinal with a default when it is null, and log and
 * swallow any failure.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberConfiguration
import com.zalrebex.zangi.core.utils.Logger

object MemberConfigurationDao {

    private val logTag: String = "MemberConfigurationDao"

    private fun fromCursor(cursor: Cursor): MemberConfiguration {
        return MemberConfiguration(cursor)
    }

    /**
     * Returns null at once for an id of 0. The id is written into the where clause as a quoted
     * literal, so 42 gives t_m_c_id='42'. If several rows matched, the loop would leave the last
     * one read as the result.
     */
    fun getById(id: Long): MemberConfiguration? {
        if (id == 0L) return null
        var memberConfiguration: MemberConfiguration? = null
        var cursorT: Cursor? = null
        try {
            val db = DatabaseHelper.getReadableDatabase(MainApplication.context) ?: return null
            val whereClause = StringBuilder().append("t_m_c_id='").append(id).append("'").toString()
            cursorT = db.query("t_member_configuration", columns, whereClause, null, null, null, null)
            if (cursorT != null) {
                if (cursorT.moveToFirst()) {
                    do {
                        memberConfiguration = fromCursor(cursorT)
                    } while (cursorT.moveToNext())
                }
            }
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        } finally {
            if (cursorT != null) {
                cursorT.close()
            }
        }
        return memberConfiguration
    }

    /**
     * Follows the same read path as getById but matches t_m_c_group_id through a bound argument. A
     * null id returns null without opening the database.
     */
    fun getByGroupId(id: String?): MemberConfiguration? {
        if (id == null) return null
        var memberConfiguration: MemberConfiguration? = null
        var cursorT: Cursor? = null
        try {
            val db = DatabaseHelper.getReadableDatabase(MainApplication.context) ?: return null
            val whereClause = "t_m_c_group_id=?"
            cursorT = db.query("t_member_configuration", columns, whereClause, arrayOf(id), null, null, null)
            if (cursorT != null) {
                if (cursorT.moveToFirst()) {
                    do {
                        memberConfiguration = fromCursor(cursorT)
                    } while (cursorT.moveToNext())
                }
            }
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        } finally {
            if (cursorT != null) {
                cursorT.close()
            }
        }
        return memberConfiguration
    }

    /**
     * The group id column takes jid, not any field of the configuration. The new row id is written
     * back into configuration.id. A null setting is stored as the ordinal of the default shown, so
     * a null editName is stored as MemberConfigeState.ONLY_ADMINS.ordinal.
     */
    @Synchronized
    fun insert(configuration: MemberConfiguration?, jid: String) {
        if (configuration == null) return
        try {
            val db = DatabaseHelper.getWritableDatabase(MainApplication.context)
            val values = ContentValues()
            values.put("t_m_c_add_member", configuration.addMember?.ordinal ?: MemberConfigeState.ONLY_ADMINS.ordinal)
            values.put("t_m_c_admin_state", configuration.adminState?.ordinal ?: AdminState.ALL_ADMIN.ordinal)
            values.put("t_m_c_edit_name", configuration.editName?.ordinal ?: MemberConfigeState.ONLY_ADMINS.ordinal)
            values.put("t_m_c_edit_photo", configuration.editPhoto?.ordinal ?: MemberConfigeState.ONLY_ADMINS.ordinal)
            values.put("t_m_c_group_id", jid)
            // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be added,
            // and that value is what configuration.id receives.
            val id = db.insert("t_member_configuration", null, values)
            configuration.id = id
            Logger.info("DB_INSERT_ID", "MEMBER_CONFIGURATION_INSERT_ID$id")
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }
    }

    /**
     * Rewrites only the four setting columns, using the same null defaults as insert. Rows are
     * chosen by comparing the group id with the text form of configuration.conversationId, so
     * every row with that group id changes and configuration.id plays no part.
     */
    @Synchronized
    fun update(configuration: MemberConfiguration?) {
        if (configuration == null) return
        try {
            val db = DatabaseHelper.getWritableDatabase(MainApplication.context)
            val values = ContentValues()
            values.put("t_m_c_add_member", configuration.addMember?.ordinal ?: MemberConfigeState.ONLY_ADMINS.ordinal)
            values.put("t_m_c_admin_state", configuration.adminState?.ordinal ?: AdminState.ALL_ADMIN.ordinal)
            values.put("t_m_c_edit_name", configuration.editName?.ordinal ?: MemberConfigeState.ONLY_ADMINS.ordinal)
            values.put("t_m_c_edit_photo", configuration.editPhoto?.ordinal ?: MemberConfigeState.ONLY_ADMINS.ordinal)
            db.update("t_member_configuration", values, "t_m_c_group_id=?", arrayOf("${configuration.conversationId}"))
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }
    }

    /**
     * This is the projection for both queries, and fromCursor reads rows built with it.
     */
    private val columns: Array<String> =
            arrayOf("t_m_c_id", "t_m_c_add_member", "t_m_c_admin_state", "t_m_c_edit_name", "t_m_c_edit_photo", "t_m_c_group_id", "t_m_c_member_id")
}
