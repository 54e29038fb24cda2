/*
 * Holds one group or channel in memory and turns it into requests for the engine. A group comes
 * from a cursor row, from a server description, or from createGroupChat, which adds me as owner
 * and marks GROUP_CREATED so that isCreated reads false. Pending work is an EnumSet that
 * getFiledState and setFiledState pack into and out of an int by ordinal. allMembers also keeps
 * members whose role is DELETED; getActualMembers filters them out, and getMe, containsMember and
 * toJsonObj all go through it. The static builders copy uid, name, type, avatar size and member
 * jids into a ZangiGroupChatJson.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.Signaling.SignalingGroupInfo;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.utils.UserAccount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A group chat or channel as stored in the group table: its uid and name, its members, and the
 * pending states that still have to reach the server.
 */
public class ZangiGroup implements Serializable {

    /**
     * Work still to do for the group, kept as a bit set (by ordinal) in the group row.
     */
    public enum GroupState {
        /**
         * Each constant's bit is 1 shifted left by its ordinal, so the order here is the stored
         * format: GROUP_CREATED is 1 and NAME_CHANGED is 8. Inserting or reordering constants
         * changes the meaning of values already held in g_state. The nine constants use bits 0 to
         * 8, well within an int.
         */
        GROUP_CREATED,
        MEMBER_ADDED,
        MEMBER_REMOVED,
        NAME_CHANGED,
        AVATAR_CHANGED,
        AVATAR_CHANGED_FIRST_TIME,
        INFO_NEEDED,
        DELETED,
        LEAVED
    }

    /**
     * Kept non-null: the default, the cursor read and setFiledId all store 0 rather than null.
     */
    private Long filedId = 0L;
    private String filedUid;
    private String filedName;
    private String filedStatus;
    private String members;
    private String avatar;
    /**
     * Starts true; the cursor constructor sets it true only for a stored value of exactly 1.
     */
    private boolean syncProfile = true;
    /**
     * createGroupChat writes 1 for a channel and 0 for a group, and toJsonObjForCreateGroup sends
     * this value as the request type.
     */
    private int filedType;
    private long recentId;
    /**
     * -1 until the cursor or setChannelId supplies a value.
     */
    private long channelId = -1;
    /**
     * Counts toward isAvatarExist even when avatar is empty, and is sent as avatarSize in the
     * creation request; removeAvatar resets it to 0.
     */
    private long avatarSize;
    /**
     * Final and changed only in place; getStateSet hands out a clone, so callers cannot alter it
     * through the returned set.
     */
    private final EnumSet<GroupState> stateSet = EnumSet.noneOf(GroupState.class);
    private Channel channel;
    private MemberConfiguration configuration;
    private ChatMember groupChatMember;
    /**
     * Never null: setAllMembers and createGroupChat replace it only with a non-null list.
     */
    private List<ChatMember> allMembers = new ArrayList<>();

    public ZangiGroup() {
    }

    /**
     * Reads a group row (with its channel columns when the query joined them).
     */
    public ZangiGroup(Cursor c) {
        // Every column is optional: getColumnIndex gives -1 for a column the query did not select,
        // and that field keeps its default.
        int i = c.getColumnIndex("g_group_id");
        if (i >= 0) filedId = c.getLong(i);
        i = c.getColumnIndex("g_uid");
        if (i >= 0) filedUid = c.getString(i);
        i = c.getColumnIndex("g_name");
        if (i >= 0) filedName = c.getString(i);
        i = c.getColumnIndex("g_state");
        // Goes through setFiledState so the stored bits are decoded into stateSet.
        if (i >= 0) setFiledState(c.getInt(i));
        i = c.getColumnIndex("g_status");
        if (i >= 0) filedStatus = c.getString(i);
        i = c.getColumnIndex("g_members");
        if (i >= 0) members = c.getString(i);
        i = c.getColumnIndex("g_avatar");
        if (i >= 0) avatar = c.getString(i);
        i = c.getColumnIndex("g_syncProfile");
        if (i >= 0) syncProfile = c.getInt(i) == 1;
        i = c.getColumnIndex("g_type");
        if (i >= 0) filedType = c.getInt(i);
        i = c.getColumnIndex("g_recent_id");
        if (i >= 0) recentId = c.getLong(i);
        i = c.getColumnIndex("g_channel_id");
        if (i >= 0) channelId = c.getLong(i);
        // The channel is built only when the row has a non-null ch_id, so a row without a channel
        // leaves it null and getName falls back to filedName.
        int ch = c.getColumnIndex("ch_id");
        if (ch >= 0 && !c.isNull(ch)) {
            channel = new Channel(c);
        }
    }

    /**
     * A group as the server describes it.
     */
    public ZangiGroup(SignalingGroupInfo info) {
        // Only the uid, name and members come from the server info; the state set stays empty, so
        // isCreated is true and filedId stays 0.
        filedUid = info.getRoomUid();
        filedName = info.getRoomName();
        if (info.getMembers() != null) {
            // Copies the members into this group's own list, so later changes to either list do
            // not affect the other.
            allMembers.addAll(info.getMembers());
        }
    }

