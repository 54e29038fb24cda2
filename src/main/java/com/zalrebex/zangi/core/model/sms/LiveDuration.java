package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * When a message's media arrived (in seconds), so that it can be removed once the "keep media"
 * period has passed.
 */
public class LiveDuration implements Serializable {
    private static final String TAG = LiveDuration.class.getSimpleName();
    private static final String SETTING_KEY = "LIVE_DURATION_SETTINGS";

    /**
     * How long received media is kept, in seconds; FOREVER keeps it, NEVER keeps none.
     */
    public enum KeepMediaEnums {
        NEVER(0L),
        THREE_DAY(TimeUnit.DAYS.toSeconds(3)),
        ONE_WEEK(TimeUnit.DAYS.toSeconds(7)),
        ONE_MONTH(TimeUnit.DAYS.toSeconds(30)),
        FOREVER(-1L);

        private final Long value;

        KeepMediaEnums(Long value) {
            this.value = value;
        }

        public Long getValue() {
            return value;
        }
    }

    private long id;
    private String msgId;
    private long liveDurationTime;

    public LiveDuration(long liveDurationTime, String msgId) {
        this.liveDurationTime = liveDurationTime;
        this.msgId = msgId;
    }

    public LiveDuration(Cursor c) {
        this.id = c.getLong(c.getColumnIndex("message_live_duration_id"));
        this.msgId = c.getString(c.getColumnIndex("message_live_duration_msg_id"));
        this.liveDurationTime = c.getLong(c.getColumnIndex("message_live_duration_time"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getLiveDurationTime() {
        return liveDurationTime;
    }

    /**
     * Deletes the media files whose keep period has run out (counted from the file's last change),
     * with their records. Does nothing while media is kept forever.
     */
    public static void checkLiveDurationTimes() {
        long keep = ZangiEngine.getServices().getConfigurationService().getLong(SETTING_KEY, KeepMediaEnums.THREE_DAY.getValue());
        if (keep == KeepMediaEnums.FOREVER.getValue()) {
            return;
        }
        long limit = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - keep;
        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(MainApplication.Companion.getContext());
        List<LiveDuration> records = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("message_live_duration", null, null, null, null, null, null);
            while (c.moveToNext()) {
                records.add(new LiveDuration(c));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        for (LiveDuration d : records) {
            String path = StoragePaths.INSTANCE.getMessagePathById(d.getMsgId());
            // the file's own time, or the record's where there is no file
            long since = path.isEmpty() || !new File(path).exists() ? d.getLiveDurationTime() : TimeUnit.MILLISECONDS.toSeconds(new File(path).lastModified());
            if (since > limit) {
                continue;
            }
            if (!path.isEmpty()) {
                new File(path).delete();
            }
            db.delete("message_live_duration", "message_live_duration_id = ?", new String[]{String.valueOf(d.getId())});
        }
    }
}
