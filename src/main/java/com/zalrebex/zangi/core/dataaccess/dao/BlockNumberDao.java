/*
 * Reads and writes the blocked_numbers table through DatabaseHelper, turning each row into a
 * ZangiBlockNumber built from its number and ext_field columns. Every method catches any exception
 * and only logs it, so a failing insert or delete is silent. After a failure, getByNumber returns
 * null and getAll returns an empty or partial list. Cursors are closed in finally blocks, whether
 * or not the read succeeds.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for "blocked_numbers": one row per blocked number, with its extra field.
 */
public class BlockNumberDao {
    private static final String tag = "BlockNumberDao";
    /**
     * The order of these columns fixes the indexes that fromCursor reads: 0 is number and 1 is
     * ext_field.
     */
    private final String[] columns = new String[] {"number", "ext_field"};
    private Context context;

    public BlockNumberDao(Context ctx) {
        this.context = ctx;
    }

    /**
     * Expects a cursor already placed on a row of a query made with columns; it reads only indexes
     * 0 and 1.
     */
    private ZangiBlockNumber fromCursor(Cursor cursor) {
        ZangiBlockNumber blockNumber = new ZangiBlockNumber();
        blockNumber.setBlockedNumber(cursor.getString(0));
        blockNumber.setBlockedExField(cursor.getString(1));
        return blockNumber;
    }

    public void insert(ZangiBlockNumber blockNumber) {
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("number", blockNumber.getBlockedNumber());
            values.put("ext_field", blockNumber.getBlockedExField());
            // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, so
            // that case does not reach the catch below.
            db.insert("blocked_numbers", null, values);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    public ZangiBlockNumber getByNumber(String number) {
        ZangiBlockNumber result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            // The number is bound as an argument instead of being placed into the SQL text; if
            // several rows match, only the first is used.
            cursor = db.query("blocked_numbers", columns, "number = ?", new String[] {number}, null, null, null);
            if (cursor.moveToFirst()) {
                result = fromCursor(cursor);
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public List<ZangiBlockNumber> getAll() {
        List<ZangiBlockNumber> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            cursor = db.query("blocked_numbers", columns, null, null, null, null, null);
            // The cursor starts before the first row, so moveToNext visits every row; an empty
            // table leaves the list empty.
            while (cursor.moveToNext()) {
                result.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void deleteByNumber(String number) {
        try {
            DatabaseHelper.getWritableDatabase(context).delete("blocked_numbers", "number = ?", new String[] {number});
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    public void deleteAll() {
        try {
            // A null where clause deletes every row of the table.
            DatabaseHelper.getWritableDatabase(context).delete("blocked_numbers", null, null);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }
}
