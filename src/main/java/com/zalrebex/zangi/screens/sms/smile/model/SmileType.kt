package com.zalrebex.zangi.screens.sms.smile.model

/**
 * The kinds of page of the sticker panel: the recently used stickers, or one sticker pack.
 */
enum class SmileType {
    RECENT, BUCKET
}
