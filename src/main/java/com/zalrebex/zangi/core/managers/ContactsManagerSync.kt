/*
 * Turns stored contacts into hash maps for server requests and decides which requests
 * ContactsManagerRequests sends. syncContact is the entry point: it may hand off to
 * ContactsManagerChanges, and the volatile isSyncProcess flag keeps two runs from overlapping.
 * When AppConstants.isFlagX is set, contacts are sorted into add, update and delete batches;
 * otherwise every number of every contact is sent as internal number info. The map builders read
 * Contact and ContactNumber fields and use empty strings for missing names, emails and labels.
 * Internal-number maps also carry a hash from getInternalContactHash.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.services.impl.ImportContactsManager
import com.zalrebex.zangi.core.utils.AppConstants

object ContactsManagerSync {

    /**
     * Read and written from several threads. syncContact sets it under the object lock and clears
     * it without the lock after the send step.
     */
    @Volatile
    var isSyncProcess = false

    /**
     * Builds one number entry with label, email, number and favorite keys. A null email or label
     * becomes an empty string, while number comes from getDispllayNumber.
     */
    private fun getContactNumberSyncDict(numb: ContactNumber, identifire: String?): HashMap<String, Any> {

        val number= getDispllayNumber(numb, identifire)
        val email = numb.email ?: ""
        val label = numb.label ?: ""
        val favorite = numb.isFavorite


        val hashMapData = HashMap<String, Any>()
        hashMapData["label"] = label
        hashMapData["email"] = email
        hashMapData["number"]= number
        hashMapData["favorite"]= favorite

        return hashMapData
    }

    /**
     * modifiedDate is stamped with the current time on each call, not with the contact's
     * modificationDate. The id key is added only when contactId is above zero. A contact with a
     * null or empty identifire has isDeletedObject cleared as a side effect of building its map.
     */
    private fun getContactSyncDict(contact: Contact): HashMap<String, Any> {
        val contactNumbers = ArrayList<HashMap<String, Any>>()
        val contactNumb = contact.contactNumbers
        for (contactNumber in contactNumb) {
            contactNumbers.add(getContactNumberSyncDict(contactNumber, contact.identifire))
        }
        val date = System.currentTimeMillis()
        var firstName = contact.firstName
        if (firstName == null) {
            firstName = ""
        }
        var lastName = contact.lastName
        if (lastName == null) {
            lastName = ""
        }
        var identifire = contact.identifire
        if (identifire == null) {
            identifire = ""
        }

        if (identifire == "") {
            contact.isDeletedObject = false
        }

        val contactDict = HashMap<String, Any>()
        contactDict["firstName"] = firstName
        contactDict["lastName"] = lastName
        contactDict["extId"] = identifire
        contactDict["modifiedDate"] = date
        contactDict["numbers"] = contactNumbers
        if (contact.contactId > 0) {
            contactDict["id"] = contact.contactId
        }
        return contactDict
    }

    /**
     * Returns fullNumber as it is; identifire is not used.
     */
    private fun getDispllayNumber(contactNumber: ContactNumber, identifire: String?): String {
        return contactNumber.fullNumber!!
    }

    /**
     * email is always an empty string here, and the nickname argument goes under the nickname key.
     * getInternalContactSyncDict passes the number's email as that argument. hashKey is recomputed
     * from the whole contact on every call.
     */
    private fun getInternalNumberInfoSyncDict(contact: Contact, number: String, nickname: String, isEditNumber: Boolean): HashMap<String, Any> {
        val hash = getInternalContactHash(contact)

        val contactDict = HashMap<String, Any>()
        contactDict["number"] = number
        contactDict["firstName"] = contact.firstName ?: ""
        contactDict["lastName"] = contact.lastName ?: ""
        contactDict["hashKey"] = hash
        contactDict["editNumber"] = isEditNumber
        contactDict["internal"] = contact.isInternal
        contactDict["identifier"] = contact.identifire
        contactDict["email"] = ""
        contactDict["nickname"] = nickname
        return contactDict
    }

    /**
     * Returns true when a contact without numbers was marked synced or any request was sent.
     */
    private fun sendAddUpdateDeleteRequests(): Boolean {
        val contacts = ZangiEngine.getInstance().messageRepository.contactsList
        val deletedContacts = ArrayList<Contact>()
        val updateContacts = ArrayList<HashMap<String, Any>>()
        val addContacts = ArrayList<HashMap<String, Any>>()
        var isSaveContact = false
        for (contact in contacts) {
            // Deleted contacts are collected without building a map.
            if (contact.isDeletedObject) {
                deletedContacts.add(contact)
                continue
            }
            if (contact.contactNumbers.size > 0) {
                val dict = ContactsManagerSync.getContactSyncDict(contact)
                // The add or update choice uses contact.id, while the id key inside the map comes
                // from contactId. A contact with no numbers is marked synced and counts toward the
                // result, but nothing is sent for it.
                if (contact.id != null && contact.id!! > 0) {
                    updateContacts.add(dict)
                } else {
                    addContacts.add(dict)
                }
            } else {
                contact.synced =true
                isSaveContact = true
            }
        }
        // Requests go out only when loadSyncedWithServerFlag returns true. Otherwise the built
        // lists are dropped, and the result reflects only the contacts that had no numbers.
        if (ImportContactsManager.loadSyncedWithServerFlag()) {
            if (updateContacts.size > 0) {
                isSaveContact = true
                ContactsManagerRequests.sendUpdateContactRequest(updateContacts)
            }
            if (addContacts.size > 0) {
                isSaveContact = true
                ContactsManagerRequests.sendAddContactRequest(addContacts)
            }
            if (deletedContacts.size > 0) {
                isSaveContact = true
                ContactsManagerRequests.removeDeletedContactsIfExsists(deletedContacts)
            }
        }
        return isSaveContact
    }

    /**
     * Joins the contactName text, the identifire hash for an internal contact, and the fullNumber
     * hash of each number that is not an id number. It then returns the hash of that joined string
     * as decimal text. Example: a contact named Ann, not internal, with one such number whose hash
     * is 42 gives the string Ann42, and Ann42's hashCode is returned. The result depends on the
     * order of the numbers.
     */
    fun getInternalContactHash(contact: Contact): String {
        var hashKey = contact.contactName.toString()
        if (contact.isInternal) {
            hashKey += contact.identifire.hashCode()
        }
        for (number in contact.contactNumbers) {
            if (number.isIdNumber) continue
            hashKey += number.fullNumber!!.hashCode()
        }
        return hashKey.hashCode().toString()
    }

    /**
     * Returns an empty list when idNumbers is empty. Otherwise it adds one edit entry for each id
     * number whose fullNumber differs from ignoreNumber.
     */
    fun getInternalContactSyncDict(contact: Contact, ignoreNumber: String?): ArrayList<HashMap<String, Any>> {
        val numberList = ArrayList<HashMap<String, Any>>()
        if (contact.idNumbers.isEmpty()) {
            return numberList
        }
        for (number in contact.contactNumbers) {
            if (!number.isIdNumber || number.fullNumber == ignoreNumber) continue

            val contactDict = ContactsManagerSync.getInternalNumberInfoSyncDict(contact,
                    number.fullNumber!!, number.email ?: "",
                    true)
            numberList.add(contactDict)
        }
        return numberList
    }

    /**
     * Combines the contact's id numbers, minus ignoreNumber, with one entry for each string in
     * internalNumbers, all flagged as edits. One request is sent, and true returned, only when the
     * combined list is not empty. When nothing is sent, the callback is never passed on.
     */
    fun sendInternalNumberInformationToServer(contact: Contact, internalNumbers: List<String>,
                                              ignoreNumber: String?, callback: ((Any?, Error?) -> Unit)? = null): Boolean {
        var isSend = false
        val numberList = ContactsManagerSync.getInternalContactSyncDict(contact, ignoreNumber)
        for (number in internalNumbers) {
            val contactDict = ContactsManagerSync.getInternalNumberInfoSyncDict(contact, number, "", true)
            numberList.add(contactDict)
        }
        if (numberList.size > 0) {
            isSend = true
            ContactsManagerRequests.sendSaveInternalContactRequest(numberList, callback)
        }
        return isSend
    }

    /**
     * Deleted contacts are saved and skipped, and contacts without numbers are marked synced.
     * Every number of the remaining contacts, id or not, goes into one request with editNumber
     * false. Returns true when anything was marked or sent.
     */
    fun sendInternalNumbersInformationToServer(contacts: List<Contact>): Boolean {
        var isSaveContact = false
        val numberList = ArrayList<HashMap<String, Any>>()
        for (contact in contacts) {
            if (contact.isDeletedObject) {
                ZangiEngine.getInstance().messageRepository.saveContact(contact)
                continue
            }
            if (contact.contactNumbers.size > 0) {
                for (number in contact.contactNumbers) {
                    val contactDict = ContactsManagerSync.getInternalNumberInfoSyncDict(contact, number.fullNumber!!, number.email ?: "", false)
                    numberList.add(contactDict)
                }
            } else {
                contact.synced=true
                isSaveContact = true
            }
        }
        if (numberList.size > 0) {
            isSaveContact = true
            ContactsManagerRequests.sendSaveInternalContactRequest(numberList, null)
        }
        return isSaveContact
    }


    /**
     * When ContactsManagerChanges.needCheckContactChanged is set, this only runs onContactChanged
     * and returns without syncing. The create and edit paths in ContactsNativeManager clear that
     * flag before calling.
     */
    fun syncContact() {
       if (ContactsManagerChanges.needCheckContactChanged) {
            ContactsManagerChanges.onContactChanged()
            return
        }

        synchronized(this) {
            if (isSyncProcess) {
                return
            }
            isSyncProcess = true
        }
        // The lock is held only while the flag is tested and set, so a call made during the sync
        // returns at once instead of waiting to sync again.
        run {

                    // The return values of both send paths are not used here.
                    if (AppConstants.isFlagX) {
                        ContactsManagerSync.sendAddUpdateDeleteRequests()
                    } else {
                        val contacts = ZangiEngine.getInstance().messageRepository.contactsList
                        ContactsManagerSync.sendInternalNumbersInformationToServer(contacts)
                    }

            // Cleared without the lock; because the field is volatile, the next caller sees the
            // new value.
            isSyncProcess = false
            // The diff request is still sent after the flag is cleared.
            ContactsManagerRequests.sendDiffContactRequest()

        }

    }
}
