/*
 * Keeps PendingMessage objects in the Pending table, where each row holds the serialized message
 * plus flags, an enum type, a parent id and a message id. Reads use a readable database and build
 * one PendingMessage per cursor row. A missing database or a query error yields an empty list or
 * null, and the error is logged. save chooses between insert and update by first looking the row
 * up by pendingId, and saveAll passes it only messages that carry a messageId. update rewrites an
 * existing row by pendingId, and deleteByMessageId removes rows by messageId.
 */
package com.zalrebex.zangi.core.pending2

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.zangi.core.pending.PendingMessage
import com.zalrebex.zangi.core.utils.Logger

class PendingDao {

    companion object {

        /**
         * Taken from MainApplication.context once, when the companion is first used, and shared by
         * every call after that.
         */
        private var context: Context = MainApplication.context

        private val tag = PendingDao.javaClass.canonicalName

        /**
         * Returns every row with no filter and no sort order. If an error is thrown partway
         * through, the rows already read stay in the returned list.
         */
        fun getAll(): ArrayList<PendingMessage> {
            val result = ArrayList<PendingMessage>()
            val db = DatabaseHelper.getReadableDatabase(context)
            var cursor: Cursor? = null
            if (null != db) {
                try {
                    cursor = db.query("Pending", getColumns(), null, null, null, null, null)
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                val item = PendingMessage(cursor)
                                result.add(item)
                            } while (cursor.moveToNext())
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(tag, e.localizedMessage)
                }
            }
            // The cursor is closed outside the try, so it is released after an error too. It stays
            // null when the database is missing.
            cursor?.close()
            return result
        }

        /**
         * This is the projection for every query here, and PendingMessage(cursor) reads rows built
         * with this list.
         */
        fun getColumns(): Array<String> {
            return arrayOf(
                    "pending_id",
                    "pending_time",
                    "pending_message",
                    "pending_is_block_batch",
                    "pending_is_internal",
                    "pending_type",
                    "pending_parent_id",
                    "pending_message_type",
                    "pending_message_id")
        }

        /**
         * Returns null when no row matches, the database is missing or the query fails.
         */
        fun getFirstPending(): PendingMessage? {
            var cursor: Cursor? = null
            var result: PendingMessage? = null
            val db = DatabaseHelper.getReadableDatabase(context)
            if (null != db) {
                try {
                    // pending_type is compared with an enum ordinal, the same way save writes it.
                    // Rows are ordered by pending_id.
                    cursor = db.query("Pending", getColumns(), "pending_type= 1 AND pending_is_block_batch=0", null, null, null, "pending_id ASC")
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // the first matching row is the one returned
                            result = PendingMessage(cursor)
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(tag, e.localizedMessage)
                }
            }
            cursor?.close()
            return result
        }

