package com.zalrebex.zangi.items.conversationAdapterItems

/**
 * What a media tile shows over its picture: nothing, the download/upload icon, the cancel icon
 * with progress, the play icon, or the GIF badge.
 */
enum class MediaStatus {
    NONE, UPDOWN, CANCEL, PLAY, GIF
}
