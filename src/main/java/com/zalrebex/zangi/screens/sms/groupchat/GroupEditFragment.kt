/*
 * Lets the user edit a group's or channel's name and avatar, plus a channel's link and
 * description, with the whole view built in code. setConversation3 must supply the conversation
 * before onCreateView runs, because onCreateView fills the fields from it and registers the
 * fragment with RoomManager; infoChanged and destroy then re-apply edit permissions as the room
 * changes. A new avatar goes through the options dialog, a permission check, the camera or
 * gallery, and the Crop library, and lands in onCropResult, which only records pickedPhotoPath and
 * shows a preview. Nothing is written until the confirm menu item is tapped. onOptionsItemSelected
 * then sends channel edits through ChannelRoomManager, stores the group name and the avatar files
 * under the group's folder in groupChatDir, posts GROUP_IMAGE_CHANGED, unregisters and finishes
 * the activity.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Channel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.iGospel.components.ZTextInputLayout
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.ChannelErrorHandler
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests
import com.zalrebex.zangi.screens.utils.LetterTileDrawer
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.UiHelper
import com.google.android.material.textfield.TextInputLayout
import com.soundcloud.android.crop.Crop

import java.io.File
import java.io.IOException

/**
 * Implements RoomModel so RoomManager can call infoChanged and destroy while the screen is open;
 * the registration is removed on confirm and in onDestroy.
 */
class GroupEditFragment : BaseZangiFragment(), RoomModel {

