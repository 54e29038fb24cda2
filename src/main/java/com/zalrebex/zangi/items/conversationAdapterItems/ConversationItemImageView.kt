package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView

/**
 * The picture view of a GIF in the conversation and in the GIF picker. imageTag names what it is
 * currently loaded with, so a rebind with the same picture skips the reload.
 */
class ConversationItemImageView(context: Context) : AppCompatImageView(context) {
    var imageTag: Any? = null
}
