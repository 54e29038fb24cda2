package com.zalrebex.zangi.screens.utils

import android.content.Context

/**
 * Message bubble helper that ConversationAdapterHelper creates for its context.
 */
class BubbleHelper(val context: Context)
