/*
 * Stores ChatInfo objects in the chat_info table of the common database that DatabaseInitializer
 * opens, keyed by chat_info_key. insert and update both build their values with toValues, so all
 * four columns are written each time, and getByKey reads them back in the same order. Errors are
 * logged and swallowed: insert and update simply return, and getByKey returns null.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrebex.zangi.core.chatinfo.ChatInfo;
import com.zalrebex.zangi.core.database.DatabaseInitializer;
import com.zalrebex.zangi.core.utils.Logger;

/**
 * Data access for the chat info entries of the common database, one row per key.
 */
public class EntryDao {
    private static final String tag = "EntryDao";
    private Context context;

    public EntryDao(Context ctx) {
        this.context = ctx;
    }

    private ContentValues toValues(ChatInfo info) {
        ContentValues values = new ContentValues();
        values.put("chat_info_key", info.getKey());
        values.put("chat_info_label", info.getLabel());
        values.put("chat_info_count", info.getCount());
        values.put("chat_info_value", info.getValue());
        return values;
    }

    public void insert(ChatInfo info) {
        try {
            // chat_info_key is the table's primary key, so inserting a key that already exists
            // fails. SQLiteDatabase.insert then returns -1 without throwing, so an existing entry
            // needs update instead.
            DatabaseInitializer.getDatabase(context).insert("chat_info", null, toValues(info));
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    public void update(ChatInfo info) {
        try {
            // Matches on the key taken from info itself; a key that is not stored yet updates no
            // rows and adds nothing.
            DatabaseInitializer.getDatabase(context).update("chat_info", toValues(info), "chat_info_key = ?", new String[] {info.getKey()});
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    public ChatInfo getByKey(String key) {
        ChatInfo info = null;
        Cursor cursor = null;
        try {
            // The column order here sets indexes 0 to 3 read below: key, label, count, value.
            cursor = DatabaseInitializer.getDatabase(context).query("chat_info", new String[] {"chat_info_key", "chat_info_label", "chat_info_count", "chat_info_value"},
                    "chat_info_key = ?", new String[] {key}, null, null, null);
            if (cursor.moveToFirst()) {
                info = new ChatInfo();
                info.setKey(cursor.getString(0));
                info.setLabel(cursor.getString(1));
                info.setCount(cursor.getInt(2));
                info.setValue(cursor.getString(3));
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }
}
