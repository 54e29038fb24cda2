/*
 * Tracks the delivery status of each message per user in t_msg_status, one row per message id and
 * user id, and announces each insert or update with a broadcast. fromCursor and toContentValues
 * convert between rows and MessageStatusInfo. Writes and the single-user lookup are serialized on
 * a shared lock. After each write, sendStatusBroadcast tells listeners which conversation and
 * message changed. Deletes by message or by conversation only log how many rows were removed.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusDao {
    private Context context;
    private final String tag = MessageStatusDao.class.getSimpleName();
    private final Object lock = new Object();
    public final String columns[] = new String[] {"t_msg_status_conv_jid", "t_msg_status_msg_id", "t_msg_status_user_id", "t_msg_status_msg_status", "t_msg_status_time"};

    public MessageStatusDao(Context ctx) {
        context = ctx;
    }

    private ContentValues toContentValues(MessageStatusInfo info) {
        ContentValues cv = new ContentValues();
        cv.put("t_msg_status_msg_id", info.getMsgId());
        cv.put("t_msg_status_conv_jid", info.getConvJid());
        cv.put("t_msg_status_user_id", info.getUserId());
        cv.put("t_msg_status_msg_status", info.getMsgStatus());
        cv.put("t_msg_status_time", info.getStatusTime());
        return cv;
    }

    /**
     * Columns are found by name, so this works for any projection that contains all five columns,
     * such as the columns array.
     */
    private MessageStatusInfo fromCursor(Cursor cur) {
        int pMsgId = cur.getColumnIndex("t_msg_status_msg_id");
        int pConvJid = cur.getColumnIndex("t_msg_status_conv_jid");
        int pUserId = cur.getColumnIndex("t_msg_status_user_id");
        int pMsgStatus = cur.getColumnIndex("t_msg_status_msg_status");
        int pTime = cur.getColumnIndex("t_msg_status_time");

        String msgId = cur.getString(pMsgId);
        String convJid = cur.getString(pConvJid);
        String userId = cur.getString(pUserId);
        int msgStatus = cur.getInt(pMsgStatus);
        long time = cur.getLong(pTime);

        return new MessageStatusInfo(msgId, convJid, userId, msgStatus, time);
    }

    /**
     * Receivers get the conversation JID, the message id and a type code: insert sends 0 and
     * update sends 1.
     */
    private void sendStatusBroadcast(String convJid, String msgId, int type) {
        Intent bIntent = new Intent("com.zalrebex.elloapp.GROUP_MSG_STATUS_CHANGE");
        bIntent.putExtra("com.zalrebex.elloapp.MSG_STATUS_TYPE", type);
        bIntent.putExtra("com.zalrebex.elloapp.c_jid", convJid);
        bIntent.putExtra("com.zalrebex.elloapp.msg_id", msgId);
        context.sendBroadcast(bIntent);
    }

    /**
     * Removes every status row of one conversation and logs the count. A null or empty JID returns
     * early, and errors are only logged.
     */
    public void deleteByConversationJid(String conv_jid) {
        if (conv_jid == null || conv_jid.isEmpty())
            return;

        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db != null) {
                String where = "t_msg_status_conv_jid = ?";
                int count = db.delete("t_msg_status", where, new String[] {conv_jid});
                Logger.debug(tag, "__MSG_STATUS_INFO__deleteConversationMessageStatusInfo() count = " + count);
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    /**
     * Same pattern as the conversation delete, limited to a single message id.
     */
    public void deleteByMsgId(String msg_id) {
        if (msg_id == null || msg_id.isEmpty())
            return;

        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db != null) {
                String where = "t_msg_status_msg_id = ?";
                int count = db.delete("t_msg_status", where, new String[] {msg_id});
                Logger.debug(tag, "__MSG_STATUS_INFO__deleteMessageStatusInfo() count = " + count);
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    /**
     * Returns the rows of all users for one message that have the given status, ordered by
     * t_msg_status_time ascending, so the earliest status comes first. A null id or an unavailable
     * database yields an empty list rather than null.
     */
    public List<MessageStatusInfo> findByMsgIdAndStatus(String msgId, int msgStatus) {
        List<MessageStatusInfo> list = new ArrayList<>();
        if (msgId == null)
            return list;

        Cursor cur = null;

        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null) return list;
            // The int status is written straight into the SQL text, while the message id is bound
            // as an argument. For id "m1" and status 2 the clause becomes t_msg_status_msg_id = ?
            // and t_msg_status_msg_status = 2, with "m1" bound to the placeholder.
            String where = "(t_msg_status_msg_id = ? and t_msg_status_msg_status = " + msgStatus + ")";
            cur = db.query("t_msg_status", columns, where, new String[] {msgId}, null, null, "t_msg_status_time");
            if (cur == null) return list;
            if (cur.moveToFirst()) {
                do {
                    MessageStatusInfo info = fromCursor(cur);
                    list.add(info);
                } while (cur.moveToNext());
            }

        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return list;
    }

    /**
     * Returns one user's status for one message. It gives null when either argument is empty, the
     * database is missing or no row matches; if several rows match, only the first is used.
     */
    public MessageStatusInfo findByMsgIdAndUserId (String msgId, String userId) {
        synchronized (lock) {
            MessageStatusInfo messageStatusInfo = null;

            if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(userId)) return messageStatusInfo;

            Cursor cur = null;
            try {
                SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
                if (db == null) return null;

                String where = "(t_msg_status_msg_id = ? and t_msg_status_user_id = ?)";
                cur = db.query("t_msg_status", columns, where, new String[] {msgId, userId}, null, null, null);

                if (cur == null) return null;

                if (cur.moveToFirst()) {
                    messageStatusInfo = fromCursor(cur);
                }

            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            return messageStatusInfo;
        }
    }

    /**
     * Any exception, including one caused by a null info, is logged and skips the broadcast.
     */
    public void insert(MessageStatusInfo info) {
        synchronized (lock) {
            try {
                Logger.debug(tag, "__MSG_STATUS_INFO__  insert()  info = " + info.toString());
                SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
                db.insert("t_msg_status", null, toContentValues(info));
                sendStatusBroadcast(info.getConvJid(), info.getMsgId(), 0);
            } catch (Exception e) {
                Logger.error(tag, "__MSG_STATUS_INFO__  insert()  e = " + e.toString());
            }
        }
    }

    /**
     * Rewrites all five columns of the row matched by message id and user id, then broadcasts type
     * 1. The shared lock keeps this from overlapping an insert or a single-user lookup.
     */
    public void update(MessageStatusInfo info) {
        synchronized (lock) {
            try {
                Logger.debug(tag, "__MSG_STATUS_INFO__  update()  info = " + info.toString());
                SQLiteDatabase database = DatabaseHelper.getWritableDatabase(context);
                String where = "t_msg_status_msg_id = ? and t_msg_status_user_id = ?";
                database.update("t_msg_status", toContentValues(info), where, new String[] {String.valueOf(info.getMsgId()), String.valueOf(info.getUserId())});
                sendStatusBroadcast(info.getConvJid(), info.getMsgId(), 1);
            } catch (Exception e) {
                Logger.error(tag, "__MSG_STATUS_INFO__  update()  e = " + e.toString());
            }
        }
    }
}
