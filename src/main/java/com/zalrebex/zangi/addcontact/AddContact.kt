/*
 * Builds a form for one contact (first and last name, avatar, phone-number rows and email rows)
 * and saves it along one of three paths, chosen by whether ContactsManagerHelper holds a current
 * contact and whether that contact is internal. New contacts go through
 * ContactsNativeManager.createCNContact; internal ones first lose the numbers taken off the form,
 * then are rewritten with editCNContact; any other existing contact only has its trimmed names
 * updated through the contact service. The rows live in numberItems and emailItems, which the two
 * adapters wrap, and row taps come back through onClick. The avatar travels camera or gallery,
 * then crop, then makeAvatar, through onActivityResult, and hashcode marks whether a photo is set.
 * onCreate must build the view, then run configureUi, then clickListeners.
 */
package com.zalrebex.zangi.addcontact

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.ContactsContract
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.ContactsNativeManager
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PhoneNumberInfo
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.runOnMainThread
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.settings.more.settings.NumbersAdapter
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ImageCaptureHelper
import com.soundcloud.android.crop.Crop
import java.io.File
import java.util.ArrayList
import java.util.Locale

/**
 * Screen for creating a new contact or editing the currently selected one.
 */
class AddContact : AppModeNotifierActivity(), ItemClickListener {

    /**
     * contactInfoItem is shared through the companion: configureUi copies its names and avatar and
     * then sets it to null, so it applies to one launch of the screen only.
     */
    companion object {
        private val TAG: String = "AddContact"
        const val CHANGE_ENABLING = "CHANGE_ENABLING"
        var contactInfoItem: ContactInfoItem? = null
    }

    private lateinit var ui: AddContactUI
    private var firstName: String? = null
    private var lastName: String? = null
    /**
     * The avatar handed to createCNContact or editCNContact; null means no photo. It is set from
     * contactInfoItem or a finished crop, and cleared by the delete-photo choice.
     */
    private var bitmap: Bitmap? = null
    private var photoUri: Uri? = null
    private var newPhotoUri: String? = null
    private var mCurrentPhotoPath: String? = null
    private var mNumbersAdapter: NumbersAdapter? = null
    private var mEmailsAdapter: ContactsAdapter? = null
    /**
     * Taken from the ADD_CONTACT_NUMBER extra; configureUi puts it into a new number row.
     */
    private var mNumber: String? = null
    /**
     * From the "Screen_flag" extra; when true, a successful save closes all screens and opens
     * contact info for the saved contact instead of only finishing.
     */
    private var screenContactFlag: Boolean? = null
    /**
     * elapsedRealtime of the last menu tap that was acted on; rejected taps leave it unchanged.
     */
    private var mLastClickTime: Long = 0

    /**
     * The three request codes tell onActivityResult which step returned: gallery pick, crop, or
     * camera capture.
     */
    private val AVATAR_REQUEST_CODE = 101
    private val AVATAR_CROP_REQUEST_CODE = 102
    private val PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA = 1995

    /**
     * The adapter wraps this same list, so saving and validation read the rows here directly.
     */
    private var numberItems = ArrayList<PhoneNumberInfo>()
    private var emailItems = ArrayList<ContactEmail>()
    /**
     * A snapshot of AppConstants.IS_CONTACTS taken when the activity is constructed.
     */
    private var hasEmail = AppConstants.IS_CONTACTS

    /**
     * A non-empty value means an avatar is set; editPhotoClickFunctional offers the delete choice
     * only then. It holds the bitmap's hashCode as a string and is emptied whenever the photo is
     * removed or a decode fails.
     */
    private var hashcode = ""

    /**
     * Lazy, so the labels are fetched only when a label pop-up is first opened.
     */
    private val numberLabels: Array<String> by lazy { ContactsNativeManager.getNumberLabels() }

    private val emailLabels: Array<String> by lazy { ContactsNativeManager.getEmailLabels() }

