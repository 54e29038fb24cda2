package com.zalrebex.zangi.core.managers

/**
 * The administrative requests on a group that an admin can send.
 */
enum class GroupCommand {
    changeRole,
    changeRoleAll,
    delete,
    memberEditName,
    memberEditAvatar,
    memberAddMember,
    memberListChanged
}
