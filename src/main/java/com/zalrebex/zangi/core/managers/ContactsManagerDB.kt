/*
 * Builds local Contact records and their ContactNumber links from ContactBean input, and stores
 * them through the message repository of ZangiEngine. addContact makes a new Contact with
 * createContactToDB and saves it. It then passes each bean number through createContactNumber,
 * which reuses a stored number found by full number and email or else builds a new one, links both
 * sides and inserts it. updateContact copies the bean fields onto an existing Contact and pairs
 * bean numbers with stored ones by full number or email. It adds bean numbers with no match, hands
 * leftover stored numbers that are not id numbers to linkContactNumber, and saves the contact as
 * unsynced.
 */
package com.zalrebex.zangi.core.managers

import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactBean
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ContactNumberBean
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.AppUtils

private val TAG = "ContactsManagerDB"

object ContactsManagerDB {

    /**
     * The contact is saved twice: once before any number is linked and again after
     * createContactNumber has linked them all. A non-null identifire replaces the bean's
     * identifier. Example: a bean with two numbers gives one contact save, two number inserts,
     * then the second contact save.
     */
    fun addContact(cnItem: ContactBean, identifire: String? = null): Contact {
        val contact = ContactsManagerDB.createContactToDB(cnItem, null, identifire)
        ZangiEngine.getInstance().messageRepository.saveContact(contact)
        for (item in cnItem.contactNumbers) {
            createContactNumber(item, contact)
        }
        ZangiEngine.getInstance().messageRepository.saveContact(contact)
        return contact
    }

    fun createContactNumber(contactNumberBean: ContactNumberBean, contact: Contact): ContactNumber {

        // The lookup uses fullNumber and email together. Favorite, zangi, isIdNumber, fullNumber,
        // label and email come from the bean only when a new ContactNumber is built. A found
        // number keeps its own values, except that number is replaced and an empty email is filled
        // in.
        var contactNumber: ContactNumber? = ZangiEngine.getInstance().getMessageRepository().getContactNumber(contactNumberBean.fullNumber, contactNumberBean.email)
        if (contactNumber == null) {
            contactNumber = ContactNumber()
            contactNumber.isFavorite = false
            if (contactNumberBean.isInternal) {
                contactNumber.zangi = 1
            } else {
                contactNumber.zangi = 0
            }
            contactNumber.isIdNumber = contactNumberBean.isIdNumber

            contactNumber.fullNumber = contactNumberBean.fullNumber
            contactNumber.label = contactNumberBean.label
            contactNumber.email = contactNumberBean.email
        }
        contactNumber.number = contactNumberBean.number
        if (TextUtils.isEmpty(contactNumber.email)) {
            contactNumber.email = contactNumberBean.email
        }
        // When fullNumber is still null or empty, it is derived from number with the identity zip
        // code. If parsing gives nothing, the raw number is used as is. A null or empty number
        // leaves fullNumber unset.
        if (contactNumber.fullNumber == null || contactNumber.fullNumber == "") {
            if (contactNumber.number != null && contactNumber.number != "") {
                contactNumber.fullNumber = AppUtils.parsePhoneNumberWithoutPlus(contactNumber.number, AppUtils.getIdentityZipCode(), false)
                if (contactNumber.fullNumber == null || contactNumber.fullNumber == "") {
                    contactNumber.fullNumber = contactNumber.number
                }
            }
        }
        contact.addContactNumberObject(contactNumber)
        contactNumber.addContactObject(contact)
        // This runs after linking and overrides the bean values, so a number linked to an internal
        // contact is always stored with zangi 1 and as an id number, even when the bean said
        // otherwise.
        if (contact.isInternal) {
            contactNumber.zangi = 1
            contactNumber.isIdNumber = true
        }
        // The number is inserted whether it was found or newly built. The contact is not saved
        // here, so the caller has to save it.
        ZangiEngine.getInstance().messageRepository.insertContactNumber(contactNumber)
        return contactNumber

    }

    /**
     * With a null contact, a new Contact is made and its identifire comes from the argument, or
     * from the bean when the argument is null. An existing contact keeps its identifire. In both
     * cases the names and internal flag are overwritten, the deleted flag is cleared and
     * modificationDate is set to now. synced is the inverse of sendToSyncWithServer, so a bean
     * that asks for sync yields an unsynced contact. Nothing is saved here.
     */
    fun createContactToDB(contactBean: ContactBean, contact: Contact?, identifire: String? = null): Contact {
        var contact = contact
        if (contact == null) {
            contact = Contact()
            if (identifire != null) {
                contact.identifire = identifire
            } else {
                contact.identifire = contactBean.identifier
            }
        }
        contact.firstName = contactBean.firstName
        contact.lastName = contactBean.lastName
        contact.modificationDate = System.currentTimeMillis()
        contact.synced = !contactBean.sendToSyncWithServer
        contact.isDeletedObject = false
        contact.isInternal = contactBean.isInternal
        return contact
    }

