/*
 * Keeps the app's stored contacts in step with the device address book and the server, acting as a
 * single shared object. startManager runs only when the "continue" setting is on; it sets the
 * running flag and calls checkAndStart, which runs either ImportContactsAction or
 * SyncContactsAction on the serial thread, depending on the imported flag. Server responses are
 * merged into storage by matching extId, phone number, email or contact hash, and each batch ends
 * with one NotificationCenter event. The running flag, the lock and the hash map are shared by all
 * callers. Id-number add and delete go through server requests that report back through completion
 * callbacks.
 */
package com.zalrebex.zangi.core.services.impl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Pair
import android.widget.Toast
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.ContactsManagerChanges
import com.zalrebex.zangi.core.managers.ContactsManagerDB
import com.zalrebex.zangi.core.managers.ContactsManagerRequests
import com.zalrebex.zangi.core.managers.ContactsManagerSync
import com.zalrebex.zangi.core.managers.ContactsNativeManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactBean
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.http.SearchWithNickNameRequestUserModel
import com.zalrebex.zangi.core.userlookup.CheckUserRequest
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.UserInfo
import com.zalrebex.zangi.core.utils.UserInfoList
import com.zalrebex.zangi.core.utils.runOnMainThread
import com.zalrebex.zangi.core.utils.runOnSerialThread
import com.zalrebex.elloapp.R
import androidx.core.content.ContextCompat

object ContactsSyncService {
    /**
     * isInternalNumber treats a number as internal when it starts with one of these, with or
     * without a leading "+".
     */
    private val internalPrefixes = arrayOf("87", "10")
    /**
     * Held by syncServerContacts and mergeServerContacts, so the bodies of those two never run at
     * the same time.
     */
    private val lock = Object()
    /**
     * Set by startManager and cleared by stopManager. syncServerContacts checks it on each element
     * and stops applying once it turns false. importContacts checks it to decide whether to
     * upload.
     */
    private var contactsManagerRunning = false
    /**
     * Filled inside mergeServerContacts from every stored contact's hash with dashes removed, then
     * read with the server's hashKey.
     */
    private val hashToContact = HashMap<String, Contact>()

    /**
     * Marks the bean as internal, stores it under identifire, posts CONTACT_LIST_CHANGED and then
     * asks ContactsManagerSync to sync.
     */
    fun addContactFromSearch(model: SearchWithNickNameRequestUserModel, identifire: String?) {
        val contactBean = ContactBean()
        contactBean.configure(model)
        contactBean.internal = true
        ContactsManagerDB.addContact(contactBean, identifire)
        onContactsChanged()
        postEvent(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, Intent())
        ContactsManagerSync.syncContact()
    }

    /**
     * Links the contact and the number to each other, flags the number as an id number and saves
     * both. Returns silently when no contact is stored for identifire. mergeServerContacts passes
     * postEvent false so that it can post one list event after its whole loop.
     */
    fun addInternalNumber(identifire: String, fullNumber: String, number: String, postEvent: Boolean = true) {
        val contact = ZangiEngine.getInstance().storageService.getContact(identifire) ?: return
        val contactNumber = ZangiEngine.getInstance().storageService.createInternalNumberIfNeeded(fullNumber)
        contactNumber?.addContactObject(contact)
        contact.addContactNumberObject(contactNumber)
        contactNumber?.idNumber = true
        ZangiEngine.getInstance().storageService.insertContactNumber(contactNumber)
        ZangiEngine.getInstance().storageService.saveContact(contact)
        if (postEvent) {
            onContactsChanged()
            val arrayList = ArrayList<String?>()
            arrayList.add(contact.identifire)
            // Drops the cached profile image for this number, so the next request loads the image
            // again.
            AvatarManager.removeProfileImageCache(contactNumber?.fullNumber)
            postEvent(NotificationCenter.NotificationId.CONTACT_CHANGED, identifire)
        }
    }

    fun saveContactPermission(checked: Boolean) {
        // Saves the choice under the "is_contact_permission" key of the configuration service.
        ZangiEngine.getInstance().configurationService.putBoolean("is_contact_permission", checked, true)
    }

    fun onContactsAccessChanged(granted: Boolean) {
    }

