package com.zalrebex.zangi.screens.sms.emoji

/**
 * The tabs of the emoji panel.
 */
class EmojiTabs {
    enum class TabType {
        EMOJI, RECENT, MARKET, SETTINGS, BUCKET
    }
}
