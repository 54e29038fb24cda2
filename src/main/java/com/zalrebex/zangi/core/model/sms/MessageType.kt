/*
 * Enumerates message kinds, each with an integer code, and converts between codes, constants and
 * upper-case wire names. fromInt and fromString fall back to text on input they don't recognise,
 * and fromType falls back to "TXT". fromString and fromType mirror each other for most constants,
 * so those types survive a name round trip.
 */
package com.zalrebex.zangi.core.model.sms

/**
 * The codes are not contiguous. For example, 28 to 99 have no constant, so fromInt turns such a
 * code into text.
 */
enum class MessageType(val value: Int) {
    text(0),
    image(1),
    video(2),
    location(3),
    voice(4),
    sticker(5),
    zangi(6),
    caption(7),
    url(8),
    file(9),
    delete(10),
    edit(11),
    unread(12),
    thumb_image(13),
    thumb_video(14),
    system(15),
    contact(16),
    crypt(17),
    network_join(18),
    network_leave(19),
    network_kick(20),
    network_update(21),
    network_delete(22),
    join_service(23),
    remove_service(24),
    transport(25),
    transport_locked(26),
    notification(27),
    /**
     * group_begin, crypt_status and group_end, like text, zangi, caption, url and unread, have no
     * wire name in fromString or fromType.
     */
    group_begin(100),
    join(101),
    leave(102),
    kick(103),
    changename(104),
    invite(105),
    change_avatar(106),
    contact_join(113),
    group_delete(114),
    group_create(115),
    crypt_status(151),
    start_group_call(160),
    ringing_group_call(161),
    join_group_call(162),
    leave_group_call(163),
    decline_group_call(164),
    group_call_video(165),
    group_call_current_members(166),
    group_call_mute(167),
    group_change_initiator(168),
    group_call_hold(169),
    end_group_call(175),
    group_end(199),
    channel_create(200),
    pin(201),
    delete_pin(202),
    invite_room(203),
    sensitiveContent(204);