    /**
     * Starts a new group made of me as owner and the given contacts as members; it still has to be
     * created on the server.
     */
    public void createGroupChat(List<ContactNumber> contacts, String name, String avatar, boolean isChannel) {
        // The uid has the form "gid" + current millis + "-" + the UUID's 32 hex digits with its
        // dashes removed.
        filedUid = "gid" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().replace("-", "");
        filedName = name;
        // An empty avatar is stored as null, so isAvatarExist then depends on avatarSize alone.
        this.avatar = TextUtils.isEmpty(avatar) ? null : avatar;
        filedType = isChannel ? 1 : 0;
        // Replaces any members held before, so calling this again starts from an empty list.
        allMembers = new ArrayList<>();
        String me = UserAccount.INSTANCE.getUsername();
        // The owner is added only when a username is known; without one the group has no OWNER,
        // getOwner returns null and the creation request lists no admins.
        if (me != null) {
            ChatMember owner = new ChatMember(me, MemberRole.OWNER);
            owner.setGroupUid(filedUid);
            allMembers.add(owner);
        }
        if (contacts != null) {
            for (ContactNumber number : contacts) {
                // The full number is preferred; the plain number is used when the full one is
                // empty.
                String jid = TextUtils.isEmpty(number.getFullNumber()) ? number.getNumber() : number.getFullNumber();
                String email = number.getEmail();
                // The member is keyed "jid|email", or "jid|" with the trailing bar when the
                // contact has no email.
                ChatMember member = new ChatMember(TextUtils.isEmpty(email) ? jid + "|" : jid + "|" + email, MemberRole.MEMBER);
                member.setGroupUid(filedUid);
                allMembers.add(member);
            }
        }
        // Marks the creation as pending, so isCreated returns false until this state is removed.
        stateSet.add(GroupState.GROUP_CREATED);
    }

    // region fields

    public Long getFiledId() {
        return filedId;
    }

    public void setFiledId(Long filedId) {
        // Null becomes 0 so the getter never returns null.
        this.filedId = filedId == null ? 0L : filedId;
    }

    public String getFiledUid() {
        return filedUid;
    }

    public void setFiledUid(String filedUid) {
        this.filedUid = filedUid;
    }

