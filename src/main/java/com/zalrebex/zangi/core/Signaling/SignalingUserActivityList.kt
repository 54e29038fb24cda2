/*
 * Wraps the user status list that Factory builds for chat_event_type_status_list.
 */
package com.zalrebex.zangi.core.Signaling

import java.util.ArrayList

class SignalingUserActivityList : SignalingBase() {
    var statusList: ArrayList<SignalingUserInfo> = arrayListOf()
}
