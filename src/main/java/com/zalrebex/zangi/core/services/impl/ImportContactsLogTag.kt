/*
 * Holds the one constant tag the contact-import code passes to Logger.
 */
package com.zalrebex.zangi.core.services.impl

object ImportContactsLogTag {
    private const val TAG = "ImportContactsManager"

    fun getTag(): String {
        return TAG
    }
}
