package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.mute.MuteItem.MuteType
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.managers.PreferenceHelper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.setHidden
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DataStorageDialog
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

class GroupInfoFragmentView : BaseZangiFragment(), RoomModel {
    private lateinit var groupSettingsDivider: View
    private var avatarStartX: Float? = null
    private lateinit var groupSettingsLayout: LinearLayout
    private var actionButton: Button? = null
    private var members: List<ChatMember>? = null
    private var group: ZangiGroup? = null
    private var maxMembers: Int? = null
    private var editMenuItem: MenuItem? = null
    private var editMenuItem2: MenuItem? = null
    private var addMemberMenuItem: MenuItem? = null
    private var actionsHidden = false
    private val className: String? = GroupInfoFragmentView::class.java.canonicalName

    private val leaveMenuId: Int

    private val contactNumbers: ArrayList<ContactNumber> = ArrayList()

    private var digitsPattern: Pattern? = null

    companion object {
        // Weak reference to the currently shown group info screen
        var instance: WeakReference<GroupInfoFragmentView>? = null
    }

    private fun updateGroupControls() {
        if (group != null) {
            if (group!!.configuration == null) {
                // The configuration is loaded lazily from the database and written to both this
                // screen's group and the current conversation's group, so later checks on either
                // one see the same value.
                val configuration = MemberConfigurationDao.getByGroupId(group!!.filedUid)
                group?.configuration = configuration
                RoomManager.getConversation()?.zangiGroup?.configuration = configuration
            }
        }
        // Group settings are shown only when a configuration exists and the user has not been
        // kicked. With ALL_ADMIN every member sees them; otherwise plain members do not.
        if (group?.configuration != null && RoomManager.getConversation()?.isKicked == false) {
            if (group?.configuration?.adminState == AdminState.ALL_ADMIN) {
                groupSettingsDivider.setHidden(false)
                groupSettingsLayout.setHidden(false)
            } else {
                val me = RoomManager.getConversation()?.me
                actionsHidden = me?.memberType == MemberRole.MEMBER
                groupSettingsDivider.setHidden(me?.memberType == MemberRole.MEMBER)
                groupSettingsLayout.setHidden(me?.memberType == MemberRole.MEMBER)
            }
        } else {
            groupSettingsDivider.setHidden(true)
            groupSettingsLayout.setHidden(true)
        }
        resolveStateChange()
        // A kicked user loses the edit and add-member items. The plain-member branch below never
        // changes the add-member item.
        if (RoomManager.getConversation()?.isKicked == true) {
            editMenuItem?.isVisible = false
            editMenuItem2?.isVisible =  false
            addMemberMenuItem?.isVisible = false
        } else if (RoomManager.getConversation()?.getMemberType(
                UserAccount.getUsername()
        ) == MemberRole.MEMBER){
            // Members may edit unless both photo and name editing are restricted to admins
            var state = true
            // A plain member loses edit only when both photo and name editing are ONLY_ADMINS, or
            // when no configuration is loaded. Under ALL_ADMIN a member can always edit.
            if (group?.configuration != null){
                if(group?.configuration?.adminState != AdminState.ALL_ADMIN){
                    if (RoomManager.getConversation()?.editPhotoState == MemberConfigeState.ONLY_ADMINS && RoomManager.getConversation()?.editNameState == MemberConfigeState.ONLY_ADMINS){
                        state = false
                    }
                }
            } else {
                state = false
            }
            editMenuItem?.isVisible = state
            editMenuItem2?.isVisible =  state
        }
        else {
            if (actionsHidden){
                editMenuItem?.isVisible = false
                editMenuItem2?.isVisible =  false
            } else {
                editMenuItem?.isVisible = true
                editMenuItem2?.isVisible =  true
            }
            addMemberMenuItem?.isVisible = true
        }
    }

