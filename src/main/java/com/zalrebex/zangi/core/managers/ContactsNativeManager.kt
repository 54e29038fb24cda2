/*
 * Creates, edits, deletes and reads contacts, either in the Android contacts provider or in the
 * app's own contact store, depending on AppConstants.isFlagX. With the flag set, create writes a
 * raw contact through one ContentProviderOperation batch, and edit updates the name and photo rows
 * by contact id. Without it, both build a ContactBean, store it with ContactsManagerDB, post
 * CONTACT_LIST_CHANGED and start ContactsManagerSync.syncContact off the main thread. The avatar
 * upload or removal through ContactAvatarManager runs first, and its result arrives on the main
 * thread before the store step. Label helpers convert between localized label text, keys such as
 * mobile and work, and provider type constants.
 */
package com.zalrebex.zangi.core.managers

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.TransactionTooLargeException
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.text.TextUtils
import android.widget.Toast
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactBean
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ContactHelper
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneNumberInfo
import com.zalrebex.zangi.core.utils.runOffMainThread
import com.zalrebex.zangi.core.utils.runOnMainThread
import com.zalrebex.elloapp.R
import java.io.ByteArrayOutputStream
import java.util.TreeSet

private val TAG = "ContactsNativeManager"

object ContactsNativeManager {

    /**
     * Set to the current time by create and edit on the app store path.
     */
    var lastEditedContactsTime: Long = 0

    fun getImageAsByteArray(bitmap: Bitmap): ByteArray {
        val blob = ByteArrayOutputStream()
        // Encodes the bitmap as PNG, which is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob)
        return blob.toByteArray()
    }

    fun editImageCNContact(identifier: String?, image: String?, b: Boolean) {

    }

    /**
     * Maps home, work and other to provider email types. Any other value, including null, gives
     * TYPE_HOME.
     */
    private fun getEmailType(type: String?): Int {
        return when (type) {
            "home" -> ContactsContract.CommonDataKinds.Email.TYPE_HOME
            "work" -> ContactsContract.CommonDataKinds.Email.TYPE_WORK
            "other" -> ContactsContract.CommonDataKinds.Email.TYPE_OTHER
            else -> ContactsContract.CommonDataKinds.Email.TYPE_HOME
        }
    }

    /**
     * Compares localized label text with the app's label strings and returns the matching key.
     * Text that matches none gives mobile. With a null context every branch value is null, so the
     * result is mobile in every case.
     */
    private fun getLabelByLocalization(type: String?, context: Context?): String {
        return when (type) {
            context?.getString(R.string.title_mobile) -> "mobile"
            context?.getString(R.string.title_work) -> "work"
            context?.getString(R.string.title_home) -> "home"
            context?.getString(R.string.title_main) -> "main"
            context?.getString(R.string.title_work_fax) -> "fax_work"
            context?.getString(R.string.title_home_fax) -> "fax_home"
            context?.getString(R.string.title_pager) -> "pager"
            context?.getString(R.string.title_other) -> "other"
            else -> "mobile"
        }
    }

    /**
     * Maps a key to a Phone.TYPE constant, and an unknown key gives TYPE_MOBILE. The keys reaching
     * it come from getLabelByLocalization, which yields eight of them.
     */
    private fun getPhoneType(type: String): Int {

        return when(type) {
            "home" -> ContactsContract.CommonDataKinds.Phone.TYPE_HOME
            "work" -> ContactsContract.CommonDataKinds.Phone.TYPE_WORK
            "mobile" -> ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
            "custom" -> ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
            "fax_work" -> ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
            "fax_home" -> ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
            "pager" -> ContactsContract.CommonDataKinds.Phone.TYPE_PAGER
            "other" -> ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
            "callback" -> ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK
            "car" -> ContactsContract.CommonDataKinds.Phone.TYPE_CAR
            "company_main" -> ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN
            "isdn" -> ContactsContract.CommonDataKinds.Phone.TYPE_ISDN
            "main" -> ContactsContract.CommonDataKinds.Phone.TYPE_MAIN
            "other_fax" -> ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX
            "radio" -> ContactsContract.CommonDataKinds.Phone.TYPE_RADIO
            "telex" -> ContactsContract.CommonDataKinds.Phone.TYPE_TELEX
            "tty_tdd" -> ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD
            "work_mobile" -> ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
            "work_pager" -> ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER
            "assistant" -> ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT
            "mms" -> ContactsContract.CommonDataKinds.Phone.TYPE_MMS
            else -> ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
        }
    }

