package com.zalrebex.zangi.core.utils.sync

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.ContactsManagerSync

/**
 * Starts the upload of the changed contacts to the server, off the caller's thread.
 */
object ContactsSyncHelper {

    @JvmStatic
    fun getInstance(): ContactsSyncHelper = this

    fun callSyncContacts() {
        MainApplication.getContactExecutor().execute { ContactsManagerSync.syncContact() }
    }
}
