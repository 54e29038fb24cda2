/*
 * Shows and edits the signed-in user's own name and avatar. onCreateView builds one of two
 * layouts, chosen by the "is_from_registration" argument: a full account-settings screen, or a
 * compact AddProfileUi step used during sign-up. A photo goes through this path: options dialog,
 * then permission, then camera or gallery, then onActivityResult, then startCrop, then the crop
 * result handed to the profile service. A PROFILE_PICTURE_INTENT broadcast then updates the avatar
 * and may save. The fields myProfile, profileImageHash, isPhotoChanged and isImageSelected are
 * shared by the dialog, the receivers, saveProfile and toggleEditMode, and together they decide
 * what is sent to the profile service. Receivers are registered in onCreateView and unregistered
 * in onDestroy.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import com.zalrebex.zangi.core.endtoend.services.CryptManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Pair
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.sync.ContactNumberValidator
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.actions.ActivityNavigation
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.interfaces.ProgressCallback
import com.zalrebex.zangi.managers.AccountManager
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ChangePasswordFragment
import com.zalrebex.zangi.screens.ProfileImageActivity
import com.zalrebex.zangi.screens.register.LoginActivity
import com.zalrebex.zangi.screens.register.LoginViaNikeNameActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests
import com.zalrebex.zangi.screens.ui.AddProfileUi
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.DataStorageDialog
import com.zalrebex.zangi.utils.MessageShareHelper
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import com.facebook.FacebookException
import com.facebook.Request
import com.facebook.Response
import com.facebook.Session
import com.facebook.SessionState
import com.facebook.model.GraphUser
import com.facebook.widget.LoginButton
import com.soundcloud.android.crop.Crop
import java.io.File
import java.util.ArrayList
import java.util.Arrays

/**
 * Several lateinit views are assigned in only one of the two modes, so every access to them is
 * guarded by isFromRegistration.
 */
class ScreenMyAccount : BaseZangiFragment() {
    /**
     * Request codes used for this fragment's own activity results. requestCodeCamera is the code
     * launchGalleryPicker passes, requestCodeCapture is the code the camera intent uses, and
     * requestCodeProfileImage is the code for the full-screen avatar viewer.
     */
    private val requestCodeCamera = 1945
    private val requestCodeCapture = 1954
    private val requestCodeProfileImage = 2017

    /**
     * Set only in settings mode. It stays null in registration mode, so it is always accessed with
     * ?. and setEditMode shows it only outside edit mode.
     */
    private var account_container: View? = null

    private lateinit var editFirstName: EditText
    private lateinit var editLastName: EditText

    private var fbButton: LoginButton? = null
    private var shareLayout: LinearLayout? = null
    /**
     * Largest soft-keyboard height, in pixels, measured by the registration layout listener.
     * onDestroy saves it to preferences, and it stays 0 if no keyboard was ever seen.
     */
    private var keyboardHeight: Int = 0
    private lateinit var continueBtn: TextView
    /**
     * Time of the last accepted share click, from SystemClock.elapsedRealtime. Any click within
     * 2000 ms of it is ignored.
     */
    private var lastClickTime: Long = 0
    /**
     * Server image hash of the current avatar, where an empty string means no photo. It decides
     * whether the photo dialog offers a delete option, which label editPhoto shows, and what is
     * written into myProfile.img on save.
     */
    private var profileImageHash = ""
    private lateinit var accountFirstName: TextView
    private lateinit var avatarIcon: ImageView
    private var accountTextView: TextView? = null
    private var changeEmailTitle: TextView? = null
    private var tvMail: TextView? = null
    private var myProfile: Profile? = null
    /**
     * Absolute path of the file the camera app is asked to write. It is set by startCameraCapture
     * and read back when the requestCodeCapture result arrives.
     */
    private var mCurrentPhotoPath: String? = null
    private var photoUri: Uri? = null
    private var menuItem: MenuItem? = null
    private var shareTextView: TextView? = null
    /**
     * Identity display name of the signed-in user, used as the profile key for avatar lookups and
     * as the expected owner in picture broadcasts. profileUpdateReceiver re-reads it on each
     * broadcast.
     */
    private var userNumber: String
    private lateinit var editPhoto: TextView
    private var isEditMode: Boolean = false

    /**
     * True once the avatar was deleted or replaced since the last save or since edit mode was
     * entered. It makes saveProfile and toggleEditMode take the photo branch instead of the
     * name-only branch, and both clear it afterwards.
     */
    private var isPhotoChanged: Boolean = false

    private var addProfileUi: AddProfileUi? = null
    /**
     * Spinner overlay for settings mode only. Registration mode uses progressBar instead, and
     * touching the one that was never assigned would throw UninitializedPropertyAccessException.
     */
    private lateinit var loadingProgres: RelativeLayout
    private lateinit var editInfoContainer: View
    private lateinit var progressBar: ProgressBar
    /**
     * Set when the user starts choosing a photo. When true, the next new-picture broadcast calls
     * saveProfile, so a freshly cropped avatar is stored without pressing Done.
     */
    var isImageSelected: Boolean = false
    /**
     * Read once from the fragment arguments in onCreateView. Every mode-dependent branch reads it
     * afterwards.
     */
    var isFromRegistration: Boolean = false
        private set

    private lateinit var passcode_title: TextView
    private lateinit var passcode_desc: TextView

    /**
     * Facebook session callback, wired to the login button in settings mode only. On OPENED it
     * requests the user's Graph profile, copies the name into the header and edit fields, and
     * stores it through setDisplayName. It then closes the session and clears the token, so no
     * Facebook login stays active.
     */
    @SuppressLint("SetTextI18n")
    private val callBackFb = Session.StatusCallback { session, state, exception ->
        if (session == null) {
            return@StatusCallback
        }

        if (state != null) when ((state)) {
            SessionState.CLOSED_LOGIN_FAILED -> try {
                isProfileLoaded
            } catch (e: Exception) {
                Logger.error(TAG, "CLOSED_LOGIN_FAILED " + e.toString())
            }
            SessionState.OPENED -> {
                Request.newMeRequest(session, object : Request.GraphUserCallback {

                    override fun onCompleted(user: GraphUser?, response: Response?) {
                        var firstName = ""
                        var lastName = ""
                        user?.also {
                            val jid = it.id
                            val name = it.name
                            it.middleName
                            // The name is split on single spaces, and dropLastWhile removes
                            // trailing empty pieces. For example, "Ann Marie Lee" gives first name
                            // "Ann" and last name "Marie", and the third token is dropped. "Ann "
                            // gives only ["Ann"], so the last name becomes "".
                            val attrs: Array<String?>? = name.split(" ".toRegex()).dropLastWhile { part -> part.isEmpty() }.toTypedArray()
                            firstName = if (attrs?.isNotEmpty() == true) attrs[0]!! else ""
                            lastName = if ((attrs?.size?.let { ar -> ar > 1 })!!) attrs[1]!! else ""
                            accountFirstName.text = "$firstName $lastName"
                            editFirstName.setText(firstName)
                            editLastName.setText(lastName)
                            // The Graph user id is passed as the key next to the parsed first and
                            // last name.
                            zangiProfileService.setDisplayName(jid, firstName, lastName)
                        }
                        // When there is no active session, a fresh one is made active and
                        // immediately closed and cleared, so the token cache is emptied in both
                        // cases.
                        val activeSession = Session.getActiveSession()
                        if (activeSession != null) {
                            if (!activeSession.isClosed) {
                                activeSession.closeAndClearTokenInformation()
                            }
                        } else {
                            val session = Session(context)
                            Session.setActiveSession(session)
                            session.closeAndClearTokenInformation()
                        }

                    }
                }).executeAsync()
            }
            else -> {
            }
        }
    }
    private var profileUpdateReceiver: BroadcastReceiver? = null
    private var profileLoadReceiver: BroadcastReceiver? = null