    /**
     * Does nothing if the manager is already running or the "continue" setting is off. The flag is
     * set before checkAndStart, because checkAndStart calls back into startManager when the flag
     * is false.
     */
    fun startManager() {
        if (contactsManagerRunning || !isContinueEnabled()) return
        Logger.info(ContactsManagerTag.tag, "Contacts manager start ---------------")
        contactsManagerRunning = true
        contactsManagerRunning = true
        // Tells listeners, with no data, that contact access is allowed before any import or sync
        // starts.
        NotificationCenter.postNotification(NotificationCenter.NotificationId.CONTACT_ACCESS_ALLOW, null)
        if (contactsManagerRunning) {
            checkAndStart()
        }
    }

    /**
     * Cancels outstanding contact requests. Any loop in syncServerContacts that is still running
     * sees the cleared flag and stops at its next element.
     */
    fun stopManager() {
        if (contactsManagerRunning) {
            contactsManagerRunning = false
            ContactsManagerRequests.cancelRequests()
            Logger.info(ContactsManagerTag.tag, "Contacts manager stop ---------------")
        }
    }

    /**
     * Each element is a map with "extId", "id" and "numbers". The contact is found by extId. Each
     * of its stored numbers is then updated from the server entry that matches it by email, or by
     * fullNumber when the stored number has no email. The contact is marked synced and saved. A
     * null list does nothing.
     */
    fun syncServerContacts(serverContacts: List<Map<String, Any?>>?) {
        serverContacts?.let {
            synchronized(lock) {
                var modified = false
                val extIds = ArrayList<String?>()
                val iterator: Iterator<*> = it.iterator()
                while (true) {
                    // Stops when the elements run out or when stopManager has run in the meantime;
                    // contacts saved before the stop stay saved.
                    if (!iterator.hasNext() || !contactsManagerRunning) {
                        break
                    }

                    val element = iterator.next() as HashMap<String, Any?>
                    val extId = element.get("extId") as? String
                    extId?.also { extIds.add(it) }

                    val contactId = element.get("id") as? Long

                    val contact = ZangiEngine.getInstance().storageService.getContact(extId)
                    // An extId with no stored contact is skipped and does not count as a change.
                    if (contact == null) continue
                    modified = true
                    val numbers = element.get("numbers") as? List<HashMap<String, Any?>>
                    numbers?.let {
                        val numberIterator: Iterator<*> = it.iterator()
                        while (numberIterator.hasNext()) {
                            val number = numberIterator.next() as HashMap<String, Any?>
                            val isZangi = number.get("zangi") as? Boolean ?: false
                            var fullNumber = number.get("fullNumber") as? String
                            val email = number.get("email") as? String
                            val contactNumbers = contact.contactNumbers
                            for (contactNumber in contactNumbers) {
                                // A stored number that has an email matches only by email and is
                                // never compared by fullNumber.
                                if (contactNumber.email != null) {
                                    if (email == contactNumber.email) {
                                        contactNumber.isZangi = if (isZangi) 1 else 0
                                        if (fullNumber == null || fullNumber == email) {
                                            fullNumber = ""
                                        }
                                        contactNumber.fullNumber = fullNumber
                                        ZangiEngine.getInstance().storageService.insertContactNumber(contactNumber)
                                    }
                                } else if (contactNumber.fullNumber != null && fullNumber == contactNumber.fullNumber) {
                                    contactNumber.isZangi = if (isZangi) 1 else 0
                                    if (fullNumber == null || fullNumber == email) {
                                        fullNumber = ""
                                    }
                                    contactNumber.fullNumber = fullNumber
                                    ZangiEngine.getInstance().storageService.insertContactNumber(contactNumber)
                                }
                            }
                        }
                    }
                    contact.synced = true
                    // A missing or non-Long "id" stores 0.
                    contact.contactId = contactId ?: 0L
                    ZangiEngine.getInstance().storageService.saveContact(contact)
                }

                // Posts one list event for the whole batch, and only if at least one contact was
                // found.
                if (modified) {
                    onContactsChanged()
                    postEvent(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, Intent())
                }
            }
        }
    }

