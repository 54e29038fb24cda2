/*
 * Tracks per-conversation storage use by media kind in a SQLite table, keyed by chat jid. Rows
 * become instances through the cursor constructor and are written from toValues, and both use the
 * same column names. recalculate is the path a message takes: it looks up the chat's row with
 * find, adjusts one counter by the message's file size, then inserts a new row or updates the
 * existing one. getList and getTotalSize together give a total across all conversations. Database
 * errors are logged rather than thrown, except in find, which leaves its errors to its caller.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * How many bytes of images, videos, files and voice messages one conversation keeps on this
 * device; one row of the t_c_size table per conversation jid.
 */
public class ConversationSize {
    private static final String TAG = ConversationSize.class.getSimpleName();
    private static final String TABLE = "t_c_size";

    private String jid;
    private long imagesSize;
    private long videosSize;
    private long filesSize;
    private long voiceSize;

    /**
     * Leaves jid null, so updateConversationSize ignores the object until a jid is set; within
     * this class only recalculate sets it.
     */
    public ConversationSize(long imagesSize, long videosSize, long filesSize, long voiceSize) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
        this.voiceSize = voiceSize;
    }

    /**
     * Reads the current cursor row by column name; jid is assigned after delegating because the
     * delegated constructor has no jid parameter.
     */
    private ConversationSize(Cursor c) {
        this(c.getLong(c.getColumnIndex("t_c_images_size")), c.getLong(c.getColumnIndex("t_c_videos_size")),
                c.getLong(c.getColumnIndex("t_c_files_size")), c.getLong(c.getColumnIndex("t_c_voice_size")));
        this.jid = c.getString(c.getColumnIndex("t_c_size_jid"));
    }

    public String getJid() {
        return jid;
    }

    public long getImagesSize() {
        return imagesSize;
    }

    public void setImagesSize(long imagesSize) {
        this.imagesSize = imagesSize;
    }

    public long getVideosSize() {
        return videosSize;
    }

    public void setVideosSize(long videosSize) {
        this.videosSize = videosSize;
    }

    public long getFilesSize() {
        return filesSize;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    public long getVoiceSize() {
        return voiceSize;
    }

    public void setVoiceSize(long voiceSize) {
        this.voiceSize = voiceSize;
    }

    /**
     * Sum of the four counters, for example 100 + 200 + 0 + 50 gives 350.
     */
    public long getTotal() {
        return imagesSize + videosSize + filesSize + voiceSize;
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("t_c_size_jid", jid);
        values.put("t_c_images_size", imagesSize);
        values.put("t_c_videos_size", videosSize);
        values.put("t_c_files_size", filesSize);
        values.put("t_c_voice_size", voiceSize);
        return values;
    }

    /**
     * Opened through the application context on each call rather than held in a field.
     */
    private static SQLiteDatabase db() {
        return DatabaseHelper.getWritableDatabase(MainApplication.Companion.getContext());
    }

    /**
     * Every conversation's sizes; empty when none are stored or the table cannot be read.
     */
    public static List<ConversationSize> getList() {
        List<ConversationSize> list = new ArrayList<>();
        Cursor c = null;
        try {
            // Null columns and null selection return every column of every row.
            c = db().query(TABLE, null, null, null, null, null, null);
            while (c.moveToNext()) {
                list.add(new ConversationSize(c));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Returns null when the jid has no row; if several rows match, only the first is used. Query
     * errors are not caught here, so recalculate's catch handles them.
     */
    private static ConversationSize find(String jid) {
        Cursor c = null;
        try {
            c = db().query(TABLE, null, "t_c_size_jid = ?", new String[]{jid}, null, null, null);
            return c.moveToFirst() ? new ConversationSize(c) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A null or empty list gives 0.
     */
    public static long getTotalSize(List<ConversationSize> sizes) {
        long total = 0;
        if (sizes != null) {
            for (ConversationSize size : sizes) {
                total += size.getTotal();
            }
        }
        return total;
    }

    /**
     * Writes the sizes back to their conversation's row.
     */
    public static void updateConversationSize(ConversationSize size) {
        if (size == null || size.jid == null) {
            return;
        }
        try {
            // Only changes an existing row; if the jid has no row, nothing is written and no row
            // is inserted.
            db().update(TABLE, size.toValues(), "t_c_size_jid = ?", new String[]{size.jid});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Adds (or, with add false, takes away) the message's file size under its media kind in its
     * conversation's row; the row is created on first use and sizes never drop below 0.
     */
    public static void recalculate(ZangiMessage message, Boolean add) {
        if (message == null || message.getChat() == null) {
            return;
        }
        // A null add counts as false, so the size is subtracted. For example, removing a 500-byte
        // image from a row holding 300 makes 300 - 500 = -200, which Math.max clamps to 0.
        long delta = add != null && add ? message.getFileSize() : -message.getFileSize();
        try {
            ConversationSize size = find(message.getChat());
            boolean isNew = size == null;
            if (isNew) {
                size = new ConversationSize(0, 0, 0, 0);
                size.jid = message.getChat();
            }
            MessageType type = message.getMessageType();
            if (type == MessageType.image || type == MessageType.thumb_image) {
                size.imagesSize = Math.max(0, size.imagesSize + delta);
            } else if (type == MessageType.video || type == MessageType.thumb_video) {
                size.videosSize = Math.max(0, size.videosSize + delta);
            } else if (type == MessageType.voice) {
                size.voiceSize = Math.max(0, size.voiceSize + delta);
            } else if (type == MessageType.file) {
                size.filesSize = Math.max(0, size.filesSize + delta);
            } else {
                // Other message types leave the row untouched, and no row is inserted for a chat
                // seen for the first time.
                return;
            }
            // A row that find did not return must be inserted, because updateConversationSize only
            // changes rows that already exist.
            if (isNew) {
                db().insert(TABLE, null, size.toValues());
            } else {
                updateConversationSize(size);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
