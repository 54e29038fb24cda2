/*
 * Drives a form for creating a channel: name, description, public or private link, a
 * sensitive-content flag and a cropped avatar. When the activity intent carries an existing
 * conversation, it reloads that group and shows its name and avatar; otherwise it builds a new
 * Conversation around a fresh ZangiGroup made from the member numbers in the intent. Two text
 * watchers keep the link field in step: the name is copied into the link without spaces, and each
 * link of five or more characters is checked through ChannelRoomManager, which sets linkValid and
 * the field color. A photo goes from the gallery or the camera, through the Crop activity, into
 * newAvatarPath. The confirm menu item calls createChannel, which validates the form, fills a
 * Channel and replaces this fragment with IGCreateChannelFragment. Receivers and
 * NotificationCenter observers registered in onCreateView are removed in onDestroyView.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Pair
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.Channel
import com.zalrebex.zangi.core.model.sms.ChannelType
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.iGospel.screens.IGNewChannelScreen
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ProfileImageActivity
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests.GalleryDestinationType
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.AvatarLoader
import com.soundcloud.android.crop.Crop
import java.io.File
import java.io.IOException

/**
 * Most state is held in nullable fields that onCreateView fills. The channelScreen view is built
 * once and reused when the view is recreated, so each listener is removed before it is added
 * again.
 */
class NewChannelFragment : BaseZangiFragment() {

    /**
     * Created on the first onCreateView only and kept for the life of the fragment; scrollView
     * wraps it and is what onCreateView returns.
     */
    private var channelScreen: IGNewChannelScreen? = null
    private var scrollView: ScrollView? = null
    /**
     * Set by startCamera just before the camera starts, and read back in onActivityResult to find
     * the captured file; null until a photo has been requested.
     */
    private var currentPhotoPath: String? = null
    private val logTag2 = NewChannelFragment::class.java.canonicalName
    /**
     * The gallery and camera request codes, together with Crop.REQUEST_CROP, are the three results
     * onActivityResult tells apart.
     */
    private val galleryRequestCode = 1946
    private val cameraRequestCode = 1955
    private var menuItemClickListener: MenuItem.OnMenuItemClickListener? = null

    private var groupNameTextView: TextView? = null
    private var memberCountTextView: TextView? = null
    private var groupImageView: ImageView? = null
    private var editPhotoTextView: TextView? = null
    private var groupNameEditText: EditText? = null

    /**
     * Toggled only by enterEditMode and exitEditMode; it picks the confirm icon and decides
     * whether a menu click saves the name or enters edit mode.
     */
    private var editMode: Boolean = false
    private var conversation: Conversation? = null
    /**
     * True when no conversation came in the intent. While it is true the confirm click goes to
     * createChannel, and onPause and onResume leave mute state alone.
     */
    private var creating: Boolean = true
    private val memberNumbers = mutableListOf<String>()

    private var confirmMenuItem: MenuItem? = null

    private var zangiGroup: ZangiGroup? = null
    /**
     * Path of the last cropped image. handleCropResult sets it, enterEditMode clears it, and
     * saveGroup and createChannel read it as the group avatar.
     */
    private var newAvatarPath: String? = null
    /**
     * Set only after a successful crop; it makes saveGroup delete the cropped temp file once the
     * avatar has been saved.
     */
    private var photoChanged = false
    /**
     * Holds whatever the most recent link check set; validateChannelInput blocks creation while it
     * is false. The check's callback is asynchronous, so the value can change after the text does.
     */
    private var linkValid: Boolean = false

    /**
     * The public link saved when switching to private, put back when switching to public again; an
     * empty value means there is nothing to restore.
     */
    private var privateLink: String = ""

