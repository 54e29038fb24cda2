/*
 * Stores link previews for messages in table_links; rows are looked up by URI and removed by
 * message id, by conversation JID, or all at once. toContentValues and fromCursor convert between
 * MessageLink and a row, and each call fetches the database from DatabaseHelper again. The two
 * targeted deletes and findByUri share one lock object, so they do not interleave with each other,
 * while deleteAll, insert and update run without it.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.utils.Logger;

public class MessageLinkDao {
    private Context context;

    private final String tag = MessageLinkDao.class.getSimpleName();

    /**
     * Monitor shared by deleteByConversationJid, deleteByMsgId and findByUri within this instance
     * only; another MessageLinkDao instance has its own lock.
     */
    private final Object lock = new Object();
    public final String columns[] = new String[] {"table_links_msg_id", "table_links_conv_jid", "table_links_uri", "table_links_uri_status", "table_links_title", "table_links_description", "table_links_image_name"};

    public MessageLinkDao(Context ctx) {
        context = ctx;
    }

    /**
     * Maps every column and stores the URI status as its numeric index, so getURIStatus must not
     * return null here.
     */
    private ContentValues toContentValues(MessageLink link) {
        ContentValues cv = new ContentValues();
        cv.put("table_links_msg_id", link.getMsgId());
        cv.put("table_links_conv_jid", link.getConversationJid());
        cv.put("table_links_uri_status", link.getURIStatus().getIndex());
        cv.put("table_links_uri", link.getUri());
        cv.put("table_links_title", link.getTitle());
        cv.put("table_links_description", link.getDescription());
        cv.put("table_links_image_name", link.getImageName());
        return cv;
    }

    private MessageLink fromCursor(Cursor cur) {
        return new MessageLink(cur);
    }

    /**
     * A null where clause removes every row in the table; any failure is only logged.
     */
    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db != null) {
                db.delete("table_links", null, null);
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    public void deleteByConversationJid(String conv_jid) {
        synchronized (lock) {
            // A null or empty JID returns before the database is touched.
            if ((conv_jid == null) || (conv_jid.isEmpty())) {
                return;
            }
            try {
                SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
                if (db != null) {
                    String where = "table_links_conv_jid = ?";
                    db.delete("table_links", where, new String[] {conv_jid});
                }
            } catch (Exception e) {
                Logger.error(tag, e.getMessage());
            }
        }
    }

    public void deleteByMsgId(String msg_id) {
        synchronized (lock) {
            if ((msg_id == null) || (msg_id.isEmpty())) {
                return;
            }
            try {
                SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
                if (db != null) {
                    String where = "table_links_msg_id = ?";
                    db.delete("table_links", where, new String[] {msg_id});
                }
            } catch (Exception e) {
                Logger.error(tag, e.getMessage());
            }
        }
    }

    /**
     * Returns the first row whose URI equals uri, or null. There is no catch block, so a database
     * exception reaches the caller, but the finally block still closes the cursor.
     */
    public MessageLink findByUri(String uri) {
        synchronized (lock) {
            MessageLink link = null;
            if (uri == null) return link;
            Cursor cur = null;
            SQLiteDatabase db;
            try {
                db = DatabaseHelper.getReadableDatabase(context);
                if (db == null) return null;
                String where = "(table_links_uri = ?)";
                cur = db.query("table_links", columns, where, new String[] {uri}, null, null, null);
                if (cur == null) return null;

                if (cur.moveToFirst()) {
                    link = fromCursor(cur);
                }

            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            
            return link;
        }
    }
    
    /**
     * Exceptions from this insert are not caught here and propagate to the caller.
     */
    public void insert(MessageLink link) {
        SQLiteDatabase database = DatabaseHelper.getWritableDatabase(context);
        database.insert("table_links", null, toContentValues(link));
    }

    /**
     * Rows are matched by URI, so every stored row with that URI receives the new status, title,
     * description and image name. The message id and conversation JID columns are left as they
     * were.
     */
    public void update(MessageLink link) {
        SQLiteDatabase database = DatabaseHelper.getWritableDatabase(context);
        
        ContentValues args = new ContentValues();
        args.put("table_links_uri", link.getUri());
        args.put("table_links_uri_status", link.getURIStatus().getIndex());
        args.put("table_links_title", link.getTitle());
        args.put("table_links_description", link.getDescription());
        args.put("table_links_image_name", link.getImageName());
        
        String where = "table_links_uri = ?";
        database.update("table_links", args, where, new String[] {String.valueOf(link.getUri())});
    }
}
