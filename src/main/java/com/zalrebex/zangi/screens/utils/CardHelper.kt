package com.zalrebex.zangi.screens.utils

import android.content.Context

/**
 * Card helper that ConversationAdapterHelper creates for its context.
 */
class CardHelper(val context: Context)