    /**
     * Adds server contacts as internal beans that are not sent back to the server. The key "" is
     * only logged. An entry whose "internal" is explicitly false is skipped, so {"internal":
     * false} is dropped while {} is added.
     */
    fun addServerContacts(serverContacts: HashMap<String, HashMap<String, Any?>>) {
        var modified = false
        for (key in serverContacts.keys) {
            if (key == "") {
                val c = serverContacts[key]
                Logger.info(ContactsManagerTag.tag, "ct -> $c")
                continue
            }
            val ct = serverContacts[key] ?: continue
            val internal = ct["internal"] as? Boolean
            if (internal != null && !internal) {
                continue
            }
            val contactBean = ContactBean()
            contactBean.configure(ct)
            contactBean.internal = true
            contactBean.sendToSyncWithServer = false
            ContactsManagerDB.addContact(contactBean)
            modified = true
        }

        if (modified) {
            onContactsChanged()
            postEvent(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, Intent())
        }
    }

    /**
     * When contact permission is not required, invokes completition and returns true. Otherwise it
     * requests permissions with code 1006 and, only if that call returned true, with code 1010.
     * The return value comes from those two direct calls, and the callbacks may invoke
     * completition when the user answers.
     */
    fun checkContactsAccess(cont: Boolean, completition: (() -> Unit)?): Boolean {
        if (AppConstants.CONTACTS_PERMISSION_REQUIRED) {
            var result = false
            val context = MainApplication.context
            val finalCallback = object: PermissionUtils.PermissionCallback {
                override fun onResult(missing: ArrayList<Pair<String, Boolean>>, ok: Boolean) {
                    if (ok) {
                        result = true
                        completition?.invoke()
                    }
                }
            }
            val afterContactsCallback = object: PermissionUtils.PermissionCallback {
                override fun onResult(missing: ArrayList<Pair<String, Boolean>>, ok: Boolean) {
                    if (ok) {
                        val requestSuccesSilent = PermissionUtils.requestPermissions(context, 1010, cont, finalCallback)
                        if (requestSuccesSilent) {
                            result = true
                            completition?.invoke()
                        }
                    }
                }
            }
            val contactCallback = object: PermissionUtils.PermissionCallback {
                override fun onResult(missing: ArrayList<Pair<String, Boolean>>, ok: Boolean) {
                    if (ok) {
                        completition?.invoke()
                    } else {
                        result = false
                        return
                    }
                }
            }

            result = PermissionUtils.requestPermissions(context, 1006, cont, afterContactsCallback)
            if (result) {
                result = PermissionUtils.requestPermissions(context, 1010, cont, contactCallback)
            }

            if (result) {
                completition?.invoke()
            }
            return result
        } else {
            completition?.invoke()
            return true
        }
    }

    /**
     * Skips users that are not registered and those whose username or email matches no stored
     * number. For the rest it overwrites email, fullNumber and nickname, then sets the display
     * number. The internal check reads isZangi before this method sets it, so a stored 1 with
     * username "8712345" gives "8712345", while username "37411" gives "+37411".
     */
    fun applyResponseNumbers(response: UserInfoList) {
        response.users.forEach {
            if (!it.isRegistered) return@forEach
            val number = ZangiEngine.getInstance().storageService.getContactNumber(it.username, it.email)
            if (number == null) return@forEach
            number.email = it.email
            number.fullNumber = it.username
            number.nickName = it.nickname
            if (it.username != null && it.username != "") {
                number.number = if (number.isZangi == 1 && isInternalNumber(it.username)) {
                    "${it.username}"
                } else {
                    "+" + it.username
                }
            }
            // Always 1 here, because unregistered users were skipped above.
            number.isZangi = if (it.isRegistered) 1 else 0
            if (it.profileInfo != null) {
                it.isRegistered
            }
            // Saves the number only; the contacts linked to it are not saved again here.
            ZangiEngine.getInstance().storageService.insertContactNumber(number)
        }
    }

    /**
     * Sends no request, and never calls callback, when the contact has no non-empty fullNumbers or
     * emails. The response is applied to storage before callback runs. A null response dict leaves
     * storage alone and skips callback.
     */
    fun checkNumbersOnServer(contact: Contact, callback: ((UserInfoList) -> Unit)?) {
        val numbers = getFullNumbers(contact.contactNumbers)
        val emails = getEmails(contact.contactNumbers)
        if (!numbers.isEmpty() || !emails.isEmpty()) {
            CheckUserRequest(numbers, emails).sendRequestAsync { dict: Any?, error: Error? ->
                dict?.let {
                    val response = UserInfoList(it as? List<HashMap<String, Any>>)
                    applyResponseNumbers(response)
                    callback?.invoke(response)
                }

            }
        }
    }

