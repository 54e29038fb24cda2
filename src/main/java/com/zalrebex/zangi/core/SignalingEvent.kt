package com.zalrebex.zangi.core

/**
 * One event of the signalling channel as the native engine reports it: its type, the chat
 * sub-type of instant events, the JSON body, and the body of group call events.
 */
open class SignalingEvent(
    val type: SignalingEventType,
    val subType: ConversationEventType?,
    val data: ByteArray?,
    val conferenceData: ByteArray?
)
