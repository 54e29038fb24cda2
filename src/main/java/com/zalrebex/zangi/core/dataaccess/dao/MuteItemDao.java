/*
 * Persists mute settings in mute_items, where each item is identified by the string id column
 * holding the MuteItem's jid. MuteItem converts itself to a row through toContentValues and from a
 * row through its cursor constructor. save checks for an existing row and then delegates to update
 * or insert, so callers use it when they do not know whether the item is already stored. Errors
 * are logged and reported as false, null or an empty list rather than thrown.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.mute.MuteItem;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MuteItemDao {

    private Context context;
    public final String columns[] = new String[] {"mute_id", "mute_item_strid", "mute_item_convid", "mute_item_znumid", "mute_type", "mute_time", "mute_delta"};
    private static final String tag = "MuteItemDao";

    public MuteItemDao(Context ctx) {
        this.context = ctx;
    }

    /**
     * Deletes every row whose string id equals the item's jid and returns true only if at least
     * one row was removed. A null item or jid returns false without touching the database.
     */
    public boolean delete(MuteItem object) {
        if (object == null || object.getJid() == null) {
            return false;
        }

        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db != null) {
                int ret = db.delete("mute_items", "mute_item_strid = ?", new String[] {object.getJid()});
                if (ret > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
        return false;
    }

    /**
     * No ordering clause is given, so rows come back in whatever order SQLite returns them. Any
     * failure leaves the list empty or partly filled.
     */
    public List<MuteItem> getAll() {
        List<MuteItem> muteItems = new ArrayList<MuteItem>();
        Cursor cur = null;

        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db != null) {
                cur = db.query("mute_items", columns, null, null, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    do {
                        MuteItem muteObject = new MuteItem(cur);
                        muteItems.add(muteObject);
                    } while(cur.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return muteItems;
    }

    /**
     * A null strId is sent as the text "null" through String.valueOf. When several rows match, the
     * loop keeps the last one.
     */
    public MuteItem findByStrId(String strId) {
        Cursor cur= null;
        MuteItem object = null;

        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null)
                return object;

            String querySelect = "mute_item_strid = ?";
            cur = db.query("mute_items", columns, querySelect, new String[] {String.valueOf(strId)}, null, null, null);

            if(cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        object = new MuteItem(cur);
                    } while(cur.moveToNext());
                }
            }

        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cur != null)
                cur.close();
        }
        return object;
    }

    /**
     * Returns true only for a positive row id. SQLite returns -1 on failure, and that value is
     * still stored into the item's id.
     */
    public boolean insert(MuteItem object) {
        if (object == null)
            return false;

        boolean result = false;
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            long id = db.insert("mute_items", null, MuteItem.toContentValues(object));
            object.setId(id);
            result = id > 0;
            Logger.info(tag, "MUTE_INSERT id = " + id);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
        return result;
    }

    /**
     * Reads first, then calls update when a row with this jid exists and insert otherwise. The
     * result is true once the cursor exists, regardless of what update or insert return. A null
     * object throws inside the try block and yields false.
     */
    public boolean save(MuteItem object) {
        boolean result = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db != null) {
                String where = "(mute_item_strid = ?)";
                cursor = db.query("mute_items", columns, where, new String[] {String.valueOf(object.getJid())}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        update(object);
                    } else {
                        insert(object);
                    }
                    result = true;
                }
            }

        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Overwrites all columns of the rows carrying the item's jid and returns true unless an
     * exception occurs, even when no row matched.
     */
    public boolean update(MuteItem object) {
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            ContentValues vals = MuteItem.toContentValues(object);
            db.update("mute_items", vals, "mute_item_strid = ?", new String[] {String.valueOf(object.getJid())});
            return true;
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
        return false;
    }
}
