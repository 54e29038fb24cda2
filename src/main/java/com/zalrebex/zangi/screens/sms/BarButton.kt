package com.zalrebex.zangi.screens.sms

/**
 * The buttons of the chat list's action bar; value is the tag each button carries in the bar.
 */
enum class BarButton(val value: Int) {
    DELETE_MESSAGE_BUTTON(0),
    MENU_MESSAGE_BUTTON(1),
    MUTE_MESSAGE_BUTTON(2),
    UNMUTE_MESSAGE_BUTTON(3),
    PIN_MESSAGE_BUTTON(4),
    UNPIN_MESSAGE_BUTTON(5)
}
