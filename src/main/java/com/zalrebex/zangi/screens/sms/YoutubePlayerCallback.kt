/*
 * Turns selection mode off when the YouTube dialog set up by playYoutubeVideo is dismissed.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.screens.YoutubeVideoDialog

internal class YoutubePlayerCallback(private val handler: MessageActionHandler) : YoutubeVideoDialog.DismissListener {
    override fun onDismissed() {
        handler.outer.setSelectionMode(false)
    }
}
