package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.managers.ContactsManagerChanges
import com.zalrebex.zangi.core.managers.ContactsManagerDB
import com.zalrebex.zangi.core.managers.ContactsManagerRequests
import com.zalrebex.zangi.core.managers.ContactsManagerSync
import com.zalrebex.zangi.core.managers.ContactsNativeManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactBean
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger

/**
 * Imports the device contacts into the local DB, builds the payload sent to the
 * server and handles the server's contacts response.
 */
object ImportContactsManager {

    // MARK: - Private stored properties

    /** Indicates that importing contacts from device to DB is in progress. */
    private var importInProgress: Boolean = false

    /** Indicates that importing contacts to server is in progress. */
    private var importToServerRunning: Boolean = false

    /** Flag persisted in preferences telling whether the device contacts were imported into the DB. */
    private var importedToServer: Boolean = false

    /** Flag persisted in preferences telling whether server contacts are already merged into DB. */
    private var syncedWithServer: Boolean = false

    /** Lock guarding the import to server. */
    private var lock: Any = Any()

    // MARK: - Public API

    fun resetImportFlag() {
        // Only the server-sync flag is cleared; importInProgress is left as it was.
        importToServerRunning = false
    }

    /**
     * Build contacts payload for server.
     * Contacts without numbers get a single entry with empty label and number.
     */
    fun buildContactsPayload(contactObjects: List<Contact>): ArrayList<HashMap<String, Any?>> {
        val payload = ArrayList<HashMap<String, Any?>>()

        for (any in contactObjects) {
            val contact = any

            val numbers = ArrayList<HashMap<String, Any>>()

            val contactNumbers = contact.contactNumbers
            for (nobj in contactNumbers) {
                // A non-ContactNumber entry becomes null here and still yields an entry with label
                // "mobile" and empty number and email.
                val contactNumber = nobj as? ContactNumber
                val item = HashMap<String, Any>()
                item["label"] = contactNumber?.label ?: "mobile"
                item["number"] = contactNumber?.fullNumber ?: ""
                item["email"] = contactNumber?.email ?: ""
                numbers.add(item)
            }

            // fallback if no numbers
            if (numbers.size == 0) {
                val fallback = HashMap<String, Any>()
                fallback["label"] = ""
                fallback["number"] = ""
                numbers.add(fallback)
            }

            val dict = HashMap<String, Any?>()
            dict["firstName"] = contact.firstName ?: ""
            dict["lastName"] = contact.lastName ?: ""
            dict["extId"] = contact.identifire ?: ""

            // A missing modification date is sent as 0.
            val modifiedDate = contact.modificationDate ?: 0

            dict["modifiedDate"] = modifiedDate
            dict["numbers"] = numbers

            payload.add(dict)
        }

        return payload
    }

    fun isImportInProgress(): Boolean = importInProgress

    /**
     * Import contacts returned by the server.
     */
    fun importContacts(contactsDict: HashMap<String, HashMap<String, Any?>>?) {
        // A null response still ends the run by clearing the flag, so syncContactsToServer can
        // start again.
        if (contactsDict == null) {
            Logger.error(ImportContactsLogTag.getTag(),"Import Array is NULLLL -----------------------------------------------------------------------------")
            importToServerRunning = false
            return
        }
        if (AppConstants.isTestingMode) {
            for ((key, value) in contactsDict) {
                Logger.info(ImportContactsLogTag.getTag(), "$key = $value \n")
            }
        }

        // prepare merge
        setSyncedWithServer(true)
        ContactsSyncService.mergeServerContacts(contactsDict)
        ContactsSyncService.addServerContacts(contactsDict)

        val contactsChangesManager = ContactsManagerChanges
        if (contactsChangesManager.isStartContactChangesManager) {
            ContactsManagerSync.syncContact()
        } else {
            contactsChangesManager.start()
        }

        // Cleared only after the merge, so a syncContactsToServer call made meanwhile returns
        // early.
        importToServerRunning = false
    }

    /**
     * Send current DB contacts to server, or request the contacts from the server.
     * Guarded by synchronized(lock) and the importToServerRunning flag.
     */
    fun syncContactsToServer() {
        // The lock makes the check and set of importToServerRunning atomic between callers of this
        // method; the other places that clear the flag do not take it.
        synchronized(lock) {
            if (importToServerRunning) {
                Logger.info(ImportContactsLogTag.getTag(), "Import to server allready in progress")
                return
            }

            Logger.info(ImportContactsLogTag.getTag(), "Import contacts to server start")
            importToServerRunning = true

            // Without sending contacts to the server, ask the server for contacts
            if (!AppConstants.sendContactsToServer) {
                // The flag stays set only if the request started; otherwise it is cleared at once
                // so a later call can try again.
                val started = ContactsManagerRequests.getMyContactsFromServerRequest()
                importToServerRunning = started
                return
            } else {
                val engine = ZangiEngine.getInstance()
                val contacts = engine.getMessageRepository().getAllContacts()
                // With nothing to send, no response will follow, so the changes manager and sync
                // service are started here if not yet running.
                if (contacts.size==0) {
                    importToServerRunning = false
                    if (!ContactsManagerChanges.isStartContactChangesManager) {
                        ContactsManagerChanges.start()
                        ContactsSyncService.checkAndStart()
                    }
                    return
                }

                val payload = buildContactsPayload(contacts)
                // In background nothing is sent and the flag is cleared, so the next foreground
                // call can start a fresh sync.
                if (!NetworkUtils.ConnectivityChecker.isInBackground() && payload != null) {
                    ContactsManagerRequests.sendImportContactsRequest(payload)
                } else {
                    importToServerRunning = false
                }
            }
        }
    }

