/*
 * Gson model of a conference call message: call and room ids, the initiator, a video flag, member
 * stream ids, joined members and per-participant hold, mute and status maps.
 */
package com.zalrebex.zangi.core.managers

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList
import java.util.HashMap

class ConferenceCallMessageInfo {
    @Expose
    @SerializedName("callId")
    var callId: String? = null

    @Expose
    @SerializedName("roomName")
    var roomName: String? = null

    @Expose
    @SerializedName("initiator")
    var initiator: String? = null

    @Expose
    @SerializedName("videoOn")
    var videoOn: Int? = null

    @Expose
    @SerializedName("membersIds")
    var membersIds: List<MemberStreamId>? = null

    @Expose
    @SerializedName("joinedMemberList")
    var joinedMemberList: ArrayList<String>? = null

    @Expose
    @SerializedName("vStreamId")
    var vStreamId: Int? = null

    /**
     * Fields without SerializedName use the property name as the JSON key, such as "isValid",
     * under Gson's default naming.
     */
    @Expose
    var isValid: Int? = null

    @Expose
    var isCallExist: Int? = null

    @Expose var participantHoldMap: HashMap<String, Int>? = null

    @Expose var participantMuteMap: HashMap<String, String>? = null

    @Expose var memberStatusMap: HashMap<String, String>? = null
}