        /**
         * A parentId of -1 returns an empty list without a query. Any other value is written into
         * the clause as a quoted literal, so 7 gives pending_parent_id='7', and every matching row
         * is returned.
         */
        fun getByParentId(parentId: Int): ArrayList<PendingMessage> {
            val result = ArrayList<PendingMessage>()
            if (parentId == -1) {
                return result
            }
            var cursor: Cursor? = null
            val db = DatabaseHelper.getReadableDatabase(context)
            if (null != db) {
                try {
                    val whereClause = StringBuilder().append("pending_parent_id='").append(parentId).append("'").toString()
                    cursor = db.query("Pending", getColumns(), whereClause, null, null, null, null)
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                val item = PendingMessage(cursor)
                                result.add(item)
                            } while (cursor.moveToNext())
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(tag, e.localizedMessage)
                }
            }
            cursor?.close()
            return result
        }

        /**
         * Collects every row whose message id equals id, passed as a bound argument. A null id
         * gives an empty list.
         */
        fun getByMessageId(id: String?): ArrayList<PendingMessage> {
            val result = ArrayList<PendingMessage>()
            if (null == id) {
                return result
            }
            var cursor: Cursor? = null
            val db = DatabaseHelper.getReadableDatabase(context)
            if (null != db) {
                try {
                    val whereClause = "pending_message_id=?"
                    cursor = db.query("Pending", getColumns(), whereClause, arrayOf(id), null, null, null)
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                val item = PendingMessage(cursor)
                                result.add(item)
                            } while (cursor.moveToNext())
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(tag, e.localizedMessage)
                }
            }
            cursor?.close()
            return result
        }

        fun save(pending: PendingMessage) {
            val db = DatabaseHelper.getReadableDatabase(context)
            if (null != db) {
                // The lookup fetches whole rows, but only its row count is used below: zero rows
                // means insert, and any row means update.
                val cursor: Cursor? = db.rawQuery("Select * from Pending WHERE pending_id='${pending.pendingId}';", null)
                if (cursor != null) {
                    try {
                        // pending_id is never put in the values; an insert writes the new row id
                        // back to the object, so later saves and updates find the row.
                        val db = DatabaseHelper.getWritableDatabase(context)
                        val cv = ContentValues()
                        cv.put("pending_time", pending.time)
                        cv.put("pending_message", pending.serialize())
                        cv.put("pending_is_block_batch", if (pending.isBlockBatch) 1 else 0)
                        cv.put("pending_is_internal", if (pending.isInternal) 1 else 0)
                        cv.put("pending_message_id", pending.messageId)
                        cv.put("pending_type", pending.type.ordinal)
                        cv.put("pending_parent_id", pending.parentId)
                        cv.put("pending_message_type", pending.messageType.ordinal)
                        if (cursor.count == 0) {
                            pending.pendingId = db.insert("Pending", null, cv).toInt()
                        } else {
                            db.update("Pending", cv, "pending_id= '${pending.pendingId}'", null)
                        }

                    } catch (e: Exception) {
                        Logger.error(tag, "!!!!!Can't from DB Gifs")
                        Logger.error(tag, e.message)
                    } finally {
                        cursor.close()
                    }
                }
            }

        }

        /**
         * Saves messages one at a time, in list order, through save. A message with a null
         * messageId is logged and skipped, and the rest of the list is still saved.
         */
        fun saveAll(pendings: ArrayList<PendingMessage>) {
            for (messageInternal in pendings) {
                if (messageInternal.messageId == null) {
                    Logger.error(tag, "MQ -> Critical Error -> messageId is NULL")
                    continue
                }
                PendingDao.save(messageInternal)
            }
        }

        /**
         * Writes the same columns as save but only ever updates, matching pendingId as an unquoted
         * number. It does nothing for a null message or a null messageId. An exception from the
         * update is not caught here, so it reaches the caller.
         */
        fun update(pending: PendingMessage?) {
            if (pending == null || pending.messageId == null) return
            val db = DatabaseHelper.getReadableDatabase(context)
            if (null != db) {
                val cv = ContentValues()
                cv.put("pending_time", pending.time)
                cv.put("pending_message", pending.serialize())
                cv.put("pending_is_block_batch", if (pending.isBlockBatch) 1 else 0)
                cv.put("pending_is_internal", if (pending.isInternal) 1 else 0)
                cv.put("pending_message_id", pending.messageId)
                cv.put("pending_type", pending.type.ordinal)
                cv.put("pending_parent_id", pending.parentId)
                cv.put("pending_message_type", pending.messageType.ordinal)
                // If no row has this pendingId, nothing changes and no row is inserted.
                db.update("Pending", cv, "pending_id=${pending.pendingId}", null)
            }
        }

        /**
         * Deletes every row with the given message id, passed as a bound argument. A null id does
         * nothing, a missing database skips the delete without logging, and an exception is
         * logged.
         */
        fun deleteByMessageId(messageId: String?) {
            if (messageId == null) {
                return
            }
            try {
                val db = DatabaseHelper.getWritableDatabase(context)
                val arg = arrayOf("$messageId")
                db?.execSQL("delete FROM Pending WHERE pending_message_id = ? ", arg)
            } catch (e: Exception) {
                Logger.error(tag, e.message)
            }
        }
    }
}
