/*
 * Numbers the kinds of media a message can carry and derives a kind from a message.
 */
package com.zalrebex.zangi.core.utils.messagetype

import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * The code values run from 0 to 8 and are the keys of the companion's lookup map.
 */
enum class MediaType(val code: Int) {
    none(0),
    image(1),
    video(2),
    voice(3),
    file(4),
    gif(5),
    gifTemp(6),
    thumbnail(7),
    contactAvatar(8);

    companion object MediaTypeFactory : ValueMapHolder<Int, MediaType>(MediaType.values().associateBy { it.code }) {
        // A null message or a null type gives none. isGif is checked before messageType, so a GIF
        // message is gif whatever its type. Thumbnail types map to their full kinds, and gifTemp,
        // thumbnail and contactAvatar never come from here.
        fun fromMessage(message: ZangiMessage?): MediaType{
            if (message == null || message.type == null) {
                return MediaType.none
            }
            if (message.isGif) {
                return MediaType.gif
            }
            when (message.messageType) {
                MessageType.image, MessageType.thumb_image -> {
                    return MediaType.image
                }
                MessageType.video, MessageType.thumb_video -> {
                    return MediaType.video
                }
                MessageType.file -> {
                    return MediaType.file
                }
                MessageType.voice -> {
                    return MediaType.voice
                }
                else -> {
                    return MediaType.none
                }
            }
        }


    }
}