    /**
     * Load persisted flag indicating the device contacts were imported into the DB
     */
    fun loadImportedToServerFlag(): Boolean {
        val engine = ZangiEngine.getInstance()
        val pref = engine.preferences
        // Reads syncDoneKey, false when unset, and refreshes the cached field.
        importedToServer = pref.getBoolean(AppConstants.syncDoneKey, false)
        return importedToServer
    }

    /**
     * Load persisted flag indicating server contacts merged into DB
     */
    fun loadSyncedWithServerFlag(): Boolean {
        val engine = ZangiEngine.getInstance()
        val pref = engine.preferences
        // Reads wasImportedKey, false when unset, and refreshes the cached field.
        syncedWithServer = pref.getBoolean(AppConstants.wasImportedKey, false)
        return syncedWithServer
    }

    /**
     * Callback when server returns contacts payload
     */
    fun onContactsFromServer(responseObject: HashMap<String, Any>?) {
        var contactsDict: List<HashMap<String, Any>>? = null
        if (responseObject != null) {
          // as? checks only that the value is a List; element types are erased, so a non-map
          // element fails later, at the point of use.
          contactsDict =  responseObject["contacts"] as? List<HashMap<String, Any>>
            if (contactsDict != null) {
                // Server contacts are merged only once: skipped when the sync service isn't
                // running or the persisted synced flag is set, and the flag is set only after the
                // merge.
                if (ContactsSyncService.isManagerRunning() && !loadSyncedWithServerFlag()) {
                    Logger.info(ImportContactsLogTag.getTag(),"start  updateContactsWithArrayStatus -----------------------------------------------------------")
                    ContactsSyncService.syncServerContacts(contactsDict)
                    setSyncedWithServer(true)
                } else {
                    Logger.error(ImportContactsLogTag.getTag(),"faild to import contact from server, or stoped or is imported to server" )
                }

                // save last sync time
                ContactsManagerRequests.lastSyncTime= (responseObject["syncTyme"] as? Long) ?: ContactsManagerRequests.lastSyncTime

            }else{
                Logger.error(ImportContactsLogTag.getTag(),"faild to import contact from server, contact field empty")
            }
        }

        // This also runs for a null or malformed response, so change tracking starts either way.
        val contactsChangesManager = ContactsManagerChanges
        if (contactsChangesManager.isStartContactChangesManager) {
            ContactsManagerSync.syncContact()
        } else {
            contactsChangesManager.start()
        }

        importToServerRunning = false
    }

    // MARK: - Flag setters

    /**
     * Persist importedToServer flag
     */
    fun setImportedToServer(value: Boolean) {
        val engine = ZangiEngine.getInstance()
        val pref = engine.preferences
        pref.setBoolean(AppConstants.syncDoneKey, value, true)
        importedToServer = value
    }

    /**
     * Persist syncedWithServer flag
     */
    fun setSyncedWithServer(value: Boolean) {
        val engine = ZangiEngine.getInstance()
        val pref = engine.preferences
        pref.setBoolean(AppConstants.wasImportedKey, value, true)
        syncedWithServer = value
    }

    /**
     * Import all contacts from device into DB.
     * Returns false when importing is not enabled, already done or already running.
     */
    fun importContactsFromDevice(): Boolean {
        // These checks run before taking the monitor to skip locking in the common case, and are
        // repeated inside because the state can change in between.
        if (!ContactsSyncService.isContinueEnabled()) return false
        if (this.loadImportedToServerFlag()) return false

        if (importInProgress) return false

        // synchronize
        val self = this
        // This locks on the object itself, a different monitor from lock, so a device import and a
        // server sync never block each other.
        kotlin.synchronized(self) {
            // return@synchronized leaves only the block, so when another thread already ran or
            // finished the import the function still returns true.
            if (importInProgress) return@synchronized
            if (this.loadImportedToServerFlag()) return@synchronized

            Logger.info(ImportContactsLogTag.getTag(), "Import contacts start")

            importInProgress = true

            val engine = ZangiEngine.getInstance()

            engine.messageRepository.beginTransaction()

            val contactsFromNative = ContactsNativeManager.getAllContactsFromCNStore()

            for (nobj in contactsFromNative) {
                val contact = ContactBean()
                contact.configure(nobj)
                // Each contact takes the sendContactsToServer setting that applies at import time.
                contact.sendToSyncWithServer = AppConstants.sendContactsToServer
                ContactsManagerDB.addContact(contact)

            }

            ZangiEngine.getInstance().messageRepository.commitTransaction()

            importInProgress = false

            // mark imported
            setImportedToServer(true)
            ContactCache.initialize()
        }
        return true
    }
}
