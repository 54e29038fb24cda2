/*
 * Watches the device address book and reconciles it into the app's contact database. A
 * ContentObserver registered by start() calls onContactChanged. That method either runs a sync off
 * the main thread or, when it cannot, starts the sync service and sets needCheckContactChanged.
 * The sync matches address-book and stored contacts by identifire, adds new ones, updates changed
 * ones and soft-deletes missing non-internal ones. It then posts a change event and calls
 * ContactsManagerSync.syncContact(). The public flags are plain vars touched by both the observer
 * callback and the background sync.
 */
package com.zalrebex.zangi.core.managers

import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.provider.ContactsContract
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.ContactBean
import com.zalrebex.zangi.core.model.contact.ContactsCompareObject
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.services.impl.ImportContactsManager
import com.zalrebex.zangi.core.services.impl.NetworkUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.runOffMainThread

private const val TAG : String = "ContactsManagerChanges"

object ContactsManagerChanges {

    /**
     * True while runContactSync holds the lock; onContactChanged reads it so it does not schedule
     * a second sync.
     */
    var checkInProcess = false
    /**
     * Set when a change arrives that cannot be handled now, and cleared at the start of each sync
     * run.
     */
    var needCheckContactChanged = false
    /**
     * Guards start and stop so the observer is registered once per start/stop pair.
     */
    var isStartContactChangesManager = false

    private val contentObserver = ContactObserver()

    fun contactChanged() {
        Logger.info(TAG, "contactChanged from notification start")
        onContactChanged()
    }

    fun onContactChanged() {
        Logger.info(TAG, "contactChanged start")
        if (!NetworkUtils.ConnectivityChecker.isNetworkChangeAllowed()) {
            return
        }

        // A zero timestamp means no recorded edit. Otherwise, with the last edit at time t, a
        // change at t+15 ms is dropped and one at t+25 ms is processed.
        if (ContactsNativeManager.lastEditedContactsTime != 0L && System.currentTimeMillis() - ContactsNativeManager.lastEditedContactsTime < 20) {
            return
        }

        if (ContactsSyncService.isManagerRunning() && !checkInProcess && ImportContactsManager.loadImportedToServerFlag()) {
            runOffMainThread {
                ContactsCheckRunnable.runContactSync()
            }
            return
        }
        // Sync cannot run now, so the service is started if needed and the pending check is
        // recorded instead.
        if (!ContactsSyncService.isManagerRunning()) ContactsSyncService.startManager()
        needCheckContactChanged = true
    }

    fun start() {
        if (isStartContactChangesManager) {
            return
        }
        // A registration failure is only logged; the flag is still set and the initial check still
        // runs.
        try {
            MainApplication.getContext().contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contentObserver)
        } catch (e: Exception) {
            Logger.error(TAG, "Crash ....................................")
        }
        isStartContactChangesManager = true
        // An initial check picks up changes made while nothing was observing.
        contactChanged()
    }

    fun stop() {
        if (isStartContactChangesManager) {
            isStartContactChangesManager = false
            MainApplication.getContext().contentResolver.unregisterContentObserver(contentObserver)
        }
    }

    private class ContactObserver : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            onChange(selfChange, Uri.EMPTY)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // The super call reaches the base one-argument method, not the override above, so it
            // does not loop.
            super.onChange(selfChange)
            onContactChanged()
        }
    }

    private object ContactsCheckRunnable {
        fun runContactSync() {
            // Conditions are checked again because state can change between scheduling and
            // running.
            if (!ContactsSyncService.isManagerRunning() || checkInProcess || !ImportContactsManager.loadImportedToServerFlag()) {
                ContactsSyncService.startManager()
                needCheckContactChanged = true
                return
            }

            // Locking on the enclosing object serializes sync runs.
            synchronized(ContactsManagerChanges) {
                needCheckContactChanged = false
                checkInProcess = true
                try {

                val addressBookContactsList = ContactsNativeManager.getAllContactsFromCNStore()
                val engine = ZangiEngine.getInstance()
                val dbContacts = engine.storageService.getAllContacts()
                // Starts as a copy of the stored contacts and loses each matched one, so what
                // remains is stored contacts absent from the address book. With stored {A,B,C} and
                // address book {A,D}: D is added, A is compared, and {B,C} are left.
                val removedFromDB = ArrayList(dbContacts)
                var isChanged = false
                for (contact in addressBookContactsList) {

                    // If autoLogin turns false, the loops stop, and the check after them returns
                    // before removals or events; the finally block still clears checkInProcess.
                    if (!LoginManagerNative.autoLogin) {
                        break
                    }

                    // Skipped contacts (empty identifire or more than 20 numbers) never leave
                    // removedFromDB, so a stored contact with the same identifire is later flagged
                    // deleted unless it is internal.
                    if (contact.identifire == "" || contact.contactNumbers.size > 20) {
                        continue
                    }

                    var needAdd = true
                    for (dbContact in dbContacts) {
                        if (!LoginManagerNative.autoLogin) {
                            break
                        }
                        if (dbContact.identifire == contact.identifire) {
                            for (removedContact in removedFromDB) {
                                if (removedContact.identifire == dbContact.identifire) {
                                    removedFromDB.remove(removedContact)
                                    break
                                }
                            }
                            if (contact.firstName == "2mailcontact") {
                                Logger.info("", "")
                            }
                            // The stored row is rewritten only when the synced-with-server flag is
                            // set, but isChanged is set regardless, so the change event still
                            // fires.
                            if (ContactsCompareObject(contact) != ContactsCompareObject(dbContact)) {
                                if (ImportContactsManager.loadSyncedWithServerFlag()) {
                                    val tmpContact = ContactBean()
                                    tmpContact.configure(contact)
                                    ContactsManagerDB.updateContact(tmpContact, dbContact)
                                }
                                isChanged = true
                            }
                            needAdd = false
                            break
                        }
                    }
                    if (needAdd) {
                        val model = ContactBean()
                        model.configure(contact)
                        ContactsManagerDB.addContact(model)
                        isChanged = true
                    }
                }

                if (!LoginManagerNative.autoLogin) {
                    return
                }

                if (removedFromDB.size > 0) {
                    for (contact in removedFromDB) {
                        if (contact.isInternal) {
                            continue
                        }
                        // Soft deletion: the row is marked unsynced and deleted, then updated in
                        // storage rather than removed.
                        contact.setSynced(false)
                        contact.setDeletedObject(true)
                        ZangiEngine.getInstance().storageService.updateContact(contact)
                        isChanged = true
                    }
                }

                // The event and the onContactsAccessChanged call happen only when something
                // changed; syncContact runs either way.
                if (isChanged) {

                    val intent = Intent()
                    Logger.info(TAG, "contactChanged Commit")
                    ContactsSyncService.onContactsAccessChanged(true)
                    ContactsSyncService.postEvent(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, intent)
                }
                Logger.info(TAG, "contactChanged END")
                checkInProcess = false
                ContactsManagerSync.syncContact()
                } finally {
                    checkInProcess = false
                }
            }
        }
    }
}
