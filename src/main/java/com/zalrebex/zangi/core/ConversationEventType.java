package com.zalrebex.zangi.core;

/**
 * Sub-type of an instant chat event: typing and presence states, seen marks, group changes and
 * message batches.
 */
public enum ConversationEventType {
    composing,
    paused,
    seen,
    onlinestatus,
    batch,
    group_create,
    group_create_info,
    group_info,
    group_join,
    group_invite,
    group_leave,
    group_kick,
    group_kick_reject,
    group_changename,
    group_change_group_avatar,
    group_change_role,
    group_change_role_all,
    group_change_role_leave,
    group_member_edit_name,
    group_member_edit_avatar,
    group_member_add_member,
    group_delete_room,
    group_delete_reject
}
