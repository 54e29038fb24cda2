package com.zalrebex.zangi.actions

/**
 * Colour scheme of a round call-screen button (see UiUtils.getTintColorForButton).
 */
enum class ButtonStyle {
    MESSAGE,
    ACCEPT,
    DECLINE,
    CONTAINER
}
