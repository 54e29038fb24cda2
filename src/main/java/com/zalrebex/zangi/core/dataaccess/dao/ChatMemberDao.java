/*
 * Reads and writes chat member rows in the t_chat_members table, fetching the database from
 * DatabaseHelper on every call instead of holding one open. Each lookup builds ChatMember objects
 * from a cursor positioned on a row, using the shared columns array as the projection. Every
 * method catches exceptions and logs them, so a failure shows up as null, false, an empty list or
 * a skipped write rather than a thrown error. getMemberByChatUid relies on insertMember to store a
 * member it had to create, and GroupDao calls the delete and insert methods to rewrite a group's
 * members.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatMemberDao {
    private static final String TAG = ChatMemberDao.class.getSimpleName();
    /**
     * The projection for every query in this class, so every cursor handed to ChatMember(Cursor)
     * has exactly these columns in this order; adding or reordering entries changes what that
     * constructor receives.
     */
    public final String[] columns = new String[]{
            "m_id",
            "m_chatjid",
            "m_chatemail",
            "m_memberjid",
            "m_memberrole",
            "m_member_group_id",
            "m_member_chat_uid",
            "m_member_configuration_id"
    };
    /**
     * Used only to get the readable or writable database from DatabaseHelper in each method.
     */
    private Context context;

    public ChatMemberDao(Context context) {
        this.context = context;
    }


    // Returns the stored member, or creates and stores a new one when none exists for the uid.
    public ChatMember getMemberByChatUid(String uid) {
        Cursor cursor = null;
        ChatMember chatmember = null;
        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getReadableDatabase(context);
            // With no database, or below with no cursor, the method returns null and creates
            // nothing, so callers must still handle a null member.
            if (databaseDao == null) return chatmember;
            String where = "(m_member_chat_uid = ?)";
            cursor = databaseDao.query("t_chat_members", columns, where, new String[]{String.valueOf(uid)}, null, null, null);
            if (cursor == null) return chatmember;

            // Only the first matching row is read; any further rows with the same uid are ignored.
            if (cursor.moveToFirst()) {
                chatmember = new ChatMember(cursor);
            } else {
                chatmember = new ChatMember();
                // The uid goes into the group uid, which insertMember writes to m_member_chat_uid,
                // so a later call with the same uid finds this row instead of creating another.
                chatmember.setGroupUid(uid);
                // insertMember sets the generated row id on this object, so the returned member
                // carries its id; SQLiteDatabase.insert returns -1 on failure, which then becomes
                // the id.
                insertMember(chatmember);
            }

        } catch (Exception ex) {
            // The error is only logged; the caller gets whatever chatmember held at that point,
            // which may still be null.
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatmember;
    }

    /**
     * Deletes the row whose m_id equals the member's id. Returns true once the delete runs, even
     * if no row matched, and false for a null member, a missing database or an exception.
     */
    public boolean deleteMember(ChatMember cm) {
        if (cm == null) {
            return false;
        }
        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getWritableDatabase(context);
            if (databaseDao != null) {
                databaseDao.delete("t_chat_members", "m_id = " + cm.getId(), null);
                return true;
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());

        }
        return false;
    }

    /**
     * Removes every member row tagged with this group id; a null id does nothing. GroupDao calls
     * this before re-inserting a group's members and when dropping a group.
     */
    public void deleteMembersByGroupId(Long groupId) {
        if (groupId == null) {
            return;
        }
        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getWritableDatabase(context);
            if (databaseDao != null) {
                databaseDao.delete("t_chat_members", "m_member_group_id = '" + groupId + "'", null);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());

        }
    }

    /**
     * The returned list is never null: it is empty when there is no database, no match or an
     * error, and otherwise holds the rows in cursor order.
     */
    public List<ChatMember> getMembersByGroupId(Long groupId) {
        List<ChatMember> chatmembers = new ArrayList<ChatMember>();
        Cursor cursor = null;
        try {

            SQLiteDatabase databaseDao = DatabaseHelper.getReadableDatabase(context);
            if (databaseDao != null) {
                String where = "m_member_group_id" + "=" + "'" + groupId + "'";
                cursor = databaseDao.query("t_chat_members", columns, where , null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ChatMember chatmember = new ChatMember(cursor);
                        chatmembers.add(chatmember);
                    } while (cursor.moveToNext());
                }

            }

        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatmembers;
    }


    /**
     * Matches on m_chatjid, not on the chat uid column. It returns null when nothing matches and,
     * unlike getMemberByChatUid, never creates a row.
     */
    public ChatMember getMemberByJid(String uid) {
        Cursor cursor = null;
        ChatMember chatmember = null;

        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getReadableDatabase(context);
            if (databaseDao == null) return chatmember;
            String where = "m_chatjid" + "=" + "?";
            cursor = databaseDao.query("t_chat_members", columns, where , new String[]{String.valueOf(uid)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                chatmember = new ChatMember(cursor);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatmember;
    }

    /**
     * Writes the member's fields as a new row and stores the generated id back on the object; a
     * null member is ignored.
     */
    public void insertMember(ChatMember chatmember) {
        if (chatmember == null) {
            return;
        }
        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("m_chatjid", chatmember.getMemberJid());
            values.put("m_chatemail", chatmember.getMemberEmail());
            values.put("m_member_group_id", chatmember.getGroupId());
            values.put("m_member_chat_uid", chatmember.getGroupUid());
            // The role is stored as its enum ordinal, so reordering that enum's constants changes
            // the meaning of rows already stored.
            values.put("m_memberrole", chatmember.getMemberType().ordinal());
            values.put("m_memberjid", chatmember.getUserJidl());
            // Without a configuration the column is left out of the insert, so the row gets the
            // table's default for it.
            if (chatmember.getMemberConfiguration() != null) {
                values.put("m_member_configuration_id", chatmember.getMemberConfiguration().getId());
            }
            long insertId = databaseDao.insert("t_chat_members", null, values);
            chatmember.setId(insertId);
            Logger.info("DB_INSERT_ID", "MEMBERS_INSERT_ID" + insertId);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }
}
