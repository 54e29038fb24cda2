/*
 * Lists the kinds of pending operations with the integer codes stored in the pending_message_type
 * column; the companion maps a code back to its constant and gives null for unknown codes.
 */
package com.zalrebex.zangi.core.pending

enum class PendingMessageType(val code: Int) {
    message(0),
    delivery(1),
    deliveryAck(2),
    seen(3),
    seenAck(4),

    muteMemberInConference(5),
    muteUnMuteAllMembersInConference(6),
    changeConferenceInitiator(7),
    cancelMemberInConferenece(8),
    checkConferenceCallExist(9),
    holdUnlholdInConference(10),

    createChanne(11),
    getChannelInfo(12),
    channelLinkValidation(13),
    searchChannel(14),
    joinChannel(15),
    leaveChannel(16),
    deleteChannel(17),
    editChannel(18),
    membersChannel(19),
    blackListChannel(20),
    blockChannel(21),
    unBlockChannel(22),
    kicChannel(23),
    meberRolChannel(24),

    sync(25),

    checkChannelMember(26),
    inviteChannel(27),

    validateChannel(28);

    /**
     * Codes must stay unique, because associateBy keeps only the last constant for a repeated
     * code.
     */
    companion object : ValueLookup<Int, PendingMessageType>(PendingMessageType.values().associateBy(PendingMessageType::code))
}
