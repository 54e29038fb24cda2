package com.zalrebex.zangi.screens.sms

/**
 * The tag of the chat list screen, for its fragment and its log lines.
 */
object SmsTabTags {
    @JvmStatic
    fun tag(): String = "ScreenTabSMS"
}
