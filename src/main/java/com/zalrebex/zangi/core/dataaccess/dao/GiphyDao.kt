/*
 * Stores cached GIF metadata (id, file path, thumbnail path, time, size) in the gif_Table table,
 * keyed by gif_id. Rows are created or replaced through saveGiphy and updated through updateGiphy.
 * Reads go through getAllGiphys, which also prunes rows whose file is missing, or through
 * findGiphyById.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.utils.Logger
import java.io.File

class GiphyDao(private var context: Context) : BaseDao<Giphy>() {
    private val TAG = GiphyDao::class.java.canonicalName

    /**
     * A null giphy or an empty id is ignored. Delete failures are logged, not thrown.
     */
    fun deleteGiphy(giphy: Giphy?) {
        if (giphy == null || giphy.id == "") {
            return
        }
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            db?.delete("gif_Table", "gif_id = ?", arrayOf("${giphy.id}"));
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }

    }

    fun deleteGiphyById(id: String?) {
        if (id == null || id == "") {
            return
        }
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            db?.delete("gif_Table", "gif_id = ?", arrayOf(id));
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    fun fromCursor(cursor: Cursor): Giphy? {
        return Giphy(cursor)
    }

    /**
     * Returns the newest rows first by gif_time.
     */
    fun getAllGiphys(): ArrayList<Giphy> {
        val list = ArrayList<Giphy>()
        val db = DatabaseHelper.getReadableDatabase(context)
        db?.let {
            val cursor = it.rawQuery("Select * from gif_Table ORDER BY gif_time DESC", null)
            cursor?.let {
                // Rows whose gif file is gone from disk are removed instead of returned
                if (cursor.moveToFirst()) do {
                    var giphy = Giphy(cursor)
                    val file = File(giphy.path)
                    if (file.exists()) {
                        // Deleting a row while the cursor is still open does not change the rows
                        // this cursor already returned, so iteration continues over the original
                        // result.
                        list.add(Giphy(cursor))
                    } else {
                        deleteGiphy(Giphy(cursor))
                    }
                } while (cursor.moveToNext())
                cursor.close();
            }
        }
        return list;
    }

    /**
     * If several rows share the id, the last one read is returned. With no match the result is
     * null.
     */
    fun findGiphyById(id: String?): Giphy? {
        if (id == null) return null
        var giphy: Giphy? = null
        var cursor: Cursor? = null
        val db = DatabaseHelper.getReadableDatabase(context)
        db?.let {
            var s = "gif_id=?"
            cursor = it.query(
                "gif_Table",
                getColumns(),
                s,
                arrayOf(id),
                null,
                null,
                null
            )
            cursor?.let {
                if (it.moveToFirst()) do {
                    giphy = fromCursor(cursor!!);
                } while (cursor!!.moveToNext())
            }
        }
        if (cursor != null) cursor!!.close();
        return giphy
    }

    /**
     * Decides between insert and update by whether a row with this gif_id already exists. The
     * lookup cursor is closed in finally whether or not the write succeeds.
     */
    fun saveGiphy(giphy: Giphy?) {
        val db = DatabaseHelper.getReadableDatabase(context)
        db?.let {
            val cursor = it.rawQuery("Select * from gif_Table WHERE gif_id=?;", arrayOf("${giphy?.id}"))
            cursor?.let {
                try {
                    val db = DatabaseHelper.getWritableDatabase(context)
                    val values = ContentValues()
                    values.put("gif_id", giphy?.id)
                    values.put("gif_path", giphy?.path)
                    values.put("gif_thumb_path", giphy?.thumbPath)
                    values.put("gif_time", giphy?.time)
                    values.put("gif_width", giphy?.width)
                    values.put("gif_height", giphy?.height)
                    if (cursor.count == 0) {
                        db.insert("gif_Table", null, values)
                    } else {
                        db.update(
                            "gif_Table",
                            values,
                            "gif_id= ?",
                            arrayOf("${giphy?.id}")
                        )
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, "!!!!!Can't from DB Gifs")
                    Logger.error(TAG, e.message)
                } finally {
                    it.close()
                }
            }
        }
    }

    /**
     * Rewrites every stored field except gif_id for the row with this id. If no row matches,
     * nothing is written.
     */
    fun updateGiphy(giphy: Giphy?, isFullGiff: Boolean) {
        if (giphy == null) return
        try {
            val db = DatabaseHelper.getWritableDatabase(context)
            val values = ContentValues()
            values.put("gif_time", giphy.time)
            values.put("gif_width", giphy.width)
            values.put("gif_height", giphy.height)
            values.put("gif_path", giphy.path)
            values.put("gif_thumb_path", giphy.thumbPath)
            db.update(
                "gif_Table",
                values,
                "gif_id=?",
                arrayOf("${giphy.id}")
            )
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    /**
     * Projection used by findGiphyById. Giphy(cursor) reads its values from these columns.
     */
    fun getColumns(): Array<String> {
        return arrayOf(
            "gif_id",
            "gif_path",
            "gif_thumb_path",
            "gif_time",
            "gif_height",
            "gif_width"
        )
    }
}
