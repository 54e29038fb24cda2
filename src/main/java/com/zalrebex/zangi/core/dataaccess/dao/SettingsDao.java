/*
 * Keeps string key/value pairs in the SQLite table "settings", opening a database through
 * DatabaseHelper for each call. insertSetting first deletes any rows with the key and then
 * inserts, so it acts as an upsert. updateSetting only rewrites rows that already exist.
 * getSetting reads a value back by key, and deleteSettingByKey removes it. Most methods log and
 * swallow exceptions, but updateSetting lets them reach the caller.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.utils.Logger;

public class SettingsDao {
    private static final String TAG = "SettingsDao";

    private Context context;
    public final String[] columns = {
            "key",
            "value",
    };

    public SettingsDao(Context context) {
        this.context = context;
    }

    /**
     * Returns the value column for the key, or null when no row matches, the database is
     * unavailable or the query fails. If several rows share the key, the last one the cursor
     * yields wins.
     */
    public String getSetting(String keyVal) {
        String retVal = null;
        Cursor cursor = null;
        try {
            String whereClause = "key=?";
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null) {
                return retVal;
            }

            cursor = db.query("settings", columns, whereClause, new String[]{keyVal}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int COLUMN_VALUE_index = cursor.getColumnIndex("value");
                    retVal = cursor.getString(COLUMN_VALUE_index);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Called by insertSetting before each insert so that a key keeps one row. A failure here is
     * logged, and the insert still goes ahead.
     */
    private void deleteSetting(String key) {
        Logger.info(TAG, "!!!!!Delete setting key=" + key);

        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            db.delete("settings", "key = ?", new String[]{key});
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Can't delete settings");
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteSettingByKey(String keyVal) {
        Logger.info(TAG, "!!!!!delete Setting key=" + keyVal);

        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db != null) {
                db.delete("settings", "key = ?", new String[]{keyVal});
            }
        } catch (Exception e) {
            Logger.error(TAG, "SETTINGS + TABLE " + e.getMessage());
        }
    }

    /**
     * Replaces any stored value in two separate steps: existing rows for the key are deleted, then
     * a fresh row is inserted. If the insert fails after the delete, the key is left with no row.
     */
    public void insertSetting(String key, String value) {
        Logger.info(TAG, "!!!!!Insert setting key=" + key + " value" + value);
        try {
            this.deleteSetting(key);
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            ContentValues data = new ContentValues();
            data.put("key", key);
            data.put("value", value);
            db.insert("settings", null, data);
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Can't insert settings");
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Changes the value only where the key already exists; an unknown key writes nothing, so new
     * keys need insertSetting. This is the only writer here without a try block, so database
     * exceptions reach the caller.
     */
    public void updateSetting(String keyVal, String value) {
        Logger.info(TAG, "!!!!!update Setting key=" + keyVal + " value" + value);
        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
        if (db != null) {
            ContentValues data = new ContentValues();
            data.put("value", value);
            db.update("settings", data, "key=?", new String[]{keyVal});
        }
    }
}