    val contactsForDownloadAvatars: List<Contact>
        get() = ArrayList()

    /**
     * createContactToDB returns dbContact itself here, so contact and dbContact are the same
     * object. isAddContactNumber is set for each bean number and cleared as soon as any stored
     * number matches it.
     */
    fun updateContact(cnContact: ContactBean, dbContact: Contact): Contact {
        Logger.info(TAG, "updateContact START")
        var contactNumberCN: ContactNumberBean
        var contactNumberDB: ContactNumber
        val contact = ContactsManagerDB.createContactToDB(cnContact, dbContact)
        // This copy is taken before any number is added. Each stored number that a bean number
        // matches is removed from it, so what remains are stored numbers no bean number named.
        // Example: stored A and B with bean A and C: A is updated, C is looked up or created and
        // linked, and B is left in the copy.
        val subcontactNumbers = ArrayList<ContactNumber>(contact.contactNumbers)
        var isAddContactNumber = false
        if (cnContact.contactNumbers.size > 0) {
            for (i in cnContact.contactNumbers) {
                contactNumberCN = i
                Logger.info(TAG, "updateContact fullNumber -> " + contactNumberCN.fullNumber)
                isAddContactNumber = true
                for (cn in dbContact.contactNumbers) {
                    contactNumberDB = cn
                    // A match needs equal fullNumber that is neither null nor empty, or equal email
                    // that is neither null nor empty. Either one is enough.
                    if (contactNumberDB.fullNumber == contactNumberCN.fullNumber && contactNumberDB.fullNumber != "" && contactNumberDB.fullNumber != null
                            || contactNumberDB.email == contactNumberCN.email && contactNumberDB.email != "" && contactNumberDB.email != null) {
                        // The match test is repeated on the copy to find the entry to drop. Only
                        // the first matching entry is removed.
                        if (subcontactNumbers.size > 0) {
                            var cN: ContactNumber? = null
                            for (subCN in subcontactNumbers) {
                                if (subCN.fullNumber == contactNumberCN.fullNumber && subCN.fullNumber != "" && subCN.fullNumber != null
                                        || subCN.email == contactNumberCN.email && subCN.email != "" && subCN.email != null) {
                                    cN = subCN
                                    break
                                }
                            }
                            if (cN != null) {
                                subcontactNumbers.remove(cN)
                            }
                        }
                        // If several stored numbers match one bean number, each of them is passed
                        // to updateContactNumber.
                        updateContactNumber(contactNumberDB, contact, cnContact, contactNumberCN)
                        isAddContactNumber = false
                    }
                }

                if (isAddContactNumber) {
                    Logger.info(TAG, "updateContact isAddContactNumber")
                    var cN: ContactNumber? = null
                    // An unmatched bean number is first looked up in the repository by full number
                    // and email. createContactNumber already links and inserts a number it builds,
                    // and the linking and insert below then run again on whichever number was
                    // found or made.
                    cN = ZangiEngine.getInstance().getMessageRepository().getContactNumber(contactNumberCN.fullNumber, contactNumberCN.email)
                    if (cN == null) {
                        cN = createContactNumber(contactNumberCN, contact)
                    }
                    cN.addContactObject(contact)
                    contact.addContactNumberObject(cN)
                    ZangiEngine.getInstance().messageRepository.insertContactNumber(cN)
                    continue
                }
            }
            // the stored numbers are only processed below when the bean had no numbers
            isAddContactNumber = false
        } else {
            // A bean with no numbers sets the flag, so every stored number that is not an id
            // number is passed to linkContactNumber below.
            isAddContactNumber = true
        }
        if (dbContact.contactNumbers.size > 0) {
            if (isAddContactNumber) {
                for (cn in dbContact.contactNumbers) {
                    if (cn.isIdNumber) {
                        continue
                    }
                    Logger.info(TAG, "updateContactWithEmail  deleteContactNumberIfNeeded " + cn.email)
                    ZangiEngine.getInstance().getMessageRepository().linkContactNumber(cn, dbContact)
                }
            }
        }

        // Stored numbers that no bean number matched, other than id numbers, go to
        // linkContactNumber with the contact.
        if (subcontactNumbers.size > 0) {
            for (con in subcontactNumbers) {
                if (con.isIdNumber) {
                    continue
                }
                ZangiEngine.getInstance().getMessageRepository().linkContactNumber(con, contact)
            }
        }
        // This overrides the synced value set by createContactToDB, so an updated contact is
        // always saved as unsynced.
        contact.synced = false
        ZangiEngine.getInstance().messageRepository.saveContact(contact)
        return contact
    }

    /**
     * Sets the stored number's label to mobile. The contact and bean arguments are not read, and
     * nothing is saved here.
     */
    fun updateContactNumber(contactNumber: ContactNumber, contact: Contact, cnContact: ContactBean, item: ContactNumberBean) {
        contactNumber.label = "mobile"
    }
}