    private fun showNotificationPreviewDialog() {
        AlertDialogHelper.showTypedDialog(
            context,
            Any(),
            DataStorageDialog.AlertType.NOTIFICATION_PREVIEW,
            object : DataStorageDialog.DialogDelegate {
                override fun onListSelected(_strList: List<String>) {
                }

                override fun onTextSelected(_itemStr: String) {
                    val prefsRef = WeakReference<PreferenceHelper>(PreferenceHelper())
                    if (_itemStr == context!!.getString(R.string.on)) {
                        if (RoomManager.getConversation() != null) {
                            // The per-conversation preference is written on a background thread
                            // under "NOTIFICATION" plus the conversation JID. The label and dialog
                            // are updated right away without waiting for the write.
                            Thread(object : Runnable {
                                override fun run() {
                                    prefsRef.get()?.putBoolean(
                                        "NOTIFICATION" + RoomManager.getConversation()
                                            ?.conversationJid, true
                                    )
                                }
                            }).start()
                            findLayoutTextView(notificationPreviewLayout)?.text =
                                resources.getString(R.string.on)
                            AlertDialogHelper.dismissCurrentDialog()
                        }
                    } else if (_itemStr == context!!.getString(R.string.off)) {
                        if (RoomManager.getConversation() != null) {
                            Thread(object : Runnable {
                                override fun run() {
                                    prefsRef.get()?.putBoolean(
                                        "NOTIFICATION" + RoomManager.getConversation()
                                            ?.conversationJid, false
                                    )
                                }
                            }).start()
                            findLayoutTextView(notificationPreviewLayout)?.text = resources.getString(R.string.off)
                            AlertDialogHelper.dismissCurrentDialog()
                        }
                    } else if (_itemStr == context!!.getString(maxMembers!!)) {
                        if (RoomManager.getConversation() != null) {
                            Thread(object : Runnable {
                                override fun run() {
                                    // Clearing the per-conversation key leaves only the global
                                    // SHOW_PREVIEW setting to decide previews.
                                    prefsRef.get()?.clearValue("NOTIFICATION" + RoomManager.getConversation()?.conversationJid)
                                }
                            }).start()
                            // If no label id is cached yet, it is picked from the global
                            // SHOW_PREVIEW flag and cached in maxMembers for later selections.
                            if (maxMembers != null) {
                                val textView =
                                    findLayoutTextView(notificationPreviewLayout)
                                textView?.setText((context
                                    ?: MainApplication.getContext()).getString(maxMembers!!))
                            } else {
                                val prefs = prefsRef.get()
                                val isPrev = prefs?.getBoolean("com.zalrebex.elloapp.SHOW_PREVIEW")!!
                                maxMembers =
                                    if (isPrev) R.string.show_preview_default_on else R.string.show_preview_default_off
                                val textView =
                                    findLayoutTextView(notificationPreviewLayout)
                                textView?.setText((context
                                    ?: MainApplication.getContext()).getString(maxMembers!!))
                            }
                            AlertDialogHelper.dismissCurrentDialog()
                        }
                    }
                }

            })
    }
    /**
     * The value is stored in SelectOwnerHelper before the owner-selection screen is pushed, so it
     * is set by the time that screen is added.
     */
    private fun showLeaveConfirmDialog(value: Int){
        val context = context ?: MainApplication.getContext()
        AlertDialog.Builder(context, R.style.CustomAlertDialog).apply {
            setMessage(R.string.member_owner_leave_confirm)
            setTitle(R.string.member_owner_leave_confirm_title)
            setPositiveButton(R.string.confirm) { dialog, id ->
                SelectOwnerHelper.setValue(value)

                val fragmentTransaction =
                    this@GroupInfoFragmentView.activity?.supportFragmentManager?.beginTransaction()
                fragmentTransaction?.setCustomAnimations(
                    R.anim.slide_left_open,
                    0,
                    0,
                    R.anim.slide_right_close
                )
                if (fragmentTransaction != null) {
                    fragmentTransaction.addToBackStack(SelectOwnerFragment().tag)
                    fragmentTransaction.add(R.id.main_layout_general, SelectOwnerFragment())
                    fragmentTransaction.commit()
                }
                // Running the pending transaction now adds the owner-selection fragment before the
                // dialog is cancelled.
                this@GroupInfoFragmentView.activity?.supportFragmentManager?.executePendingTransactions()

                dialog.cancel()
            }

            setNegativeButton(R.string.cancel) { _, _ ->
                // User cancelled the dialog
            }
            show()
        }
    }
    /**
     * timeMillis must be non-null. It is the mute end time, and only the time of day is shown.
     */
    private fun formatMuteStatus(type: MuteType, timeMillis: Long?, isOff: Boolean): String{
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTimeInMillis(timeMillis!!)
        val time: String
        // A "tomorrow" prefix is added when the end time falls on a later weekday than today. For
        // example, an 8h mute set on Tuesday at 23:00 ends Wednesday at 07:00 and is shown with
        // the prefix.
        if (calendar.get(Calendar.DAY_OF_WEEK) > Calendar.getInstance().get(Calendar.DAY_OF_WEEK)){
            time = "${resources.getString(R.string.mute_till_tomorrow_text)} ${DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.time)}"
        } else {
            time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.time)
        }
        // Timed mutes read "till <time>". MUTE_FOREVER shows off or on depending on isOff, CUSTOM
        // always shows on, and any other type gives an empty string.
        return when(type) {
            MuteType.MUTE_15MIN,
            MuteType.MUTE_1H,
            MuteType.MUTE_8H,
            MuteType.MUTE_24H -> {
                String.format(
                    resources.getString(R.string.mute_till_text),
                    time
                )
            }
            MuteType.MUTE_FOREVER ->{
                if (isOff){
                    resources.getString(R.string.off)
                } else {
                    (resources.getString(R.string.on))
                }
            }
            MuteType.CUSTOM ->{
                resources.getString(R.string.on)
            }
            else -> {
                ""
            }
        }

    }
    private fun openAddMembers() {
        // Adding members needs a network connection and is silently refused for a kicked user. The
        // not-connected message takes priority.
        val callIsConnected = ZangiEngine.getInstance().networkService.isConnected
        if(!callIsConnected){
            showInfoMessage(R.string.not_connected)
            return
        }
        if (isKicked) {
            return
        }
        val intent = Intent(context, GroupAddMemberActivity::class.java)
        intent.putExtra("Key", GroupAddMemberActivity.AddMemberMode.ADD_MEMBERS)
        intent.putExtra("conversation", RoomManager.getConversation())
        // The current members and selected numbers are handed over through static fields before
        // the add-member activity starts. The conversation itself goes through the intent.
        ContactsTabFragment.sharedMembers = members
        ZangiConversationManager.setSelectedNumbers(contactNumbers)
        activity!!.startActivity(intent)
    }

}
