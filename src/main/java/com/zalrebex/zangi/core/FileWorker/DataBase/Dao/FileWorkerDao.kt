/*
 * Stores the parts of unfinished file transfers in SQLite, one row per part key, so that a
 * transfer can go on from its saved state. insert returns the part already saved under a key
 * instead of writing over it, update and delete work by key, and fromCursor turns a row back into
 * a FileWorkerPart. The methods that touch the database are synchronized on this object and log
 * errors instead of throwing them.
 */
package com.zalrebex.zangi.core.FileWorker.DataBase.Dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.FileWorker.FileWorkerState
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.zangi.core.filemanager.IntPair
import com.zalrebex.zangi.core.utils.Logger

/**
 * The t_file_worker_part table: the parts of unfinished transfers, keyed by part key.
 */
object FileWorkerDao {
    private const val logTag = "FileWorkerDao"
    private const val TABLE = "t_file_worker_part"

    fun createFileWorkerTable(db: SQLiteDatabase?) {
        // IF NOT EXISTS leaves an existing table and its rows untouched, and a null database does
        // nothing.
        db?.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (f_w_key TEXT PRIMARY KEY, f_w_number INTEGER, f_w_state TEXT, " +
                "f_w_chunk_length INTEGER, f_w_size INTEGER, f_w_file_path TEXT, f_w_server_path TEXT, " +
                "f_w_range_start INTEGER, f_w_range_end INTEGER)")
    }

    /**
     * Stores the part unless one with its key is stored already; then the stored part is
     * returned instead, with its saved state.
     */
    @Synchronized
    fun insert(part: FileWorkerPart): FileWorkerPart? {
        // The lookup and the insert run under the object's lock, so two threads cannot both insert
        // the same key.
        try {
            val db = DatabaseHelper.getWritableDatabase(MainApplication.context)
            db.query(TABLE, null, "f_w_key=?", arrayOf(part.key), null, null, null).use { cursor ->
                if (cursor.moveToFirst()) return fromCursor(cursor)
            }
            db.insert(TABLE, null, toValues(part))
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }
        // A null result covers both cases: a new part was stored, or an error was logged. Only an
        // existing row gives back a part.
        return null
    }

    @Synchronized
    fun update(part: FileWorkerPart) {
        try {
            val db = DatabaseHelper.getWritableDatabase(MainApplication.context)
            // A key with no row changes nothing; update does not insert it.
            db.update(TABLE, toValues(part), "f_w_key=?", arrayOf(part.key))
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }
    }

    @Synchronized
    fun delete(key: String) {
        try {
            val db = DatabaseHelper.getWritableDatabase(MainApplication.context)
            db.delete(TABLE, "f_w_key=?", arrayOf(key))
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }
    }

    private fun toValues(part: FileWorkerPart): ContentValues {
        val values = ContentValues()
        values.put("f_w_key", part.key)
        values.put("f_w_number", part.number)
        // The state is stored by its enum name, so renaming a constant breaks reading back rows
        // saved under the old name.
        values.put("f_w_state", part.state.name)
        values.put("f_w_chunk_length", part.chunkLength)
        values.put("f_w_size", part.fileSizeForTransfer)
        values.put("f_w_file_path", part.filePath)
        values.put("f_w_server_path", part.serverPath)
        // The range pair is split into a start column and an end column.
        values.put("f_w_range_start", part.range.first)
        values.put("f_w_range_end", part.range.second)
        return values
    }

    private fun fromCursor(cursor: Cursor): FileWorkerPart {
        val part = FileWorkerPart()
        // A null path column becomes an empty string.
        part.filePath = cursor.getString(cursor.getColumnIndexOrThrow("f_w_file_path")) ?: ""
        part.key = cursor.getString(cursor.getColumnIndexOrThrow("f_w_key"))
        part.number = cursor.getInt(cursor.getColumnIndexOrThrow("f_w_number"))
        // An unknown state name makes valueOf throw; in insert that exception is logged and the
        // result is null.
        part.state = FileWorkerState.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("f_w_state")))
        part.chunkLength = cursor.getInt(cursor.getColumnIndexOrThrow("f_w_chunk_length"))
        part.fileSizeForTransfer = cursor.getInt(cursor.getColumnIndexOrThrow("f_w_size"))
        part.serverPath = cursor.getString(cursor.getColumnIndexOrThrow("f_w_server_path"))
        part.range = IntPair(cursor.getInt(cursor.getColumnIndexOrThrow("f_w_range_start")),
                cursor.getInt(cursor.getColumnIndexOrThrow("f_w_range_end")))
        return part
    }
}
