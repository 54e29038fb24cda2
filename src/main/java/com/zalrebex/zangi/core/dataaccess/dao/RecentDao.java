/*
 * Stores and reads call-history rows in the SQLite table "recents". cursorToRecent turns each row
 * into a RecentCall, and insertRecent turns a RecentCall back into column values. Most reads only
 * return calls started within the last CURRENT_MONTH_MILLIS, newest first. Each method gets its
 * database from DatabaseHelper on every call, and the only state kept is the Context given to the
 * constructor. Queries and updates catch exceptions raised inside their try blocks, log the
 * message, and fall back to an empty list, null, false or no change.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.recent.CallStatus;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId;

import java.util.ArrayList;
import java.util.List;

public class RecentDao {
    private static final String TAG = "RecentDao";

    // average month length (30.436875 days) in milliseconds
    private static final long CURRENT_MONTH_MILLIS = 2629746000L;

    private Context context;

    /**
     * Projection passed to every query in this class; cursorToRecent looks each column up by name,
     * not by position.
     */
    public final String[] columns = {
            "id",
            "startTime",
            "endTime",
            "status",
            "number",
            "email",
            "e164number",
            "call_traffic",
            "call_id",
            "network_id",
            "network_call_name",
            "recent_back_termination",
            "recent_group_fled_uid"
    };

    public RecentDao(Context context) {
        this.context = context;
    }

    /**
     * Builds a RecentCall from the cursor's current row. The caller must position the cursor first
     * and still owns it and closes it afterwards.
     */
    private RecentCall cursorToRecent(Cursor cursor) {
        RecentCall recent = new RecentCall();
        int COLUMN_RECENT_ID_index = cursor.getColumnIndex("id");
        int COLUMN_RECENT_STATUS_index = cursor.getColumnIndex("status");
        int COLUMN_RECENT_START_TIME_index = cursor.getColumnIndex("startTime");
        int COLUMN_RECENT_END_TIME_index = cursor.getColumnIndex("endTime");
        int COLUMN_RECENT_NUMBER_index = cursor.getColumnIndex("number");
        int COLUMN_RECENT_EMAIL_index = cursor.getColumnIndex("email");
        int COLUMN_RECENT_E164NUMBER_index = cursor.getColumnIndex("e164number");
        int COLUMN_RECENT_CALL_TRAFFIC_index = cursor.getColumnIndex("call_traffic");
        int COLUMN_RECENT_CALL_ID_index = cursor.getColumnIndex("call_id");
        int COLUMN_RECENT_NETWORK_ID_index = cursor.getColumnIndex("network_id");
        int COLUMN_RECENT_NETWORK_CALL_NAME_index = cursor.getColumnIndex("network_call_name");
        int COLUMN_RECENT_BACK_TERMINATION_index = cursor.getColumnIndex("recent_back_termination");
        int COLUMN_RECENT_GROUP_FILED_UID_index = cursor.getColumnIndex("recent_group_fled_uid");

        if (COLUMN_RECENT_ID_index != -1) {
            recent.setId(cursor.getLong(COLUMN_RECENT_ID_index));
        }
        if (COLUMN_RECENT_ID_index != -1) {
            recent.setStatus(CallStatus.fromValue(cursor.getInt(COLUMN_RECENT_STATUS_index)));
        }
        if (COLUMN_RECENT_ID_index != -1) {
            recent.setStartTime(cursor.getLong(COLUMN_RECENT_START_TIME_index));
        }
        if (COLUMN_RECENT_ID_index != -1) {
            recent.setEndTime(cursor.getLong(COLUMN_RECENT_END_TIME_index));
        }
        if (COLUMN_RECENT_ID_index != -1) {
            recent.setNumber(cursor.getString(COLUMN_RECENT_NUMBER_index));
        }
        if (COLUMN_RECENT_ID_index != -1) {
            recent.setEmail(cursor.getString(COLUMN_RECENT_EMAIL_index));
        }
        if (COLUMN_RECENT_ID_index != -1) {
            recent.setE164Number(cursor.getString(COLUMN_RECENT_E164NUMBER_index));
        }
        if (COLUMN_RECENT_ID_index != -1) {
            recent.setCallTraffic(cursor.getInt(COLUMN_RECENT_CALL_TRAFFIC_index));
        }
        if (COLUMN_RECENT_ID_index != -1) {
            recent.setCallId(cursor.getString(COLUMN_RECENT_CALL_ID_index));
        }
        if (COLUMN_RECENT_ID_index != -1) {
            recent.setNetworkId(cursor.getLong(COLUMN_RECENT_NETWORK_ID_index));
        }
        if (COLUMN_RECENT_ID_index != -1) {
            recent.setNetworkCallName(cursor.getString(COLUMN_RECENT_NETWORK_CALL_NAME_index));
        }
        // Only a stored 1 becomes true; 0 or any other number becomes false, which matches the 1/0
        // that insertRecent writes.
        if (COLUMN_RECENT_BACK_TERMINATION_index != -1) {
            recent.setBackTermination(cursor.getInt(COLUMN_RECENT_BACK_TERMINATION_index) == 1);
        }
        if (COLUMN_RECENT_GROUP_FILED_UID_index != -1) {
            int groupFiledUid = cursor.getInt(COLUMN_RECENT_GROUP_FILED_UID_index);

            // -1 is the value insertRecent stores when a call has no group filed, so that case
            // leaves the group unset. Any other uid is resolved through ZangiEngine's storage
            // service, so the engine instance must be available while rows are read.
            if (groupFiledUid != -1) {
                recent.setGroupFiled(ZangiEngine.getInstance().getStorageService().getFiledById((long) groupFiledUid));
            }
        }

        return recent;
    }

    /**
     * Returns calls whose startTime is within the last CURRENT_MONTH_MILLIS, newest first. The
     * list is empty, never null, when the database is unavailable, nothing matches or the query
     * throws.
     */
    public List<RecentCall> getRecentsLastMonth() {
        List<RecentCall> result = new ArrayList<RecentCall>();
        long now = System.currentTimeMillis();
        long lastMonthInMills = now - CURRENT_MONTH_MILLIS;
        String whereClause = "startTime >= " + lastMonthInMills;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db != null) {
                cursor = db.query("recents", columns, whereClause, null, null, null, "startTime DESC");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        RecentCall recent = cursorToRecent(cursor);
                        result.add(recent);

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Adds a leading '+' before matching e164number, so "123" and "+123" find the same rows. A
     * null number throws here, before the try block.
     */
    public RecentCall getRecentByE164Number(String number) {
        if (!number.startsWith("+")) {
            number = "+" + number;
        }
        RecentCall recent = null;
        Cursor cursor = null;
        try {
            String whereClause = "e164number=?";
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null) {
                return recent;
            }
            cursor = db.query("recents", columns, whereClause, new String[]{number}, null, null, null);
            // The query has no ORDER BY, so the loop keeps overwriting recent and returns
            // whichever matching row the cursor yields last. The result is null when there is no
            // match, no database or an error.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    recent = cursorToRecent(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recent;
    }

    /**
     * Returns the newest call with this call_id that started within the last CURRENT_MONTH_MILLIS.
     * Older rows with the same id are ignored here, while existsByCallId looks at every row
     * whatever its age.
     */
    public RecentCall getRecentByCallId(String callId) {
        Cursor cursor = null;
        RecentCall recentItem = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null) {
                return null;
            }

            long lastMonthInMills = System.currentTimeMillis() - CURRENT_MONTH_MILLIS;
            String whereClause = "(call_id = ? AND startTime>= ? )";

            String[] whereArgs = new String[]{callId, String.valueOf(lastMonthInMills)};
            cursor = db.query("recents", columns, whereClause, whereArgs, null, null, "startTime DESC");
            if (cursor != null && cursor.moveToFirst()) {
                recentItem = cursorToRecent(cursor);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recentItem;
    }

    /**
     * Collects calls whose status equals CallStatus.MISSED's stored value and that started within
     * the last CURRENT_MONTH_MILLIS, newest first.
     */
    public List<RecentCall> getMissedCalls() {
        SQLiteDatabase db;
        Cursor cursor = null;
        ArrayList<RecentCall> recentItems = new ArrayList<RecentCall>();
        try {
            db = DatabaseHelper.getReadableDatabase(context);
            if (db == null) {
                return recentItems;
            }

            long lastMonthInMills = System.currentTimeMillis() - CURRENT_MONTH_MILLIS;
            String whereClause = "(status = " + CallStatus.MISSED.getValue() + " AND startTime >= " + lastMonthInMills + ")";
            cursor = db.query("recents", columns, whereClause, null, null, null, "startTime DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    RecentCall recent = cursorToRecent(cursor);
                    recentItems.add(recent);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return recentItems;
    }

    /**
     * The second argument is compared with call_id, so every row with that call id gets the new
     * endTime; if nothing matches, nothing changes.
     */
    public void updateEndTime(long endTime, String number) {
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            ContentValues data = new ContentValues();
            data.put("endTime", endTime);
            db.update("recents", data, "call_id=?", new String[]{number});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * True when at least one row has this call_id, with no time limit. False also covers an
     * unavailable database or a failed query.
     */
    public boolean existsByCallId(String callId) {
        boolean exist = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db != null) {
                String whereClause = "(call_id = ?)";
                cursor = db.query("recents", columns, whereClause, new String[]{callId}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    exist = true;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * Runs updateNetworkCallName on a new thread and returns at once. Callers learn the work is
     * done through the UPDATE_RECENT_LIST notification posted at its end.
     */
    public void updateNetworkCallNameInBackground(final Long fldId, final String name) {
        new Thread(() -> updateNetworkCallName(fldId, name)).start();
    }

    /**
     * Writes fledUid into recent_group_fled_uid of the row with the given id. Passing -1 makes
     * cursorToRecent and getRecentByGroupFledUid treat the call as having no group filed.
     */
    public void updateGroupFledUid(long fledUid, long id) {
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            ContentValues data = new ContentValues();
            data.put("recent_group_fled_uid", fledUid);
            db.update("recents", data, "id='" + id + "'", null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Works in two phases. First it reads every row with this network_id. Then, for each row
     * found, it sets network_call_name on all rows sharing that network_id, so n matching rows
     * cause n identical updates. When nothing matches, the update loop does not run.
     */
    private void updateNetworkCallName(Long fldId, String name) {
        List<RecentCall> currentResult = new ArrayList<RecentCall>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseHelper.getReadableDatabase(context);
            if (database != null) {
                String whereClause = "network_id = " + fldId;
                cursor = database.query("recents", this.columns, whereClause, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        currentResult.add(cursorToRecent(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            for (RecentCall recentItem : currentResult) {
                SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
                ContentValues data = new ContentValues();
                data.put("network_call_name", name);
                db.update("recents", data, "network_id='" + recentItem.getNetworkId() + "'", null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        // Posted after both phases whether or not rows matched or an exception was logged, so
        // listeners refresh in every case.
        NotificationCenter.INSTANCE.postNotification(NotificationId.UPDATE_RECENT_LIST, null);
    }

    /**
     * Returns null straight away for null or -1, since -1 is the stored marker for a call with no
     * group filed. Otherwise it returns the newest call with this uid from the last
     * CURRENT_MONTH_MILLIS.
     */
    public RecentCall getRecentByGroupFledUid(Long uid) {
        if (uid == null) {
            return null;
        }
        if (uid.longValue() == -1) {
            return null;
        }
        Cursor cursor = null;
        RecentCall recentItem = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null) {
                return null;
            }

            long lastMonthInMills = System.currentTimeMillis() - CURRENT_MONTH_MILLIS;
            String whereClause = "(recent_group_fled_uid = ? AND startTime>= ? )";

            String[] whereArgs = new String[]{String.valueOf(uid), String.valueOf(lastMonthInMills)};
            cursor = db.query("recents", columns, whereClause, whereArgs, null, null, "startTime DESC");
            if (cursor != null && cursor.moveToFirst()) {
                recentItem = cursorToRecent(cursor);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recentItem;
    }

    /**
     * Writes one row and returns true when SQLite reports a positive row id. The database assigns
     * id, so rct's own id is not stored. A null call, a failed insert or a caught exception gives
     * false.
     */
    public boolean insertRecent(RecentCall rct) {
        if (rct == null) {
            return false;
        }
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);

            ContentValues values = new ContentValues();
            // The status must be non-null; a null status throws, which is caught and turns into
            // false.
            values.put("status", rct.getStatus().getValue());
            values.put("startTime", rct.getStartTime());
            values.put("endTime", rct.getEndTime());
            values.put("number", rct.getNumber());
            values.put("email", rct.getEmail());
            // Falls back to the plain number when e164number is null or empty, so
            // getRecentByE164Number can still find the call by that string.
            values.put("e164number", rct.getE164Number() == null || "".equals(rct.getE164Number()) ? rct.getNumber() : rct.getE164Number());
            values.put("call_traffic", rct.getCallTraffic());
            // A null call id or network call name is stored as an empty string, and a null network
            // id as 0.
            values.put("call_id", rct.getCallId() != null ? rct.getCallId() : "");
            values.put("network_call_name", rct.getNetworkCallName() != null ? rct.getNetworkCallName() : "");
            values.put("network_id", rct.getNetworkId() != null ? rct.getNetworkId() : 0);
            // A missing group filed is stored as -1, which cursorToRecent and
            // getRecentByGroupFledUid read back as "no group".
            values.put("recent_group_fled_uid", rct.getGroupFiled() != null ? rct.getGroupFiled().getFiledId() : -1);
            if (rct.isBackTermination()) {
                values.put("recent_back_termination", 1);
            } else {
                values.put("recent_back_termination", 0);
            }

            long id = db.insert("recents", null, values);

            return id > 0;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Removes every row of recents; does nothing when the database is unavailable.
     */
    public void deleteAllRecents() {
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db != null) {
                db.delete("recents", null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Deletes the row whose id matches the bound string argument; an unknown id deletes nothing.
     */
    public void deleteRecent(String id) {
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db != null) {
                db.delete("recents", "id = ?", new String[]{id});
                Logger.error(TAG, "!!!!!Delete Recent" + id);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
