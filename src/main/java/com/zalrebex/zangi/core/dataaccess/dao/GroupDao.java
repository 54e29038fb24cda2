/*
 * Persists group chats in the t_group table and keeps related rows in step: the member
 * configuration, the channel and the group's chat member rows. Creating a group through
 * getGroupByUid or insertGroup stores a configuration via MemberConfigurationDao, links a channel
 * through ChannelDao and inserts member rows via ChatMemberDao tagged with the new group id.
 * updateGroup replaces the member rows wholesale, while updateGroupFields and updateRecentId touch
 * only the group row. Each method fetches the database from DatabaseHelper; most catch and log
 * exceptions, giving null, false or an empty list. removeInvalidGroups treats a g_recent_id of -1
 * as the mark for groups to drop along with their members.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class GroupDao {
    private static final String TAG = "GroupDao";

    /**
     * The projection for every group query here, so each cursor passed to ZangiGroup(Cursor)
     * carries these columns in this order.
     */
    public final String[] columns = new String[]{
            "g_group_id",
            "g_name",
            "g_uid",
            "g_state",
            "g_status",
            "g_members",
            "g_avatar",
            "g_type",
            "g_syncProfile",
            "g_configuration_id",
            "g_channel_id",
            "g_recent_id"
    };
    private Context context;
    /**
     * Shared by insertGroup, updateGroup and removeInvalidGroups to write the member rows
     * belonging to a group.
     */
    private ChatMemberDao chatMemberDao;
    private ChannelDao channelDao;

    public GroupDao(Context context) {
        this.context = context;
        chatMemberDao = new ChatMemberDao(context);
        channelDao = new ChannelDao();
    }

    /**
     * Used by getAllGroups and getGroupById; the other lookups call the ZangiGroup constructor
     * directly, which has the same effect.
     */
    private ZangiGroup fromCursor(Cursor cursor) {
        return new ZangiGroup(cursor);
    }

    // Returns the stored group, or creates and stores a new one when none exists for the uid.
    public ZangiGroup getGroupByUid(String uid, boolean hasChannel) {
        ZangiGroup zangiGroup = null;
        Cursor cursor = null;
        try {

            SQLiteDatabase databaseDao = DatabaseHelper.getReadableDatabase(context);
            // With no database, or below with no cursor, null is returned and no group,
            // configuration or channel link is created.
            if (databaseDao == null) return zangiGroup;
            String where = "(g_uid = ?)";
            cursor = databaseDao.query("t_group", columns, where, new String[]{String.valueOf(uid)}, null, null, null);
            if (cursor == null) return zangiGroup;

            // Only the first row with this uid is read; later rows with the same g_uid are
            // ignored.
            if (cursor.moveToFirst()) {
                zangiGroup = new ZangiGroup(cursor);
            } else {
                zangiGroup = new ZangiGroup();
                // The uid set here is written to g_uid by insertGroup, so the next call with the
                // same uid finds this row instead of creating another.
                zangiGroup.setFiledUid(uid);
                MemberConfiguration memberConfiguration = new MemberConfiguration();
                // The configuration is stored before the group because insertGroup reads its
                // getId() for g_configuration_id.
                MemberConfigurationDao.INSTANCE.insert(memberConfiguration, uid);
                zangiGroup.setConfiguration(memberConfiguration);
                if (hasChannel) {
                    // When hasChannel is false the group has no channel, and insertGroup then
                    // stores -1 in g_channel_id.
                    zangiGroup.setChannel(channelDao.getByUid(uid));
                }
                // Besides the group row, insertGroup also creates a chat member row for this uid
                // through ChatMemberDao.getMemberByChatUid if none exists.
                insertGroup(zangiGroup);
            }

        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return zangiGroup;
    }


    /**
     * Loads all groups and, for each whose recent id is -1, deletes the group row and then its
     * member rows. Each delete is a separate write rather than one transaction, so an error
     * partway leaves the groups before it removed.
     */
    public void removeInvalidGroups() {
        List<ZangiGroup> allGroups = getAllGroups();
        for (ZangiGroup zangiGroup : allGroups) {
            if (zangiGroup.getRecentId() == -1L) {
                deleteGroup(zangiGroup.getFiledId());
                chatMemberDao.deleteMembersByGroupId(zangiGroup.getFiledId());
            }
        }
    }

    /**
     * A null id does nothing; errors are logged and not reported to the caller.
     */
    public void deleteGroup(Long id) {
        if (id == null) {
            return;
        }

        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getWritableDatabase(context);
            if (databaseDao != null) {
                databaseDao.delete("t_group", "g_group_id = '" + id + "'", null);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * The returned list is never null: it is empty when there is no database, no rows or an error.
     */
    public List<ZangiGroup> getAllGroups() {
        List<ZangiGroup> groups = new ArrayList<ZangiGroup>();
        Cursor cursor = null;
        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getReadableDatabase(context);
            if (databaseDao != null) {
                cursor = databaseDao.query("t_group", columns, null, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiGroup group = fromCursor(cursor);
                        groups.add(group);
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
        return groups;
    }

    public ZangiGroup getGroupById(Long groupId) {
        ZangiGroup zangiGroup = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getReadableDatabase(context);
            if (databaseDao == null) return zangiGroup;
            String where = "g_group_id='" + groupId + "'";
            cursor = databaseDao.query("t_group", columns, where, null, null, null, null);
            // The loop replaces zangiGroup on each row, so if several rows share the id the last
            // one is returned; with no match the result is null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    zangiGroup = fromCursor(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return zangiGroup;
    }

    /**
     * The same lookup as getGroupByUid without the create path: it returns null when no row has
     * this uid.
     */
    public ZangiGroup findGroupByUid(String groupUid) {
        ZangiGroup zangiGroup = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getReadableDatabase(context);
            if (databaseDao == null) return zangiGroup;
            String where = "(g_uid = ?)";
            cursor = databaseDao.query("t_group", columns, where, new String[]{String.valueOf(groupUid)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                zangiGroup = new ZangiGroup(cursor);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return zangiGroup;
    }

    /**
     * Synchronized on this GroupDao instance, so inserts through one instance run one at a time;
     * separate instances do not share this lock.
     */
    public synchronized void insertGroup(ZangiGroup group) {
        if (group == null) {
            return;
        }

        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("g_name", group.getFiledName());
            values.put("g_uid", group.getFiledUid());
            values.put("g_state", group.getFiledState());
            values.put("g_status", group.getFiledStatus());
            values.put("g_members", group.getMembers());
            values.put("g_avatar", group.getAvatar());
            // The flag is stored as the integer 1 or 0.
            values.put("g_syncProfile", group.isSyncProfile() ? 1 : 0);
            values.put("g_type", group.getFiledType());
            values.put("g_recent_id", group.getRecentId());
            // A group without a channel stores -1 here.
            values.put("g_channel_id", group.getChannel() == null ? -1L : group.getChannel().getFiledId());
            if (group.getConfiguration() != null) {
                values.put("g_configuration_id", group.getConfiguration().getId());
            }
            // Looking up the member by the group uid creates and stores a member row for that uid
            // when none exists, before the group row itself is inserted; the member is then
            // attached to the group object.
            ChatMember chatMember = chatMemberDao.getMemberByChatUid(group.getFiledUid());
            group.setGroupChatMember(chatMember);
            // The generated id (-1 on a failed insert) becomes the group's id and is used below
            // for the channel and the member rows.
            long insertId = databaseDao.insert("t_group", null, values);
            group.setFiledId(insertId);
            if (group.getChannel() != null) {
                // The channel is saved again here because the group id it needs exists only after
                // the insert.
                group.getChannel().setGroupId(insertId);
                channelDao.update(group.getChannel());
            }
            // Members get the group id and the group uid here, as in updateGroup.
            if (group.getAllMembers() != null && group.getAllMembers().size() > 0) {
                for (ChatMember cm : group.getAllMembers()) {
                    cm.setGroupId(group.getFiledId());
                    cm.setGroupUid(group.getFiledUid());
                    chatMemberDao.insertMember(cm);
                }
            }
            Logger.info("DB_INSERT_ID", "GROUP_INSERT_ID" + insertId);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * Rewrites every stored field of the row matching getFiledId and, when getAllMembers is
     * non-null, replaces its member rows. It returns true unless an exception occurs, including
     * when no row matched; a null group throws inside the try and yields false.
     */
    public boolean updateGroup(ZangiGroup group) {
        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("g_name", group.getFiledName());
            values.put("g_uid", group.getFiledUid());
            values.put("g_state", group.getFiledState());
            values.put("g_status", group.getFiledStatus());
            values.put("g_members", group.getMembers());
            values.put("g_avatar", group.getAvatar());
            values.put("g_syncProfile", group.isSyncProfile());
            values.put("g_type", group.getFiledType());
            values.put("g_recent_id", group.getRecentId());
            values.put("g_channel_id", group.getChannel() == null ? -1L : group.getChannel().getFiledId());
            if (group.getConfiguration() != null) {
                values.put("g_configuration_id", group.getConfiguration().getId());
            }

            // A null member list leaves stored members untouched, while an empty list deletes them
            // all; deleted members are re-inserted, so each gets a new m_id.
            if (group.getAllMembers() != null) {
                chatMemberDao.deleteMembersByGroupId(group.getFiledId());
                for (ChatMember cm : group.getAllMembers()) {
                    cm.setGroupId(group.getFiledId());
                    cm.setGroupUid(group.getFiledUid());
                    chatMemberDao.insertMember(cm);
                }
            }
            // The group row is updated only after the members are rewritten, so if this step
            // throws, the member changes have already been stored.
            databaseDao.update("t_group", values, "g_group_id" + "=" + "'" + group.getFiledId() + "'", null);
            return true;
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * Sets g_syncProfile to 0 on every group row. The query only checks that the table has at
     * least one row before the update runs; exceptions are swallowed here without being logged.
     */
    public void resetSyncProfiles() {
        SQLiteDatabase databaseDao = DatabaseHelper.getWritableDatabase(context);
        if (databaseDao != null) {
            Cursor cursor = null;
            try {
                cursor = databaseDao.query("t_group", null, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("g_syncProfile", 0);
                    databaseDao.update("t_group", values, null, null);
                }
            } catch (Exception ex) {
                if (cursor != null) {
                    cursor.close();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Writes only g_recent_id for the row matching the group's id; any error is logged.
     */
    public boolean updateRecentId(ZangiGroup group) {
        boolean groupCreated = false;
        try {
            SQLiteDatabase databaseDao = DatabaseHelper.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("g_recent_id", group.getRecentId());
            databaseDao.update("t_group", values, "g_group_id" + "=" + "'" + group.getFiledId() + "'", null);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        return groupCreated;
    }

    /**
     * Writes the same fields as updateGroup except g_recent_id, and leaves the member rows
     * untouched. It returns true unless an exception occurs.
     */
    public boolean updateGroupFields(ZangiGroup group) {
        try {

            SQLiteDatabase databaseDao = DatabaseHelper.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("g_name", group.getFiledName());
            values.put("g_uid", group.getFiledUid());
            values.put("g_state", group.getFiledState());
            values.put("g_status", group.getFiledStatus());
            values.put("g_members", group.getMembers());
            values.put("g_avatar", group.getAvatar());
            values.put("g_syncProfile", group.isSyncProfile());
            values.put("g_type", group.getFiledType());
            values.put("g_channel_id", group.getChannel() == null ? -1L : group.getChannel().getFiledId());
            if (group.getConfiguration() != null) {
                values.put("g_configuration_id", group.getConfiguration().getId());
            }

            databaseDao.update("t_group", values, "g_group_id" + "=" + "'" + group.getFiledId() + "'", null);
            return true;
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * Sets g_syncProfile to 1 on every row with this uid. There is no exception handling here, so
     * a database error reaches the caller.
     */
    public void setSyncProfileByUid(String uid) {
        SQLiteDatabase databaseDao = DatabaseHelper.getWritableDatabase(context);
        if (databaseDao != null) {
            ContentValues values = new ContentValues();
            values.put("g_syncProfile", 1);
            databaseDao.update("t_group", values, "g_uid" + "=" + "?", new String[]{String.valueOf(uid)});
        }
    }
}
