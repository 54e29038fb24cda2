/*
 * Turns raw signaling payload bytes into typed SignalingBase models by picking a model class from
 * the event type and handing the bytes to JsonUtils. The SignalingEventType overload is the main
 * entry point, and its instant-message events are sent on to the ConversationEventType overload.
 * The String overload reaches that same overload after UTF-8 encoding. Every overload returns null
 * for null input before any decoding, and types that neither switch lists decode as
 * SignalingMessage. Group-call events are the one case that decodes conferenceBytes instead of the
 * main payload.
 */
package com.zalrebex.zangi.core.Signaling

import com.zalrebex.zangi.core.SignalingEventType
import com.zalrebex.zangi.core.ConversationEventType
import com.zalrebex.zangi.core.utils.JsonUtils
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

object Factory {
    /**
     * subType is read only for the two instant-message event types, and conferenceBytes only for
     * group-call events. For all other types both are ignored.
     */
    fun signalingObject(bytes: ByteArray?, type: SignalingEventType,
                        subType: ConversationEventType, conferenceBytes: ByteArray? = null): SignalingBase? {
        // This check is on bytes alone, so a group-call event with null bytes returns null even if
        // conferenceBytes is present.
        if (bytes == null) {
            return null
        }

        return when (type) {
            // All five delivery and receipt events share SignalingStatus, so callers tell them
            // apart by the event type rather than by the model class.
            SignalingEventType.chat_event_type_txt_msg_server_recieved,
            SignalingEventType.chat_event_type_txt_msg_recieved,
            SignalingEventType.chat_event_result_dlv_notify,
            SignalingEventType.chat_event_type_txt_msg_delivered,
            SignalingEventType.chat_event_type_txt_msg_check_delivery_response -> JsonUtils.fromBytes(bytes, SignalingStatus::class.java)

            // Instant messages carry no model of their own. They are dispatched again on subType
            // through the ConversationEventType overload.
            SignalingEventType.chat_event_type_inst_result_message,
            SignalingEventType.chat_event_type_inst_message -> signalingObject(bytes, subType)

            SignalingEventType.chat_event_type_part_message -> JsonUtils.fromBytes(bytes, SignalingPartMessage::class.java)

            SignalingEventType.chat_event_transfer_file_paths -> JsonUtils.fromBytes(bytes, SignalingTransferFileUrls::class.java)

            // These events decode conferenceBytes, not bytes. bytes still has to be non-null to
            // get past the early return, but its content is never read here.
            SignalingEventType.group_call_event_create,
            SignalingEventType.group_call_event_join,
            SignalingEventType.group_call_event_add,
            SignalingEventType.group_call_event_check,
            SignalingEventType.group_call_event_end,
            SignalingEventType.group_call_event_mute,
            SignalingEventType.group_call_event_mute_all,
            SignalingEventType.group_call_event_change_initiator ->
                JsonUtils.fromBytes(conferenceBytes, SignalingMessageFromConference::class.java)

            // Every listed channel event shares one SignalingChannelInfo shape.
            // channel_event_error and channel_event_search are matched separately below with their
            // own models.
            SignalingEventType.channel_event_create, SignalingEventType.channel_event_get_info,
            SignalingEventType.channel_get_members, SignalingEventType.channel_event_edit_room,
            SignalingEventType.channel_event_check_nikname, SignalingEventType.channel_event_join,
            SignalingEventType.channel_event_block, SignalingEventType.channel_event_leave,
            SignalingEventType.channel_event_delete_room, SignalingEventType.channel_event_get_block_list,
            SignalingEventType.channel_event_unblock, SignalingEventType.channel_event_kick,
            SignalingEventType.channel_event_change_role, SignalingEventType.channel_event_check_member,
            SignalingEventType.channel_event_invite, SignalingEventType.channel_event_validate,
            SignalingEventType.channel_event_sync_ack ->
                JsonUtils.fromBytes(bytes, SignalingChannelInfo::class.java)

            SignalingEventType.channel_event_error -> JsonUtils.fromBytes(bytes, SignalingChannelError::class.java)

            SignalingEventType.channel_event_search ->
                JsonUtils.fromBytes(bytes, SignalingChannelSearchModel::class.java)

            // Status lists arrive as a bare JSON array, so they go through a list decode and a
            // wrapper instead of a single-object fromBytes.
            SignalingEventType.chat_event_type_status_list -> getSignalingUserStatus(bytes)

            else -> JsonUtils.fromBytes(bytes, SignalingMessage::class.java)
        }

    }

    private fun getSignalingUserStatus(bytes: ByteArray): SignalingBase {
        // The anonymous TypeToken subclass keeps the generic element type that erasure would drop,
        // so the elements decode as SignalingUserInfo.
        val type = object : TypeToken<ArrayList<SignalingUserInfo>>() {}
        val itemList = JsonUtils.fromJsonList<SignalingUserInfo>(bytes, type)
        val model = SignalingUserActivityList()
        // The cast requires the list that fromJsonList returns to be an ArrayList at runtime. Any
        // other list class throws ClassCastException here.
        model.statusList = itemList as ArrayList<SignalingUserInfo>
        return model
    }

    /**
     * Entry point for payloads that arrive as text rather than bytes, for example a string pulled
     * from an XMPP element.
     */
    fun signalingObject(xmppElement: String?, type: ConversationEventType): SignalingBase? {
        if (xmppElement == null) {
            return null
        }

        // Encoding to UTF-8 lets text input share the byte-based dispatch below, so each type is
        // mapped in one place only.
        val byteArrayForJson = xmppElement.toByteArray(charset("UTF-8"))

        return signalingObject(byteArrayForJson, type)
    }

    fun signalingObject(bytes: ByteArray?, type: ConversationEventType): SignalingBase? {
        if (bytes == null) {
            return null
        }

        // Any ConversationEventType not listed here falls back to SignalingMessage, as the event-type
        // switch does.
        return when (type) {
            // Both typing states decode to the same SignalingTyping model, so the type passed in
            // is the only record of which state it was.
            ConversationEventType.paused ,
            ConversationEventType.composing -> JsonUtils.fromBytes(bytes, SignalingTyping::class.java)

            // seen reuses SignalingStatus, the same model as the delivery events in the
            // SignalingEventType switch.
            ConversationEventType.seen -> JsonUtils.fromBytes(bytes, SignalingStatus::class.java)

            ConversationEventType.onlinestatus -> JsonUtils.fromBytes(bytes, SignalingUserStatus::class.java)

            // All group membership, role, naming and avatar changes decode to SignalingGroupInfo.
            ConversationEventType.group_create,
            ConversationEventType.group_change_group_avatar,
            ConversationEventType.group_member_edit_avatar,
            ConversationEventType.group_member_edit_name,
            ConversationEventType.group_changename,
            ConversationEventType.group_create_info,
            ConversationEventType.group_leave,
            ConversationEventType.group_info,
            ConversationEventType.group_change_role,
            ConversationEventType.group_change_role_leave,
            ConversationEventType.group_change_role_all,
            ConversationEventType.group_kick,
            ConversationEventType.group_delete_room,
            ConversationEventType.group_delete_reject,
            ConversationEventType.group_member_add_member,
            ConversationEventType.group_invite -> JsonUtils.fromBytes(bytes, SignalingGroupInfo::class.java)

            // A batch bundles messages, statuses and view counts into one SignalingBatch.
            ConversationEventType.batch->JsonUtils.fromBytes(bytes, SignalingBatch::class.java)

            else -> JsonUtils.fromBytes(bytes, SignalingMessage::class.java)
        }
    }
}