    /**
     * Fills the form: names and avatar from contactInfoItem if present, the edit title when
     * editing, focus on the first name, and the adapters on first call.
     */
    private fun configureUi(context: Context) {
        val infoItem = contactInfoItem
        if (infoItem != null) {
            firstName = infoItem.firstName
            lastName = infoItem.lastName
            ui.firstName?.setText(firstName)
            ui.lastName?.setText(lastName)
            if (contactInfoItem?.avatar != null) {
                bitmap = contactInfoItem?.avatar// setting avatar

                // Marks the photo as set, so the delete-photo choice is offered for the passed-in
                // avatar.
                hashcode = bitmap?.hashCode()?.toString() ?: ""
                ui.avatar?.setImageBitmap(FileUtils.getCircularBitmap(bitmap, 0))
            }

            supportActionBar!!.title = context.resources.getString(R.string.edit_contact)
            contactInfoItem = null
        }


        // The title also switches to edit for a current contact even when no contactInfoItem was
        // passed.
        if (ContactsManagerHelper.getCurrentContact() != null) {
            supportActionBar!!.title = context.resources.getString(R.string.edit_contact)
        }
        // afterPause is true, so the first-name field takes focus once the 200 ms delay in
        // showKeyPad ends.
        showKeyPad(ui.firstName, true)
        // The adapters are created once and wrap numberItems and emailItems themselves, so rows
        // added to those lists appear after notifyDataSetChanged.
        if (mNumbersAdapter == null) {
            // an edited contact's numbers fill the rows, so that a save keeps them
            ContactsManagerHelper.getCurrentContact()?.contactNumbers?.forEach { numberItems.add(PhoneNumberInfo(it.fullNumber ?: it.number ?: "", it.label ?: "", true)) }
            // a number handed in (the dial pad's typed number) fills a row of its own
            if (!mNumber.isNullOrEmpty()) { addNewPhoneNumber(); numberItems.last().number = mNumber!! }
            mNumbersAdapter = NumbersAdapter(numberItems, this, false)
            ui.numbersRecyclerView?.adapter = mNumbersAdapter
            mEmailsAdapter = ContactsAdapter(emailItems)
            ui.emailsRecyclerView?.adapter = mEmailsAdapter
        }
        // Passes true when there is no current contact or it is internal; only a non-internal
        // current contact gives false.
        ui.changeEnabling(ContactsManagerHelper.getCurrentContact()?.isInternal != false)

    }

    private fun addNewPhoneNumber() {
        // New rows are labelled mobile when AppConstants.IS_CONTACTS is set, internal number
        // otherwise.
        val label = getString(if (AppConstants.IS_CONTACTS) R.string.title_mobile else R.string.title_internal_number)
        val numberInfo = PhoneNumberInfo("", label, false)
        numberItems.add(numberInfo)
        // When configureUi calls this before the adapters exist, the adapter is still null; the
        // row is already in numberItems and shows once the adapter is created over that list.
        mNumbersAdapter?.notifyDataSetChanged()
    }

    /**
     * New email rows are blank with the home label; addNewContact drops rows still blank.
     */
    private fun addNewEmail() {
        val label = getString(R.string.title_home)
        val email = ContactEmail("", label, false)
        emailItems.add(email)
        mEmailsAdapter?.notifyDataSetChanged()
    }

