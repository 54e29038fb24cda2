package com.zalrebex.zangi.screens.sms

/**
 * Hands the loaded messages to the screen and scrolls to the requested
 * message. Posted back to the main thread by [LoadMessageRunnable].
 */
internal class UpdateMessageViewRunnable(
    private val loader: LoadMessageRunnable
) : Runnable {
    override fun run() {
        val outer = loader.handler.outer
        // ref.element is null when the core service was missing during the load.
        outer.updateMessages(loader.ref.element, true)
        outer.setLastDateMillis(loader.messageId)
        outer.scrollToMessage(loader.messageId)
    }
}