    /**
     * Used only on the registration layout, where it watches both name fields. With an existing
     * identity the continue button is simply enabled. Otherwise the button label switches to the
     * continue text as soon as either field has text, and it is not switched back when both fields
     * are emptied again.
     */
    private val nameWatcher: TextWatcher = object : TextWatcher {

        override fun afterTextChanged(editable: Editable) {
            val first_name = editFirstName.text.toString()
            val last_name = editLastName.text.toString()
            if (UserAccount.hasIdentity()) {
                continueBtn.isEnabled = true
            } else {
                if (first_name.isNotEmpty() || last_name.isNotEmpty()) {
                    context?.also {
                        continueBtn.text = it.resources.getString(R.string.continue_txt)
                    }
                }
            }
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }


        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        }
    }


    /**
     * Lets the keyboard Done action on either name field act like a tap on the continue button.
     * Other actions return false, so the default handling runs.
     */
    private val editorActionListener = TextView.OnEditorActionListener { textView, actionId, event ->
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return@OnEditorActionListener false
        }
        continueBtn.callOnClick()
        true
    }

    private val recentCallsClickListener = View.OnClickListener {
        openWebAccount()
    }
    private val editPhotoClickListener: (View) -> Unit = { v ->
        showPhotoOptionsDialog()
    }
    /**
     * Starts true. It is set to false when the user picks "delete history" on sign-out.
     */
    private var isProfileLoaded: Boolean = true

    /**
     * Assigned only in settings mode.
     */
    lateinit var layoutVerifayPhoneNumber: RelativeLayout
    lateinit var tvVerifyPhoneIcon: TextView

    /**
     * Runs at construction, before any view exists. It loads the stored current profile so
     * profileImageHash and userNumber are ready when onCreateView builds the avatar and the
     * dialog. A missing profile leaves the hash empty.
     */
    init {
        myProfile = zangiProfileService.getCurrentProfile()
        if (myProfile != null) {
            profileImageHash = myProfile?.img ?: ""
        }
        userNumber = AppUtils.getIdentityDisplayNameOrDefault("")


        setScreenTag(TAG)
        this.setCurrentScreen(BaseZangiFragment.ScreenType.BALANCE_FRAGMENT)
    }

    /**
     * Entry point for every picked or captured image. An unsupported file type shows a toast and
     * hides the spinner the caller had already shown. Otherwise a square crop is written to
     * getCropFile(), and the result comes back through onActivityResult into handleCropResult.
     */
    private fun startCrop(source: Uri) {
        if (!FileUtils.isSupportedImagePath(source.path)) {
            showSimpleToast(context?.getString(R.string.not_supported_image_type))
            if (!isFromRegistration) {
                loadingProgres.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
            }
            return
        }
        val crop = Crop.of(source, Uri.fromFile(getCropFile()))
        crop.asSquare()
        startActivityForResult(crop.getIntent(requireContext()), Crop.REQUEST_CROP)
    }

    /**
     * Removes the "cropped" file in the temp copy directory, which is the same path getCropFile
     * hands to the cropper. Nothing happens if the directory or the file is absent.
     */
    private fun deleteCroppedFile() {
        val f = File(StoragePaths.FileStorageHelper.getTempDirCopy())
        if (f.exists()) {

            val croppedFile = File(f.path + "/cropped")
            if (croppedFile.exists()) {
                croppedFile.delete()
            }
        }
    }


    /**
     * Writes the capture to <temp copy dir>/<my jid>/avatar.png, creating the directory first. On
     * SDK 23 and below a plain file Uri is passed; newer versions get a FileProvider content Uri
     * for the app's provider authority. If no camera app can resolve the intent, only an error is
     * logged and no result arrives.
     */
    private fun startCameraCapture(requestCode: Int) {
        if (!FileUtils.isExternalStorageReady()) return

        val intent = Intent("android.media.action.IMAGE_CAPTURE")
        val path = ZangiEngine.getInstance().zangiProfileService.getMyJid()
        val profileDirectory = File(StoragePaths.FileStorageHelper.getTempDirCopy(), path)
        if (!profileDirectory.exists()) {
            profileDirectory.mkdirs()
        }
        val filePath = profileDirectory.path + "/avatar.png"
        val dir = File(filePath)
        mCurrentPhotoPath = dir.absolutePath
        val uri: Uri
        if (Build.VERSION.SDK_INT <= 23) {
            uri = Uri.fromFile(dir)
        } else {
            uri = FileProvider.getUriForFile(activity!!, "com.zalrebex.elloapp.provider",
                    dir)
        }

        // "output" is where the camera app writes the photo. The size-limit and "return-data"
        // extras are passed as they are.
        intent.putExtra("output", uri)
        intent.putExtra("android.intent.extra.sizeLimit", 3568813L)
        intent.putExtra("return-data", true)

        if (context != null && intent.resolveActivity(context!!.packageManager) != null) {

            startActivityForResult(intent, requestCode)
            return
        }
        Logger.error(TAG, "Activity with action android.media.action.IMAGE_CAPTURE not found")
    }

    /**
     * Offers three items when a photo exists (profileImageHash not empty) and two otherwise. The
     * "which" index therefore reaches 2 (delete) only when there is a photo to delete.
     */
    private fun showPhotoOptionsDialog() {
        val builder = AlertDialogHelper.createAlertBuilder(activity)
        val items: Array<CharSequence?>?
        builder.setTitle(R.string.profile_photo_alert_titile)
        if (!profileImageHash.isEmpty()) {
            items = arrayOfNulls(3)
            items[0] = getString(R.string.take_photo)
            items[1] = getString(R.string.choose_photo)
            items[2] = getString(R.string.delete_photo)
        } else {
            items = arrayOfNulls(2)
            items[0] = getString(R.string.take_photo)
            items[1] = getString(R.string.choose_photo)
        }
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> requestCameraPermission()
                1 -> requestGalleryPermission()
                // Delete changes only local state and the avatar view. It is persisted later, when
                // edit mode is left and the isPhotoChanged branch runs.
                2 -> {
                    isPhotoChanged = true
                    profileImageHash = ""
                    avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                    editPhoto.setText(R.string.string_add)
                }
            }
        }
        val alert = builder.create()
        alert.setCanceledOnTouchOutside(true)
        // The dialog is shown, sized and registered as the current dialog only while the host
        // activity is alive. The cancel listener is attached in the same case.
        if (activity != null && !activity!!.isFinishing) {
            alert.show()
            alert.window?.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            AlertDialogHelper.setCurrentDialog(alert)
            val cancelListener = DialogInterface.OnCancelListener {
                // Backing out of the dialog withdraws the pending photo choice, so a later
                // broadcast will not auto-save.
                isImageSelected = false
            }
            alert.setOnCancelListener(cancelListener)
        }
    }

    /**
     * Saves the name fields and the current image hash into myProfile, creating the profile from
     * userNumber if needed. It is called from onActivityResult after a delete and from
     * profileUpdateReceiver after a new picture. Nothing is persisted when neither the names nor
     * the photo changed.
     */
    private fun saveProfile() {
        hideKeyboard2(editFirstName)
        val firstName = editFirstName.text.toString()
        val lastName = editLastName.text.toString()
        var phoneZangiChantgeFlag = false
        if (myProfile == null) {
            myProfile = Profile(userNumber)
        }

        // Null names are turned into "" first, so a stored null compared with an empty field does
        // not count as a change. For example, stored "Ann"/null with fields "Ann"/"" leaves
        // phoneZangiChantgeFlag false.
        if (myProfile?.firstName == null) {
            myProfile?.firstName = ""
        }
        if (myProfile?.lastName == null) {
            myProfile?.lastName = ""
        }
        if (myProfile?.firstName != firstName || myProfile?.lastName != lastName) {
            myProfile?.firstName = firstName
            myProfile?.lastName = lastName
            phoneZangiChantgeFlag = true
        }

        myProfile?.img = profileImageHash
        updateNameFields(myProfile)
        // There are three outcomes. A name-only change sets state 4, stores the profile and calls
        // updateRecord. A photo change with a non-empty img sets state 3, deletes the stored
        // record and sends a full "image" update. A photo change with an empty img sets state 6
        // and sends an "avatar" contact update. Both photo outcomes then store the profile again
        // and clear isPhotoChanged.
        if (!isPhotoChanged && phoneZangiChantgeFlag) {
            myProfile?.state = 4
            zangiProfileService.storeProfile(myProfile)
            zangiProfileService.updateRecord(myProfile?.firstName, myProfile?.lastName, myProfile?.img, false)
        } else if (isPhotoChanged) {
            if (!myProfile?.img.isNullOrEmpty()) {
                myProfile?.state = 3
                zangiProfileService.deleteProfile(myProfile?.key)
                ZangiEngine.getInstance().zangiProfileService.updateProfileFull(myProfile, ZangiEngine.getInstance().zangiProfileService.getMyNumber(), userNumber, "image")

            } else {
                myProfile?.state = 6
                zangiProfileService.deleteProfile(myProfile?.key)
                zangiProfileService.updateContact(myProfile, myProfile?.key, "avatar")
            }
            zangiProfileService.storeProfile(myProfile)
            isPhotoChanged = false
        }
    }

    private fun launchCameraCapture() {
        startCameraCapture(requestCodeCapture)
    }

    /**
     * Creates the temp copy directory if it is missing and returns its fixed "cropped" file. Each
     * crop overwrites the previous one.
     */
    private fun getCropFile(): File {
        val photoDirCopy = File(StoragePaths.FileStorageHelper.getTempDirCopy())
        if (!photoDirCopy.exists())
            photoDirCopy.mkdirs()

        return File(photoDirCopy.path + "/cropped")
    }

    /**
     * Opens the app gallery in profile-image selection mode. The chosen file path returns under
     * requestCodeCamera as the PHOTO_URI string extra.
     */
    private fun launchGalleryPicker() {
        getNavigator().openGallery(this, GalleryRequests.SELECT_IMAGE_FOR_PROFILE, requestCodeCamera, null)
    }

    /**
     * On success the cropped file's path is handed to the profile service's removeAvatar. The
     * spinner stays visible until a picture broadcast hides it. A result code of 404 skips both
     * cleanup steps. Any other non-OK result deletes the crop file and hides the spinner.
     */
    private fun handleCropResult(resultCode: Int, data: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val selectedUri = Crop.getOutput(data)
            val imagePath = selectedUri.path
            zangiProfileService.removeAvatar(imagePath)
        } else if (resultCode != 404) {
            deleteCroppedFile()
            if (!isFromRegistration) {
                loadingProgres.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * When checkPermission returns true the camera starts at once. Otherwise the callback starts
     * it later, but only if every requested permission was granted.
     */
    private fun requestCameraPermission() {
        if (PermissionHelper.checkPermission(activity, 1011, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                        if (allGranted)
                            launchCameraCapture()
                    }
                }))
            launchCameraCapture()
    }

    /**
     * Same pattern as requestCameraPermission, but it opens the gallery picker.
     */
    private fun requestGalleryPermission() {
        if (PermissionHelper.checkPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                        if (allGranted)
                            launchGalleryPicker()
                    }
                }))
            launchGalleryPicker()
    }

    /**
     * With x false (menu item or name tap) it flips edit mode. With x true (registration continue
     * button) isEditMode is left unchanged, so on the registration layout it stays false and the
     * save branch below always runs. Leaving edit mode hides the keyboard and writes any name or
     * photo change. Entering edit mode swaps the menu item to a confirm icon.
     */
    private fun toggleEditMode(item: MenuItem?, x: Boolean, setProfileImage: Boolean = false) {
        if (!x) {
            item?.title == (context ?: MainApplication.getMainContext()).getString(R.string.edit)
            setEditMode(!isEditMode)
        } else {
            Logger.error(TAG, "profileEditDoneClickFunctional ->  } else {")
            if (myProfile == null && !x) {
                Logger.error(TAG, "profileEditDoneClickFunctional ->  if (myProfile == null) {")
                zangiProfileService.storeProfile(null)
                return
            }
        }
        if (!isEditMode) {
            if (item != null) {
                item.setIcon(R.drawable.ic_editor)
                item.setTitle(R.string.edit)
            }
            hideKeyboard2(editFirstName)
            var firstName: String? = null
            val firstNameString = editFirstName.text.toString()
            // A field holding only whitespace is treated as absent, so it becomes null here and ""
            // in the profile. For example, "  " with a stored first name of "" still compares null
            // with "" and sets the change flag.
            if (!TextUtils.isEmpty(firstNameString.replace("\\s".toRegex(), ""))) {
                firstName = editFirstName.text.toString()
            }

            var lastName: String? = null
            val lastNameString = editLastName.text.toString()
            if (!TextUtils.isEmpty(lastNameString.replace("\\s".toRegex(), ""))) {
                lastName = editLastName.text.toString()
            }

            var phoneZangiChantgeFlag = false
            if (myProfile != null) {
                if (firstName != myProfile?.firstName || lastName != myProfile?.lastName) {
                    myProfile?.firstName = firstName ?: ""
                    myProfile?.lastName = lastName ?: ""
                    phoneZangiChantgeFlag = true
                }
                myProfile?.img = profileImageHash
            } else {
                myProfile = Profile(userNumber)
                if (firstName != myProfile?.firstName || lastName != myProfile?.lastName) {
                    myProfile?.firstName = firstName ?: ""
                    myProfile?.lastName = lastName ?: ""
                    phoneZangiChantgeFlag = true
                }
                myProfile?.img = profileImageHash
            }

            updateNameFields(myProfile)
            // These branches mirror saveProfile. In addition, a name-only change calls
            // setStatusVisible, a photo change with an image also calls updateRecord, and a photo
            // removal sends both "avatar" and "image" contact updates.
            if (!isPhotoChanged && phoneZangiChantgeFlag) {
                Logger.error(TAG, "profileEditDoneClickFunctional -> !isphotochange && istherechanges")
                myProfile?.state = 4
                zangiProfileService.storeProfile(myProfile)
                zangiProfileService.setStatusVisible(true, myProfile?.key)
                zangiProfileService.updateRecord(myProfile?.firstName, myProfile?.lastName, myProfile?.img, false)
            } else if (isPhotoChanged) {
                if (myProfile?.img != null) {
                    myProfile?.state = 3
                    zangiProfileService.deleteProfile(myProfile?.key)
                    ZangiEngine.getInstance().zangiProfileService.updateRecord(myProfile?.firstName, myProfile?.lastName, myProfile?.img, false)
                    ZangiEngine.getInstance().zangiProfileService.updateProfileFull(myProfile, ZangiEngine.getInstance().zangiProfileService.getMyNumber(), userNumber, "image")
                } else {
                    myProfile?.state = 6
                    zangiProfileService.deleteProfile(myProfile?.key)
                    zangiProfileService.updateContact(myProfile, myProfile?.key, "avatar")
                    zangiProfileService.updateContact(myProfile, myProfile?.key, "image")
                }
                zangiProfileService.storeProfile(myProfile)
                isPhotoChanged = false
            }
        } else {
            if (item != null) {
                item.setIcon(R.drawable.confirm)
                item.setTitle(R.string.done_btn)
            }
            showKeyboard(editFirstName)
            // Starting a new edit session discards any earlier photo-change mark, so only changes
            // made during this session are saved when Done is pressed.
            isPhotoChanged = false
        }
    }

    /**
     * Switches between showing the account header and showing the editable photo label. The photo
     * label reads as an edit label when a hash exists and as an add label otherwise.
     * editInfoContainer is touched only in settings mode because it is never assigned in
     * registration mode.
     */
    private fun setEditMode(on: Boolean) {
        if (on) {
            isEditMode = true
            if (!profileImageHash.isEmpty()) {
                editPhoto.setText(R.string.my_account_photo_edit)
            } else {
                editPhoto.setText(R.string.string_add)
            }
            editPhoto.visibility = View.VISIBLE
            if (!isFromRegistration) {
                editInfoContainer.visibility = View.VISIBLE
            }
            account_container?.visibility = View.GONE

        } else {
            isEditMode = false
            editPhoto.visibility = View.GONE
            if (!isFromRegistration) {
                editInfoContainer.visibility = View.GONE
            }

            account_container?.visibility = View.VISIBLE
        }
    }

    /**
     * Fills the name edit fields from the profile. An empty display name clears both fields and
     * shows the placeholder in the header. The header TextView is written only outside
     * registration mode, since accountFirstName is assigned only there. A non-null profile with an
     * empty display name also ends up in the clearing branch.
     */
    private fun updateNameFields(myProfile1: Profile?) {
        var f_name = ""
        var l_name = ""
        val name = ProfileService.profileDisplayName(myProfile1, "")
        if (name.isNullOrEmpty()) {
            if (!isFromRegistration) {
                accountFirstName.text = resources.getString(R.string.your_name)
            }
            editFirstName.setText("")
            editLastName.setText("")
        } else if (myProfile1 != null) {
            f_name = if (myProfile1.firstName != null) myProfile1.firstName else ""
            l_name = if (myProfile1.lastName != null) myProfile1.lastName else ""
            if (!isFromRegistration) {
                accountFirstName.text = ProfileService.profileDisplayName(myProfile, getString(R.string.your_name))
            }
            editFirstName.setText(f_name)
            editLastName.setText(l_name)
        }
    }

    /**
     * Sign-out dialog. The chosen text is compared with the upper-cased "delete history" and "keep
     * history" strings. Delete runs the permission-gated reset, hangs up any call once onDone
     * fires, and deletes the local crypto keys right away without waiting for the reset. Keep logs
     * out and ends the process through restartApp. The current dialog is dismissed after either
     * choice.
     */
    private fun openDeleteHistoryDialog() {
        val listener: DataStorageDialog.DialogDelegate = object : DataStorageDialog.DialogDelegate {
            override fun onTextSelected(text: String) {
                clearViewPagerPosition()
                if (getString(R.string.delete_history).uppercase() == text) {
                    isProfileLoaded = false
                    UiHelper.requestPermissionAndReset(activity, false, object : ProgressCallback {
                        override fun onDone() {
                            hangUpCallOnSignOut()
                        }
                    })
                    CryptManager.deleteMyKeys()
                } else if (getString(R.string.keep_history).uppercase() == text) {
                    restartApp(activity)
                }
                AlertDialogHelper.dismissCurrentDialog()
            }

            override fun onListSelected(_strList: List<String>) {

            }
        }

        AlertDialogHelper.showDataStorageDialog(context, Any(), DataStorageDialog.AlertType.DELETE_USER_HISTORE, listener)
    }


    /**
     * Clears the image cache and the cached avatar bitmap for the current identity. It then logs
     * the account out and kills the app's own process. A null activity makes the whole call do
     * nothing.
     */
    private fun restartApp(activity: Activity?) {
        if (activity == null) {
            return
        }
        ImageLoader.getImageCache()?.clearAll()
        val jid = AppUtils.getIdentityDisplayName()
        if (!TextUtils.isEmpty(jid)) {
            AvatarLoader.instance.removeBitmap(jid)
        }
        AccountManager.logOut(activity)
        android.os.Process.killProcess(android.os.Process.myPid())
        activity.finish()
    }

    /**
     * Broadcasts through NotificationCenter that the saved home-screen pager position should be
     * dropped. It is called before either sign-out choice.
     */
    fun clearViewPagerPosition() {
        NotificationCenter.postNotification(NotificationCenter.NotificationId.DELETE_HOME_SCREEN_VIEW_PAGER_POSITION, null)
    }

    /**
     * Builds the web login link from the application link base plus username, password, country
     * and uri_string=recents, each value passed through Uri.encode. The username is the identity
     * with the zip-code prefix cut off by length. For example, ownerId "447700900123" with zipCode
     * "44" gives "7700900123". The identity must be at least as long as the zip code, or substring
     * throws.
     */
    private fun openWebAccount() {
        val ownerId = AppUtils.getIdentityDisplayNameOrDefault("")
        val password = getPreferences().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        val zipCode = AppUtils.getIdentityZipCode()
        val phoneNumber = ownerId.substring(zipCode.length, ownerId.length)
        val url = ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal) + "/en/home/login?username=" + Uri.encode(phoneNumber) + "&password=" + Uri.encode(password) + "&country=" + Uri.encode(zipCode) + "&uri_string=recents"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Handles every result this fragment starts: gallery pick, camera capture, the
     * registration-finish code, the avatar viewer and the crop. Any exception inside the branches
     * is caught, logged, and hides whichever spinner the current mode uses.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (!isFromRegistration) {
            // The Facebook session takes the login result from the login activity.
            Session.getActiveSession()?.onActivityResult(activity, requestCode, resultCode, data)
        }
        Logger.debug(TAG, "onActivityResult")
        try {
            // Gallery result. The spinner is shown before cropping, and startCrop or the later
            // broadcast is what hides it.
            if (requestCode == requestCodeCamera) {
                if (resultCode == Activity.RESULT_OK) {
                    if (!isFromRegistration) {
                        loadingProgres.visibility = View.VISIBLE
                    } else {
                        progressBar.visibility = View.VISIBLE
                    }
                    val photoUri = data?.getStringExtra("com.zalrebex.elloapp.PHOTO_URI")
                    // If the PHOTO_URI extra is missing, File(null) throws, and the catch block
                    // hides the spinner again.
                    val f = File(photoUri)
                    if (f.exists()) {
                        val contentUri = Uri.fromFile(f)
                        startCrop(contentUri)
                    }
                }
            } else if (requestCode == requestCodeCapture) {
                if (!isFromRegistration) {
                    loadingProgres.visibility = View.VISIBLE
                } else {
                    progressBar.visibility = View.VISIBLE
                }
                val region = File(mCurrentPhotoPath)
                val contentUri = Uri.fromFile(region)
                if (resultCode == Activity.RESULT_OK) {
                    Logger.info(TAG, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath)
                    Logger.info(TAG, "!!!!!contentUri.getPath() = " + contentUri.path)
                    startCrop(contentUri)
                } else {
                    if (region.exists()) {
                        region.delete()
                    }
                    if (!isFromRegistration) {
                        loadingProgres.visibility = View.GONE
                    } else {
                        progressBar.visibility = View.GONE
                    }
                }
            } else if (requestCode == 4854) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data!!.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                        val activityNavigation = data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY") as ActivityNavigation
                        Logger.info(TAG, "onActivityResult() ActivityNavigation = ${activityNavigation.name}")
                        activityNavigation.ordinal
                    }
                }
            } else if (requestCode == requestCodeProfileImage) {
                if (resultCode == Activity.RESULT_OK) {
                    val photoPath = data?.getStringExtra("com.zalrebex.elloapp.PHOTO_URI")
                    val takePhotoPath = data?.getStringExtra("take_photo")
                    if (photoPath != null) {
                        Logger.debug(TAG, "onActivityResult URI = $photoPath")
                        val f = File(photoPath)
                        if (f.exists()) {
                            val uri = Uri.fromFile(f)
                            startCrop(uri)
                        }
                        isImageSelected = true
                    }
                    if ((data?.getStringExtra("delete") != null) && (data.getStringExtra("delete") == "delete")) {
                        isPhotoChanged = true
                        profileImageHash = ""
                        avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                        saveProfile()
                    }
                    if (takePhotoPath != null) {
                        if (!isFromRegistration) {
                            loadingProgres.visibility = View.VISIBLE
                        } else {
                            progressBar.visibility = View.VISIBLE
                        }
                        val region = File(takePhotoPath)
                        val contentUri = Uri.fromFile(region)
                        Logger.info(TAG, "!!!!!mCurrentPhotoPath=$mCurrentPhotoPath")
                        Logger.info(TAG, "!!!!!contentUri.getPath() = " + contentUri.path)
                        startCrop(contentUri)
                        isImageSelected = true
                    }
                }
            } else if (requestCode == 6709) {
                // result of the crop screen
                handleCropResult(resultCode, data!!)
            }
        } catch (e: Exception) {
            Logger.error(TAG, "Error during capture from camera e = " + e.message)
            if (!isFromRegistration) {
                loadingProgres.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Keeps the edit item so that name taps can update its icon and title through toggleEditMode.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.my_account, menu)
        menuItem = menu?.findItem(R.id.edit_profile)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Reads the mode from the arguments first, because every later step depends on it.
     * Registration mode builds an AddProfileUi in code and triggers selectProfile when the stored
     * profile is missing a first or last name. Settings mode inflates screen_my_account, enables
     * the options menu and lays the toolbar out under the status bar. Listeners, avatar setup and
     * receivers shared by both modes follow.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (arguments != null) {
            isFromRegistration = arguments!!.getBoolean("is_from_registration", false)
        }
        val view: View
        if (isFromRegistration) {
            val profileUi = AddProfileUi(context ?: MainApplication.getMainContext())
            view = profileUi
            addProfileUi = profileUi
            val identityDisplayName = AppUtils.getIdentityDisplayNameOrDefault("")
            val profileService = ZangiEngine.getInstance().zangiProfileService
            myProfile = profileService.getCurrentProfile()
            if (myProfile == null || TextUtils.isEmpty(myProfile?.firstName) || TextUtils.isEmpty(myProfile?.lastName)) {
                profileService.selectProfile(identityDisplayName)
            }
            // Estimates the keyboard height as the root view height minus the visible frame height
            // minus the status bar height. For example, 1920 - 1000 - 63 = 857. Only differences
            // above 100 px count as a keyboard, and only a larger value replaces keyboardHeight.
            // The isAdded check avoids reading resources after the fragment is detached.
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!isAdded) {
                        return
                    }
                    val r = Rect()
                    view.getWindowVisibleDisplayFrame(r)
                    val screenHeight = view.rootView?.height ?: 0
                    var heightDifference = screenHeight - (r.bottom - r.top)
                    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                    if (resourceId > 0) {
                        heightDifference -= resources.getDimensionPixelSize(resourceId)
                    }
                    if (heightDifference > 100) {
                        if (heightDifference > keyboardHeight) {
                            keyboardHeight = heightDifference
                            Logger.debug(TAG, "KEYBOARD HEIGHT = $keyboardHeight")
                        }
                    }
                }
            }

            profileUi.viewTreeObserver?.addOnGlobalLayoutListener(listener)

        } else {
            view = inflater.inflate(R.layout.screen_my_account, container, false)
            setHasOptionsMenu(true)
            tvMail = view.findViewById<TextView>(R.id.tv_mail)
            if (!TextUtils.isEmpty(UserAccount.getRestoreEmail())) {
                tvMail?.text = UserAccount.getRestoreEmail()
            } else {
                tvMail?.hide()
            }
            layoutVerifayPhoneNumber = view.findViewById(R.id.layout_verify_phone_number)
            tvVerifyPhoneIcon = view.findViewById(R.id.tv_verify_phone_icon)
            if (Build.VERSION.SDK_INT >= 21) {
                activity?.also {
                    val window = it.window
                    // On API 21 and above the content is drawn under the status bar. The toolbar's
                    // top margin is set to the status bar height so the toolbar is not covered.
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    val toolbar = it.findViewById<Toolbar>(R.id.toolbar)
                    val params = toolbar.layoutParams as LinearLayout.LayoutParams
                    params.topMargin = ContactNumberValidator.getStatusBarHeight()
                }
            }
        }
        val fbView = view.findViewById<View>(R.id.facebook_profile_picker) as? LinearLayout
        // The Facebook picker row is shown only when AppConstants.isFlagBigF is set. Its click is
        // forwarded to fbButton further down, and fbButton is null in registration mode.
        if (AppConstants.isFlagBigF) {
            fbView?.visibility = View.VISIBLE
        } else {
            fbView?.visibility = View.GONE
        }
        editPhoto = view.findViewById<View>(R.id.edit_photo) as TextView
        if (!isFromRegistration) {
            editInfoContainer = view.findViewById<View>(R.id.edit_info_container) as View
        }
        editFirstName = view.findViewById<View>(R.id.edit_first_name) as EditText
        editLastName = view.findViewById<View>(R.id.edit_last_name) as EditText
        if (isFromRegistration) {
            addProfileUi?.setOnClickListener {
                hideKeyboard2(editFirstName)
            }
        }
        if (!isFromRegistration) {
            loadingProgres = view.findViewById<View>(R.id.progress_bar_rel) as RelativeLayout
        } else {
            progressBar = view.findViewById<View>(R.id.add_profile_progress_bar_rel) as ProgressBar
        }

        avatarIcon = view.findViewById<View>(R.id.account_icon_id) as ImageView

        editPhoto.setOnClickListener(editPhotoClickListener)
        // Settings-only wiring: password row, nickname and email rows, the Facebook login button,
        // sign-out, recent calls and phone verification. None of these views exist on the
        // registration layout.
        if (!isFromRegistration) {
            passcode_title = view.findViewById<View>(R.id.pass_code_title) as TextView
            passcode_desc = view.findViewById<View>(R.id.pass_code_text_desc) as TextView
            passcode_desc.visibility = View.GONE
            passcode_title.setText(R.string.my_account_change_password_title)
            // Change Password Flag M
            val passwordView = view.findViewById<View>(R.id.pass_code_container)
            // The change-password row is clickable only when AppConstants.isFlagM is set, and it
            // is hidden otherwise.
            if (AppConstants.isFlagM) {
                passwordView.setOnClickListener(View.OnClickListener {
                    getNavigator().openScreen(ChangePasswordFragment::class.java)
                })
            } else {
                passwordView.visibility = View.GONE
            }
            val nikeNameLayout = view.findViewById<View>(R.id.nike_name_layout)
            nikeNameLayout.visibility = View.VISIBLE
            nikeNameLayout.setOnClickListener(SettingsTargetClickListener)

            changeEmailTitle = view.findViewById<TextView>(R.id.change_email_title)
            val changeEmailLayout = view.findViewById<View>(R.id.change_email_layout)
            changeEmailLayout.visibility = View.VISIBLE
            if (TextUtils.isEmpty(UserAccount.getRestoreEmail())) {
                changeEmailTitle?.text = context?.resources?.getString(R.string.set_email)
            } else {
                changeEmailTitle?.text = context?.resources?.getString(R.string.change_email)
            }
            changeEmailLayout.setOnClickListener(RegisterSettingsClickListener)


            account_container = view.findViewById<View>(R.id.account_container) as View


            // The screen always opens in view mode, with the header visible and the edit controls
            // hidden.
            setEditMode(false)

            // Splitting on commas turns the single "public_profile" entry into a one-element
            // read-permission list.
            val permissions = "public_profile".split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val items = ArrayList(Arrays.asList(*permissions))
            fbButton = view.findViewById<View>(R.id.login_with_facebook_original_button) as LoginButton
            fbButton?.setApplicationId(MainApplication.getMainContext().getString(R.string.app_id))
            fbButton?.setReadPermissions(items)
            fbButton!!.setSessionStatusCallback(callBackFb)

            fbButton!!.setOnErrorListener(object : LoginButton.OnErrorListener {
                override fun onError(exception: FacebookException?) {
                    showAlertMessage(R.string.my_account_fb_error)
                    Logger.debug(TAG, "PROF_ILE onError Exeption = " + exception?.toString())
                }
            })
            val signOutButton = view.findViewById<View>(R.id.sign_out_btn) as RelativeLayout
            accountTextView = view.findViewById<View>(R.id.account) as TextView
            accountFirstName = view.findViewById<View>(R.id.account_id) as TextView
            // Tapping the name header toggles edit mode the same way as the menu item, but without
            // resetting isImageSelected.
            accountFirstName.setOnClickListener {
                toggleEditMode(menuItem, false)
            }
            val myRecentCalls = view.findViewById<View>(R.id.my_recent_calls)
            val myRecentCallsText = view.findViewById<View>(R.id.my_recent_calls_text)
            accountTextView?.text = UserAccount.getIdentityEmail()
            signOutButton.setOnClickListener {
                openDeleteHistoryDialog()
            }
            if (AppConstants.isFlagY) { //If flag "Y" is supported
                myRecentCalls.visibility = View.VISIBLE
                myRecentCallsText.visibility = View.VISIBLE
                view.findViewById<View>(R.id.divider_line_0).visibility = View.VISIBLE
                myRecentCalls.setOnClickListener(recentCallsClickListener)
                myRecentCallsText.setOnClickListener(recentCallsClickListener)
            } else { //If flag "Y" is NOT supported
                myRecentCalls.visibility = View.GONE
                myRecentCallsText.visibility = View.GONE
                view.findViewById<View>(R.id.divider_line_0).visibility = View.GONE
            }

            if (AppConstants.isFlagY) view.findViewById<View>(R.id.divider_line_0).visibility = View.VISIBLE
            val settings = ZangiEngine.getInstance().settings
            // The verify icon stays visible until the "verifyPhoneNumberIcon" setting becomes
            // true.
            if (!settings.getBoolean("verifyPhoneNumberIcon", false)) {
                tvVerifyPhoneIcon.visibility = View.VISIBLE
            } else {
                tvVerifyPhoneIcon.visibility = View.GONE
            }
            layoutVerifayPhoneNumber.setOnClickListener(ProfileClickListener)
        } else {
            // Registration branch. The continue button both saves the profile and moves the host
            // activity to its next step.
            continueBtn = view.findViewById(R.id.continue_btn)
            UiUtils.setTextViewTint(continueBtn, activity, R.color.app_main_color, R.color.app_main_color_transparent_50)
            if (UserAccount.hasIdentity()) {
                continueBtn.isEnabled = true
                continueBtn.text = resources.getString(R.string.continue_txt)
            }
            if (isFromRegistration) {
                continueBtn.isEnabled = true
                continueBtn.text = resources.getString(R.string.continue_txt)
            }
            // Loads the profile by number if it is still null, then saves through
            // toggleEditMode(null, true). After that it moves the host on and records that all
            // registration pages were passed. A host that is not a LoginActivity is cast to
            // LoginViaNikeNameActivity.
            continueBtn.setOnClickListener {
                if (myProfile == null) {
                    myProfile = zangiProfileService.findProfile(userNumber)
                }
                toggleEditMode(null, true)
                val host = activity
                // LoginActivity ends its sign-up on the find-contacts step, which finishes it for other flows
                if (host is LoginActivity) host.showScreen(LoginActivity.ScreenEnum.FIND_CONTACT)
                else if (host != null) (host as LoginViaNikeNameActivity).showScreen(LoginViaNikeNameActivity.Screen.FINISH_ACTIVITY_WITH_RESULT)
                getPreferences().putBoolean("isPassedAllRegistrationPages", true, true)
            }
            editFirstName.addTextChangedListener(nameWatcher)
            editLastName.addTextChangedListener(nameWatcher)
            editFirstName.setOnEditorActionListener(editorActionListener)
            editLastName.setOnEditorActionListener(editorActionListener)
        }

        fbView?.setOnClickListener {
            fbButton?.callOnClick()
        }
        // Initial avatar. When the profile has a non-empty img and setBooleanField returns true,
        // the file from getAvatarPath is decoded at default density and shown rounded. When
        // setBooleanField returns false, profiles in state 1, 5 or 2 request an "avatar" update.
        // With no profile or no img, the default avatar and the add label are shown.
        updateNameFields(myProfile)
        if (myProfile != null) {
            val src = ZangiEngine.getInstance().zangiProfileService.getAvatarPath(userNumber)
            photoUri = Uri.parse(src)
            if (myProfile?.img != null && !myProfile!!.img.isEmpty()) {
                val hasImage = zangiProfileService.setBooleanField(userNumber, true)
                if (hasImage) {
                    val bfo = BitmapFactory.Options()
                    bfo.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                    bfo.outHeight = avatarIcon.layoutParams.height
                    bfo.outWidth = avatarIcon.layoutParams.width
                    val profileBitmap = BitmapFactory.decodeFile(src, bfo)
                    if (profileBitmap != null) {
                        avatarIcon.setImageBitmap(FileUtils.roundBitmap(profileBitmap, 0))
                        editPhoto.setText(R.string.my_account_photo_edit)
                    }
                } else {
                    if (myProfile?.state == 1 || myProfile?.state == 5 || myProfile?.state == 2) {
                        zangiProfileService.updateProfile(myProfile, userNumber, "avatar")
                    }
                }
            } else {
                avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                editPhoto.setText(R.string.string_add)
            }
        } else {
            avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
            editPhoto.setText(R.string.string_add)
        }
        shareLayout = view.findViewById<LinearLayout>(R.id.share_Layout_id)
        shareLayout?.hide()
        shareTextView = view.findViewById<TextView>(R.id.account)
        // Shares the profile share text followed by the account TextView's text as a text message.
        // Clicks within 2000 ms of the last accepted click are dropped.
        shareLayout?.setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return@setOnClickListener
            }
            lastClickTime = SystemClock.elapsedRealtime()

            val msg = ZangiMessage()
            msg.setMessageType(MessageType.text)
            msg.setMsg(context?.resources?.getString(R.string.share_in_profile_text) + " " + (shareTextView?.text ?: ""))
            MessageShareHelper.shareMessage(msg, context!!)
        }

        // onCreateView can run again for the same fragment instance, so receivers left from an
        // earlier view are unregistered before new ones replace them. This keeps each receiver
        // registered only once.
        if (isFromRegistration) profileLoadReceiver?.let { activity?.unregisterReceiver(it) }
        profileUpdateReceiver?.let { activity?.unregisterReceiver(it) }
        // Listens for picture broadcasts and acts only when the owner matches the freshly re-read
        // userNumber. A broadcast with PROFILE_PICTURE_TYPE reloads the profile and shows the
        // default avatar if the deleted flag is true. Any other broadcast is a new picture: it
        // stores its hash and path, marks the photo as changed, shows the decoded image, and calls
        // saveProfile if the user had started a photo choice.
        profileUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val pictureOwner = intent.getStringExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER")
                userNumber = AppUtils.getIdentityDisplayNameOrDefault("")
                if (pictureOwner != null && pictureOwner == userNumber) {
                    val isProfile = intent.hasExtra("com.zalrebex.elloapp.PROFILE_PICTURE_TYPE")
                    if (isProfile) {
                        myProfile = ZangiEngine.getInstance().zangiProfileService.getCurrentProfile()
                        if (intent.hasExtra("com.zalrebex.elloapp.PROFILE_PICTURE_IS_DELETEED")) {
                            val isDeleted = intent.getBooleanExtra("com.zalrebex.elloapp.PROFILE_PICTURE_IS_DELETEED", false)
                            if (!isFromRegistration) {
                                loadingProgres.visibility = View.GONE
                            } else {
                                progressBar.visibility = View.GONE
                            }
                            if (isDeleted) {
                                avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                                editPhoto.setText(R.string.string_add)
                            }
                        }
                    } else {
                        if (!isFromRegistration) {
                            loadingProgres.visibility = View.GONE
                        } else {
                            progressBar.visibility = View.GONE
                        }
                        val imagePath = intent.getStringExtra("com.zalrebex.elloapp.PROFILE_PICTURE_URI")
                        if (intent.hasExtra("com.zalrebex.elloapp.PROFILE_PICTURE_HASH")) {
                            profileImageHash = intent.getStringExtra("com.zalrebex.elloapp.PROFILE_PICTURE_HASH") ?: ""
                        }
                        if (imagePath != null) {
                            photoUri = Uri.parse(imagePath)
                        }
                        isPhotoChanged = true

                        val bfo = BitmapFactory.Options()
                        bfo.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                        bfo.outHeight = avatarIcon.layoutParams.height
                        bfo.outWidth = avatarIcon.layoutParams.width
                        val profileBitmap = BitmapFactory.decodeFile(photoUri?.path, bfo)
                        if (profileBitmap != null) {
                            avatarIcon.setImageBitmap(FileUtils.roundBitmap(profileBitmap, 0))
                        }
                        if (isFromRegistration) {
                            continueBtn.text = MainApplication.getMainContext().getString(R.string.continue_txt)
                        }
                        // The label follows the hash just received, so a broadcast without a hash
                        // extra keeps the previous label state.
                        if (!profileImageHash.isEmpty()) {
                            editPhoto.setText(R.string.my_account_photo_edit)
                        } else {
                            editPhoto.setText(R.string.string_add)
                        }
                        if (isImageSelected == true) {
                            saveProfile()
                        }
                    }
                }
            }
        }

        // Registered only in registration mode. It fills the avatar and both name fields from a
        // LOAD_PROFILE_AT_FIRST broadcast about the current user and hides the spinner. Unlike the
        // update receiver, it compares against userNumber without re-reading it.
        profileLoadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val pictureOwner = intent.getStringExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER")

                if (pictureOwner != null && pictureOwner == userNumber) {
                    if (!isFromRegistration) {
                        loadingProgres.visibility = View.GONE
                    } else {
                        progressBar.visibility = View.GONE
                    }
                    val imagePath = intent.getStringExtra("com.zalrebex.elloapp.PROFILE_PICTURE_URI")
                    if (intent.hasExtra("com.zalrebex.elloapp.PROFILE_PICTURE_HASH")) {
                        profileImageHash = intent.getStringExtra("com.zalrebex.elloapp.PROFILE_PICTURE_HASH") ?: ""
                    }

                    val roundedBitmap = FileUtils.roundBitmap(UiHelper.decodeFileBitmap(imagePath), 0)
                    avatarIcon.setImageBitmap(roundedBitmap)
                    editFirstName.setText(intent.getStringExtra("com.zalrebex.elloapp.LOAD_PROFILE_AT_FIRST_NAME "))
                    editLastName.setText(intent.getStringExtra("com.zalrebex.elloapp.LOAD_PROFILE_AT_FIRST_LAST_NAME"))
                    if (isFromRegistration) {
                        continueBtn.text = MainApplication.getMainContext().getString(R.string.continue_txt)
                    }
                }

            }
        }
        if (isFromRegistration) {
            activity?.registerReceiver(profileLoadReceiver, IntentFilter("com.zalrebex.elloapp.LOAD_PROFILE_AT_FIRST"))
        }

        activity?.registerReceiver(profileUpdateReceiver, IntentFilter("com.zalrebex.elloapp.PROFILE_PICTURE_INTENT"))
        // When the user already has a contact photo, tapping the avatar opens ProfileImageActivity
        // in view-only mode, with a shared-element transition on API 21 and above. Its result
        // comes back under requestCodeProfileImage. With no photo, the options dialog opens and
        // isImageSelected is set so the resulting picture is saved automatically.
        avatarIcon.setOnClickListener {
            if (hasContactPhoto(null, userNumber)) {
                val intent = Intent(activity, ProfileImageActivity::class.java)
                val bundle = Bundle()
                bundle.putString("profile_image", "profile_image")
                bundle.putBoolean("show_only_photo", true)
                intent.putExtras(bundle)
                intent.putExtra("com.zalrebex.elloapp.PROFILE_IMAGE_KEY", userNumber)
                if (Build.VERSION.SDK_INT < 21) {
                    startActivityForResult(intent, requestCodeProfileImage)
                } else {
                    val transitionName = resources.getString(R.string.profile_image_transition_name)
                    avatarIcon.transitionName = transitionName
                    val pair = androidx.core.util.Pair<View, String>(avatarIcon, transitionName)
                    val optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, pair)
                    startActivityForResult(intent, requestCodeProfileImage, optionsCompat.toBundle())
                }

            } else {
                showPhotoOptionsDialog()
                isImageSelected = true
            }
        }
        return view
    }

    /**
     * Saves the largest measured keyboard height for later screens and unregisters the receivers
     * registered in onCreateView. The load receiver is unregistered only in registration mode,
     * because it is registered only there.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isFromRegistration && profileLoadReceiver != null) {
            activity?.unregisterReceiver(profileLoadReceiver)
        }
        getPreferences().putInt(AppConstants.keyboardHeightKey, keyboardHeight, true)
        activity?.unregisterReceiver(profileUpdateReceiver)
    }

    /**
     * The menu toggle clears isImageSelected first, so leaving edit mode saves through
     * toggleEditMode and not through the picture broadcast.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.edit_profile) {
            isImageSelected = false
            toggleEditMode(item, false, true)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Registration mode focuses the first-name field with the keyboard. Settings mode re-reads the
     * restore and identity emails on each resume, so a change made on a screen opened from here
     * shows on return.
     */
    override fun onResume() {
        super.onResume()
        if (isFromRegistration) {
            showKeyboard(editFirstName)
        } else {
            if (TextUtils.isEmpty(UserAccount.getRestoreEmail())) {
                changeEmailTitle?.text = context?.resources?.getString(R.string.set_email)
            } else {
                changeEmailTitle?.text = context?.resources?.getString(R.string.change_email)
            }
            if (!TextUtils.isEmpty(UserAccount.getRestoreEmail())) {
                tvMail?.text = UserAccount.getRestoreEmail()
            } else {
                tvMail?.hide()
            }
        }
        if (!isFromRegistration) {
            accountTextView?.text = UserAccount.getIdentityEmail()
        }
    }

    /**
     * On every layout change, the registration view's y position is set to the value of its
     * heightView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addProfileUi?.apply {
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                addProfileUi?.y = addProfileUi?.heightView!!.toFloat()
            }
        }
    }

    companion object {
        /**
         * Log tag, also passed to setScreenTag during construction.
         */
        private val TAG = ScreenMyAccount::class.java.canonicalName
    }
}
