/*
 * Returns the constant "ConversationsCache" from getTag, and ConversationsCache passes it to
 * Logger.error.
 */
package com.zalrebex.zangi.core.services.impl

object ConversationsCacheTag {

    private const val TAG = "ConversationsCache"

    fun getTag(): String {
        return TAG
    }

}
