/*
 * Deletes a device contact by appending the identifier to the Contacts content URI and calling the
 * content resolver; the result is logged on an exception and reported as a Boolean.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import com.zalrebex.zangi.core.utils.Logger

object ContactDeleter {

    /* returns false for an empty identifier or when the delete call fails */
    fun deleteContact(context: Context, identifier: String): Boolean {
        if (identifier == "") {
            return false
        }
        // Stays -1 only if the resolver call throws; any returned row count replaces it.
        var isDeleted = -1
        try {
            val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, identifier)
            isDeleted = context.contentResolver.delete(uri, null, null)
        } catch (e: Exception) {
            Logger.error("ContactsController", "isContactDeleted -> $e")
        }

        return isDeleted != -1
    }
}
