package com.zalrebex.zangi.bottomPanel

/**
 * States a SmileButton can show; NONE leaves it with no icon.
 */
enum class SmileButtonState {
    NONE, SMILE, KEYBOARD, CLEAR
}
