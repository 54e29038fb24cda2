/*
 * Reads and writes rows of the message_live_duration table, each pairing a message id with a
 * live-duration time. Every call opens the database through DatabaseHelper using the stored
 * context, and LiveDuration builds itself from the current cursor row.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.utils.Logger;

public class LiveDurationDao extends BaseDao<LiveDuration> {
	private Context context;
	
	private static final String tag = "LiveDurationDao";
	public final String columns[] = new String[] {"message_live_duration_id", "message_live_duration_msg_id", "message_live_duration_time"};
	
	public LiveDurationDao(Context ctx) {
		this.context = ctx;
	}
	
	private LiveDuration createDuration(Cursor c) {
		return new LiveDuration(c);
	}
	
	public LiveDuration mapCursor(Cursor cursor) {
		return createDuration(cursor);
	}
	
	/**
	 * Looks up a row by its primary id. If several rows come back, the loop keeps the last one. It
	 * returns null when the database is unavailable, nothing matches, or an exception is caught
	 * and logged.
	 */
	public LiveDuration findById(long id) {
		Cursor c = null;
		LiveDuration duration = null;
		try {
			SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
			if (db == null)
				return duration;

			String querySelect = "message_live_duration_id='" + id+ "'";
			c = db.query("message_live_duration", columns, querySelect, null, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					do {
						duration = createDuration(c);
					} while (c.moveToNext());
				}
			}

		} catch (Exception e) {
			Logger.error(tag, e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}

		return duration;
	}
	
	/**
	 * Only the time and message id are written, so SQLite assigns the row id, which is then copied
	 * back into dur. When SQLite reports a failed insert, that id is -1.
	 */
	public void insert(LiveDuration dur) {
		if (dur == null)
            return;
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            ContentValues cv = new ContentValues();
            cv.put("message_live_duration_time", dur.getLiveDurationTime());
            cv.put("message_live_duration_msg_id", dur.getMsgId());

            long id = db.insert("message_live_duration", null, cv);
            dur.setId(id);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
	}
}