    /**
     * Reads the extras, builds the form, then sets the info text, the delete row and a starting
     * number row from the rows configureUi created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        if (intent != null) {
            screenContactFlag = intent.getBooleanExtra("Screen_flag", false)
            mNumber = intent.getStringExtra("com.zalrebex.elloapp.ADD_CONTACT_NUMBER")
        }
        // The view must exist before configureUi fills its fields, and configureUi creates
        // mNumbersAdapter and mEmailsAdapter, so this order lets clickListeners attach the listeners
        // and isNumbersEmpty read the adapter; reversing the calls would leave the adapters null at
        // those points.
        ui = AddContactUI(this, hasEmail)
        setContentView(ui)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        configureUi(this)
        clickListeners()
        // The info text shows while no number row has any text.
        if (isNumbersEmpty()) {
            ui.infoTextView?.visibility = View.VISIBLE
        } else {
            ui.infoTextView?.visibility = View.GONE
        }

        // Deleting is offered only for an internal current contact.
        if (ContactsManagerHelper.getCurrentContact()?.isInternal == true) {
            ui.deleteContactLayout?.visibility = View.VISIBLE
        } else {
            ui.deleteContactLayout?.visibility = View.GONE
        }

        // Without IS_CONTACTS, a form with no email and no number gets one blank number row to
        // type into.
        if (!AppConstants.IS_CONTACTS && isEmailsEmpty() && isNumbersEmpty()) {
            addNewPhoneNumber()
        }
    }

    private fun clickListeners() {
        ui.addPhoneLayout?.setOnClickListener { addNewPhoneNumber() }
        ui.addEmailLayout?.setOnClickListener { addNewEmail() }
        ui.deleteContactLayout?.setOnClickListener { deleteContact() }
        ui.avatarContainer?.setOnClickListener { editPhotoClickFunctional() }

        mNumbersAdapter?.listener = this
        mEmailsAdapter?.setItemClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_to_contact_menu, menu)
        return true
    }

    /**
     * Acts on a tap only when at least 1000 ms have passed since the last accepted one; with an
     * accepted tap at 5000 ms, a tap at 5600 returns false and one at 6100 is handled (difference
     * 1100). Both confirm and back are held back this way.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return false
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        if (item.itemId == R.id.confirm_contact) {
            saveContact()
        } else if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    /**
     * Runs once the contacts-access check calls back and picks the save path; only new contacts
     * are validated, and a failed check stops the spinner.
     */
    private fun saveContact() {
        askPermissionIfNeeded({ `is` ->
            if (`is`) {
                ui.startAnimating()
                if (ContactsManagerHelper.getCurrentContact()?.isInternal == true) {
                    // the app's own contact: the form's names, numbers and photo (the one shown; none once deleted) go to the app and the back end
                    editInternalContact()
                } else if (ContactsManagerHelper.getCurrentContact() != null) {
                    editExistingContact()
                } else {
                    if (validateNumberAndShowAlertIfNeeded()) {
                        addNewContact()
                    } else {
                        ui.stopAnimating()
                    }
                }
            }
        })
    }

