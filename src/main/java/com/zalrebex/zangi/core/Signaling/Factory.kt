package com.zalrebex.zangi.core.Signaling

import com.zalrebex.zangi.core.CallEventConstants
import com.zalrebex.zangi.core.ChatStateType
import com.zalrebex.zangi.core.utils.JsonUtils
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * Maps an incoming event type to its JSON model class. Every overload returns null when its input
 * is null, before any parsing.
 */
object Factory {
    fun signalingObject(bytes: ByteArray?, type: CallEventConstants,
                        subType: ChatStateType, conferenceBytes: ByteArray? = null): SignalingBase? {
        if (bytes == null) {
            return null
        }

        return when (type) {
            CallEventConstants.chat_event_type_txt_msg_server_recieved,
            CallEventConstants.chat_event_type_txt_msg_recieved,
            CallEventConstants.chat_event_result_dlv_notify,
            CallEventConstants.chat_event_type_txt_msg_delivered,
            CallEventConstants.chat_event_type_txt_msg_check_delivery_response -> JsonUtils.fromJson(bytes, SignalingStatus::class.java)

            // Instant messages carry no model of their own. They are dispatched again on subType
            // through the ChatStateType overload.
            CallEventConstants.chat_event_type_inst_result_message,
            CallEventConstants.chat_event_type_inst_message -> signalingObject(bytes, subType)

            CallEventConstants.chat_event_type_part_message -> JsonUtils.fromJson(bytes, SignalingPartMessage::class.java)

            CallEventConstants.chat_event_transfer_file_paths -> JsonUtils.fromJson(bytes, SignalingTransferFileUrls::class.java)

            // These group call events decode conferenceBytes, not bytes. A null bytes still
            // returns null above, even if conferenceBytes is present.
            CallEventConstants.group_call_event_create,
            CallEventConstants.group_call_event_join,
            CallEventConstants.group_call_event_add,
            CallEventConstants.group_call_event_check,
            CallEventConstants.group_call_event_end,
            CallEventConstants.group_call_event_mute,
            CallEventConstants.group_call_event_mute_all,
            CallEventConstants.group_call_event_change_initiator ->
                JsonUtils.fromJson(conferenceBytes, SignalingMessageFromConference::class.java)

            CallEventConstants.channel_event_create, CallEventConstants.channel_event_get_info,
            CallEventConstants.channel_get_members, CallEventConstants.channel_event_edit_room,
            CallEventConstants.channel_event_check_nikname, CallEventConstants.channel_event_join,
            CallEventConstants.channel_event_block, CallEventConstants.channel_event_leave,
            CallEventConstants.channel_event_delete_room, CallEventConstants.channel_event_get_block_list,
            CallEventConstants.channel_event_unblock, CallEventConstants.channel_event_kick,
            CallEventConstants.channel_event_change_role, CallEventConstants.channel_event_check_member,
            CallEventConstants.channel_event_invite, CallEventConstants.channel_event_validate,
            CallEventConstants.channel_event_sync_ack ->
                JsonUtils.fromJson(bytes, SignalingChannelInfo::class.java)

            CallEventConstants.channel_event_error -> JsonUtils.fromJson(bytes, SignalingChannelError::class.java)

            CallEventConstants.channel_event_search ->
                JsonUtils.fromJson(bytes, SignalingChannelSearchModel::class.java)

            // The status list arrives as a JSON array. It is read through a TypeToken list and
            // then wrapped in SignalingUserActivityList.
            CallEventConstants.chat_event_type_status_list -> getSignalingUserStatus(bytes)

            else -> JsonUtils.fromJson(bytes, SignalingMessage::class.java)
        }

    }

    private fun getSignalingUserStatus(bytes: ByteArray): SignalingBase {
        val type = object : TypeToken<ArrayList<SignalingUserInfo>>() {}
        val itemList = JsonUtils.fromJsonList<SignalingUserInfo>(bytes, type)
        val model = SignalingUserActivityList()
        model.statusList = itemList as ArrayList<SignalingUserInfo>
        return model
    }

    /**
     * Encodes the string as UTF-8 and defers to the byte overload, so both inputs parse
     * identically.
     */
    fun signalingObject(xmppElement: String?, type: ChatStateType): SignalingBase? {
        if (xmppElement == null) {
            return null
        }

        val byteArrayForJson = xmppElement.toByteArray(charset("UTF-8"))

        return signalingObject(byteArrayForJson, type)
    }

    fun signalingObject(bytes: ByteArray?, type: ChatStateType): SignalingBase? {
        if (bytes == null) {
            return null
        }

        // Any ChatStateType not listed here falls back to SignalingMessage, as the event-type
        // switch does.
        return when (type) {
            ChatStateType.paused ,
            ChatStateType.composing -> JsonUtils.fromJson(bytes, SignalingTyping::class.java)

            ChatStateType.seen -> JsonUtils.fromJson(bytes, SignalingStatus::class.java)

            ChatStateType.onlinestatus -> JsonUtils.fromJson(bytes, SignalingUserStatus::class.java)

            ChatStateType.group_create,
            ChatStateType.group_change_group_avatar,
            ChatStateType.group_member_edit_avatar,
            ChatStateType.group_member_edit_name,
            ChatStateType.group_changename,
            ChatStateType.group_create_info,
            ChatStateType.group_leave,
            ChatStateType.group_info,
            ChatStateType.group_change_role,
            ChatStateType.group_change_role_leave,
            ChatStateType.group_change_role_all,
            ChatStateType.group_kick,
            ChatStateType.group_delete_room,
            ChatStateType.group_delete_reject,
            ChatStateType.group_member_add_member,
            ChatStateType.group_invite -> JsonUtils.fromJson(bytes, SignalingGroupInfo::class.java)

            // A batch bundles messages, statuses and view counts in one payload.
            ChatStateType.batch->JsonUtils.fromJson(bytes, SignalingBatch::class.java)

            else -> JsonUtils.fromJson(bytes, SignalingMessage::class.java)
        }
    }
}
