/*
 * Sends the contact-sync requests to the server and applies their responses to the local chat
 * database. Each send method checks NetworkUtils.isOffline and stores the new request in its
 * matching property, so cancelRequests can reach it. It then sends the request asynchronously. The
 * callback casts the untyped result to a list or map and passes it to a response handler, and most
 * callbacks then clear the property. Response handlers look up contacts and numbers by identifier
 * or number string, relink or flag them, and save them back. They then notify ContactUtils,
 * NotificationCenter or ContactsSyncService. The last sync time is kept in preferences so that
 * diff requests carry it.
 */
package com.zalrebex.zangi.core.managers

import android.content.Intent
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.services.impl.ImportContactsManager
import com.zalrebex.zangi.core.services.impl.NetworkUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.runOnWorkerThread
import com.zalrebex.zangi.core.utils.ContactUtils

/**
 * Because this is an object, every property is process-wide shared state, and request callbacks
 * write to it. Only sendDiffContactRequest takes a lock, and only around creating and sending its
 * request.
 */
object ContactsManagerRequests {

    /*--------------------------> Request propeties <-------------------------*/
    var getMyContactsRequest: GetMyContactsRequest? = null
    /**
     * Each property holds the latest request of its kind. A new send overwrites it, so
     * cancelRequests can reach only the newest one.
     */
    var importContactsRequest: ImportContactsRequest? = null
    var addContactRequest: AddContactRequest? = null
    var updateContactRequest: UpdateContactRequest? = null
    var deleteContactRequest: DeleteContactRequest? = null
    var saveInternalContactRequest: SaveInternalContactRequest? = null
    var deleteInternalRequest: DeleteInternalContactRequest? = null
    /**
     * sendDiffContactRequest checks this together with the offline state and
     * AppConstants.isDiffContactsEnabled, and false stops diff requests.
     */
    var isSendDiffContactsRequest: Boolean = true
    var diffContactRequest: DiffContactsRequest? = null
    /**
     * Holds the value last read or written through lastSyncTime, and stays null until the first
     * access.
     */
    var _lastSyncTime: Long? = null
    var lastSyncTime: Long
        set(value) {
            // The value is written to preferences before the cached copy is updated.
            ZangiEngine.getInstance().preferences.putLong(AppConstants.lastSyncTimeKey, value, true)
            this._lastSyncTime = value
        }
        get() {
            // always re-read from preferences and refresh the cached value
            val time = ZangiEngine.getInstance().preferences.getLong(AppConstants.lastSyncTimeKey, 0)
            this._lastSyncTime = time
            return time!!
        }

