/*
 * Builds fixed lookup tables that turn enum constants into small case numbers. Each int array is
 * sized to its enum's constant count and indexed by ordinal. The static initializer fills every
 * table once. A lookup gives the listed number for a constant that has one and 0 for any other, so
 * a switch on the result sends unlisted constants to its default branch. Some enums get two tables
 * with independent numberings. Because ordinals are read at initialization, the tables follow the
 * enums' current constant order.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.ConversationEventType;
import com.zalrebex.zangi.core.SignalingEventType;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo;
import com.zalrebex.zangi.core.model.sms.MessageType;

/**
 * Holds only static tables; final, so it cannot be subclassed.
 */
public final class SignalingSwitchMaps {
    /**
     * The only table created in its declaration. Static initializers run in textual order, so it
     * exists before the static block below fills it. Any index left unset stays 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$SignalingEventType = new int[SignalingEventType.values().length];
    /**
     * A second numbering of the same enum, created in the static block. As a blank final it must
     * be assigned exactly once there, or the class does not compile.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$SignalingEventType$;
    /**
     * First ConversationEventType table, numbering sixteen constants 1 to 16.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$ConversationEventType;
    /**
     * Second ConversationEventType table, with eight constants numbered independently of the
     * first.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$ConversationEventType$;
    /**
     * MessageType table covering the eleven group-call message kinds.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType;
    /**
     * Second MessageType table covering seven service and network kinds.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType$;
    /**
     * CryptType table with three entries.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType;
    /**
     * Second CryptType table. Its three entries get the same numbers as the first table.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType$;
    /**
     * UserE2EInfo table with four entries. This enum has no second table.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo;

    static {
        // Eight constants get 1 to 8 in the order listed. If a constant had ordinal 12, entry [12]
        // would become 1 and a switch on it would take case 1.
        $SwitchMap$com$beint$zangi$core$SignalingEventType[SignalingEventType.chat_event_type_txt_msg_server_recieved.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$SignalingEventType[SignalingEventType.chat_event_type_txt_msg_recieved.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$SignalingEventType[SignalingEventType.chat_event_type_txt_msg_delivered.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$SignalingEventType[SignalingEventType.chat_event_result_dlv_notify.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$SignalingEventType[SignalingEventType.chat_event_type_txt_msg_check_delivery_response.ordinal()] = 5;
        // Held in a local so the second table can reuse the same constant. It gets 6 here and 2 in
        // the second table, so a number means something only within its own table.
        SignalingEventType chat_event_type_inst_message = SignalingEventType.chat_event_type_inst_message;
        $SwitchMap$com$beint$zangi$core$SignalingEventType[chat_event_type_inst_message.ordinal()] = 6;
        SignalingEventType chat_event_type_inst_result_message = SignalingEventType.chat_event_type_inst_result_message;
        $SwitchMap$com$beint$zangi$core$SignalingEventType[chat_event_type_inst_result_message.ordinal()] = 7;
        // Any SignalingEventType not among these eight reads 0 from this table.
        $SwitchMap$com$beint$zangi$core$SignalingEventType[SignalingEventType.channel_event_sync_ack.ordinal()] = 8;
        // Thirty-eight constants numbered 1 to 38 in listed order. Only the two instant-message
        // constants also appear in the first table, with different numbers.
        $SwitchMap$com$beint$zangi$core$SignalingEventType$ = new int[SignalingEventType.values().length];
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.chat_event_type_txt_message.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[chat_event_type_inst_message.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[chat_event_type_inst_result_message.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.chat_event_type_status_list.ordinal()] = 4;
        // Conference-call results take 5 to 9 and reject takes 10.
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.call_event_conf_call_existing_ack.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.call_event_result_conf_cancel.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.call_event_result_conf_change_initiator.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.call_event_result_conf_mute.ordinal()] = 8;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.call_event_result_conf_mute_all.ordinal()] = 9;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.chat_event_type_reject.ordinal()] = 10;
        // Group-call events occupy 11 to 18.
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.group_call_event_mute.ordinal()] = 11;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.group_call_event_mute_all.ordinal()] = 12;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.group_call_event_change_initiator.ordinal()] = 13;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.group_call_event_create.ordinal()] = 14;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.group_call_event_join.ordinal()] = 15;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.group_call_event_add.ordinal()] = 16;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.group_call_event_check.ordinal()] = 17;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.group_call_event_end.ordinal()] = 18;
        // Part messages and file paths take 19 and 20.
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.chat_event_type_part_message.ordinal()] = 19;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.chat_event_transfer_file_paths.ordinal()] = 20;
        // Channel events fill the remaining numbers, 21 to 38.
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_create.ordinal()] = 21;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_get_info.ordinal()] = 22;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_get_members.ordinal()] = 23;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_edit_room.ordinal()] = 24;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_check_nikname.ordinal()] = 25;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_search.ordinal()] = 26;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_join.ordinal()] = 27;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_block.ordinal()] = 28;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_leave.ordinal()] = 29;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_delete_room.ordinal()] = 30;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_get_block_list.ordinal()] = 31;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_unblock.ordinal()] = 32;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_kick.ordinal()] = 33;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_change_role.ordinal()] = 34;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_check_member.ordinal()] = 35;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_invite.ordinal()] = 36;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_validate.ordinal()] = 37;
        $SwitchMap$com$beint$zangi$core$SignalingEventType$[SignalingEventType.channel_event_error.ordinal()] = 38;
        // Sixteen constants numbered 1 to 16.
        $SwitchMap$com$beint$zangi$core$ConversationEventType = new int[ConversationEventType.values().length];
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.composing.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.paused.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.onlinestatus.ordinal()] = 3;
        // Reused in the second table, where it gets 1 instead of 4.
        ConversationEventType group_create = ConversationEventType.group_create;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[group_create.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.group_create_info.ordinal()] = 5;
        // Reused in the second table, where it gets 3 instead of 6.
        ConversationEventType group_leave = ConversationEventType.group_leave;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[group_leave.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.group_info.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.group_change_role_all.ordinal()] = 8;
        // Reused in the second table, where it gets 8 instead of 9.
        ConversationEventType group_change_role = ConversationEventType.group_change_role;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[group_change_role.ordinal()] = 9;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.group_member_edit_name.ordinal()] = 10;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.group_member_edit_avatar.ordinal()] = 11;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.group_member_add_member.ordinal()] = 12;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.group_change_role_leave.ordinal()] = 13;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.group_delete_room.ordinal()] = 14;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.group_kick_reject.ordinal()] = 15;
        $SwitchMap$com$beint$zangi$core$ConversationEventType[ConversationEventType.group_delete_reject.ordinal()] = 16;
        // Eight constants, three shared with the first table through the locals above. Constants
        // such as composing read 0 here.
        $SwitchMap$com$beint$zangi$core$ConversationEventType$ = new int[ConversationEventType.values().length];
        $SwitchMap$com$beint$zangi$core$ConversationEventType$[group_create.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$ConversationEventType$[ConversationEventType.group_join.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$ConversationEventType$[group_leave.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$ConversationEventType$[ConversationEventType.group_invite.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$ConversationEventType$[ConversationEventType.group_kick.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$ConversationEventType$[ConversationEventType.group_changename.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$ConversationEventType$[ConversationEventType.group_change_group_avatar.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$ConversationEventType$[group_change_role.ordinal()] = 8;
        // Group-call message kinds numbered 1 to 11; every other MessageType reads 0.
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType = new int[MessageType.values().length];
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.start_group_call.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.ringing_group_call.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.join_group_call.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.leave_group_call.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.decline_group_call.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.end_group_call.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.group_call_video.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.group_call_current_members.ordinal()] = 8;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.group_call_mute.ordinal()] = 9;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.group_call_hold.ordinal()] = 10;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.group_change_initiator.ordinal()] = 11;
        // Service and network kinds numbered 1 to 7. No constant appears in both MessageType
        // tables.
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$ = new int[MessageType.values().length];
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.remove_service.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.join_service.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.network_join.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.network_update.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.network_delete.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.network_leave.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.network_kick.ordinal()] = 7;
        // The three constants are kept in locals so the second table can reuse them.
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType = new int[CryptType.values().length];
        CryptType needToEncrypt = CryptType.NEED_TO_ENCRYPT;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType[needToEncrypt.ordinal()] = 1;
        CryptType needToEncryptTwice = CryptType.NEED_TO_ENCRYPT_TWICE;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType[needToEncryptTwice.ordinal()] = 2;
        CryptType manyAttemptsToEncrypt = CryptType.MANY_ATTEMPTS_TO_ENCRYPT;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType[manyAttemptsToEncrypt.ordinal()] = 3;
        // Same numbering as the first CryptType table (1, 2, 3). A lookup in either table gives
        // the same result for these constants.
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType$ = new int[CryptType.values().length];
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType$[needToEncrypt.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType$[needToEncryptTwice.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType$[manyAttemptsToEncrypt.ordinal()] = 3;
        // Four constants numbered 1 to 4; this is the last table filled.
        $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo = new int[UserE2EInfo.values().length];
        $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo[UserE2EInfo.USER_SUPPORT_E2E.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo[UserE2EInfo.USER_NOT_SUPPORT_E2E.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo[UserE2EInfo.CAN_NOT_GET_USER_INFO_REQ_NOK.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo[UserE2EInfo.USER_SUPPORT_E2E_BAD_CRYPT.ordinal()] = 4;
    }
}
