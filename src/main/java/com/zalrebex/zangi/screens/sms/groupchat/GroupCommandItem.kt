package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.managers.GroupCommand

/**
 * One row of the group settings list: the setting's title, its current value as text, and the
 * room command that changes it. inProgress is true while that command waits for the server.
 */
class GroupCommandItem(val title: String, var description: String, var enabled: Boolean, val command: GroupCommand) {
    var inProgress = false
}