    /*--------------------------> Reaposponse <-------------------------*/
    internal fun deleteNumberResponse(list: List<HashMap<String, Any?>>, completition: (Boolean) -> Unit) {
        for (map: Map<String, Any?> in list) {
            val identifire = map["identifier"] as? String
            val number = map["number"] as? String
            if (identifire != null && number != null) {
                val cnt = ZangiEngine.getInstance().chatDatabase.getContact(identifire)
                val cntNumber = ZangiEngine.getInstance().chatDatabase.getContactNumber(number)
                if (cnt != null && cntNumber != null) {
                    cntNumber.removeContactObject(cnt)
                    cnt.removeContactNumberObject(cntNumber)
                    if (cntNumber.contacts.isEmpty()) {
                        cntNumber.isIdNumber = false
                    }
                    ZangiEngine.getInstance().chatDatabase.updateContactNumber(cntNumber)
                    ZangiEngine.getInstance().chatDatabase.saveContact(cnt)
                    ContactUtils.notifyChanged(cnt)
                }
            }
        }
        completition(true)
    }
    /**
     * Each contact found by identifier is flagged deleted, each of its numbers is passed to
     * linkContactNumber, and the contact is saved. One CONTACT_LIST_CHANGED notification and
     * completition(true) follow the whole list, also when the list is empty.
     */
    internal fun deleteContactResponse(list: List<Map<String, Any?>>, completition: (Boolean) -> Unit) {
        for (map: Map<String, Any?> in list) {
            val identifire = map["identifier"] as? String
            if (identifire != null) {
                val contact = ZangiEngine.getInstance().chatDatabase.findContact(identifire)
                contact?.setDeletedObject(true)
                contact?.let {
                    for (contactNumber in it.contactNumbers) {
                        ZangiEngine.getInstance().chatDatabase.linkContactNumber(contactNumber, contact)
                    }
                    ZangiEngine.getInstance().chatDatabase.saveContact(contact)
                }
            }
        }
        NotificationCenter.postNotification(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, Intent())
        completition(true)
    }
    /**
     * Every contact of the number is marked synced. Internal contacts are unlinked from the
     * number, and the number and each of those contacts are saved. Contacts that are not internal
     * keep their link. The id-number flag is cleared afterwards, with a database update only if it
     * was set.
     */
    private fun removeNotInternalContactAndContactNumber(number: ContactNumber) {
        for (cnt in number.contacts) {
            cnt.setSynced(true)
            if (cnt.isInternal) {
                cnt.removeContactNumberObject(number)
                number.removeContactObject(cnt)
                ZangiEngine.getInstance().chatDatabase.insertContactNumber(number)
                if (cnt.isInternal) {
                    ZangiEngine.getInstance().chatDatabase.saveContact(cnt)
                }
            }
        }
        if (number.isIdNumber) {
            number.isIdNumber = false
            ZangiEngine.getInstance().chatDatabase.updateContactNumber(number)
        }
    }
    internal fun saveInternalContactResponse(list: List<HashMap<String, Any?>>?) {
        if (list == null) return
        for (map: Map<String, Any?> in list) {
            val number = map["number"] as? String
            val status = map["status"] as? String
            val email = map["email"] as? String
            val fullNumber = map["fullNumber"] as? String
            // A non-empty email is searched as an email only. Otherwise fullNumber is tried first
            // and number is the fallback. For example, an entry with email "", fullNumber F and
            // number N tries F, and tries N only if F matches nothing.
            val cntNumber = if (email != null && email != "") ContactNumberDao.instance.findNumber(null, email) else
                ContactNumberDao.instance.findNumber(fullNumber, null) ?: ContactNumberDao.instance.findNumber(number, null)
            // An entry with no matching stored number is skipped before anything is written.
            if (cntNumber == null || cntNumber.contacts == null) continue
            // A fullNumber sent by the server replaces the stored one and is saved at once.
            if (fullNumber != null) {
                cntNumber.fullNumber = fullNumber
                ZangiEngine.getInstance().chatDatabase.insertContactNumber(cntNumber)
            }
            val identifier = map["identifier"] as? String
            val cnt = ZangiEngine.getInstance().chatDatabase.getContact(identifier)
            cnt?.setSynced(true)
            // Any status other than REGISTERED, including a missing one, unlinks the number from
            // its internal contacts. REGISTERED marks the number with setZangi(1) instead.
            if (status != "REGISTERED") {
                removeNotInternalContactAndContactNumber(cntNumber)
            } else {
                cntNumber.setZangi(1)
                ZangiEngine.getInstance().chatDatabase.insertContactNumber(cntNumber)
            }
            // The contact named by "identifier" is stored in both branches, marked synced.
            ZangiEngine.getInstance().chatDatabase.saveContact(cnt)

        }
    }
    /**
     * The sync time is stored before the contacts are checked, so an empty or missing contact list
     * still updates lastSyncTime. A missing or non-Long syncTyme writes back the value that is
     * already stored.
     */
    internal fun responseDiffContactsRequest(map: HashMap<String, Any?>) {
        val syncTyme = map["syncTyme"] as? Long ?: ContactsManagerRequests.lastSyncTime
        lastSyncTime = syncTyme
        val contactArray = map["contacts"] as? List<HashMap<String, Any?>>
        if (contactArray == null || contactArray.isEmpty()) return
        // The diff is applied only while the sync manager runs. Otherwise it is dropped, although
        // the sync time has already been written.
        if (ContactsSyncService.isManagerRunning()) {
            ContactsSyncService.syncServerContacts(contactArray)
            ContactsSyncService.onContactsAccessChanged(true)
            ContactsSyncService.postEvent(NotificationCenter.NotificationId.CONTACT_CHANGED, Intent())
        }
    }
    /**
     * Add and update responses share this handler. A null list, from a failed cast or no result,
     * does nothing, and a list is passed on only while the sync manager runs.
     */
    internal fun responseAddUpdateContactsRequest(list: List<HashMap<String, Any?>>?) {
        if (list == null) return
        if (ContactsSyncService.isManagerRunning()) {
            ContactsSyncService.syncServerContacts(list)
        }
    }