    private var fragmentCache: HashMap<Any, Any>? = null
    private var confirmMenuItem: MenuItem? = null
    private var nameEdit: EditText? = null
    /**
     * Cleared only when the avatar is reset to the letter tile with no photo picked in this
     * session; showAvatarOptionsDialog reads it with !!, so it must stay non-null.
     */
    private var hasAvatar: Boolean? = true
    private var conversation: Conversation? = null
    private var descriptionEdit: EditText? = null
    private var descriptionLayout: TextInputLayout? = null
    /**
     * Group name as it was when the view was built; it is the baseline that hasNameChanged
     * compares against.
     */
    private var groupName: String? = null
    /**
     * Becomes non-null only in loadDefaultAvatar's reset branch, and that is what sends
     * saveGroupAvatar down its letter-tile path.
     */
    private var cropOutputFile: File? = null
    /**
     * Letter-tile bitmap drawn in loadDefaultAvatar's first branch; saveGroupAvatar writes it to
     * both avatar.png and image.png.
     */
    private var avatarBitmap: Bitmap? = null
    private var appCompatActivity: AppCompatActivity? = null
    /**
     * Path of the cropped image from the Crop result; a non-null value means a new photo is
     * waiting to be saved on confirm.
     */
    private var pickedPhotoPath: String? = null
    /**
     * Both file fields are set by hasGroupImage, which showAvatarOptionsDialog calls, so they
     * exist before any path that reaches saveGroupAvatar's letter-tile branch.
     */
    private var groupImageFile: File? = null
    private var avatarFile: File? = null
    private val tag = javaClass.canonicalName ?: "GroupEditFragment"
    /**
     * Set in startCamera and read back in onActivityResult for the camera request, to locate the
     * file the camera wrote.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Set after a successful crop or an avatar reset; it gates deletion of the temporary cropped
     * file once the avatar is saved.
     */
    private var avatarChanged = false
    /**
     * Blocks a second confirm while the first is running; it is reset only when the link check
     * stops the save.
     */
    private var confirmPending = false
    /**
     * The two request codes only tell gallery and camera results apart in onActivityResult.
     */
    private val galleryRequestCode = 1946
    private val cameraRequestCode = 1955
    private var channelLinkLayout: ZTextInputLayout? = null
    /**
     * Read once, when the fragment is constructed, from the current conversation of
     * ZangiConversationManager rather than from the conversation field; it decides whether the
     * link and description layouts are added.
     */
    private val isChannel = ZangiConversationManager.getCurrentConversation()?.isChannel() == true
    /**
     * True when the channel already has a non-empty link or the last availability check returned
     * "1"; showLinkNotCreatedError refuses to save channel edits while it is false.
     */
    private var linkValid = false
    private val linkTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        // Texts of four characters or fewer are marked invalid locally with no request. For
        // example, "abcd" turns red at once, while "abcde" asks ChannelRoomManager and is colored
        // green or red by the answer.
        override fun afterTextChanged(s: Editable) {
            if (s.length > 4) {
                ChannelRoomManager.sendCheckChannelLink(s.toString()) { resultMap ->
                    val availabilityShb = resultMap?.get("availability")

                    // Comparing through toString accepts both an Int 1 and a String "1" in the
                    // result map.
                    if (availabilityShb != null && availabilityShb.toString() == "1") {
                        linkValid = true
                        channelLinkLayout?.editText
                            ?.setTextColor(
                                ContextCompat.getColor(
                                    MainApplication.getMainContext(),
                                    R.color.color_green
                                )
                            )

                    } else {
                        linkValid = false
                        channelLinkLayout?.editText
                            ?.setTextColor(
                                ContextCompat.getColor(
                                    MainApplication.getMainContext(),
                                    R.color.app_red_1
                                )
                            )
                    }

                }
            } else {
                linkValid = false
                channelLinkLayout?.editText
                    ?.setTextColor(
                        ContextCompat.getColor(
                            MainApplication.getMainContext(),
                            R.color.app_red_1
                        )
                    )

            }
        }

    }
    /**
     * Receives the chosen or default avatar and opens the avatar options dialog on click; its
     * enabled state also decides whether the avatar is saved on confirm.
     */
    private var avatarView: ImageView? = null
    private var defaultAvatarView: ImageView? = null

    /**
     * Compares the raw field text with the stored description, so a null stored value against an
     * empty field "" counts as a change.
     */
    private fun hasDescriptionChanged(): Boolean {
        val descr = conversation?.zangiGroup?.channel?.channelDescription
        val newDesc = descriptionLayout?.editText?.text?.toString()
        return descr != newDesc
    }

    /**
     * Restrictions apply only when the conversation is not ALL_ADMIN and the current user is a
     * plain MEMBER; in that case each control is disabled when its state is ONLY_ADMINS. Every
     * other user gets both controls enabled.
     */
    private fun applyEditPermissions(conversation: Conversation) {
        if (conversation.adminState != AdminState.ALL_ADMIN) {
            if (conversation.me?.memberType == MemberRole.MEMBER) {
                nameEdit?.isEnabled = conversation.editNameState != MemberConfigeState.ONLY_ADMINS
                avatarView?.isEnabled = conversation.editPhotoState != MemberConfigeState.ONLY_ADMINS
                // Focus moves to the name field only when it stays editable.
                if (nameEdit?.isEnabled == true) {
                    nameEdit?.requestFocus()
                }
                return
            }
        }
        nameEdit?.isEnabled = true
        avatarView?.isEnabled = true
    }

    private enum class MenuAction {
        CONFIRM_CONTACT
    }

    /**
     * Expects groupName to be non-null and non-empty, since it reads its first character. A
     * groupName that starts with a space is not trimmed: for " Team" in both places the field
     * gives "Team" and the baseline stays " Team", so the result is true.
     */
    private fun hasNameChanged(): Boolean {
        val cName = nameEdit!!.text.toString().trim { it <= ' ' }

        val name = if (groupName!![0] == ' ') groupName else groupName?.trim { it <= ' ' }

        return cName != name
    }

    /**
     * Compares the raw text with the stored link, with no trimming or splitting.
     */
    private fun hasLinkChanged(): Boolean {
        val link = conversation?.zangiGroup?.channel?.channelLink
        val newDesc = channelLinkLayout?.editText?.text?.toString()
        return link != newDesc
    }

    /**
     * Also refreshes the groupImageFile and avatarFile fields that saveGroupAvatar later deletes.
     * It decodes each file, and returns true if either image.png or avatar.png decodes.
     */
    private fun hasGroupImage(): Boolean {
        val groupPath = "${StoragePaths.instance.groupChatDir}${conversation?.zangiGroup?.filedUid}/image.png"
        val avatarPath = "${StoragePaths.instance.groupChatDir}${conversation?.zangiGroup?.filedUid}/avatar.png"
        groupImageFile = File(groupPath)
        avatarFile = File(avatarPath)
        val bmp = if (groupImageFile!!.exists()) BitmapFactory.decodeFile(groupPath) else null
        val bmp2 = if (avatarFile!!.exists()) BitmapFactory.decodeFile(avatarPath) else null
        return bmp != null || bmp2 != null
    }

    /**
     * Sends a Channel that carries filedUid plus only the changed fields. The local channel always
     * receives the normalized name, and receives the link and description only when they changed.
     */
    private fun saveChannelChanges() {
        if (hasUnsavedChanges()) {
            val name = StringUtils.normalizeSpaces(nameEdit?.text.toString())
            nameEdit?.setText(name)
            val channel = conversation?.zangiGroup?.channel
            channel?.channelName = name

            val channelLink = channelLinkLayout?.editText?.text?.toString()
            // Only the last path segment is kept, so a text of "host/c/mychannel" saves
            // "mychannel".
            val ln = channelLink?.split("/")?.last()
            val channelEdit = Channel()
            channelEdit.filedUid = channel?.filedUid
            // hasLinkChanged must run before channel.channelLink is overwritten on the next line,
            // or the comparison would see the new value.
            if (hasLinkChanged()) {
                channelEdit.channelLink = ln
                channel?.channelLink = ln
            }
            // For the same reason, the description is compared before channelDescription is
            // reassigned.
            if (hasDescriptionChanged()) {
                channel?.channelDescription = descriptionLayout?.editText?.text?.toString()
                channelEdit.channelDescription = channel?.channelDescription
            }
            if (hasNameChanged()) {
                channelEdit.channelName = channel?.channelName
            }
            ChannelRoomManager.sendChanelEdit(channelEdit) { result ->
                if (result?.get("error") != null) {
                    // Error codes above NONE's ordinal go to ChannelErrorHandler; a missing error
                    // key or NONE is ignored.
                    val errorCode = result["error"] as Int
                    if (errorCode > ChannelRoomManager.ChannelErrorsEnum.NONE.ordinal) {
                        ChannelErrorHandler.handleChannelError(context, result["error"])
                    }
                }
            }
        }
    }

    /**
     * Checks three cases in order: a picked photo, then an avatar reset to the letter tile, then a
     * change to the name only.
     */
    private fun saveGroupAvatar(isMuted: Boolean, changedNameStatus: Boolean) {
        val croppedFilePath = pickedPhotoPath
        if (croppedFilePath != null && !StringUtils.isEmpty(croppedFilePath)) {
            saveAvatarFromPath(croppedFilePath)

            val uid = conversation?.zangiGroup?.filedUid ?: ""
            // Evicts the loader entry and both cache sizes for the uid so the old avatar is not
            // shown again. For example, uid "g1" clears "g1" plus the SMALL and BIG size keys.
            AvatarLoader.instance.removeBitmap(uid)
            val keySmall = uid + AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
            val keyBig = uid + AvatarManager.getAvatarSize(AvatarSizeType.BIG)
            BitmapCache.removeBitmap(keySmall)
            BitmapCache.removeBitmap(keyBig)

            conversation?.zangiGroup = conversation?.zangiGroup
            getChatService().setMuted(conversation, isMuted)
            if(avatarChanged) {
                deleteCroppedFile()
            }
        } else if (cropOutputFile != null) {
            val storagePaths = StoragePaths.instance
            // Relies on the avatarFile and groupImageFile fields set by hasGroupImage;
            // cropOutputFile can only be set after the dialog that calls it.
            if (avatarFile!!.exists()) {
                avatarFile!!.delete()
            }
            if (groupImageFile!!.exists()) {
                groupImageFile!!.delete()
            }
            val uid = conversation?.zangiGroup?.filedUid
            val avatarPath = "${storagePaths.groupChatDir}$uid/avatar.png"
            val groupImagePath = "${storagePaths.groupChatDir}$uid/image.png"

            // These locals shadow the fields of the same names and point at the same two paths.
            val avatarFile = File(avatarPath)
            val groupImageFile = File(groupImagePath)
            avatarFile.createNewFile()
            groupImageFile.createNewFile()

            FileUtils.saveBitmapToFile(avatarPath, avatarBitmap, true)
            FileUtils.saveBitmapToFile(groupImagePath, avatarBitmap, true)



            val dirToCopyPhoto = storagePaths.groupChatDir + uid
            val path = cropOutputFile!!.absolutePath
            // Copies the crop output file into the group folder under the name "image".
            FileUtils.copyFile(path, dirToCopyPhoto, "image")
            AvatarLoader.instance.removeBitmap(uid?: "")
            getChatService().setMuted(conversation, isMuted)
            if(avatarChanged) {
                deleteCroppedFile()
            }
        } else if (changedNameStatus) {
            // When no avatar.png decodes, the loader entry for the uid is evicted.
            val uid = conversation?.zangiGroup?.filedUid
            val avatarPath = StoragePaths.instance.groupChatDir + uid + "/avatar.png"
            val aBmp = BitmapFactory.decodeFile(avatarPath, BitmapFactory.Options())
            if (aBmp == null) {
                val key = conversation?.zangiGroup?.filedUid ?: ""
                AvatarLoader.instance.removeBitmap(key)
            }
        }
    }

    /**
     * Writes the space-normalized name back into the field before handing it to setDraft.
     */
    private fun saveGroupName() {
        val name = StringUtils.normalizeSpaces(nameEdit?.text.toString())
        nameEdit?.setText(name)
        getChatService().setDraft(conversation, name)
    }

    /**
     * Adds itself to descriptionLayout through a safe call, so createDescriptionLayout must run
     * first or the field is never attached.
     */
    fun createDescriptionEdit(desc: String, hint: String) {
        descriptionEdit = EditText(requireContext())
        descriptionEdit!!.ellipsize = TextUtils.TruncateAt.END
        descriptionEdit!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        descriptionEdit!!.maxLines = 3
        descriptionEdit!!.setText(desc)
        descriptionEdit!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_black_text_color))
        descriptionEdit!!.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.reg_edit_text_hint_color))
        descriptionEdit!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        // ColorStateList takes the first state that matches, so a focused field uses the main
        // color and every other state is gray; reordering the rows would change that.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused), // focused
            intArrayOf(android.R.attr.state_active),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_enabled)
        )

        val colors = intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.app_main_color),
            ContextCompat.getColor(requireContext(), R.color.color_gray),
            ContextCompat.getColor(requireContext(), R.color.color_gray),
            ContextCompat.getColor(requireContext(), R.color.color_gray)
        )

        val colorStateList = ColorStateList(states, colors)
        // backgroundTintList exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            descriptionEdit!!.backgroundTintList = colorStateList
        }
        descriptionLayout?.addView(descriptionEdit)
    }

    @SuppressLint("ResourceType")
    fun createDescriptionLayout() {
        // Builds the hinted container that createDescriptionEdit fills.
        descriptionLayout = TextInputLayout(requireContext())
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        lp.setMargins(
            dipToPxInt(25), dipToPxInt(10),
            dipToPxInt(25), dipToPxInt(8)
        )
        descriptionLayout?.layoutParams = lp
        descriptionLayout?.isHintEnabled = true
        descriptionLayout?.isHintAnimationEnabled = true
        descriptionLayout?.bringToFront()
        descriptionLayout?.hint =
            context?.resources?.getString(R.string.ig_description_hint_upper_case_text)
    }

    /**
     * Deletes the same tempDirCopy/cropped file that getCropFile names.
     */
    private fun deleteCroppedFile() {
        val dir = File(StoragePaths.instance.tempDirCopy)
        if (dir.exists()) {
            val avatar = File("${dir.path}/cropped")
            if (avatar.exists()) {
                avatar.delete()
            }
        }
    }

    /**
     * If a photo was picked in this session, it is discarded and the letter tile goes into
     * avatarBitmap. Otherwise the stored avatar is marked for reset through cropOutputFile.
     * Initials take the first letter of the first two words: "Book Club" gives "BC" and "Solo"
     * gives "S".
     */
    private fun loadDefaultAvatar() {
        if (pickedPhotoPath != null) {
            val nameArray = conversation?.zangiGroup?.filedName?.split(" ")
            var name = ""
            if (nameArray != null) {
                name += nameArray[0][0]
                if (nameArray.size > 1) {
                    name += nameArray[1][0]
                }
            }

            val letterTileDrawer = LetterTileDrawer(context, true)
            avatarBitmap = letterTileDrawer.createLetterBitmap(name, conversation!!.conversationFildId!!, UiHelper.dpToPxInt(70))
            avatarView!!.setImageBitmap(FileUtils.getRoundedBitmap(avatarBitmap, 0))
            pickedPhotoPath = null
        } else {
            hasAvatar = false
            val nameArray = conversation?.zangiGroup?.filedName?.split(" ")
            var name = ""
            if (nameArray != null) {
                name += nameArray[0][0]
                // An empty second word is skipped, so "A  B" splits into ["A", "", "B"] and gives
                // only "A".
                if (nameArray.size > 1 && nameArray[1] != "") {
                    name += nameArray[1][0]
                }
            }

            val letterTileDrawer = LetterTileDrawer(context, true)
            val letterBitmap = letterTileDrawer.createLetterBitmap(name, conversation!!.conversationFildId!!, UiHelper.dpToPxInt(70))
            avatarView!!.setImageBitmap(FileUtils.getRoundedBitmap(letterBitmap, 0))

            cropOutputFile = getCropFile()
            avatarChanged = true
        }
    }

    /**
     * Writes the capture to groupChatDir/temp/avatar.png and keeps that path for onActivityResult.
     * Stops early, with only a log entry, when storage is not accessible.
     */
    private fun startCamera(cameraRequest: Int) {
        if (!FileUtils.isStorageAccessible()) {
            Logger.error(tag, "CAN NOT ACCESS STORAGE")
            return
        }

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val cropDir = File(StoragePaths.instance.groupChatDir + "temp")
        if (!cropDir.exists()) {
            cropDir.mkdirs()
        }

        val imageFile = File(cropDir.getPath() + "/avatar.png")
        cameraPhotoPath = imageFile.absolutePath
        var photoURI: Uri? = null

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            photoURI = Uri.fromFile(imageFile)
        } else {
            photoURI = FileProvider.getUriForFile(
                requireActivity(),
                "com.zalrebex.elloapp.provider",
                imageFile
            )
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        cameraIntent.putExtra("android.intent.extra.sizeLimit", 3568813.toLong())
        cameraIntent.putExtra("return-data", true)
        startActivityForResult(cameraIntent, cameraRequest)
    }

    /**
     * Take and choose are always offered. Delete is added when the group has a stored image, or
     * when a photo was picked and hasAvatar is still true, so position 2 exists only in those
     * cases.
     */
    private fun showAvatarOptionsDialog() {
        val builder = AlertDialogHelper.createAlertBuilder(activity)
        builder.setTitle(R.string.profile_photo_alert_titile)
        val array = ArrayList<CharSequence>()
        array.add(getString(R.string.take_photo))
        array.add(getString(R.string.choose_photo))

        if (!hasGroupImage()) {
            if (pickedPhotoPath != null) {
                if(hasAvatar!!) {
                    array.add(getString(R.string.delete_photo))
                }
            }
        } else {
            array.add(getString(R.string.delete_photo))
        }

        val avatarAlertOptions = array.toTypedArray<CharSequence>()
        builder.setItems(avatarAlertOptions) { _, position ->
            when (position) {
                0 -> {
                    checkCameraPermission()
                }
                1 -> {
                    checkGalleryPermission()
                }
                2 -> {
                    loadDefaultAvatar()
                }
            }
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        dialog.window!!.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(dialog)
    }

    /**
     * Creates tempDirCopy when needed and returns the fixed cropped-file path used as the Crop
     * output.
     */
    private fun getCropFile(): File {
        val cropDir = File(StoragePaths.instance.tempDirCopy)
        if (!cropDir.exists()) {
            cropDir.mkdirs()
        }
        return File(cropDir.path + "/cropped")
    }

    /**
     * Creates only the last directory level, so groupChatDir must already exist. It returns true
     * whenever the folder exists or creation was requested, whatever mkdir reports, and doCreate
     * must be non-null when the folder is missing.
     */
    private fun ensureGroupFolder(group: ZangiGroup, doCreate: Boolean?): Boolean {
        val storagePaths = StoragePaths.instance
        val groupDir = "${storagePaths.groupChatDir}${group.filedUid}"
        val avatarPath = "${storagePaths.groupChatDir}${group.filedUid}/avatar.png"

        val dir = File(groupDir)

        if (!dir.exists()) {
            return if (doCreate!!) {
                dir.mkdir()
                true
            } else {
                false
            }
        }
        return true
    }

    /**
     * Only RESULT_OK is handled. It records the output path and shows a rounded 250 px thumbnail;
     * saving waits for confirm.
     */
    private fun onCropResult(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val fileUri = Crop.getOutput(result)
            pickedPhotoPath = fileUri.path
            avatarView?.setImageBitmap(FileUtils.getRoundedBitmap(createThumbnail(pickedPhotoPath!!), 0))

            avatarChanged = true
        }
    }

    /**
     * Decodes a sampled bitmap of about 250×250, rotates it by the EXIF orientation parsed as an
     * Int, then center-crops to exactly 250×250 and recycles the rotated input. A non-numeric
     * orientation string throws NumberFormatException.
     */
    private fun createThumbnail(filePath: String): Bitmap {
        val photo = FileUtils.decodeSampledBitmap(filePath, 250, 250)
        val rotatedPhoto = ProfileService.rotateBitmap(photo, Integer.parseInt(ProfileService.readExifOrientation(filePath)))
        return ThumbnailUtils.extractThumbnail(rotatedPhoto, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
    }

    /**
     * Needs the conversation's zangiGroup to be non-null.
     */
    private fun saveAvatarFromPath(filePath: String) {
        val avatar = createThumbnail(filePath)
        saveAvatarFile(conversation?.zangiGroup!!, avatar, filePath)
    }

    /**
     * A true return from requestPermissions starts capture at once; otherwise the callback starts
     * it when permission is granted.
     */
    private fun checkCameraPermission() {
        if (PermissionHelper.requestPermissions(activity, 1011, true, object : PermissionHelper.PermissionCallback {
            override fun onResult(permissionsArray: java.util.ArrayList<Pair<String, Boolean>>?, granted: Boolean) {
                if (granted) {
                    startCameraCapture()
                }
            }
        })) {
            startCameraCapture()
        }
    }

    private fun checkGalleryPermission() {
        if (PermissionHelper.requestPermissions(activity, 1007, true, object : PermissionHelper.PermissionCallback {
            override fun onResult(permissionsArray: java.util.ArrayList<Pair<String, Boolean>>?, granted: Boolean) {
                if (granted) {
                    startGalleryPick()
                }
            }
        })) {
            startGalleryPick()
        }
    }

    /**
     * RoomManager callback. It re-reads the edit states from RoomManager's conversation on the
     * main thread, because it touches views.
     */
    override fun destroy() {
        MainApplication.getMainHandler().post {
            nameEdit?.isEnabled = RoomManager.getConversation()?.editNameState != MemberConfigeState.ONLY_ADMINS
            avatarView?.isEnabled = RoomManager.getConversation()?.editPhotoState != MemberConfigeState.ONLY_ADMINS
            // Nothing left that the user may edit, so close the screen.
            if (nameEdit?.isEnabled == false && avatarView?.isEnabled == false) {
                activity?.finish()
            }
        }
    }

    /**
     * Posts to the main thread because applyEditPermissions changes views.
     */
    override fun infoChanged(conversation: Conversation) {
        MainApplication.getMainHandler().post {
            applyEditPermissions(conversation)
        }
    }

    fun unregisterRoomModel() {
        RoomManager.removeModel(this)
    }

    /**
     * Replaces avatar.png with the thumbnail and copies the source photo into the group folder as
     * "image". It returns false when storage is not accessible or an IOException occurs, and
     * ignores ensureGroupFolder's result.
     */
    private fun saveAvatarFile(group: ZangiGroup, avatar: Bitmap, fileCameraPhotoPath: String): Boolean {
        if (!FileUtils.isStorageAccessible()) {
            Logger.error(tag, "CAN NOT ACCESS STORAGE")
            return false
        }
        ensureGroupFolder(group, true)

        val storagePaths = StoragePaths.instance
        val avatarDir = "${storagePaths.groupChatDir}${group.filedUid}/avatar.png"

        val file = File(avatarDir)
        if (file.exists()) {
            Logger.info(tag, "Avatar overwritten")
            file.delete()
        }
        try {
            file.createNewFile()
            FileUtils.saveBitmapToFile(avatarDir, avatar, true)

            val dirToCopyPhoto = storagePaths.groupChatDir + group.filedUid

            FileUtils.copyFile(fileCameraPhotoPath, dirToCopyPhoto, "image")
            Logger.info(tag, "Avatar created")
            return true
        } catch (e: IOException) {
            Logger.error(tag, "Couldnt create file")
            return false
        }
    }

    /**
     * Every failure in the three branches, including the deliberate NullPointerExceptions, is
     * caught below and only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        Logger.debug(tag, "onActivityResult")
        try {
            if (requestCode == galleryRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing path extra throws here, so nothing is cropped.
                    val photoURI = imageReturnedIntent?.getStringExtra("com.zalrebex.elloapp.PHOTO_URI") ?: throw NullPointerException()
                    Logger.debug(tag, "onActivityResult URI = $photoURI")
                    val file = File(photoURI)
                    if (file.exists()) {
                        val uri = Uri.fromFile(file)
                        startCrop(uri)
                    }
                }
            } else if (requestCode == cameraRequestCode) {
                // On a cancelled capture the temporary camera file is deleted.
                val tempFile = File(cameraPhotoPath!!)
                val contentUri = Uri.fromFile(tempFile)
                if (resultCode == Activity.RESULT_OK) {
                    Logger.info(tag, "!!!!!mCurrentPhotoPath=$cameraPhotoPath")
                    Logger.info(tag, "!!!!!contentUri.getPath() = " + contentUri.path)
                    startCrop(contentUri)
                } else {
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                }
            } else if (requestCode == Crop.REQUEST_CROP) {
                val value = imageReturnedIntent ?: throw NullPointerException()
                onCropResult(resultCode, value)
            }
        } catch (exception: Exception) {
            Logger.error(tag, "Error during capture from camera e = " + exception.message)
        }
    }

    private fun startCameraCapture() {
        startCamera(cameraRequestCode)
    }

    private fun startGalleryPick() {
        navigator.openGalleryFragment(this, GalleryRequests.GalleryDestinationType.SELECT_IMAGE_FOR_PROFILE, galleryRequestCode, null)
    }

    /**
     * Unsupported image types get a toast and no crop; others are cropped square into
     * getCropFile's path.
     */
    private fun startCrop(uri: Uri) {
        if (!FileUtils.isSupportedImage(uri.path)) {
            showSimpleToast(context?.getString(R.string.not_supported_image_type))
            return
        }
        startActivityForResult(Crop.of(uri, Uri.fromFile(getCropFile())).asSquare().getIntent(context), Crop.REQUEST_CROP)
    }

    /**
     * The menu is cleared first, so the single item is at index 0, which is also CONFIRM_CONTACT's
     * ordinal and its id; the stored item is then enabled or disabled by the name watcher.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu?.clear()
        menu?.add(0, MenuAction.CONFIRM_CONTACT.ordinal, 0, getString(R.string.confirm))
            ?.setIcon(R.drawable.confirm)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        confirmMenuItem = menu?.getItem(MenuAction.CONFIRM_CONTACT.ordinal)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Expects conversation to be set already, since it reads the group name and later dereferences
     * conversation with !!.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        appCompatActivity = activity as AppCompatActivity
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        val linearLayout = LinearLayout(requireContext())
        val editGroupRow = LinearLayout(requireContext())

        val avatarLayout = RelativeLayout(requireContext())
        val firstLetterText = TextView(requireContext())
        avatarView = ImageView(requireContext())
        defaultAvatarView = ImageView(requireContext())
        nameEdit = EditText(requireContext())

        val linearLP = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val avatarLayoutLP = RelativeLayout.LayoutParams(UiHelper.dpToPxInt(70), ViewGroup.LayoutParams.WRAP_CONTENT)
        val nameEditLP = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val groupEditItemLP = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val avatarLP = LinearLayout.LayoutParams(UiHelper.dpToPxInt(70), UiHelper.dpToPxInt(70))

        editGroupRow.setPadding(dipToPxInt(16), dipToPxInt(16), dipToPxInt(16), dipToPxInt(16))

        editGroupRow.layoutParams = groupEditItemLP
        val runtime = MainApplication.getMainContext()
        linearLayout.setBackgroundColor(ContextCompat.getColor(runtime, R.color.color_white))
        groupEditItemLP.gravity = Gravity.CENTER_VERTICAL
        linearLayout.layoutParams = linearLP
        nameEditLP.leftMargin = dipToPxInt(10)

        firstLetterText.setTextColor(ContextCompat.getColor(runtime, R.color.color_white))
        firstLetterText.setTypeface(null, Typeface.BOLD)
        firstLetterText.layoutParams = avatarLP
        firstLetterText.gravity = Gravity.CENTER
        avatarLayout.layoutParams = avatarLayoutLP
        // Captured before the field is filled, to serve as hasNameChanged's baseline.
        groupName = conversation?.zangiGroup?.filedName

        nameEdit?.layoutParams = nameEditLP
        nameEdit?.setTextColor(ContextCompat.getColor(runtime, R.color.color_black))

        nameEdit?.setMaxLines(2)
        nameEdit?.setSingleLine(true)
        nameEdit?.setLines(1)
        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused), // focused
            intArrayOf(android.R.attr.state_active),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_enabled)
        )

        val colors = intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.app_main_color),
            ContextCompat.getColor(requireContext(), R.color.color_gray),
            ContextCompat.getColor(requireContext(), R.color.color_gray),
            ContextCompat.getColor(requireContext(), R.color.color_gray)
        )

        val colorStateList = ColorStateList(states, colors)
        if (Build.VERSION.SDK_INT >= 21) {
            nameEdit?.backgroundTintList = colorStateList
        }
        avatarView?.layoutParams = avatarLP
        avatarView?.scaleType = ImageView.ScaleType.CENTER_CROP
        defaultAvatarView?.layoutParams = avatarLP
        defaultAvatarView?.setImageResource(R.drawable.ic_group_avatar_2)
        defaultAvatarView?.scaleType = ImageView.ScaleType.CENTER_CROP

        // Names are capped at 50 characters.
        nameEdit?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
        nameEdit?.setText(groupName)
        val nameText = nameEdit?.text
        if (nameText != null && groupName != null && groupName!!.length < nameText.length) {
            nameEdit?.setSelection(groupName?.length?:0)
        }

        // Channel fields are built from ZangiConversationManager's current conversation, the same
        // source as isChannel, so both layouts exist when they are added below.
        val currentConversation = ZangiConversationManager.getCurrentConversation()
        if (currentConversation != null && currentConversation.isChannel() == true) {
            val zangiGroup = currentConversation.zangiGroup

            var linkText = zangiGroup?.channel?.channelLink ?: ""
            // An existing non-empty link counts as valid until the user edits it.
            linkValid = !linkText.isEmpty()

            val hint = getString(R.string.ig_link_hint_text_last_character_uppercase)
            channelLinkLayout = createLinkLayout(linkText, hint, false)
            channelLinkLayout?.editText?.addTextChangedListener(linkTextWatcher)
            createDescriptionLayout()
            val descriptionText = currentConversation.zangiGroup?.channel?.channelDescription ?: ""
            val hintDesc = getString(R.string.ig_description_hint_upper_case_text)
            createDescriptionEdit(descriptionText, hintDesc)
        }

        linearLayout.setOrientation(LinearLayout.VERTICAL)

        avatarLayout.addView(avatarView)
        avatarLayout.addView(defaultAvatarView)
        avatarLayout.addView(firstLetterText)
        editGroupRow.addView(avatarLayout)
        editGroupRow.addView(nameEdit)
        linearLayout.addView(editGroupRow)
        if (isChannel) {
            linearLayout.addView(channelLinkLayout)
            linearLayout.addView(descriptionLayout)
        }

        // Decoding avatar.png checks whether a usable avatar exists; if it is missing or
        // undecodable, a placeholder resource is shown.
        val filePath = StoragePaths.instance.groupChatDir + currentConversation?.zangiGroup?.filedUid + "/avatar.png"
        val options = BitmapFactory.Options()
        val aBmp = BitmapFactory.decodeFile(filePath, options)
        if (aBmp == null) {
            avatarView?.setImageResource(R.drawable.add_contact_background)
        } else {
            AvatarLoader
                .instance
                .loadImage(context, avatarView, currentConversation?.zangiGroup?.filedUid, null, true, R.drawable.group_chat_default_avatar_info, null)
        }


        avatarView?.setOnClickListener {
            showAvatarOptionsDialog()
        }

        nameEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Disables confirm when the trimmed text is empty, so a field of "   " cannot be
            // confirmed.
            override fun afterTextChanged(s: Editable?) {
                if (confirmMenuItem != null) {
                    val name = s?.trim()?.isEmpty()
                    if (name!!) {
                        confirmMenuItem!!.isCheckable = false
                        confirmMenuItem!!.isEnabled = false
                    } else {
                        confirmMenuItem!!.isCheckable = true
                        confirmMenuItem!!.isEnabled = true
                    }
                }
            }
        })

        setHasOptionsMenu(true)
        // Permissions are applied before registering, so later infoChanged calls only refine them.
        applyEditPermissions(conversation!!)
        RoomManager.addModel(this)
        return linearLayout
    }

    /**
     * Link container with a fixed height of 105 dp and side margins, colored for hint and input
     * text.
     */
    private fun createLinkLayout(text: String, hint: String, changeUiIntoEditMode: Boolean): ZTextInputLayout {
        val layout = ZTextInputLayout(requireContext())
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,

            dipToPxInt(105)
        )
        lp.setMargins(
            dipToPxInt(25), 0,
            dipToPxInt(25), dipToPxInt(8)
        )
        layout.layoutParams = lp
        layout.isChangeUiIntoEditMode = changeUiIntoEditMode
        layout.hint = hint
        layout.text = text

        layout.editText.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.ig_hint_color))
        layout.textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.ig_hint_color))
        layout.editText.setTextColor(ContextCompat.getColor(requireContext(), R.color.ig_input_text_black_color))
        return layout
    }

    /**
     * Hides the host's support action bar and unregisters from RoomManager.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (appCompatActivity != null && appCompatActivity?.getSupportActionBar() != null) {
            appCompatActivity?.getSupportActionBar()?.hide()
        }
        unregisterRoomModel()
    }

    /**
     * Runs the whole save in a fixed order: guard, membership check, name baseline, channel save,
     * group name, avatar, notification, finish.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val itemId = item?.itemId
        if (itemId == MenuAction.CONFIRM_CONTACT.ordinal) {
            if (confirmPending) return super.onOptionsItemSelected(item)

            var somethingChanged = false
            confirmPending = true

            // A user no longer in a plain group just leaves without saving; channels skip this
            // exit.
            if (isNotGroupMember()) {
                if (conversation?.isChannel() != true) {
                    requireActivity().finish()
                    return false
                }
            }

            // Taken before saveChannelChanges rewrites the name field, so the answer reflects what
            // the user typed.
            val unSaveNameChanges = hasNameChanged()

            if (conversation?.isChannel() == true) {
                // An invalid link stops the save and clears confirmPending so the user can fix it
                // and confirm again.
                if (showLinkNotCreatedError()) {
                    confirmPending = false
                    return true
                }
                saveChannelChanges()
            }

            // Group names are stored only for non-channels, and only when the field is editable.
            if (unSaveNameChanges && nameEdit != null && nameEdit!!.isEnabled && conversation?.isChannel() != true) {
                saveGroupName()
                somethingChanged = true
            }

            // somethingChanged becomes true whenever the avatar is editable, whether or not a new
            // image was chosen; saveGroupAvatar's branches decide what is written.
            if (avatarView != null && avatarView!!.isEnabled) {
                saveGroupAvatar(false, unSaveNameChanges)
                somethingChanged = true
            }
            if (somethingChanged) {
                NotificationCenter.postNotification(NotificationId.GROUP_IMAGE_CHANGED, null)
            }
            unregisterRoomModel()
            requireActivity().finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * True if the name, link or description differs from its stored value; it gates
     * saveChannelChanges.
     */
    private fun hasUnsavedChanges(): Boolean {
        return hasNameChanged() || hasLinkChanged() || hasDescriptionChanged()
    }

    /**
     * Shows the link error and returns true when linkValid is false.
     */
    private fun showLinkNotCreatedError(): Boolean {
        if (!linkValid) {
            showInfoMessage(R.string.created_channel_link_error)
            return true
        }
        return false
    }

    fun clearCache() {
        fragmentCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Must be called before onCreateView.
     */
    fun setConversation3(conversation: Conversation?) {
        this.conversation = conversation
    }

    /**
     * Looks up a fresh copy of the conversation by id and returns true only when its group is
     * found and lacks identityUsername. Any exception, such as a null conversation, yields false.
     */
    fun isNotGroupMember(): Boolean {
        try {
            val id = conversation!!.conversationFildId
            val group = serviceHandler.getConversationById(id)?.zangiGroup
            if (group != null && !group.containsMember(identityUsername)) {
                return true
            }
            return false
        } catch (ex: Exception) {
            return false
        }
    }

    /**
     * Avatar mute state and the group draft both go through messageService.
     */
    private fun getChatService() = messageService

}