    /**
     * Checks identifire, the list and the stored contact, calling completition(false) and showing
     * a toast on the first failure. Each number is parsed with identityZipCode, or kept as typed
     * if parsing gives null. An empty result aborts the whole batch before any request is sent.
     */
    fun addIdNumber(identifire: String?, numbers: MutableList<String>, imagePath: String?, completition: (Boolean) -> Unit) {
        if (identifire == null) {
            Logger.error(ContactsManagerTag.tag, "can't add id Number, identifire is null")
            completition(false)
            Toast.makeText(MainApplication.context, R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }
        if (numbers.isEmpty()) {
            Logger.error(ContactsManagerTag.tag, "can't add id Number, number is null")
            completition(false)
            Toast.makeText(MainApplication.context, R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }
        val contact = ZangiEngine.getInstance().storageService.getContact(identifire)
        if (contact == null) {
            Logger.error(ContactsManagerTag.tag, "can't add id Number, contact is null")
            completition(false)
            Toast.makeText(MainApplication.context, R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }
        val list = ArrayList<String>()
        for (num in numbers) {
            var fullNumber = AppUtils.parsePhoneNumberWithoutPlus(num, AppUtils.identityZipCode, false)
            if (fullNumber == null) {
                fullNumber = num
            }
            if (fullNumber == "") {
                Logger.error(ContactsManagerTag.tag, "can't add id Number, fullNumber is null")
                completition(false)
                Toast.makeText(MainApplication.context, R.string.invalid_number, Toast.LENGTH_LONG).show()
                return
            }
            // replace removes every "+" in the string, so "+37411" is sent as "37411".
            list.add(if (fullNumber.startsWith("+")) fullNumber.replace("+", "") else fullNumber)
        }

        sendNumbersToServer(contact, list, imagePath, completition)
    }

    fun deleteNativeContact(identifier: String, callback: ((Boolean) -> Unit)?) {
        // Passes the identifier and the callback through to the native contacts manager.
        ContactsNativeManager.deleteCNContactByIdentifire(identifier, true, true, callback)
    }

    /**
     * Builds one {"number", "identifier"} map per entry of fullNumbers and sends them all in one
     * server request. completition receives the server result, and local storage is not changed
     * here.
     */
    fun deleteIdNumber(identifire: String?, fullNumbers: List<String>, completition: (Boolean) -> Unit) {
        val contact = identifire?.let { ZangiEngine.getInstance().storageService.getContact(it) }
        if (identifire == null) {
            Logger.error(ContactsManagerTag.tag, "can't delete id Number, identifire is null")
            completition(false)
            return
        }
        if (contact == null || contact.identifire == null) {
            Logger.error(ContactsManagerTag.tag, "can't delete id Number, contact is null")
            completition(false)
            return
        }

        val json = ArrayList<HashMap<String, String>>()
        for (number in fullNumbers) {
            val map = HashMap<String, String>()
            map["number"] = number
            contact.identifire?.let { map["identifier"] = it }
            json.add(map)
        }

        ContactsManagerRequests.deleteNumberFromServer(json) {
            completition(it)
        }
    }

    fun isContinueEnabled(): Boolean {
        // Reads the "continue" setting, which defaults to false; startManager and checkAndStart
        // both stop when it is off.
        return ZangiEngine.getInstance().configurationService.getBoolean("continue", false)
    }

    fun getContactByNumber(nimber: String?): Contact? {
        // Returns the first contact linked to the matching number, or null when no number matches.
        return ZangiEngine.getInstance().storageService.getContactNumber(null, nimber)?.firstContact
    }

    /** The contact with a number that carries this nickname, else null. */
    fun getContactByNickname(nickname: String?): Contact? {
        // Null or empty returns null without scanning. Otherwise every stored contact is scanned
        // in turn until one has a number with this nickname.
        if (nickname.isNullOrEmpty()) return null
        return ZangiEngine.getInstance().storageService.getContacts().firstOrNull { contact ->
            contact.contactNumbers.any { it.nickName == nickname }
        }
    }

    fun getContactByFullNumber(fullNimber: String?): Contact? {
        if (fullNimber == null) return null
        // "+37411" and "37411" both look up "37411", because stored fullNumbers are kept without
        // "+".
        val number = if (fullNimber.startsWith("+")) fullNimber.replace("+", "") else fullNimber
        val contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(number, null)
        if (contactNumber != null) {
            return contactNumber.firstContact
        }
        return null
    }

    /**
     * Null or empty emails are skipped; a null list gives an empty list.
     */
    fun getEmails(list: MutableList<ContactNumber>?): MutableList<String> {
        val emails = ArrayList<String>()
        list?.let {
            for (i in it) {
                val email = i.email
                if (email != null && email != "") {
                    emails.add(email)
                }
            }
        }
        return emails
    }

    /**
     * Null or empty fullNumbers are skipped; a null list gives an empty list.
     */
    fun getFullNumbers(list: MutableList<ContactNumber>?): MutableList<String> {
        val phones = ArrayList<String>()
        list?.let {
            for (i in it) {
                val fullNumber = i.fullNumber
                if (fullNumber != null && fullNumber != "") {
                    phones.add(fullNumber)
                }
            }

        }
        return phones
    }

    /**
     * Returns early if the device import fails. Setting the imported flag makes the next
     * checkAndStart choose SyncContactsAction instead of importing again.
     */
    fun importContacts() {
        if (!ImportContactsManager.importContactsFromDevice()) return
        onImportFinished()
        if (contactsManagerRunning) {
            ImportContactsManager.setImportedToServer(true)
            ImportContactsManager.syncContactsToServer()
        } else {
            Logger.error(ContactsManagerTag.tag, "Import contacts stop with faild contacts never load from native contacts")
        }
    }

    /**
     * "8712" and "+1012" count as internal, while "1987" does not, because only the start of the
     * number is checked.
     */
    fun isInternalNumber(number: String?): Boolean {
        if (number == null) return false
        for (i in internalPrefixes) {
            if (number.startsWith(i) || number.startsWith("+$i")) {
                return true
            }
        }
        return false
    }

    fun isManagerRunning(): Boolean {
        return contactsManagerRunning
    }

    /**
     * Maps stored contacts by hash, with dashes removed on both sides so that "ab-cd" matches
     * "abcd". Each server key that is not internal and whose hashKey matches is added to that
     * contact as an internal number. Entries with internal true are skipped, the opposite of
     * addServerContacts. One list event follows, and only if anything matched.
     */
    fun mergeServerContacts(serverContacts: HashMap<String, HashMap<String, Any?>>) {
        synchronized(lock) {
            var modified = false
            for (contact in ZangiEngine.getInstance().storageService.getAllContacts()) {
                var hashValue = ContactsManagerSync.getInternalContactHash(contact)
                if (hashValue.contains("-")) hashValue = hashValue.replace("-", "")
                if (AppConstants.DEBUG_LOG) {
                    Logger.info(ContactsManagerTag.tag, "${contact.firstName} hashValue = $hashValue")
                }
                // Contacts with an empty hash are left out of the map.
                if (hashValue != "") hashToContact[hashValue] = contact
            }
            for (key in serverContacts.keys) {
                if (key == "") {
                    val c = serverContacts.get(key)
                    Logger.info(ContactsManagerTag.tag, "ct -> $c")
                    continue
                }
                val ct = serverContacts.get(key)
                val internal = ct?.get("internal") as? Boolean
                if (internal == true) continue
                if (ct == null) continue
                var hash = ct["hashKey"] as? String
                if (hash != null && hash.contains("-")) {
                    hash = hash.replace("-", "")
                }
                if (hash == null) continue
                val contact = hashToContact[hash]
                if (contact == null) continue
                val identifire = contact.identifire ?: continue
                // The key is the full number, with "+" added for the number argument. No event is
                // posted per item.
                addInternalNumber(identifire, key, "+" + key, false)
                modified = true
            }
            if (modified) {
                onContactsChanged()
                postEvent(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, Intent())
            }
        }
    }

    /**
     * If the manager is not running, it starts through startManager, which calls back here after
     * setting the flag. Without device access, when permission is required, contacts are reset,
     * the manager stops and listeners are told. When permission is not required, the work
     * continues without access.
     */
    fun checkAndStart() {
        if (!isContinueEnabled()) return
        if (!contactsManagerRunning) {
            startManager()
            return
        } else if (!hasNativeAccess()) {
            Logger.info(ContactsManagerTag.tag, "Not have access ---------------")
            if (AppConstants.CONTACTS_PERMISSION_REQUIRED) {
                resetContacts(false)
                stopManager()
                notifyContactChanged()
                return
            }
        }

        // Once contacts have been uploaded after an import, later starts only sync; until then
        // they import first. Both actions run on the serial thread.
        if (ImportContactsManager.loadImportedToServerFlag()) {
            runOnSerialThread(SyncContactsAction)
        } else {
            runOnSerialThread(ImportContactsAction)
        }
    }

    /**
     * Whether the address book of the device may be read.
     */
    object ContactLookup {
        fun hasNativeAccess(): Boolean {
            // True only when READ_CONTACTS is granted to the application context.
            return ContextCompat.checkSelfPermission(MainApplication.getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Declared as a Function0 object so that runOnSerialThread can run it without creating a
     * lambda.
     */
    object ImportContactsAction : Function0<Unit> {
        override fun invoke() {
            importNativeContacts()
        }

        private fun importNativeContacts() {
            importContacts()
        }
    }

    object SyncContactsAction : Function0<Unit> {
        override fun invoke() {
            syncOrStart()
        }

        /**
         * Uploads the device contacts until the synced flag is set. After that it syncs if the
         * changes manager is already running, or otherwise starts the changes manager. In every
         * case it posts CONTACT_CHANGED at the end.
         */
        private fun syncOrStart() {
            if (!ImportContactsManager.loadSyncedWithServerFlag()) {
                ImportContactsManager.syncContactsToServer()
            } else {
                if (ContactsManagerChanges.isStartContactChangesManager) {
                    ContactsManagerSync.syncContact()
                } else {
                    ContactsManagerChanges.start()
                }
            }

            notifyContactChanged()
        }
    }

    /**
     * This and the toast objects below are Function0 objects that sendNumbersToServer passes to
     * runOnMainThread, because the server callback needs the toast to be shown on the main thread.
     */
    object NotConnectedToastOnNoResponse : Function0<Unit> {
        override fun invoke() {
            showToast()
        }

        private fun showToast() {
            val message = R.string.not_connected
            Toast.makeText(MainApplication.context, message, Toast.LENGTH_LONG).show()
        }
    }

    object NotConnectedToastOnError : Function0<Unit> {
        override fun invoke() {
            showToast()
        }

        private fun showToast() {
            val message = R.string.not_connected
            Toast.makeText(MainApplication.context, message, Toast.LENGTH_LONG).show()
        }
    }

    object InvalidNumberToastOnParse : Function0<Unit> {
        override fun invoke() {
            showToast()
        }

        private fun showToast() {
            val message = R.string.invalid_number
            Toast.makeText(MainApplication.context, message, Toast.LENGTH_LONG).show()
        }
    }

    object InvalidNumberToastNotRegistered : Function0<Unit> {
        override fun invoke() {
            showToast()
        }

        private fun showToast() {
            val message = R.string.invalid_number
            Toast.makeText(MainApplication.context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Clearing both flags makes the next checkAndStart import from the device and upload again.
     * The storage transaction and cache reset happen only when ignoreFlag is false; the
     * transaction ends with the reset, since an open one holds the database from every other thread.
     */
    fun resetContacts(ignoreFlag: Boolean) {
        ImportContactsManager.setImportedToServer(false)
        ImportContactsManager.setSyncedWithServer(false)
        if (!ignoreFlag) {
            ZangiEngine.getInstance().storageService.beginTransaction()
            ContactCache.initialize()
            ZangiEngine.getInstance().storageService.commitTransaction()
        }
        // The bitmap cache is cleared and CONTACT_CHANGED is posted whatever ignoreFlag is.
        BitmapCache.clear()
        postEvent(NotificationCenter.NotificationId.CONTACT_CHANGED, null)
    }

    /**
     * Fails with a toast on a null response, a server error or a response that is not a list. Each
     * returned item is matched to a sent number by "number" or "fullNumber", and each REGISTERED
     * match is added through addInternalNumber with events. Sending ["37411", "37422"] with only
     * 37411 REGISTERED adds just that number and reports true.
     */
    private fun sendNumbersToServer(
        contact: Contact,
        list: MutableList<String>,
        imagePath: String?,
        completion: (Boolean) -> Unit
    ) {
        val identifire = contact.identifire
        ContactsManagerSync.sendInternalNumberInformationToServer(contact, list, imagePath) { response, error ->
            if (response == null) {
                Logger.error(ContactsManagerTag.tag, "can't add id number to server, response is null")
                completion(false)
                runOnMainThread(NotConnectedToastOnNoResponse)
                return@sendInternalNumberInformationToServer
            }
            if (error != null) {
                Logger.error(ContactsManagerTag.tag, "can't add id number to server, error came from server")
                completion(false)
                runOnMainThread(NotConnectedToastOnError)
                return@sendInternalNumberInformationToServer
            }
            val arr = response as? List<HashMap<String, Any?>>
            if (arr == null) {
                Logger.error(ContactsManagerTag.tag, "can't add id number to server, can't parse response to arr")
                completion(false)
                runOnMainThread(InvalidNumberToastOnParse)
                return@sendInternalNumberInformationToServer
            }
            var isOK = false
            for (item in arr) {
                val number = item["number"] as? String ?: ""
                val fullNumber = item["fullNumber"] as? String ?: ""
                val status = item["status"] as? String ?: ""
                for (it in list) {
                    if (number == it || fullNumber == it) {
                        if (status == "REGISTERED") {
                            isOK = true
                            addInternalNumber(identifire, it, "+$it")
                            // Leaves the inner loop once a sent number matches this item; the
                            // outer loop goes on to the next item.
                            break
                        }
                    }
                }
            }

            // Reports failure when no item came back REGISTERED for any sent number.
            if (!isOK) {
                // num is not registered
                Logger.error(ContactsManagerTag.tag, "invalide number")
                completion(false)
                runOnMainThread(InvalidNumberToastNotRegistered)
                return@sendInternalNumberInformationToServer
            }

            if (imagePath != null) {
                val storedContact = ZangiEngine.getInstance().storageService.getContact(identifire)
                if (storedContact != null) {
                    removeContactNumber(storedContact, imagePath)
                }
            }
            completion(true)
        }
    }

    /**
     * Does nothing if the DAO finds no number. Otherwise it unlinks the number and the contact
     * from each other and clears idNumber once no contact is linked. It then deletes the number
     * only if nothing uses it, saves the contact, and removes both the cached and the stored
     * avatar.
     */
    private fun removeContactNumber(contact: Contact, fullNumber: String) {
        val dao = ContactNumberDao.instance
        val cn = dao.findNumber(fullNumber)
        if (cn != null) {
            cn.removeContactObject(contact)
            contact.removeContactNumberObject(cn)
            if (cn.contacts.size == 0) {
                cn.idNumber = false
            }
            dao.deleteIfUnused(cn)
            ZangiEngine.getInstance().storageService.saveContact(contact)
            AvatarManager.removeProfileImageCache(cn.fullNumber)
            AvatarManager.removeAvatarFromStorage(cn.fullNumber)

            NotificationCenter.postNotification(NotificationCenter.NotificationId.CONTACT_CHANGED, null)
        }
    }

    /**
     * Listeners receive CONTACT_FINISH_IMPORT with no data once the device import succeeds.
     */
    private fun onImportFinished() {
        onContactsChanged()
        postEvent(NotificationCenter.NotificationId.CONTACT_FINISH_IMPORT, null)
    }

    fun onContactsChanged() {
    }

    private fun notifyContactChanged() {
        postEvent(NotificationCenter.NotificationId.CONTACT_CHANGED, null)
    }

    fun postEvent(type: NotificationCenter.NotificationId, data: Any?) {
        // Posts through NotificationCenter with the given type and data.
        NotificationCenter.postNotification(type, data)
    }

    fun hasNativeAccess(): Boolean {
        // Delegates to ContactLookup, so callers in this object can check the permission without
        // naming the nested object.
        return ContactLookup.hasNativeAccess()
    }
}
