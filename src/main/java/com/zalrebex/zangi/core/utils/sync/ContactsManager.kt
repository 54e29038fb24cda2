package com.zalrebex.zangi.core.utils.sync

import android.content.Intent
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId

/**
 * Tells the contact screens that the contact list changed.
 */
object ContactsManager {

    @JvmStatic
    fun getInstance(): ContactsManager = this

    fun notifyContactsAboutChanges() {
        NotificationCenter.postNotification(NotificationId.CONTACT_LIST_CHANGED, Intent())
    }
}