    /**
     * Mirrors the channel name into the link field without spaces, so "My Channel" becomes
     * "MyChannel". Setting the link text fires linkTextWatcher, so each name edit also starts an
     * availability check.
     */
    private val nameTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            // While private is checked, the link holds the value the server returned, so name
            // edits must not overwrite it.
            if ( channelScreen?.privateCheckBox != null && channelScreen?.privateCheckBox!!.isChecked) {
                return
            }
            // Only plain spaces are removed; tabs and other whitespace pass through to the link.
            val name = s.toString().replace(" ", "")
            channelScreen?.linkEditText?.setText(name)
        }
    }

    /**
     * Validates each link edit. Links under five characters are marked invalid at once with no
     * request, so "abcd" turns red while "abcde" is sent for checking.
     */
    private val linkTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            val capString = s.toString()
            if (capString.length >= 5) {
                ChannelRoomManager.sendCheckChannelLink(capString) {
                    // Only an "availability" value whose string form is exactly "1" counts as
                    // free; a null reply, a missing key or any other value marks the link as taken
                    // and colors it red.
                    if (it?.get("availability") != null && it["availability"].toString() == "1") {
                        linkValid = true
                        channelScreen?.linkEditText?.setTextColor(ContextCompat.getColor(MainApplication.appContext, R.color.color_green))
                    } else {
                        linkValid = false
                        channelScreen?.linkEditText?.setTextColor(ContextCompat.getColor(MainApplication.appContext, R.color.app_red_1))
                    }
                }
            } else {
                linkValid = false
                channelScreen?.linkEditText?.setTextColor(ContextCompat.getColor(MainApplication.appContext, R.color.app_red_1))
            }

        }
    }

    /**
     * Opens the same photo dialog that the avatar opens when no saved avatar exists.
     */
    private val editPhotoClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            this@NewChannelFragment.showPhotoDialog()
        }
    }

    private var groupReceiver: BroadcastReceiver? = null

    /**
     * Builds the view tree on the first call only, rewires the listeners, resolves create mode or
     * existing mode from the intent, and registers the broadcast receiver and observers that
     * onDestroyView removes.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (channelScreen == null) {
            channelScreen = IGNewChannelScreen(getContext()!!)
            scrollView = ScrollView(getContext())
            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            scrollView?.layoutParams = layoutParams
            scrollView?.removeView(channelScreen)
            scrollView?.addView(channelScreen)
            // Scrolling hides the keyboard unless the description field has focus, so typing a
            // long description is not interrupted by its own scrolling.
            scrollView?.getViewTreeObserver()?.addOnScrollChangedListener(ViewTreeObserver.OnScrollChangedListener {
                if (channelScreen?.descriptionTextInputLayout != null && !channelScreen?.descriptionTextInputLayout!!.hasFocus()) {
                    hideKeyboard2(this@NewChannelFragment.channelScreen)
                }
            })

            channelScreen?.setOnClickListener {
                hideKeyboard2(this@NewChannelFragment.channelScreen)
            }
        }

        // Needed so that onCreateOptionsMenu is called and the confirm item gets its listener.
        setHasOptionsMenu(true)
        // channelScreen outlives the view, so without the remove each recreation would stack
        // another watcher and send duplicate link checks.
        channelScreen?.linkEditText?.removeTextChangedListener(linkTextWatcher)
        channelScreen?.linkEditText?.addTextChangedListener(linkTextWatcher)
        // Forces public on and private off, re-enables link editing and restores the link saved
        // when private was chosen.
        channelScreen?.publicCheckBox?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                channelScreen?.publicCheckBox?.isChecked = true
                channelScreen?.privateCheckBox?.isChecked = false
                channelScreen?.infoTextView?.text = context?.getString(R.string.ig_public_channels_can_be_subscribe_to_them_text)
                channelScreen?.linkEditText?.isEnabled = true
                if (!TextUtils.isEmpty(privateLink)) {
                    channelScreen?.linkEditText?.setText(privateLink)
                }
            }
        })
        // Ignored when public is already unchecked, which means private is already selected.
        // Otherwise the checkbox's own click toggle checks private, and the current link is saved
        // so that choosing public again can restore it.
        channelScreen?.privateCheckBox?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (channelScreen?.publicCheckBox != null && !channelScreen?.publicCheckBox!!.isChecked) {
                    return
                }
                privateLink = channelScreen?.linkEditText?.text.toString()
                channelScreen?.infoTextView?.text = context?.getString(R.string.ig_private_channels_can_be_subscribe_to_them_text)
                channelScreen?.publicCheckBox?.isChecked = false
                // Asks the server with an empty link; the reply's "nickname" is shown as the link,
                // the field is locked and the link counts as valid, so the name watcher cannot
                // overwrite it.
                ChannelRoomManager.sendCheckChannelLink("") {
                    val nickname = it?.get("nickname")
                    channelScreen?.linkEditText?.setTextColor(ContextCompat.getColor(MainApplication.appContext, R.color.color_green))
                    channelScreen?.linkEditText?.setText(nickname.toString())
                    channelScreen?.linkEditText?.isEnabled = false
                    linkValid = true
                }
            }
        })

        groupNameTextView = channelScreen?.groupNameTextView
        groupNameEditText = channelScreen?.groupNameEditText
        groupNameEditText?.removeTextChangedListener(nameTextWatcher)
        groupNameEditText?.addTextChangedListener(nameTextWatcher)
        groupImageView = channelScreen?.groupImageView
        groupImageView?.setBackgroundResource(R.drawable.add_contact_background)
        // conversation is read at click time; in both modes onCreateView has set it by then. A
        // non-empty avatar.png in the group's folder opens the full-size viewer; otherwise the
        // user is offered a photo.
        groupImageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (conversation != null) {
                    val filedUid = conversation?.zangiGroup!!.filedUid
                    // For example, a filedUid of "g1" gives groupChatDir + "g1/avatar.png", the
                    // same path saveAvatarFile writes.
                    val picPath = StoragePaths.groupChatDir + filedUid + "/avatar.png"
                    val file = File(picPath)
                    if (file.exists() && file.length() > 0) {
                        val intent = Intent(getActivity(), ProfileImageActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtra("FiledUid", filedUid)
                        startActivity(intent)
                    } else {
                        showPhotoDialog()
                    }
                }
            }
        })
        editPhotoTextView = channelScreen?.editPhotoTextView
        editPhotoTextView?.setText(R.string.my_account_photo_edit)
        ContactAvatarLoader(getActivity(), R.drawable.ic_default_contact_avatar)

        // The presence of this serialized extra is what selects existing mode over create mode.
        conversation = if (activity?.intent?.getSerializableExtra("com.zalrebex.elloapp.GET_GROUP_CHAT") != null) {
            activity?.intent?.getSerializableExtra("com.zalrebex.elloapp.GET_GROUP_CHAT") as Conversation
        } else {
            null
        }
        // A list of ContactNumber values for a new group; null when the extra is absent.
        val members = if (activity?.intent?.getSerializableExtra("com.zalrebex.elloapp.GET_GROUP_CHAT_NUMBERS") != null) {
            activity?.intent?.getSerializableExtra("com.zalrebex.elloapp.GET_GROUP_CHAT_NUMBERS") as List<ContactNumber>
        } else {
            null
        }
        if (conversation != null) {
            // Replaces the passed copy with the stored conversation, looked up by its id, or by -1
            // when the id is null.
            conversation = serviceHandler.getConversationById(conversation?.conversationFildId ?: -1L)
            zangiGroup = conversation?.zangiGroup
            groupNameTextView?.text = zangiGroup?.filedName
            if (memberCountTextView != null) {
                memberCountTextView!!.text = zangiGroup?.actualMembers?.size.toString()
            }
            AvatarLoader.loadImage(getContext(), groupImageView, zangiGroup!!.filedUid, null, true,
                    R.drawable.group_chat_default_avatar_info, null)
            creating = false
        } else {
            // Create mode starts in edit mode, so the name field is visible and focused at once.
            creating = true
            enterEditMode()
            conversation = Conversation()
            zangiGroup = ZangiGroup()
            // An absent member list becomes an empty list, so the group is created either way.
            zangiGroup!!.createGroupChat(members ?: ArrayList(), "", "", true)
            if (members != null) {
                memberCountTextView?.text = (members.size + 1).toString()
            }

            if (conversation != null) {
                // The receiver later compares this jid with the created room's jid to know when
                // this group has been created.
                conversation!!.conversationJid = zangiGroup?.filedUid ?: ""
            }
            if (conversation != null) {
                conversation!!.zangiGroup = zangiGroup
            }

            if (conversation != null) {
                if (zangiGroup != null) {
                    zangiGroup!!.filedId = conversation?.zangiGroup?.filedId
                }
                // Stamps every member with the group's filedId.
                if (members != null && zangiGroup?.allMembers != null) {
                    for (i in zangiGroup!!.allMembers.indices) {
                        zangiGroup?.allMembers!![i].groupId = conversation?.zangiGroup!!.filedId
                    }
                }
                conversation?.zangiGroup = zangiGroup
                conversation?.lastUpdateDate = System.currentTimeMillis()
                conversation?.isGroup = true
            }
            Logger.info("GOUP_CREATE", "     MEMBERS_FRAGMENT_JID ==== " + conversation?.conversationJid)

        }

        editPhotoTextView?.setOnClickListener(editPhotoClickListener)
        // Reacts only to broadcasts for this group's own room: it looks up the conversation by the
        // room id and ignores any other room. When the creation event matches this conversation's
        // jid, it closes this screen and opens the new conversation.
        groupReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val actionRoomId = intent.getStringExtra("com.zalrebex.elloapp.GROUP_CHAT_ROOMID")
                val conversation = serviceHandler.getConversationByJid(actionRoomId)
                if (conversation != null && zangiGroup != null && zangiGroup?.filedUid == actionRoomId) {
                    val group = conversation.zangiGroup
                    if (group != null) {
                        zangiGroup = group
                    }
                    val intentAction = intent.action
                    if (intentAction != null) {
                        when (intentAction) {
                            "com.zalrebex.elloapp.GROUP_CHAT_CREATED" -> if (this@NewChannelFragment.conversation!!.conversationJid == conversation.conversationJid) {
                                // Cleared before leaving so the conversation screen opens without
                                // its usual animation.
                                ZangiConversationManager.shouldAnimate = false
                                activity!!.onBackPressed()
                                ZangiConversationManager.openConversationScreen(this@NewChannelFragment.conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false)
                            }
                            "com.zalrebex.elloapp.GROUP_CHAT_JOIN_ROOM", "com.zalrebex.elloapp.GROUP_CHAT_LEAVE_ROOM" -> {
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        }


        // In create mode the confirm click scrolls home to the chat screen and starts
        // createChannel. In existing mode it toggles edit mode, saving the name and the avatar on
        // the way out, and refuses an empty name.
        menuItemClickListener = object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                hideKeyboard2(groupNameEditText)
                if (creating) {
                    if (HomeActivity.getInstance() != null) {
                        HomeActivity.getInstance().scrollToChatScreen()
                    }
                    this@NewChannelFragment.createChannel()
                    return true
                }
                if (editMode) {
                    if (groupNameEditText?.text.toString().isEmpty()) {
                        showInfoMessage(R.string.set_channel_name_text)
                    } else {
                        if (isGroupNameChanged()) {
                            updateGroupName()
                        }
                        saveGroup(false)
                        exitEditMode()
                    }
                } else {
                    enterEditMode()
                }
                return true
            }
        }
        // The same receiver instance is registered for all four actions, so the single unregister
        // call in onDestroyView removes it.
        activity?.registerReceiver(groupReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_JOIN_ROOM"))
        activity?.registerReceiver(groupReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_LEAVE_ROOM"))
        activity?.registerReceiver(groupReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_CREATED"))
        activity?.registerReceiver(groupReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_KICK_USER"))

        // Both observers dereference zangiGroup, which onCreateView sets in both modes before
        // registering them.
        NotificationCenter.addObserver(this, NotificationId.GROUP_CHANGED) {
            if (groupNameTextView != null) {
                groupNameTextView!!.text = zangiGroup!!.filedName
            }
        }
        NotificationCenter.addObserver(this, NotificationId.GROUP_AVATAR_CHANGED) {
            AvatarLoader.removeBitmap(zangiGroup!!.filedUid)
            AvatarLoader.loadImage(getContext(), groupImageView, zangiGroup!!.filedUid, null, true, R.drawable.group_chat_default_avatar_info, null)
        }
        return scrollView
    }

    /**
     * Undoes the registrations made in onCreateView, so later broadcasts do not reach a fragment
     * whose view has been destroyed.
     */
    override fun onDestroyView() {
        activity?.unregisterReceiver(groupReceiver)
        NotificationCenter.removeObserver(this)
        super.onDestroyView()
    }

    /**
     * Shows only the confirm item of the shared group menu and hides edit and leave; the confirm
     * item's listener is the one built in onCreateView.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.group_member_menu, menu)
        confirmMenuItem = menu.findItem(R.id.confirm_button).setVisible(true)
        var infoMenuItem = menu.findItem(R.id.edit_contact_button)
        infoMenuItem.isVisible = false
        infoMenuItem = menu.findItem(R.id.leaveGroup_button)
        infoMenuItem.isVisible = false
        if (editMode) {
            confirmMenuItem?.setIcon(R.drawable.confirm)
        }
        confirmMenuItem?.setOnMenuItemClickListener(menuItemClickListener)
        super.onCreateOptionsMenu(menu, inflater)
    }


    /**
     * Paired with onResume: while an existing conversation is on screen its mute is removed, and
     * leaving clears the mute items.
     */
    override fun onPause() {
        if (!creating) {
            ZangiEngine.getInstance().muteService.clearMuteItems()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!creating) {
            ZangiEngine.getInstance().muteService.removeMute(conversation)
        }
    }

    /**
     * Does nothing unless a new avatar path is set. It then writes the avatar into the group
     * folder, evicts the cached bitmap so the image reloads from disk, and passes isMessageSend to
     * setMuted.
     */
    private fun saveGroup(isMessageSend: Boolean) {
        if (newAvatarPath != null && !StringUtils.isEmpty(newAvatarPath)) {
            saveAvatar(newAvatarPath!!)
            AvatarLoader.removeBitmap(zangiGroup?.filedUid ?: "")
            AvatarLoader.loadImage(getContext(), groupImageView, zangiGroup?.filedUid, null, true,
                    R.drawable.group_chat_default_avatar_info, null)
            conversation?.zangiGroup = zangiGroup
            messageService.setMuted(conversation, isMessageSend)
            if (photoChanged) {
                deleteCroppedFile()
            }
        }
    }

    // A leading space in the shown name means it is compared without trimming.
    private fun isGroupNameChanged(): Boolean {
        // The predicate trims every char up to ' ', so control characters are stripped along with
        // spaces.
        val newName = groupNameEditText?.text.toString().trim { it <= ' ' }
        val oldName = if (groupNameTextView?.text.toString()[0] != ' ') {
            groupNameTextView?.text.toString().trim { it <= ' ' }
        } else {
            groupNameTextView?.text.toString()
        }
        return newName != oldName
    }

    /**
     * Shows the trimmed name at once and hands it to messageService.setDraft for this
     * conversation.
     */
    private fun updateGroupName() {
        val newName = groupNameEditText?.text.toString().trim { it <= ' ' }
        groupNameTextView?.text = newName
        messageService.setDraft(conversation, newName)
    }

    /**
     * Null or empty input returns null without parsing; other input is parsed against the identity
     * zip code without a plus sign.
     */
    private fun normalizePhoneNumber(phoneNumber: String?): String? {
        return if (phoneNumber != null && !phoneNumber.isEmpty()) {
            AppUtils.parsePhoneNumberWithoutPlus(phoneNumber, AppUtils.getIdentityZipCode(), false)
        } else null

    }

    /**
     * A number that normalizes to null only shows the invalid-number message. Otherwise a
     * ChatMember is built with the group's default role, or ADMIN when there is no group, and a
     * groupId of -1 when the group has no id, and is passed to removeMember2 with true. The menu
     * is refreshed in both cases.
     */
    private fun addMemberByNumber(input: String) {
        val number = normalizePhoneNumber(input)
        if (number != null) {
            val jid = AppUtils.stripPlusPrefix(number, AppUtils.getIdentityZipCode())
            var memberRole: MemberRole? = MemberRole.ADMIN
            if (zangiGroup != null) {
                memberRole = zangiGroup!!.defaultMemberRole
            }
            val member = ChatMember(jid, memberRole!!)
            member.groupUid = zangiGroup?.filedUid
            member.groupId = zangiGroup?.filedId ?: -1L
            ZangiEngine.getInstance().messageService.removeMember2(this.conversation, member, true)
        } else {
            showInfoMessage(R.string.invalid_number)
        }
        refreshMenu()
    }

    /**
     * In create mode it first calls goBackIfNotSaved; then it leaves edit mode, or hides the
     * confirm item when not editing.
     */
    private fun refreshMenu() {
        if (creating) {
            goBackIfNotSaved()
        }
        if (editMode) {
            exitEditMode()
        } else {
            confirmMenuItem?.isVisible = false
        }
    }

    /**
     * Builds the channel from the form and hands the conversation to IGCreateChannelFragment.
     * Nothing is sent from here.
     */
    private fun createChannel() {
        // Trimming first means a name of only spaces, such as "   ", is rejected the same way as
        // an empty one.
        val name = groupNameEditText!!.text.toString().trim { it <= ' ' }
        if (name.isEmpty()) {
            showInfoMessage(R.string.set_channel_name_text)
            return
        }
        // validateChannelInput returns true when a check fails; it has already shown the message.
        if (validateChannelInput()) {
            return
        }

        val channel = buildChannel()
        zangiGroup?.channel = channel

        zangiGroup?.filedName = groupNameEditText?.text.toString().trim { it <= ' ' }
        // The cropped file's path, or null when no photo was chosen.
        zangiGroup?.avatar = newAvatarPath
        conversation?.isChannel = true
        conversation?.zangiGroup = zangiGroup


        // The conversation travels serialized under "conversation"; adding the transaction to the
        // back stack lets back return to this form.
        val channelAccountFragment = IGCreateChannelFragment()
        val bundle = Bundle()
        bundle.putSerializable("conversation", conversation)
        channelAccountFragment.arguments = bundle
        activity?.supportFragmentManager?.beginTransaction()?.let {
            it.replace(R.id.main_layout_general, channelAccountFragment)
            it.addToBackStack(null)
            it.commit()
        }

    }

    /**
     * Checks run in a fixed order (description, link present, link available, a type chosen), and
     * only the first failure is shown. Returns true on failure.
     */
    private fun validateChannelInput(): Boolean {
        val description = channelScreen?.descriptionTextInputLayout?.text.toString()
        if (description.isEmpty()) {
            showInfoMessage(R.string.created_channel_description_error)
            return true
        }
        val link = channelScreen?.linkEditText?.text?.toString()
        if (link.isNullOrEmpty()) {
            showInfoMessage(R.string.created_channel_link_error)
            return true
        }
        if (!linkValid) {
            showInfoMessage(R.string.created_channel_link_validation_error)
            return true
        }
        // Reached only when neither public nor private is checked.
        if (channelScreen?.privateCheckBox != null && !channelScreen?.privateCheckBox!!.isChecked) {
            if (channelScreen?.publicCheckBox != null && !channelScreen?.publicCheckBox!!.isChecked) {
                showInfoMessage(R.string.created_channel_private_public_error)
                return true
            }
        }

        return false
    }

    /**
     * The type is PRIVATE only when the private box is checked, otherwise PUBLIC. sensitiveContent
     * is 1 when the adult-content box is checked and 0 otherwise, and userStatus stores the
     * ordinal of OWNER.
     */
    private fun buildChannel(): Channel {
        val channel = Channel()
        channel.channelName = groupNameEditText?.text.toString().trim { it <= ' ' }
        channel.channelDescription = channelScreen?.descriptionTextInputLayout?.text.toString()
        channel.channelType = if (channelScreen?.privateCheckBox != null && channelScreen?.privateCheckBox!!.isChecked) ChannelType.PRIVATE else ChannelType.PUBLIC
        channel.channelLink = channelScreen?.linkEditText?.text.toString()
        channel.userStatus = UserStatus.OWNER.ordinal
        channel.sensitiveContent = if (channelScreen?.checkBox18Content != null && channelScreen?.checkBox18Content!!.isChecked) 1 else 0
        return channel
    }

    /**
     * Rejects a path FileUtils does not accept with a toast. Otherwise it starts a square crop
     * that writes to the temp "cropped" file; the result comes back as Crop.REQUEST_CROP.
     */
    private fun cropImage(selectedUri: Uri) {
        if (!FileUtils.isValidPath(selectedUri.path)) {
            showSimpleToast(context!!.getString(R.string.not_supported_image_type))
            return
        }
        startActivityForResult(Crop.of(selectedUri, Uri.fromFile(getCroppedFile())).asSquare().getIntent(context), Crop.REQUEST_CROP)
    }

    /**
     * Same path that getCroppedFile returns; missing files or folders are skipped.
     */
    private fun deleteCroppedFile() {
        val tmpDir = File(StoragePaths.tempDirCopy)
        if (tmpDir.exists()) {
            val croppedFile = File(tmpDir.path + "/cropped")
            if (croppedFile.exists()) {
                croppedFile.delete()
            }
        }
    }

    /**
     * The gallery returns the chosen file path in the PHOTO_URI extra, which onActivityResult
     * reads.
     */
    private fun launchGallery() {
        navigator.openGalleryFragment(this, GalleryDestinationType.SELECT_IMAGE_FOR_PROFILE, galleryRequestCode, null)
    }

    private fun launchCamera() {
        startCamera(cameraRequestCode)
    }


    /**
     * Returns with only a log line when storage is unavailable. The photo is written to
     * groupChatDir/temp/avatar.png, which exitEditMode deletes.
     */
    private fun startCamera(code: Int) {
        if (!FileUtils.isStorageAvailable()) {
            Logger.error(logTag2, "CAN NOT ACCESS STORAGE")
            return
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)


        val dirFile = File(StoragePaths.groupChatDir + "temp")
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }

        val file = File(dirFile.path + "/avatar.png")

        currentPhotoPath = file.absolutePath

        val photoUri: Uri
        if (Build.VERSION.SDK_INT <= 23) {
            photoUri = Uri.fromFile(file)
        } else {
            photoUri = FileProvider.getUriForFile(activity!!, "com.zalrebex.elloapp.provider", file)
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        takePictureIntent.putExtra("return-data", true)
        startActivityForResult(takePictureIntent, code)
    }

    /**
     * Creates the temp folder when needed, so Crop can write its output there.
     */
    private fun getCroppedFile(): File {
        val tmpDir = File(StoragePaths.tempDirCopy)
        if (!tmpDir.exists()) {
            tmpDir.mkdirs()
        }
        return File(tmpDir.getPath() + "/cropped")
    }

    /**
     * Item 0 starts the camera and item 1 the gallery, each behind its permission request; the
     * dialog is registered with AlertDialogHelper as the current dialog.
     */
    private fun showPhotoDialog() {
        val alert = AlertDialogHelper.createAlertBuilder(activity)
        alert.setTitle(R.string.profile_photo_alert_titile)

        alert.setItems(arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_photo))) { _, which ->
            when (which) {
                0 -> takePhotoWithPermission()
                1 -> pickPhotoWithPermission()
            }
        }
        val dialog = alert.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        val w = dialog.window
        w?.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(dialog)
    }

    /**
     * When requestPermissions returns true, the gallery opens at once. Otherwise the callback
     * opens it only when permanentlyDenied is true.
     */
    private fun pickPhotoWithPermission() {
        if (PermissionUtils.requestPermissions(activity, 1007, true, object : PermissionUtils.PermissionCallback {
            override fun onResult(permission: ArrayList<Pair<String, Boolean>>, permanentlyDenied: Boolean) {
                if (permanentlyDenied) {
                    launchGallery()
                }
            }
        })) {
            launchGallery()
        }
    }

    /**
     * Same pattern as pickPhotoWithPermission, with request code 1011 and the camera.
     */
    private fun takePhotoWithPermission() {
        if (PermissionUtils.requestPermissions(activity, 1011, true, object : PermissionUtils.PermissionCallback {
            override fun onResult(permission: ArrayList<Pair<String, Boolean>>, permanentlyDenied: Boolean) {
                if (permanentlyDenied) {
                    launchCamera()
                }
            }
        })) {
            launchCamera()
        }
    }

    /**
     * The thumbnail is decoded even when zangiGroup is null; only the save is skipped.
     */
    private fun saveAvatar(path: String) {
        val bitmap = loadThumbnail(path)
        if (zangiGroup != null) {
            saveAvatarFile(zangiGroup!!, bitmap, path)
        }
    }

    /**
     * Clears newAvatarPath so that a photo chosen before this session is not saved on exit, then
     * copies the shown name into the edit field, selected, with the keyboard up.
     */
    private fun enterEditMode() {
        editMode = true
        newAvatarPath = null
        groupNameTextView?.visibility = View.GONE
        groupNameEditText?.visibility = View.VISIBLE
        groupNameEditText?.setText(groupNameTextView!!.text)
        groupNameEditText?.requestFocus()
        groupNameEditText?.selectAll()
        confirmMenuItem?.setIcon(R.drawable.confirm)
        showKeyboardFor(groupNameEditText)
    }

    /**
     * Also deletes the camera's temp avatar.png; the cropped copy in the temp folder is left for
     * saveGroup to remove.
     */
    private fun exitEditMode() {
        editMode = false
        groupNameTextView?.visibility = View.VISIBLE
        editPhotoTextView?.visibility = View.INVISIBLE
        groupNameEditText?.visibility = View.GONE
        hideKeyboard2(groupNameEditText)
        confirmMenuItem?.setIcon(R.drawable.edit_profile)
        val dirFile = File(StoragePaths.groupChatDir + "temp")
        if (dirFile.exists()) {
            val file = File(dirFile.path + "/avatar.png")
            if (file.exists()) {
                file.delete()
            }
        }
    }

    /**
     * Only RESULT_OK is applied: the preview is the 250x250 thumbnail of the cropped file, and
     * photoChanged is set so that saveGroup cleans up afterwards.
     */
    private fun handleCropResult(resultCode: Int, result: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val output: Uri = Crop.getOutput(result)
            val pathTemp = output.path
            newAvatarPath = pathTemp
            groupImageView?.setImageBitmap(FileUtils.fixBitmapOrientation(loadThumbnail(pathTemp ?: ""), 0))
            editPhotoTextView?.visibility = View.VISIBLE
            photoChanged = true
        }
    }

    /**
     * The confirm branch adds each stored number and then refreshes the menu; home goes through
     * goBackIfNotSaved. Both fall through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.confirm_button -> {
                for (i in memberNumbers.indices) {
                    addMemberByNumber(memberNumbers[i])
                }
                refreshMenu()
            }
            android.R.id.home -> goBackIfNotSaved()
        }


        return super.onOptionsItemSelected(item)
    }

    /**
     * Routes the three results: a gallery path is cropped only if that file exists; a cancelled
     * camera result deletes its file, while a successful one is cropped; a crop result is applied
     * only when data is present. Any exception is logged and shown as a camera error toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.debug(logTag2, "onActivityResult")
        try {
            if (requestCode == galleryRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    val imagePath = data?.getStringExtra("com.zalrebex.elloapp.PHOTO_URI") ?: ""
                    Logger.debug(logTag2, "onActivityResult URI = $imagePath")

                    val imageFile = File(imagePath)
                    if (imageFile.exists()) {
                        val contentUri = Uri.fromFile(imageFile)
                        cropImage(contentUri)
                    }
                }
            } else if (requestCode == cameraRequestCode) {
                val file = File(currentPhotoPath)
                val contentUri = Uri.fromFile(file)

                if (resultCode != Activity.RESULT_OK) {
                    if (file.exists()) {
                        file.delete()
                    }
                } else {
                    Logger.info(logTag2, "!!!!!mCurrentPhotoPath=" + currentPhotoPath)
                    Logger.info(logTag2, "!!!!!contentUri.getPath() = " + contentUri.path)
                    cropImage(contentUri)
                }
            } else if (requestCode == Crop.REQUEST_CROP && data != null) {
                handleCropResult(resultCode, data)
            }
        } catch (e: java.lang.Exception) {
            Logger.error(logTag2, "Error during capture from camera e = " + e.message)
            Toast.makeText(MainApplication.appContext, R.string.camera_error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Avatar helpers shared with other classes, which reach them through the companion.
     */
    companion object {
        /**
         * Like saveAvatar, but takes the group from the given conversation and skips the save when
         * it has none.
         */
        private fun saveAvatarFromConversation(pathTemp: String, conversation: Conversation) {
            val bitmap = loadThumbnail(pathTemp)
            if (conversation.zangiGroup != null) {
                saveAvatarFile(conversation.zangiGroup!!, bitmap, pathTemp)
            }
        }

        /**
         * Returns false only when the group folder is missing and create is false; when create is
         * true it returns true after trying mkdir, whatever mkdir returned.
         */
        private fun isDirectoryReady(zgc: ZangiGroup, create: Boolean): Boolean {
            val filedUid = StoragePaths.groupChatDir + zgc.filedUid
            val picPath = StoragePaths.groupChatDir + zgc.filedUid + "/avatar.png"

            val direcroty = File(filedUid)

            if (!direcroty.exists()) {
                if (create) {
                    direcroty.mkdir()
                } else {
                    return false
                }
            }

            return true
        }

        /**
         * Replaces the group's avatar.png: any old file is deleted, the thumbnail bitmap is
         * written, and the source image at path is copied into the group folder. Returns false
         * when storage is unavailable or an IOException occurs.
         */
        private fun saveAvatarFile(zgc: ZangiGroup, bmp: Bitmap, path: String): Boolean {
            if (!FileUtils.isStorageAvailable()) {
                Logger.error("TAG", "CAN NOT ACCESS STORAGE")
                return false
            }
            isDirectoryReady(zgc, true)
            val picPath = StoragePaths.groupChatDir + zgc.filedUid + "/avatar.png"

            val finalFile = File(picPath)

            if (finalFile.exists()) {
                Logger.info("TAG", "Avatar overwritten")
                finalFile.delete()
            }

            try {
                finalFile.createNewFile()
                FileUtils.saveBitmap(picPath, bmp, true)
                FileUtils.copyMediaFile(path, StoragePaths.groupChatDir + zgc.filedUid, "image")
            } catch (e: IOException) {
                Logger.error("", "Couldnt create file")
                return false
            }
            Logger.info("TAG", "Avatar created")
            return true
        }

        /**
         * Length of the group's avatar.png, forced to 0 when the group folder does not exist;
         * File.length also gives 0 for a missing file.
         */
        fun getAvatarSize(zgc: ZangiGroup): Long {
            var fSize = File(StoragePaths.groupChatDir + zgc.filedUid + "/avatar.png").length()
            if (!isDirectoryReady(zgc, false)) {
                fSize = 0
            }
            return fSize
        }

        /**
         * Decodes a down-sampled bitmap, rotates it by the EXIF orientation, then takes a centered
         * 250x250 crop; OPTIONS_RECYCLE_INPUT recycles the rotated bitmap.
         */
        private fun loadThumbnail(path: String): Bitmap {
            val bitmap = FileUtils.decodeSampledBitmap(path, 250, 250)
            val orientation = ProfileService.readExifOrientation(path)
            return ThumbnailUtils.extractThumbnail(ProfileService.rotateBitmap(bitmap, Integer.parseInt(orientation)), 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        }

        /**
         * A null or empty path does nothing. Otherwise it saves the avatar for the conversation's
         * group, evicts its cached bitmap so views reload it, and sets the mute state from
         * isNeedMute.
         */
        fun updateAvatar(isNeedMute: Boolean, pathToImage: String?, conversation: Conversation, context: Context) {
            if (pathToImage == null || StringUtils.isEmpty(pathToImage)) {
                return
            }
            saveAvatarFromConversation(pathToImage, conversation)
            AvatarLoader.removeBitmap(conversation.zangiGroup?.filedUid ?: "")
            ZangiEngine.getInstance().messageService.setMuted(conversation, isNeedMute)
        }
    }
}