    /**
     * The same value as getFiledUid.
     */
    public String getRoomUid() {
        return filedUid;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    /**
     * A channel's name, else the group's.
     */
    public String getName() {
        // The channel's name wins only when a channel is attached and its name is non-empty.
        if (channel != null && !TextUtils.isEmpty(channel.getChannelName())) {
            return channel.getChannelName();
        }
        return filedName;
    }

    public String getFiledStatus() {
        return filedStatus;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Clears both the path and the size, so isAvatarExist turns false afterwards.
     */
    public void removeAvatar() {
        this.avatar = null;
        this.avatarSize = 0;
    }

    public boolean isAvatarExist() {
        // True when either an avatar path is set or a positive size is known.
        return !TextUtils.isEmpty(avatar) || avatarSize > 0;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    public boolean isSyncProfile() {
        return syncProfile;
    }

    public void setSyncProfile(boolean syncProfile) {
        this.syncProfile = syncProfile;
    }

    public int getFiledType() {
        return filedType;
    }

    public long getRecentId() {
        return recentId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public MemberConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(MemberConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setGroupChatMember(ChatMember groupChatMember) {
        this.groupChatMember = groupChatMember;
    }

    /**
     * The conversation of this group, as stored.
     */
    public Conversation getConversation() {
        // Looks the conversation up in contact storage on every call; nothing is cached here.
        return ZangiEngine.getServices().getContactStorage().getConversation(filedUid);
    }

    // endregion

    // region states

    /**
     * The state set as the bits stored in the group row.
     */
    public int getFiledState() {
        // The bits are ORed by ordinal, e.g. {GROUP_CREATED, NAME_CHANGED} gives 1 | 8 = 9.
        int bits = 0;
        for (GroupState state : stateSet) {
            bits |= 1 << state.ordinal();
        }
        return bits;
    }

    public void setFiledState(int bits) {
        // Clears first so the bits replace the old states; bits above the highest ordinal are
        // ignored, and 9 yields GROUP_CREATED and NAME_CHANGED.
        stateSet.clear();
        for (GroupState state : GroupState.values()) {
            if ((bits & (1 << state.ordinal())) != 0) {
                stateSet.add(state);
            }
        }
    }

    public Set<GroupState> getStateSet() {
        // A copy, so changes to the returned set do not reach the group.
        return stateSet.clone();
    }

    /**
     * Replaces the states with the given ones.
     */
    public void setStateInt(Set<GroupState> states) {
        // A null set clears every state.
        stateSet.clear();
        if (states != null) {
            stateSet.addAll(states);
        }
    }

    public void addToStateSet(GroupState state) {
        stateSet.add(state);
    }

    public void removeFromStateSet(GroupState state) {
        stateSet.remove(state);
    }

    public void addChangeGroupAvatarState() {
        stateSet.add(GroupState.AVATAR_CHANGED);
    }

    public void removeChangeGroupAvatarState() {
        // Both avatar states are dropped together, so neither survives once the avatar change is
        // done.
        stateSet.remove(GroupState.AVATAR_CHANGED);
        stateSet.remove(GroupState.AVATAR_CHANGED_FIRST_TIME);
    }

    public boolean isDeleted() {
        return stateSet.contains(GroupState.DELETED);
    }

    public boolean isKicked() {
        // The LEAVED state is what marks the group as kicked.
        return stateSet.contains(GroupState.LEAVED);
    }

    public boolean isActive() {
        // Active unless either DELETED or LEAVED is set.
        return !isDeleted() && !isKicked();
    }

    /**
     * False while the group's creation has not reached the server.
     */
    public boolean isCreated() {
        // Inverted on purpose of the state name: true means no creation is pending.
        return !stateSet.contains(GroupState.GROUP_CREATED);
    }

    // endregion

    // region members

    public List<ChatMember> getAllMembers() {
        // The live list, including members whose role is DELETED; changes to it change the group.
        return allMembers;
    }

    public void setAllMembers(List<ChatMember> allMembers) {
        // A non-null list is kept by reference, so the caller's later changes show here; null
        // becomes an empty list.
        this.allMembers = allMembers == null ? new ArrayList<>() : allMembers;
    }

    /**
     * Members that have not left the group.
     */
    public List<ChatMember> getActualMembers() {
        List<ChatMember> actual = new ArrayList<>();
        for (ChatMember member : allMembers) {
            // Members with role DELETED stay in allMembers but are left out here.
            if (member.getMemberType() != MemberRole.DELETED) {
                actual.add(member);
            }
        }
        return actual;
    }

    public List<ChatMember> getAllAdmins() {
        List<ChatMember> admins = new ArrayList<>();
        for (ChatMember member : allMembers) {
            // Owners count as admins, so the creation request's admins include the owner.
            if (member.getMemberType() == MemberRole.ADMIN || member.getMemberType() == MemberRole.OWNER) {
                admins.add(member);
            }
        }
        return admins;
    }

    public ChatMember getOwner() {
        // Returns the first OWNER found in list order, or null when there is none.
        for (ChatMember member : allMembers) {
            if (member.getMemberType() == MemberRole.OWNER) {
                return member;
            }
        }
        return null;
    }

    /**
     * My own membership, null when I am not (or no longer) a member.
     */
    public ChatMember getMe() {
        String me = UserAccount.INSTANCE.getUsername();
        if (me == null) {
            return null;
        }
        // Searches only actual members, so a membership whose role is DELETED yields null.
        for (ChatMember member : getActualMembers()) {
            if (me.equals(member.getNumber())) {
                return member;
            }
        }
        return null;
    }

    public boolean containsMember(String number) {
        // A null number is never a member.
        if (number == null) {
            return false;
        }
        for (ChatMember member : getActualMembers()) {
            if (number.equals(member.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the member, or updates the role of the one already there.
     */
    public void addMember(ChatMember member) {
        // Matching uses ChatMember.equals; a match only gets the new role and keeps its own group
        // uid, while a new member is first tied to this group's uid.
        int index = allMembers.indexOf(member);
        if (index >= 0) {
            allMembers.get(index).setMemberType(member.getMemberType());
        } else {
            member.setGroupUid(filedUid);
            allMembers.add(member);
        }
    }

    public void removeMember(ChatMember member) {
        // Drops the entry entirely, unlike a DELETED role, which keeps it in allMembers.
        allMembers.remove(member);
    }

    /**
     * The role a newly added member gets.
     */
    public MemberRole getDefaultMemberRole() {
        return MemberRole.MEMBER;
    }

    // endregion

    // region JSON sent to the engine

    private static List<String> memberJids(List<ChatMember> members) {
        // Keeps the order of the given members.
        List<String> jids = new ArrayList<>();
        for (ChatMember member : members) {
            jids.add(member.getMemberJid());
        }
        return jids;
    }

    /**
     * The invite of the group's members to join it.
     */
    public static ZangiGroupChatJson toJsonObj(ZangiGroup group) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(group.getFiledUid());
        json.setTitle(group.getFiledName());
        // Only actual members are invited; type and admins are left at their defaults of 0 and an
        // empty list.
        json.setMembers(memberJids(group.getActualMembers()));
        return json;
    }

    /**
     * The creation request: name, type, members and admins.
     */
    public static ZangiGroupChatJson toJsonObjForCreateGroup(ZangiGroup group) {
        ZangiGroupChatJson json = toJsonObj(group);
        json.setType(group.getFiledType());
        // Read from the field directly, as the group has no getter for its avatar size.
        json.setAvatarSize(group.avatarSize);
        json.setAdmins(memberJids(group.getAllAdmins()));
        return json;
    }

    /**
     * The request for the group's info.
     */
    public static ZangiGroupChatJson toGroupInfoJsonObj(ZangiGroup group) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        // Only the uid is set; title stays null and members and admins stay empty.
        json.setRoomUid(group.getFiledUid());
        return json;
    }

    // endregion
}