    /**
     * The map passed to EnumCompanion is built from each constant's value, so two constants
     * sharing a code would leave only the later one reachable by code.
     */
    companion object : EnumCompanion<Int, MessageType>(MessageType.values().associateBy { it.value }) {
        // Looks the code up through the companion's valueOf, which can return null, and uses text
        // when the code is unknown: fromInt(204) gives sensitiveContent, while fromInt(50) gives
        // text.
        fun fromInt(value: Int): MessageType {
            return valueOf(value) ?: MessageType.text
        }

        // Null, unknown and differently cased names all become text, so "pin" gives text while
        // "PIN" gives pin.
        fun fromString(value: String?): MessageType {
            if (value == null) return text

            // "FILE" and "FILE_TYPE" both map to file, but fromType emits only "FILE".
            // "ROOM_INVITE" maps to invite (105), and "INVITE_ROOM" maps to the separate
            // invite_room (203).
            return when (value) {
                "FILE", "FILE_TYPE" -> file
                "IMAGE" -> image
                "VIDEO" -> video
                "LOCATION" -> location
                "VOICE" -> voice
                "STICKER" -> sticker
                "CREATE_ROOM" -> group_create
                "CHANGE_ROOM" -> changename
                "JOIN_ROOM" -> join
                "LEAVE_ROOM" -> leave
                "KICK_ROOM" -> kick
                "INVITE_ROOM" -> invite_room
                "CHANGE_ROOM_AVATAR" -> change_avatar
                "CONTACT_WITH_INFO" -> contact
                "ROOM_INVITE" -> invite
                "ENCRYPT_INFO" -> crypt
                "DELETE_MSG" -> delete
                "EDITE_MSG" -> edit
                "THUMB_IMAGE" -> thumb_image
                "THUMB_VIDEO" -> thumb_video
                "SYSTEM" -> system
                "CONTACT_JOIN_MSG" -> contact_join
                "DELETE_ROOM" -> group_delete
                "NETWORK_JOIN" -> network_join
                "NETWORK_LEAVE" -> network_leave
                "NETWORK_KICK" -> network_kick
                "NETWORK_UPDATE" -> network_update
                "NETWORK_DELETE" -> network_delete
                "ROOM_CALL_START" -> start_group_call
                "ROOM_CALL_RINGING" -> ringing_group_call
                "ROOM_CALL_JOIN" -> join_group_call
                "ROOM_CALL_LEAVE" -> leave_group_call
                "ROOM_CALL_DECLINE" -> decline_group_call
                "ROOM_CALL_CURRENT_MEMBERS" -> group_call_current_members
                "ROOM_CALL_MUTE" -> group_call_mute
                "ROOM_CALL_CHANGE_INITIATOR" -> group_change_initiator
                "ROOM_CALL_HOLD" -> group_call_hold
                "ROOM_CALL_END" -> end_group_call
                "ROOM_CALL_VIDEO" -> group_call_video
                "ADD_SERVICE" -> join_service
                "REMOVE_SERVICE" -> remove_service
                "MSG_TRANSPORT_LOCKED" -> transport_locked
                "MSG_TRANSPORT" -> transport
                "NOTIFICATION" -> notification
                "CREATE_CHANNEL" -> channel_create
                "PIN" -> pin
                "DEL_PIN" -> delete_pin
                "SENSITIVE_CONTENT" -> sensitiveContent
                else -> text
            }
        }

        // The eight constants without a case here produce "TXT". fromString has no "TXT" entry, so
        // it falls through to text, and url round-trips as "TXT" and then text.
        fun fromType(value: MessageType): String {
            when (value) {
                file -> return "FILE"
                image -> return "IMAGE"
                video -> return "VIDEO"
                location -> return "LOCATION"
                voice -> return "VOICE"
                thumb_image -> return "THUMB_IMAGE"
                thumb_video -> return "THUMB_VIDEO"
                crypt -> return "ENCRYPT_INFO"
                sticker -> return "STICKER"
                group_create -> return "CREATE_ROOM"
                changename -> return "CHANGE_ROOM"
                join -> return "JOIN_ROOM"
                leave -> return "LEAVE_ROOM"
                kick -> return "KICK_ROOM"
                change_avatar -> return "CHANGE_ROOM_AVATAR"
                contact -> return "CONTACT_WITH_INFO"
                invite -> return "ROOM_INVITE"
                delete -> return "DELETE_MSG"
                // "EDITE_MSG" is spelled the same way in fromString, and the two must stay
                // identical for edits to map back to edit.
                edit -> return "EDITE_MSG"
                system -> return "SYSTEM"
                contact_join -> return "CONTACT_JOIN_MSG"
                group_delete -> return "DELETE_ROOM"
                network_join -> return "NETWORK_JOIN"
                network_leave -> return "NETWORK_LEAVE"
                network_kick -> return "NETWORK_KICK"
                network_update -> return "NETWORK_UPDATE"
                network_delete -> return "NETWORK_DELETE"
                start_group_call -> return "ROOM_CALL_START"
                ringing_group_call -> return "ROOM_CALL_RINGING"
                join_group_call -> return "ROOM_CALL_JOIN"
                leave_group_call -> return "ROOM_CALL_LEAVE"
                decline_group_call -> return "ROOM_CALL_DECLINE"
                group_call_current_members -> return "ROOM_CALL_CURRENT_MEMBERS"
                group_call_mute -> return "ROOM_CALL_MUTE"
                group_change_initiator -> return "ROOM_CALL_CHANGE_INITIATOR"
                group_call_hold -> return "ROOM_CALL_HOLD"
                end_group_call -> return "ROOM_CALL_END"
                group_call_video -> return "ROOM_CALL_VIDEO"
                join_service -> return "ADD_SERVICE"
                remove_service -> return "REMOVE_SERVICE"
                transport_locked -> return "MSG_TRANSPORT_LOCKED"
                transport -> return "MSG_TRANSPORT"
                notification -> return "NOTIFICATION"
                channel_create -> return "CREATE_CHANNEL"
                pin -> return "PIN"
                delete_pin -> return "DEL_PIN"
                // Produces "INVITE_ROOM", which fromString maps back to invite_room and not to
                // invite.
                invite_room -> return "INVITE_ROOM"
                sensitiveContent -> return "SENSITIVE_CONTENT"
                else -> return "TXT"
            }
        }
    }

}