    /*--------------------------> Request cancel <-------------------------*/
    fun cancelRequests() {
        importContactsRequest?.cancelRequest()
        addContactRequest?.cancelRequest()
        updateContactRequest?.cancelRequest()
        deleteContactRequest?.cancelRequest()
        diffContactRequest?.cancelRequest()
        saveInternalContactRequest?.cancelRequest()
        deleteInternalRequest?.cancelRequest()
        ImportContactsManager.resetImportFlag()
    }

    /*--------------------------> Request <-------------------------*/
    fun getMyContactsFromServerRequest(): Boolean {
        if (NetworkUtils.isOffline) {
            return false
        }
        runOnWorkerThread {
            ContactsManagerRequests.getMyContactsRequest = GetMyContactsRequest()
            ContactsManagerRequests.getMyContactsRequest?.sendRequestAsync { obj: Any?, error: Error?, responseInfo: Any? ->
                val map = obj as? HashMap<String, HashMap<String, Any?>>
                ImportContactsManager.importContacts(map)
            }
        }
        return true
    }
    fun sendDiffContactRequest() {
        if (NetworkUtils.isOffline || !this.isSendDiffContactsRequest || !AppConstants.isDiffContactsEnabled) {
            return
        }
        // Under the object's lock, a new request starts only when none is stored or the stored one
        // is no longer in a request. The callback sets the field to null, so the next call builds
        // a fresh request.
        synchronized(this) {
            if (diffContactRequest == null || !diffContactRequest!!.isInRequest()) {
                // The lastSyncTime getter reads the time fresh from preferences for each new
                // request.
                diffContactRequest = DiffContactsRequest(lastSyncTime)
                diffContactRequest?.sendRequestAsync { obj: Any?, _: Error?, _: Any? ->
                    val dict = obj as? HashMap<String, Any?>
                    if (dict != null) {
                        responseDiffContactsRequest(dict)
                    }
                    diffContactRequest = null
                }
            }
        }
    }
    /**
     * Every contactId is collected, but only non-empty identifiers are, and the response handler
     * reloads contacts by those identifiers. Nothing is sent while offline.
     */
    fun removeDeletedContactsIfExsists(deletedObject: List<Contact>) {
        val idsList = ArrayList<Long>()
        val extIdsList = ArrayList<String>()
        for (contact in deletedObject) {
            idsList.add(contact.contactId)
            if (contact.identifire != "") {
                extIdsList.add(contact.identifire)
            }
        }
        if (!NetworkUtils.isOffline) {
            sendDeleteContactRequest(idsList, extIdsList)
        }
    }
    /**
     * Only the numeric ids are sent, and extIds are kept for the callback. A result that is not a
     * Boolean counts as not deleted.
     */
    fun sendDeleteContactRequest(array: ArrayList<Long>, extIds: ArrayList<String>) {
        deleteContactRequest = DeleteContactRequest(array)
        deleteContactRequest?.sendRequestAsync { obj: Any?, err: Error?, _: Any? ->
            val deleted = obj as? Boolean ?: false
            responseDeleteContactsRequest(deleted, extIds, err)
            deleteContactRequest = null
        }
    }
    /**
     * A confirmed delete and a reported error both re-save each contact found by identifier. When
     * the delete was not confirmed and err is null, nothing is saved.
     * onContactsAccessChanged(true) runs at the end unless a null extIds list returned early.
     */
    fun responseDeleteContactsRequest(deleted: Boolean, extIds: List<String>?, err: Error?) {
        if (deleted) {
            if (extIds == null) return
            for (id in extIds) {
                val contact = ZangiEngine.getInstance().chatDatabase.getContact(id)
                if (contact != null) {
                    ZangiEngine.getInstance().chatDatabase.saveContact(contact)
                }
            }

        } else if (err != null) {
            if (extIds == null) return
            for (id in extIds) {
                val contact = ZangiEngine.getInstance().chatDatabase.getContact(id)
                if (contact != null) {
                    ZangiEngine.getInstance().chatDatabase.saveContact(contact)
                }
            }
        }
        ContactsSyncService.onContactsAccessChanged(true)
    }
    /**
     * The server's reply list goes to responseAddUpdateContactsRequest and the property is then
     * cleared. The error argument is not read.
     */
    fun sendAddContactRequest(array: List<Any?>) {
        if (NetworkUtils.isOffline) {
            return
        }
        addContactRequest = AddContactRequest(array)
        addContactRequest?.sendRequestAsync { obj: Any?, err: Error?, _: Any? ->
            val list = obj as? List<HashMap<String, Any?>>
            responseAddUpdateContactsRequest(list)
            addContactRequest = null
        }
    }
    fun sendUpdateContactRequest(updateArray: List<Any?>) {
        if (NetworkUtils.isOffline) {
            return
        }
        // Works the same way as sendAddContactRequest, but for updated contacts.
        updateContactRequest = UpdateContactRequest(updateArray)
        updateContactRequest?.sendRequestAsync { obj: Any?, err: Error?, _: Any? ->
            val list = obj as? List<HashMap<String, Any?>>
            responseAddUpdateContactsRequest(list)
            updateContactRequest = null
        }
    }
    fun sendImportContactsRequest(array: List<Any?>) {
        if (NetworkUtils.isOffline) {
            return
        }
        importContactsRequest = ImportContactsRequest(array)
        // Unlike the add and update callbacks, this callback does not clear importContactsRequest.
        // The result map goes to ImportContactsManager.onContactsFromServer.
        importContactsRequest?.sendRequestAsync { obj: Any?, _: Error?, _: Any? ->
            val objMap = obj as? HashMap<String, Any>
            ImportContactsManager.onContactsFromServer(objMap)
        }
    }
    /**
     * Offline, the completion is called at once with (null, null). A non-null completion receives
     * the raw result and error in place of local handling, so saveInternalContactResponse runs
     * only when completion is null.
     */
    fun sendSaveInternalContactRequest(saveArray: List<Map<String, Any?>>, completion: ((Any?, Error?) -> Unit)?) {
        if (NetworkUtils.isOffline) {
            completion?.invoke(null, null)
            return
        }
        saveInternalContactRequest = SaveInternalContactRequest(saveArray)
        saveInternalContactRequest?.sendRequestAsync { obj: Any?, error: Error?, _: Any? ->
            if (completion != null) {
                completion.invoke(obj, error)
                return@sendRequestAsync
            }
            val list = obj as? List<HashMap<String, Any?>>
            saveInternalContactResponse(list)
        }
    }
    fun deleteNumberFromServer(deleteArr: List<Map<String, Any?>>, completition: (Boolean) -> Unit) {
        // This runs with no offline check. A missing or non-list result reports false, and
        // otherwise deleteNumberResponse applies the list and reports true.
        deleteInternalRequest = DeleteInternalContactRequest(deleteArr)
        deleteInternalRequest?.sendRequestAsync { obj: Any?, err: Error?, _: Any? ->
            val list = obj as? List<HashMap<String, Any?>>
            if (list == null) {
                completition(false)
                return@sendRequestAsync
            }
            deleteNumberResponse(list, completition)
        }
    }
    /**
     * With isOffline true, the local delete runs and completition is called first, and the request
     * is still sent. With isOffline false, only the server's reply list is applied, and a missing
     * reply reports false. Both this method and deleteNumberFromServer store into
     * deleteInternalRequest, so the later call replaces the stored request.
     */
    fun deleteContactFromServer(deleteArr: List<Map<String, Any?>>, isOffline: Boolean = false, completition: (Boolean) -> Unit) {
        if (isOffline) {
            deleteContactResponse(deleteArr, completition)
        }
        deleteInternalRequest = DeleteInternalContactRequest(deleteArr)
        deleteInternalRequest?.sendRequestAsync { obj: Any?, err: Error?, _: Any? ->
            // Already handled locally above; the server is still told of the delete.
            if (isOffline) return@sendRequestAsync
            val list = obj as? List<HashMap<String, Any?>>
            if (list == null) {
                completition(false)
                return@sendRequestAsync
            }
            deleteContactResponse(list, completition)
        }
    }
}