    /**
     * Builds one batch: the raw contact insert comes first, and the name, phone, email and photo
     * rows take their raw contact id by back reference to that first result. Any failure other
     * than a too-large batch returns false. A null context applies nothing and still returns true.
     */
    fun addContactInToPhone(context: Context?, displayName: String?, numberItems:  ArrayList<PhoneNumberInfo>, mails: ArrayList<ContactEmail>, imageData: ByteArray?, identifier: String?, acoountType: Int): Boolean {
        val op = ArrayList<ContentProviderOperation>()
        // Always 0, because the list is still empty at this point; it is written to SYNC2.
        val callbackId = op.size
        val mCallFromMessage = context?.resources?.getString(R.string.call_from_message)
        val mVideoCall = context?.resources?.getString(R.string.video_call)
        val mCallOut = context?.resources?.getString(R.string.call_out)
        val mMessageNumber = context?.resources?.getString(R.string.message_from_message)
        // SYNC1 gets the first number, or the first email when there are no numbers, and stays
        // empty when both lists are empty. The lookup after the batch searches by this same value.
        var name = ""
        if (numberItems.isNotEmpty()) {
            name = numberItems[0].number
        } else if (mails.isNotEmpty()) {
            name = mails[0].email
        }

        // With a null account type and account name, the raw contact is not tied to any sync
        // account.
        op.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.SYNC1, name)
                .withValue(ContactsContract.RawContacts.SYNC2, callbackId)
                .build())

        op.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                .build())

        // A single number is always stored as TYPE_MOBILE, whatever its type. With two or more
        // numbers, each type goes through getLabelByLocalization and then getPhoneType. Example:
        // one number typed Work is saved as mobile, while two numbers typed Work and Home keep the
        // work and home types.
        if (numberItems.size == 1) {
            op.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numberItems[0].number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build())

        } else if (numberItems.size > 1) {
            for (i in numberItems.indices) {
                op.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numberItems[i].number)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, getPhoneType(getLabelByLocalization(numberItems[i].type, context)))
                        .build())
            }
        }
        // Email labels use the same localized lookup. Work and other keep their types, and keys
        // such as mobile, pager or a fax label end up as TYPE_HOME in getEmailType.
        if (mails.size > 0) {
            for (i in mails.indices) {
                op.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, mails[i].email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, getEmailType(getLabelByLocalization(mails[i].label, context)))
                        .build())
            }
        }

        if (imageData != null) {
            op.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.CommonDataKinds.Photo.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, imageData)
                    .build())
        }

        try {
            val contentResolver: ContentResolver? = context?.contentResolver
            contentResolver?.let {
                contentResolver.applyBatch(ContactsContract.AUTHORITY, op)
            }
        } catch (e: TransactionTooLargeException) {
            // The retry passes null image data, so a second too-large error returns false here
            // instead of recursing again.
            if (imageData == null) {
                return false
            }
            // the batch was too large, so retry without the photo
            return addContactInToPhone(context, displayName, numberItems, mails, null, identifier, acoountType)
        } catch (e: Exception) {
            return false
        }

        // contactNames holds the value written to SYNC1. The query reads phone rows only, so a
        // contact saved with emails only yields no rows and gets no aggregation link.
        var contactNames: Array<String>? = null
        if (numberItems.isNotEmpty()) {
            contactNames = arrayOf(numberItems[0].number)
        } else if (mails.isNotEmpty()) {
            contactNames = arrayOf(mails[0].email)
        }

        /*<----------- find raw_contact_id's by number------------>*/
        val contentProviderURI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val PROJECTION = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.SYNC1)
        val mCursor = context?.contentResolver?.query(contentProviderURI, PROJECTION, "sync1=?", contactNames, null)

        if (mCursor != null) {
            // -1 means no raw contact other than identifier was found.
            var raw_contact_id = -1
            if (mCursor.moveToFirst()) {
                do {
                    val raw_id = mCursor.getInt(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID))
                    // Takes the first row whose raw contact id differs from identifier. With a
                    // null identifier the first row is taken, but no link is written afterwards.
                    if (identifier == null || identifier != raw_id.toString()) {
                        raw_contact_id = raw_id
                        break
                    }
                } while (mCursor.moveToNext())
            }
            mCursor.close()
            // Writes an aggregation exception that pairs the new raw contact with the raw contact
            // whose id is identifier, using acoountType as the exception type.
            if (identifier != null && raw_contact_id != -1) {
                val contentValues = ContentValues()
                contentValues.put(ContactsContract.AggregationExceptions.TYPE, acoountType)
                contentValues.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, raw_contact_id)
                contentValues.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, identifier)
                context.contentResolver?.update(ContactsContract.AggregationExceptions.CONTENT_URI, contentValues, null, null)
            }
        }
        /*<-------------------------->*/

        return true
    }

    /**
     * Passes the removal result straight through to completition.
     */
    fun removeCNContactAvatar(id: String, completition: (Boolean) -> Unit) {
        removeContactAvatarFromServer(id) { success ->
            if (success) {
                completition(true)
            }else {
                completition(false)
            }
        }
    }

    private fun makeContactInternal(contact: Contact) {
        contact.isInternal = true
        contact.isSynced = false
        for (number in contact.contactNumbers) {
            number.idNumber = true
            number.zangi = 1
            ZangiEngine.getInstance().contactStorage.saveContactNumber(number)
        }
        ZangiEngine.getInstance().contactStorage.saveContact(contact)
        return
    }

    /**
     * With isFlagX set, no server call is made and success is reported at once on the calling
     * thread. Otherwise the ContactAvatarManager result is posted to the main thread before
     * completion runs.
     */
    private fun removeContactAvatarFromServer(id: String, completion: (success: Boolean) -> Unit) {
        if (AppConstants.isFlagX) {
            completion(true)
            return
        }

        ContactAvatarManager.removeContactAvatarFromServer(id) { success ->
            runOnMainThread {
                completion(success)
            }
        }
    }

    /**
     * Reports success without a request when isFlagX is set or there is no image, so a missing
     * bitmap never blocks the caller's next step.
     */
    private fun uploadImage(image: Bitmap?, id: String, completion: (success: Boolean) -> Unit) {
        if (AppConstants.isFlagX) {
            completion(true)
            return
        }

        if (image == null) {
            completion(true)
            return
        }

        ContactAvatarManager.sendContactAvatarToServer(id, image) {
            runOnMainThread {
                completion(it)
            }
        }

    }

    /**
     * The store step runs only inside the upload callback, so a failed upload reports false and
     * nothing is created. With isFlagX set, the reported result is whatever addContactInToPhone
     * returns. Otherwise the contact is always stored as internal and marked for sync, and true is
     * reported.
     */
    fun createCNContact(identifire: String, firstName: String?, lastName: String?, numberItems:  ArrayList<PhoneNumberInfo>, emailItems: ArrayList<ContactEmail>, bitmap: Bitmap?, accountType: Int, completition: (Boolean) -> Unit) {
        uploadImage(bitmap, identifire) { success ->
            if (!success) {
                completition(false)
                return@uploadImage
            }

            var isSave =  true
            if (AppConstants.isFlagX) {
                // First and last name are joined by one space, and null parts become empty. A
                // missing last name therefore leaves a trailing space.
                val displayName = StringBuilder()
                displayName.append(firstName ?: "")
                displayName.append(" ")
                displayName.append(lastName ?: "")
                isSave = addContactInToPhone(MainApplication.context, displayName.toString(), numberItems, emailItems, bitmap?.let { getImageAsByteArray(it) }, identifire, accountType)

            } else {
                lastEditedContactsTime = System.currentTimeMillis()
                val contactBean = ContactBean()
                contactBean.firstName = firstName ?: ""
                contactBean.lastName = lastName ?: ""

                contactBean.isInternal = true
                contactBean.sendToSyncWithServer = true

                // An empty identifire leaves the bean's own identifier in place.
                if (identifire != "") {
                    contactBean.identifier = identifire
                }

                contactBean.configureNumbers(numberItems)
                ContactsManagerDB.addContact(contactBean)
                NotificationCenter.postNotification(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, Intent())
                // needCheckContactChanged is cleared first, so syncContact runs its send step
                // instead of handing off to ContactsManagerChanges.
                runOffMainThread {
                    ContactsManagerChanges.needCheckContactChanged = false
                    ContactsManagerSync.syncContact()
                }
            }
            completition(isSave)
        }
    }

    /**
     * Without isAccountOpt nothing is touched and completion gets true. With it, the stored
     * contact is marked deleted and saved, then looked up again by identifier. If that second
     * lookup has no identifire, completion gets false, but the deleted mark has already been
     * saved.
     */
    fun deleteCNContactByIdentifire(identifire: String?, isAccountOpt: Boolean, removeAccount: Boolean = false, completion: ((success: Boolean) -> Unit)?) {
        if (identifire == null) {
            completion?.invoke(false)
            return
        }

        val c: ((success: Boolean) -> Unit) = { success ->
            if (!success) completion?.invoke(false) else completion?.invoke(true)
        }

        if (isAccountOpt) {
            val deletedContact = ZangiEngine.getInstance().contactStorage.findContact(identifire)
            val contactNumbers = deletedContact?.contactNumbers
            deletedContact?.setDeletedObject(true)
            ZangiEngine.getInstance().contactStorage.saveContact(deletedContact)

            val contact = ZangiEngine.getInstance().contactStorage.findContactByIdentifier(identifire)
            if (contact?.identifire == null) {
                completion?.invoke(false)
                return
            }

            // A number keeps its id flag only while at least one of its linked contacts is
            // internal.
            contactNumbers?.forEach { number ->
                val isCount = number.getContacts().any {
                    it.isInternal
                }
                if (!isCount) {
                    number.idNumber = false
                    ZangiEngine.getInstance().contactStorage.saveContactNumber(number)
                }
            }

            // The hash is computed after the id flags were cleared, so numbers that just lost the
            // flag are now counted in it. The server gets one entry holding identifier and
            // hashKey, and its result reaches completion through c.
            val hashKey = ContactsManagerSync.getInternalContactHash(contact)
            val identifier = contact.identifire
            val dict = HashMap<String, String>()
            dict["identifier"] = identifier
            dict["hashKey"] = hashKey
            val array = ArrayList<Map<String, String>>()
            array.add(dict)

            ContactsManagerRequests.deleteContactFromServer(array, removeAccount, c)
            return
        }
        c(true)
    }

    /**
     * The avatar step runs first: a null bitmap removes the server avatar and any other bitmap is
     * uploaded. c then runs with that step's result. A failed avatar step does not stop the edit:
     * the provider update or the store step still runs, but the reported result stays false.
     */
    fun editCNContact(identifire: String?, firstName: String?, lastName: String?, numberItems: ArrayList<PhoneNumberInfo>, emailItems: ArrayList<ContactEmail>, bitmap: Bitmap?, accountType: Int, completition: (Boolean) -> Unit) {
        if (identifire == null) {
            completition(false)
            return
        }

        val c: ((success: Boolean) -> Unit) = { success ->
            var isSave = success
            if (AppConstants.isFlagX) {
                try {
                    val op: ArrayList<ContentProviderOperation> = ArrayList()
                    // Rows are chosen by aggregate contact id and mime type, so the matching rows
                    // of every raw contact under that contact id are updated.
                    val where = ContactsContract.Data.CONTACT_ID + "=? AND " +
                            ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=?"
                    val builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    builder.withSelection(where, arrayOf(identifire, StructuredName.CONTENT_ITEM_TYPE))//Update the Structured Name
                    builder.withValue(StructuredName.GIVEN_NAME, firstName)//Update the name
                    builder.withValue(StructuredName.FAMILY_NAME, lastName)
                    op.add(builder.build())

                    // A failure while building the photo update is printed, and the name update
                    // still goes ahead.
                    try {
                        val picBuilder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        picBuilder.withSelection(where, arrayOf(identifire, Photo.CONTENT_ITEM_TYPE))
                        // With a null bitmap, the photo column of the matched rows is set to null.
                        picBuilder.withValue(Photo.PHOTO, bitmap?.let { getImageAsByteArray(it) })
                        op.add(picBuilder.build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        MainApplication.context.contentResolver.applyBatch(ContactsContract.AUTHORITY, op)
                        // Shown only after the batch succeeds; a failed batch sets the result to
                        // false instead.
                        Toast.makeText(MainApplication.context, "Contact is successfully Edit", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        isSave = false
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                lastEditedContactsTime = System.currentTimeMillis()
                val contactBean = ContactBean()
                contactBean.firstName = firstName ?: ""
                contactBean.lastName = lastName ?: ""

                if (!AppConstants.isFlagX) {
                    contactBean.isInternal = true
                    contactBean.sendToSyncWithServer = true
                }
                if (identifire != "") {
                    contactBean.identifier = identifire
                }
                contactBean.configureNumbers(numberItems)

                // The edit is stored through ContactsManagerDB.addContact, the same call used for
                // a new contact. The stored contact's identifire is then passed to AvatarManager.
                val contact = ContactsManagerDB.addContact(contactBean)
                AvatarManager.removeContactAvatarForRecalculate(contact.identifire)

                NotificationCenter.postNotification(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, Intent())
                runOffMainThread {
                    ContactsManagerChanges.needCheckContactChanged = false
                    ContactsManagerSync.syncContact()
                }
            }
            completition(isSave)
        }

        if (bitmap == null) {
            removeContactAvatarFromServer(identifire, c)
        }else {
            uploadImage(bitmap, identifire, c)
        }
    }

    /**
     * Returns an empty set when there is no native access. Versions and numbers are read first
     * into lookups keyed by contact id. Each provider contact row then becomes a Contact whose
     * identifire is its _ID. Only contacts that have an entry in the numbers lookup are added.
     * Being a TreeSet, the result's order and duplicate removal follow Contact's own ordering, not
     * the sort order of the query.
     */
    fun getAllContactsFromCNStore(): Set<Contact> {
        val contacts = TreeSet<Contact>()
        var cursor: Cursor? = null
        if (!ContactsSyncService.ContactLookup.hasNativeAccess()) return contacts
        // The last-updated timestamp column is queried only from API 18, so on older devices
        // modificationDate stays 0.
        val columns = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI) else arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)
        val selection = ContactsContract.Contacts._ID + "<>0"
        try {
            val context = MainApplication.context
            val contentResolver = context.contentResolver
            val versions = ContactHelper.readDataVersions(contentResolver)
            val numbers = ContactHelper.readContactNumbers(contentResolver)
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                    columns, selection, null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC")
            // A null cursor gives a new empty set.
            if (cursor == null) {
                return TreeSet()
            }
            if (cursor.moveToFirst()) {
                do {
                    val contact = Contact()
                    val id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) ?: ""
                    val photoThumb = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))
                    var modDate = 0L
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        modDate = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP))
                    }
                    contact.identifire = id.toString()
                    contact.modificationDate = modDate
                    if (!TextUtils.isEmpty(name)) {
                        // A name with exactly one space is split into first and last name. Any
                        // other result keeps the whole name as the first name with an empty last
                        // name. Example: Ann Lee gives Ann and Lee, while Ann B Lee stays whole as
                        // the first name.
                        val splittedNames = name.split(" ").toTypedArray()
                        if (splittedNames.size == 2) {
                            contact.firstName = splittedNames[0]
                            contact.lastName = splittedNames[1]
                        } else {
                            contact.firstName = name
                            contact.lastName = ""
                        }
                    }
                    contact.status = 0
                    if (photoThumb != null) {
                        contact.imageUri = Uri.parse(photoThumb)
                    }
                    // Versions and numbers are looked up by the string form of _ID.
                    val version = versions[contact.identifire]
                    if (version != null) contact.version = version
                    val conacts: List<ContactNumber>? = numbers[contact.identifire]
                    if (conacts != null) {
                        contact.addContactNumbers(conacts)
                        contacts.add(contact)
                    }
                } while (cursor.moveToNext())
            }
        } catch (ex: Exception) {
            Logger.errorWithThrowable(TAG, ex.message, ex)
            // Any error drops the contacts gathered so far, so a failure part way through returns
            // an empty set rather than a partial one.
            contacts.clear()
        } finally {
            cursor?.close()
        }
        return contacts
    }

    fun getDummyValues(): Array<String> {
        return arrayOf("11", "11")
    }

    /**
     * Returns the eight localized phone labels in a fixed order: mobile, work, home, main, work
     * fax, home fax, pager, other.
     */
    fun getNumberLabels(): Array<String> {
        var numbers = arrayOf<String>()
        numbers = numbers.plus(LabelType.getLocalizationStringByType(LabelType.MOBILE))
        numbers = numbers.plus(LabelType.getLocalizationStringByType(LabelType.WORK))
        numbers = numbers.plus(LabelType.getLocalizationStringByType(LabelType.HOME))
        numbers = numbers.plus(LabelType.getLocalizationStringByType(LabelType.MAIN))
        numbers = numbers.plus(LabelType.getLocalizationStringByType(LabelType.WORK_FAX))
        numbers = numbers.plus(LabelType.getLocalizationStringByType(LabelType.HOME_FAX))
        numbers = numbers.plus(LabelType.getLocalizationStringByType(LabelType.PAGER))
        numbers = numbers.plus(LabelType.getLocalizationStringByType(LabelType.OTHER))
        return numbers
    }

    /**
     * Three localized email labels, home, work and other, which are the keys getEmailType maps to
     * distinct types.
     */
    fun getEmailLabels(): Array<String> {
        var emails = arrayOf<String>()
        emails += LabelType.getLocalizationStringByType(LabelType.HOME)
        emails += LabelType.getLocalizationStringByType(LabelType.WORK)
        emails += LabelType.getLocalizationStringByType(LabelType.OTHER)
        return emails
    }

    /**
     * Returns null for a null context and the mobile text for a null type. Without isFlagX, every
     * non-null type shows the internal number title. With it, the eight known keys map to their
     * localized text and anything else to the mobile text.
     */
    fun getLocalizationStringByLabel(type: String?, context: Context?): String? {
        if (context == null) return null

        if (type == null) {
            return context.getString(R.string.title_mobile)
        }

        if (!AppConstants.isFlagX) return context.getString(R.string.title_internal_number)

        when (type) {
            "mobile" -> return context.getString(R.string.title_mobile)
            "home" -> return context.getString(R.string.title_home)
            "main" -> return context.getString(R.string.title_main)
            "work" -> return context.getString(R.string.title_work)
            "other" -> return context.getString(R.string.title_other)
            "pager" -> return context.getString(R.string.title_pager)
            "fax_home" -> return context.getString(R.string.title_home_fax)
            "fax_work" -> return context.getString(R.string.title_work_fax)
        }

        return context.getString(R.string.title_mobile)
    }

    /**
     * type is a plain constructor parameter, not a property, so an instance does not hold its key
     * string.
     */
    enum class LabelType constructor(type: String) {
        MOBILE("mobile"),
        WORK("work"),
        HOME("home"),
        MAIN("main"),
        WORK_FAX("fax_work"),
        HOME_FAX("fax_home"),
        PAGER("pager"),
        OTHER("other");

        companion object {
            fun getLocalizationStringByType(type: LabelType): String {
                return when (type) {
                    // Each lookup asserts MainApplication.context is non-null.
                    MOBILE -> MainApplication.context!!.getString(R.string.title_mobile)
                    WORK -> MainApplication.context!!.getString(R.string.title_work)
                    HOME -> MainApplication.context!!.getString(R.string.title_home)
                    MAIN -> MainApplication.context!!.getString(R.string.title_main)
                    WORK_FAX -> MainApplication.context!!.getString(R.string.title_work_fax)
                    HOME_FAX -> MainApplication.context!!.getString(R.string.title_home_fax)
                    PAGER -> MainApplication.context!!.getString(R.string.title_pager)
                    OTHER -> MainApplication.context!!.getString(R.string.title_other)
                }
            }

            /**
             * The reverse of getLocalizationStringByType: text is matched against the current
             * localized strings, and text that matches none gives MOBILE.
             */
            fun getTypeByLocalizationString(locType: String): LabelType {
                when (locType) {
                    MainApplication.context!!.getString(R.string.title_mobile) -> {
                        return MOBILE
                    }
                    MainApplication.context!!.getString(R.string.title_work) -> {
                        return WORK
                    }
                    MainApplication.context!!.getString(R.string.title_home) -> {
                        return HOME
                    }
                    MainApplication.context!!.getString(R.string.title_main) -> {
                        return MAIN
                    }
                    MainApplication.context!!.getString(R.string.title_work_fax) -> {
                        return WORK_FAX
                    }
                    MainApplication.context!!.getString(R.string.title_home_fax) -> {
                        return HOME_FAX
                    }
                    MainApplication.context!!.getString(R.string.title_pager) -> {
                        return PAGER
                    }
                    MainApplication.context!!.getString(R.string.title_other) -> {
                        return OTHER
                    }
                    else -> {
                        return MOBILE
                    }
                }
            }
        }
    }


    fun getPhoneLabel(label: String?, status: String?): String {
        return "mobile"
    }

    fun getPhoneLocalizedLabel(label: String?, status: String?): String {
        return "mobile"
    }

    fun getEmailLocalizedLabel(label: String?, status: String?): String {
        return "mobile"
    }
}
