package com.zalrebex.zangi.screens.utils

import android.content.Context

/**
 * Layout helper that ConversationAdapterHelper creates for its context.
 */
class LayoutHelper(val context: Context)