    /**
     * Passes only if at least one row is verified and non-blank and no non-blank row is
     * unverified; blank rows never count. A verified row plus a blank one passes, a verified row
     * plus an unverified "555" fails, and both failures show the same toast.
     */
    private fun validateNumberAndShowAlertIfNeeded(): Boolean {
        if (!(getValideNumbers().size != 0)) {
            Toast.makeText(baseContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
            return false
        }

        for (pni in numberItems) {
            if (!pni.isVerified && pni.number != "") {
                Toast.makeText(baseContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
                return false
            }
        }
        return true
    }

    /**
     * Collects every non-blank number and adds them to the current contact through addIdNumber;
     * with none, it closes screens, finishes and posts CONTACT_CHANGED. Callback results are
     * handled on the main thread.
     */
    private fun editNativeContact() {
        val ids = ArrayList<String>()
        for (pni in numberItems) {
            if (pni.number != "") {
                ids.add(pni.number)
            }
        }

        if (ids.size == 0) {
            runOnMainThread {
                ui.stopAnimating()
                ZangiConversationManager.closeAllScreens()
                finish()
                NotificationCenter.postNotification(NotificationId.CONTACT_CHANGED, Intent())
            }
        } else {
            val cnId = ContactsManagerHelper.getCurrentContact()?.identifire
            ContactsSyncService.addIdNumber(cnId, ids, null) { `is` ->
                runOnMainThread {
                    ui.stopAnimating()
                    if (`is`) {
                        if (screenContactFlag == true) {
                            ZangiConversationManager.closeAllScreens()
                            ContactsManagerHelper.setCurrentContact(ZangiEngine.getInstance().getContactService().getContactByIdentifire(cnId))
                            if (bitmap != null) {
                                ContactsManagerHelper.setAvatar(bitmap)
                            }
                            AbstractZangiActivity.startContactInfoACtivity(this@AddContact, false)
                            finish()
                        } else {
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation, then deletes. Address-book contacts are removed at once and a failure
     * shows a toast; the internal path shows the spinner and ends in afterDelete.
     */
    private fun deleteContact() {
        val builder = AlertDialogHelper.createAlertBuilder(this)
        builder.setTitle(getString(R.string.delete_contact_dialog_title))
        builder.setCancelable(true)
        builder.setPositiveButton(getString(R.string.delete).uppercase(Locale.getDefault())) { dialog, _ ->
            // A contact of the device's address book goes from there; the app's own (internal) one from the app and the back end.
            if (AppConstants.IS_CONTACTS && ContactsManagerHelper.getCurrentContact()?.isInternal != true) {
                // The !! throws if there is no current contact or it has no identifire.
                val phoneId = ContactsManagerHelper.getCurrentContact()?.identifire!!
                if (ContactDeleter.deleteContact(this@AddContact, phoneId)) {
                    ZangiConversationManager.closeAllScreens()
                    finish()
                } else {
                    Toast.makeText(baseContext, "Can not delete contact", 0).show()
                }
            } else {
                ui.startAnimating()
                ContactsNativeManager.deleteCNContactByIdentifire(
                        ContactsManagerHelper.getCurrentContact()?.identifire,
                        ContactsManagerHelper.getCurrentContact()!!.isInternal) { `is` -> afterDelete(`is`) }
            }
        }
        builder.setNegativeButton(getString(R.string.cancel).uppercase(Locale.getDefault())) { _, _ -> }
        val dialog = builder.create()
        dialog.show()
        // Registers the dialog with AlertDialogHelper as the current one.
        AlertDialogHelper.setCurrentDialog(dialog)
    }

    /**
     * The delete callback is handled through runOnMainThread so the UI calls run on the main
     * thread. Success tells the sync service contacts access changed, posts CONTACT_LIST_CHANGED,
     * closes all screens and finishes; failure keeps the screen and shows a toast.
     */
    private fun afterDelete(`is`: Boolean) {
        runOnMainThread {
            ui.stopAnimating()
            if (!`is`) {
                BaseZangiFragment.showCustomToastText(this@AddContact, baseContext.getString(R.string.stripe_something_wrong))
            } else {
                ContactsSyncService.onContactsAccessChanged(true)
                NotificationCenter.postNotification(NotificationId.CONTACT_LIST_CHANGED, Intent())
                ZangiConversationManager.closeAllScreens()
                finish()
            }
        }
    }

    /**
     * The id is the current time in milliseconds as a string; the same string is later passed to
     * getContactByIdentifire to reopen the saved contact. Names are saved as typed, not trimmed.
     */
    private fun addNewContact() {
        val id = System.currentTimeMillis().toString()
        val firstName = ui.firstName!!.text.toString()
        val lastName = ui.lastName!!.text.toString()

        // email rows left blank are not saved
        ContactsNativeManager.createCNContact(id, firstName, lastName, numberItems, emailItems.filterTo(ArrayList()) { !it.email.isNullOrEmpty() }, bitmap, 1
        ) { b ->
            if (b) {
                if (screenContactFlag == true) {
                    ZangiConversationManager.closeAllScreens()
                    ContactsManagerHelper.setCurrentContact(ZangiEngine.getInstance().getContactService().getContactByIdentifire(id))
                    if (bitmap != null) {
                        ContactsManagerHelper.setAvatar(bitmap)
                    }
                    AbstractZangiActivity.startContactInfoACtivity(this@AddContact, false)
                    finish()
                } else {
                    finish()
                }
            }
            // REMOVE_BITMAP_FROM_CACHE is posted for every number row, blank ones included,
            // whether creation succeeded or not.
            for (pni in numberItems) {
                NotificationCenter.postNotification(NotificationId.REMOVE_BITMAP_FROM_CACHE, pni.number)
            }
        }
    }

    /**
     * The callback always gets true, at whatever point checkContactsAccess calls its own callback;
     * the outcome of the check is not passed on.
     */
    private fun askPermissionIfNeeded(callback: (Boolean) -> Unit) {
        ContactsSyncService.checkContactsAccess(true) { callback(true) }
    }

    /**
     * Only the trimmed names are written to the contact; number, email and photo changes on the
     * form are not saved on this path. The screen finishes without waiting for the update.
     */
    private fun editExistingContact() {
        val firstName = ui.firstName!!.text.toString().trim()
        val lastName = ui.lastName!!.text.toString().trim()
        val contact = ContactsManagerHelper.getCurrentContact()
        if (contact != null) {
            contact.userCreateFirstName = firstName
        }
        if (contact != null) {
            contact.userCreateLastName = lastName
        }
        ZangiEngine.getInstance().getContactService().updateContact(contact)
        finish()
    }

    /**
     * Non-blank rows that are verified; used for validation and to decide whether an internal
     * contact keeps any number.
     */
    private fun getValideNumbers(): ArrayList<String> {
        val res = ArrayList<String>()
        for (pni in numberItems) {
            if (pni.isVerified && pni.number != "") {
                res.add(pni.number)
            }
        }
        return res
    }

    /**
     * Always empty when AppConstants.IS_CONTACTS is set.
     */
    private fun getNotValidNumbers(): ArrayList<String> {
        val res = ArrayList<String>()
        if (!AppConstants.IS_CONTACTS) {
            for (pni in numberItems) {
                if (!pni.isVerified && pni.number != "") {
                    res.add(pni.number)
                }
            }
        }
        return res
    }

    /**
     * Returns the id numbers (isIdNumber) of the current contact that no form row still holds,
     * matching either exactly or with a leading "+". A stored "123456" is kept by a row "+123456"
     * and reported once that row is removed. Empty when there is no current contact.
     */
    private fun getDeletedNumbers(): ArrayList<String> {
        val res = ArrayList<String>()
        if (ContactsManagerHelper.getCurrentContact() == null) {
            return res
        }
        val contact = ContactsManagerHelper.getCurrentContact()!!
        for (del in contact.contactNumbers) {
            if (del.isIdNumber) {
                var res1 = true

                for (pni in numberItems) {
                    if (pni.number == del.fullNumber || pni.number == "+" + del.fullNumber) {
                        res1 = false
                        break
                    }
                }
                if (res1) {
                    // The !! throws if a matching number has no fullNumber.
                    res.add(del.fullNumber!!)
                }
            }
        }
        return res
    }

    /**
     * Reports true right away when nothing was removed. If no verified number is left on an
     * internal contact, the whole contact is deleted and success goes to afterDelete, which
     * finishes the screen without calling the callback, so no edit follows; failure reports false.
     * Otherwise the removed numbers are deleted on the back end and its result is passed on.
     */
    private fun sendDeleteNumbersIfNeeded(callback: (Boolean) -> Unit) {
        val delete = getDeletedNumbers()
        if (delete.size == 0) {
            callback(true)
        } else {
            val validNumbers = getValideNumbers()
            if (validNumbers.size == 0 && ContactsManagerHelper.getCurrentContact()?.isInternal == true) {
                ContactsNativeManager.deleteCNContactByIdentifire(ContactsManagerHelper.getCurrentContact()?.identifire, ContactsManagerHelper.getCurrentContact()!!.isInternal) { `is` ->
                    if (!`is`) {
                        callback(false)
                    } else {
                        afterDelete(`is`)
                    }
                }
            } else {
                val cnId = ContactsManagerHelper.getCurrentContact()?.identifire
                ContactsSyncService.deleteIdNumber(cnId, delete) { `is` -> callback(`is`) }
            }
        }
    }

    /**
     * Only RESULT_OK results are handled. A gallery pick and a camera capture both lead to a crop
     * under AVATAR_CROP_REQUEST_CODE, whose result lands in handleCrop.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == AVATAR_REQUEST_CODE) {
            avatarRequestActions(data)
        } else if (requestCode == AVATAR_CROP_REQUEST_CODE) {
            avatarCropRequestAction(data, resultCode)
        } else if (requestCode == PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA) {
            if (ImageCaptureHelper.capturedImagePath != null) {
                val file = File(ImageCaptureHelper.capturedImagePath)
                val uri = Uri.fromFile(file)
                if (resultCode != Activity.RESULT_OK) {
                    if (file.exists()) {
                        hashcode = ""
                        file.delete()
                    }
                    return
                }
                ImageCaptureHelper.cropImage(uri, AVATAR_CROP_REQUEST_CODE, this)
            } else {
                // Without a captured path no photo is set, so the photo marker is cleared.
                hashcode = ""
            }
        }
    }

    /**
     * The picked image's path arrives in the PHOTO_URI extra; a null data throws at !!, and a
     * missing file starts no crop.
     */
    private fun avatarRequestActions(data: Intent?) {
        Logger.debug(TAG, " onActivityResult AVATAR_REQUEST_CODE")
        val mCurrentPhotoPath = data!!.getStringExtra("com.zalrebex.elloapp.PHOTO_URI")
        val image = File(mCurrentPhotoPath)

        if (image.exists()) {
            ImageCaptureHelper.cropImage(Uri.fromFile(image), AVATAR_CROP_REQUEST_CODE, this)
        }
    }

    /**
     * A crop result with no data is ignored.
     */
    private fun avatarCropRequestAction(data: Intent?, resultCode: Int) {
        Logger.debug(TAG, "onActivityResult  AVATAR_CROP_REQUEST_CODE ")
        if (data == null) return

        handleCrop(resultCode, data)
    }

    /**
     * Decodes the cropped file into the avatar and updates the photo marker. If decoding fails the
     * marker is cleared but the shown image stays as it was. The camera's temporary capture is
     * deleted after a crop either way.
     */
    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            newPhotoUri = Crop.getOutput(result).path
            bitmap = makeAvatar(newPhotoUri!!)
            if (bitmap != null) {
                hashcode = bitmap!!.hashCode().toString()
                ui.avatar!!.setImageBitmap(FileUtils.getCircularBitmap(bitmap, 0))
            } else {
                hashcode = ""
            }

            if (ImageCaptureHelper.capturedImagePath != null && File(ImageCaptureHelper.capturedImagePath).exists()) {
                File(ImageCaptureHelper.capturedImagePath).delete()
            }
        }
    }

    /**
     * Decodes the file sampled to about 250x250, reads its EXIF orientation, rotates, then
     * center-crops to exactly 250x250. The orientation is read and parsed before the null check,
     * and parseInt throws NumberFormatException if the string is not a number.
     * OPTIONS_RECYCLE_INPUT lets the rotated bitmap be recycled once the thumbnail is made.
     */
    private fun makeAvatar(path: String): Bitmap? {
        val result = FileUtils.decodeSampledBitmap(path, 250, 250)
        val rotate = Integer.parseInt(ProfileService.readExifOrientation(path))
        result ?: return null
        val thumbImage = ThumbnailUtils.extractThumbnail(ProfileService.rotateBitmap(result, rotate), 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        return thumbImage
    }

    /**
     * Looks up the device contact by _ID and, if found, opens the system editor for it, asking it
     * to finish once saved; this screen finishes whether or not a row was found.
     */
    private fun editInNative(contactId: Long) {
        val cr = MainApplication.getMainContext()?.contentResolver
        val cur = cr?.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=" + contactId, null, null)
        if (cur != null) {
            if (cur.moveToFirst()) {
                val id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID))
                val intent = Intent(Intent.ACTION_EDIT)
                intent.data = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)
                intent.putExtra("finishActivityOnSaveCompleted", true)
                startActivity(intent)
            }
            cur.close()
        }
        finish()
    }

    private fun editInternalContact() {
        // the numbers taken off the form leave the contact and the back end first (with none left, the whole contact goes)
        sendDeleteNumbersIfNeeded { deleted -> if (deleted) saveInternalContact() else finishContactEdit(false) }
    }

    /**
     * Rewrites the internal contact with the form's names, numbers, emails and bitmap; unlike
     * addNewContact, blank email rows are not filtered out. A failure goes to
     * finishContactEdit(false), which shows a toast on the main thread.
     */
    private fun saveInternalContact() {
        val phoneId = ContactsManagerHelper.getCurrentContact()!!.identifire
        val firstName = ui.firstName!!.text.toString()
        val lastName = ui.lastName!!.text.toString()

        ContactsNativeManager.editCNContact(phoneId, firstName, lastName, numberItems, emailItems, bitmap, 1
        ) { b ->
            if (b) {
                if (screenContactFlag == true) {
                    ZangiConversationManager.closeAllScreens()
                    ContactsManagerHelper.setCurrentContact(ZangiEngine.getInstance().getContactService().getContactByIdentifire(phoneId))
                    if (bitmap != null) {
                        ContactsManagerHelper.setAvatar(bitmap)
                    }
                    AbstractZangiActivity.startContactInfoACtivity(this@AddContact, false)
                    finish()
                } else {
                    finish()
                }
            } else {
                finishContactEdit(b)
            }
        }
    }

    /**
     * Stops the spinner on the main thread; failure keeps the screen with a toast. Success
     * notifies the sync service and list listeners and finishes, and with screenContactFlag set it
     * also closes all screens first.
     */
    private fun finishContactEdit(`is`: Boolean) {
        runOnMainThread {
            ui.stopAnimating()
            if (!`is`) {
                BaseZangiFragment.showCustomToastText(this@AddContact, baseContext.getString(R.string.stripe_something_wrong))
            } else {
                ContactsSyncService.onContactsAccessChanged(true)
                NotificationCenter.postNotification(NotificationId.CONTACT_LIST_CHANGED, Intent())
                if (screenContactFlag == true) {
                    ZangiConversationManager.closeAllScreens()
                    finish()
                } else {
                    finish()
                }
            }
        }
    }

    private fun hideKeyPad(view: View?) {
        if (view == null) return
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Called by the adapters through ItemClickListener; shows the keyboard without moving focus.
     */
    override fun openKeyPad(view: View) {
        showKeyPad(view, false)
    }

    /**
     * Asks for the keyboard at once and again after 200 ms; with afterPause, the view also takes
     * focus before the retry, and an EditText gets its caret moved to the end.
     */
    private fun showKeyPad(view: View?, afterPause: Boolean) {
        if (view == null) return
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.postDelayed({
            if (afterPause) {
                view.requestFocus()
            }
            if (view is EditText) {
                view.setSelection(view.text.length)
            }
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }, 200)
        inputMethodManager.showSoftInput(view, 0)
    }

    /**
     * The gallery returns with AVATAR_REQUEST_CODE, which onActivityResult hands to
     * avatarRequestActions.
     */
    private fun chooseAvatar() {
        ZangiEngine.getInstance().screenService.openGalleryActivity(this, GalleryRequests.GalleryDestinationType.SELECT_IMAGE_FOR_PROFILE, AVATAR_REQUEST_CODE, null)
    }

    /**
     * Routes row taps by view id: delete buttons remove the row at that position, label taps open
     * the label pop-up with the matching label list.
     */
    override fun onClick(position: Int, view: View) {
        when (view.id) {
            R.id.email_adapter_delete_button -> mEmailsAdapter?.removeItem(position)
            R.id.email_adapter_tv_label -> showPopUp(view, position, emailLabels, 1)
            R.id.number_adapter_delete_button -> mNumbersAdapter?.removeItem(position)
            R.id.number_adapter_tv_label -> showPopUp(view, position, numberLabels, 0)
        }
    }

    // id: 0 for the numbers list, 1 for the emails list
    @SuppressLint("RestrictedApi")
    private fun showPopUp(v: View, position: Int, labels: Array<String>, id: Int) {
        // Label pop-ups are shown only when AppConstants.IS_CONTACTS is set; otherwise label
        // taps do nothing.
        if (!AppConstants.IS_CONTACTS) {
            return
        }
        // position is the tapped row, while pos is the chosen entry in the pop-up; the chosen text
        // is turned back into a LabelType before the row is updated.
        val popupWindow = android.widget.ListPopupWindow(this)
        val mDropDownAdapter = android.widget.ArrayAdapter<String>(this, R.layout.popaup_item, labels.toMutableList())
        popupWindow.setAdapter(mDropDownAdapter)
        popupWindow.anchorView = v
        popupWindow.width = dipToPxInt(100)
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.setOnItemClickListener { parent, view, pos, l ->
            when (id) {
                0 -> mNumbersAdapter?.updateItemLabel(position, ContactsNativeManager.LabelType.getTypeByLocalizationString(labels.toMutableList()[pos]))
                1 -> mEmailsAdapter?.setLabelType(position, ContactsNativeManager.LabelType.getTypeByLocalizationString(labels.toMutableList()[pos]))
            }
            popupWindow.dismiss()
        }
        popupWindow.show()
    }

    /**
     * Choice indexes are 0 take photo, 1 choose photo, and 2 delete photo, which is present only
     * when hashcode is non-empty.
     */
    private fun editPhotoClickFunctional() {
        val builder = AlertDialogHelper.createAlertBuilder(this)
        builder.setTitle(R.string.profile_photo_alert_titile)

        val userHasPhoto = hashcode.isNotEmpty()
        val items = if (userHasPhoto) {
            arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.delete_photo))
        } else {
            arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_photo))
        }
        builder.setItems(items) { _, item ->
            when (item) {
                // The capture file goes into the temporary directory under the name
                // contactdefimage.
                0 -> openCamera(StoragePaths.getTempDirectoryPath() + "contactdefimage")
                1 -> chooseAvatar()
                // Resets the avatar view to the default image and clears bitmap, so a later save
                // passes no photo.
                2 -> {
                    hashcode = ""
                    ui.avatar?.setImageBitmap(null)
                    ui.avatar?.background = ContextCompat.getDrawable(this, R.drawable.add_contact_background)
                    ui.avatar?.setImageResource(R.drawable.ic_group_avatar_2)
                    bitmap = null
                }
            }
        }

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        val window = dialog.window
        window?.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(dialog)
    }

    /**
     * Capture starts directly when requestPermissions returns true, or from the callback once
     * every requested permission is granted; its result returns with
     * PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA.
     */
    private fun openCamera(fileName: String) {
        if (PermissionHelper.requestPermissions(this, 1011, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissionsToRequest: ArrayList<Pair<String, Boolean>>, isAllGranted: Boolean) {
                        if (isAllGranted) {
                            ImageCaptureHelper(this@AddContact).captureImage(PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA, fileName, "avatar")
                        }
                    }
                })) {
            ImageCaptureHelper(this).captureImage(PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA, fileName, "avatar")
        }
    }

    /**
     * True when there are no rows or every row has a blank email and isZangi() is true; one row
     * with text, or one row whose isZangi() is false, makes it false.
     */
    fun isEmailsEmpty(): Boolean {
        if (emailItems.isEmpty()) {
            return true
        } else {
            for (i in 0 until emailItems.size) {
                if (!emailItems[i].getEmail().isNullOrEmpty() || !emailItems[i].isZangi()) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Reads the rows through the adapter, so it returns true before configureUi has created it;
     * otherwise it is false as soon as one row holds text.
     */
    fun isNumbersEmpty(): Boolean {
        val numbers = mNumbersAdapter?.items
        if (numbers == null || numbers.isEmpty()) {
            return true
        } else {
            for (i in 0 until mNumbersAdapter?.items!!.size) {
                if (!mNumbersAdapter?.items!![i]?.number.isNullOrEmpty()) {
                    return false
                }
            }
        }
        return true
    }

}
