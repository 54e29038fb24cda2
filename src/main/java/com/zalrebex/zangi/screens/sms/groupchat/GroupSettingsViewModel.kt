/*
 * Drives the group settings list. attach() loads the current conversation from RoomManager, builds
 * one GroupCommandItem row per setting into a RoomSettingsAdapter, and registers as a RoomModel so
 * RoomManager callbacks can refresh rows. Taps arrive through onItemSelected and either open a
 * two-choice permission dialog, push the members screen or confirm group deletion; each change
 * marks its row in progress and sends a RoomManager request. Row text comes from
 * getCommandDescription, using the conversation and RoomManager.checkRequest, so replies and
 * failures only swap in the new conversation and recompute. The host must set activity and call
 * attach before use, and call detach afterwards.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.content.DialogInterface
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.MuteListAdapter
import com.zalrebex.zangi.core.mute.MuteItem.MuteType
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.items.ChatMuteState
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import java.lang.ref.WeakReference

class GroupSettingsViewModel : ViewModel(), RoomSettingsItemSourceListener, RoomModel {
    /**
     * Set only by attach(), which falls back to the application context when given null; every
     * string lookup here needs attach() to have run first.
     */
    lateinit var mContext: Context
    lateinit var adapter: RoomSettingsAdapter
    /**
     * Never assigned in this class; the host must set it before taps, dialogs or callbacks run, or
     * reading the lateinit throws. get() can still return null once the activity is collected.
     */
    lateinit var activity: WeakReference<AppCompatActivity?>
    /**
     * Replaced by infoChanged and requestResponce whenever RoomManager reports a newer copy of the
     * same group, matched by conversationJid.
     */
    private var conversation: Conversation? = null

    /**
     * Derives a row's subtitle from the admin state, the per-setting permission and whether a
     * request for that command is pending; delete rows get an empty subtitle.
     */
    private fun getCommandDescription(command: GroupCommand): String {
        when (command) {
            GroupCommand.delete -> {
                return ""
            }
            GroupCommand.changeRoleAll -> {
                // A pending changeRoleAll request swaps the two outcomes: not ALL_ADMIN with
                // nothing pending shows the admin count, and the same group with a request pending
                // shows the admin description.
                return if (conversation?.adminState == AdminState.ALL_ADMIN) {
                    if (RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.changeRoleAll)) {
                        (conversation?.adminsCount ?: 0).toString()
                    } else {
                        mContext.getString(R.string.room_settings_admin_description)
                    }
                } else {
                    if (RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.changeRoleAll)) {
                        mContext.getString(R.string.room_settings_admin_description)
                    } else {
                        (conversation?.adminsCount ?: 0).toString()
                    }
                }
            }
            else -> {
                // For member settings, ALL_ADMIN always gives the all-members text; otherwise a
                // pending request flips the text. Example: editNameState ONLY_ADMINS, not
                // ALL_ADMIN and nothing pending gives admin_allow; with a memberEditName request
                // pending it gives allMember_allow.
                return if (getMemberConfigState(command) == MemberConfigeState.ONLY_ADMINS) {
                    if (conversation?.adminState == AdminState.ALL_ADMIN) {
                        mContext.getString(R.string.room_settings_allMember_allow)
                    } else {
                        if (RoomManager.checkRequest(conversation?.conversationJid!!, command)) {
                            mContext.getString(R.string.room_settings_allMember_allow)
                        } else {
                            mContext.getString(R.string.room_settings_admin_allow)
                        }
                    }
                } else {
                    if (conversation?.adminState == AdminState.ALL_ADMIN) {
                        mContext.getString(R.string.room_settings_allMember_allow)
                    } else {
                        if (RoomManager.checkRequest(conversation?.conversationJid!!, command)) {
                            mContext.getString(R.string.room_settings_admin_allow)
                        } else {
                            mContext.getString(R.string.room_settings_allMember_allow)
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every row and redraws the whole list; used by attach, while RoomManager callbacks
     * go through updateItems to patch existing rows.
     */
    fun refreshItems() {
        buildItems()
        adapter.notifyDataSetChanged()
    }

    fun buildItems() {
        // Rows are added in a fixed order: admins, name and photo, then add-member and delete only
        // for the OWNER, so other members see three rows.
        val items: ArrayList<GroupCommandItem> = ArrayList()
        var item = GroupCommandItem(mContext.getString(R.string.room_settings_admin_title), getCommandDescription(GroupCommand.changeRoleAll), true, GroupCommand.changeRoleAll)
        item.inProgress = RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.changeRoleAll)
        // The admins row stays enabled even while its request is pending, since tapping it only
        // opens the members screen; the other rows are disabled while pending.
        item.enabled = true
        items.add(item)
        item = GroupCommandItem(mContext.getString(R.string.room_settings_name_title), getCommandDescription(GroupCommand.memberEditName), true, GroupCommand.memberEditName)
        item.inProgress = RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.memberEditName)
        item.enabled = !item.inProgress
        items.add(item)
        item = GroupCommandItem(mContext.getString(R.string.room_settings_photo_title), getCommandDescription(GroupCommand.memberEditAvatar), true, GroupCommand.memberEditAvatar)
        item.inProgress = RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.memberEditAvatar)
        item.enabled = !item.inProgress
        items.add(item)
        if (conversation?.me?.memberType == MemberRole.OWNER) {
            item = GroupCommandItem(mContext.getString(R.string.room_settings_addMember_title), getCommandDescription(GroupCommand.memberAddMember), true, GroupCommand.memberAddMember)
            item.inProgress = RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.memberAddMember)
            item.enabled = !item.inProgress
            items.add(item)
        }
        if (conversation?.me?.memberType == MemberRole.OWNER) {
            item = GroupCommandItem(mContext.getString(R.string.room_settings_group_delete_title), getCommandDescription(GroupCommand.delete), true, GroupCommand.delete)
            item.inProgress = RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.delete)
            item.enabled = !item.inProgress
            items.add(item)
        }
        adapter.setItems(items)
    }


    /**
     * Reads the per-setting permission from the conversation; the !! throws if there is no
     * conversation or that field is null. Commands without such a field report ONLY_ADMINS.
     */
    fun getMemberConfigState(command: GroupCommand): MemberConfigeState {
        return when (command) {
            GroupCommand.memberEditName -> conversation?.editNameState!!
            GroupCommand.memberEditAvatar -> conversation?.editPhotoState!!
            GroupCommand.memberAddMember -> conversation?.addMemberState!!
            else -> MemberConfigeState.ONLY_ADMINS
        }
    }
    fun attach(context: Context?) {
        mContext = context ?: MainApplication.getMainContext()
        // Takes whichever conversation RoomManager currently holds; buildItems dereferences its
        // jid with !!, so attach throws if none is set.
        conversation = RoomManager.getConversation()
        adapter = RoomSettingsAdapter(this)
        refreshItems()
        // Registration comes after the adapter and rows exist, so an early callback finds an
        // initialised adapter to patch.
        RoomManager.addModel(this)
    }
    /**
     * Unregisters from RoomManager, pairing with attach().
     */
    fun detach() {
        RoomManager.removeModel(this)
    }
    /**
     * Returns silently when every member is admin or when an admins change or a delete is pending;
     * when offline it shows a toast instead of the dialog.
     */
    fun showPermissionDialog(title: String, item: GroupCommandItem) {
        conversation ?: return
        if (conversation?.zangiGroup?.configuration?.adminState === AdminState.ALL_ADMIN) {
            return
        }
        if (RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.changeRoleAll)) {
            return
        }
        if (RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.delete)) {
            return
        }
        val engine = ZangiEngine.getInstance()
        if (!engine.networkService.isConnected) {
            BaseZangiFragment.showCustomToastRes(mContext, R.string.not_connected)
            return
        }

        // Entry order matters: position 0 is the admins-only choice and position 1 the all-members
        // choice, and the click handler maps the tapped position through
        // MemberConfigeState.ONLY_ADMINS.ordinal and valueOf(which), which must agree with this
        // order.
        val list: MutableList<ChatMuteState> = ArrayList<ChatMuteState>()
        var cms = ChatMuteState()
        cms.title = mContext.getString(R.string.room_settings_admin_allow)
        cms.muteStatus = MuteType.fromValue(0)

        list.add(0, cms)
        cms = ChatMuteState()
        cms.title = mContext.getString(R.string.room_settings_allMember_allow)
        cms.muteStatus = MuteType.fromValue(1)
        list.add(cms)

        val adapter = MuteListAdapter(list, activity.get())
        val alertDialogBuilder = AlertDialogHelper.createAlertBuilder(activity.get())
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setCancelable(true)
        // Inside this lambda, this.adapter is the settings adapter, while the local adapter is the
        // dialog's list adapter.
        alertDialogBuilder.setAdapter(adapter) { dialog, which ->
            val muteText: String =
                    if (which == MemberConfigeState.ONLY_ADMINS.ordinal) {
                        mContext.getString(R.string.room_settings_admin_allow)
                    } else {
                        mContext.getString(R.string.room_settings_allMember_allow)
                    }
            // Choosing the option already shown sends nothing. Otherwise the row text is set at
            // once, the row is disabled, and it stays so until requestResponce or requestFaild
            // recomputes it.
            if (muteText != item.description) {
                item.inProgress = true
                item.enabled = !item.inProgress
                item.description = muteText
                this.adapter.notifyItemChanged(item)
                RoomManager.changeMemberSettings(conversation!!, MemberConfigeState.valueOf(which), item.command)
            }
        }
        val dialog = alertDialogBuilder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // Width comes from AlertDialogHelper and height wraps the list; the !! assumes show() left
        // the dialog with a window.
        dialog.window!!.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Patches existing rows without rebuilding, so rows left out for non-owners stay absent. A
     * null command refreshes only the text of every row and leaves progress and enabled flags as
     * they were.
     */
    fun updateItems(command: GroupCommand?) {
        if (command == null) {
            for (b in adapter.getItems()) {
                b.description = getCommandDescription(b.command)
            }
            adapter.notifyDataSetChanged()
        } else if (command == GroupCommand.delete) {
            for (b in adapter.getItems()) {
                if (b.command == command) {
                    b.description = getCommandDescription(command)
                    b.inProgress = RoomManager.checkRequest(conversation?.conversationJid!!, b.command)
                    b.enabled = b.command == GroupCommand.changeRoleAll || !(b.inProgress)
                }
            }
            adapter.notifyDataSetChanged()
        } else if (command == GroupCommand.changeRole) {
            for (b in adapter.getItems()) {
                if (b.command == GroupCommand.changeRoleAll) {
                    b.description = getCommandDescription(GroupCommand.changeRoleAll)
                    b.inProgress = RoomManager.checkRequest(conversation?.conversationJid!!, b.command)
                    b.enabled = b.command == GroupCommand.changeRoleAll || !(b.inProgress)
                    adapter.notifyDataSetChanged()
                    break
                }
            }
        } else if (command == GroupCommand.changeRoleAll) {
            for (b in adapter.getItems()) {
                if (b.command == GroupCommand.changeRoleAll) {
                    b.description = getCommandDescription(GroupCommand.changeRoleAll)
                    b.inProgress = RoomManager.checkRequest(conversation?.conversationJid!!, b.command)
                    b.enabled = b.command == GroupCommand.changeRoleAll || !(b.inProgress)
                } else {
                    b.description = getCommandDescription(b.command)
                }
            }
            adapter.notifyDataSetChanged()
        } else {
            for (b in adapter.getItems()) {
                if (b.command == command) {
                    b.description = getCommandDescription(command)
                    b.inProgress = RoomManager.checkRequest(conversation?.conversationJid!!, command)
                    b.enabled = command == GroupCommand.changeRoleAll || !(b.inProgress)
                    adapter.notifyItemChanged(b)
                    break
                }
            }
        }
    }

    /**
     * Dispatches a row tap by its command; other commands are ignored.
     */
    override fun onItemSelected(item: GroupCommandItem) {
        val command = item.command
        when (command) {
            GroupCommand.memberEditAvatar, GroupCommand.memberEditName, GroupCommand.memberAddMember -> {
                showPermissionDialog(item.title, item)
            }
            GroupCommand.changeRoleAll -> {
                // Opening the members screen is blocked while the group is being deleted.
                if (RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.delete)) {
                    return
                }
                // Adds MembersFragment into main_layout_general with slide animations and puts it
                // on the back stack so back returns here; nothing happens if the activity is gone.
                activity.get()?.supportFragmentManager?.beginTransaction()?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)?.apply {
                    addToBackStack(MembersFragment().tag)
                    add(R.id.main_layout_general, MembersFragment())
                }?.commit()
            }
            GroupCommand.delete -> {
                val engine = ZangiEngine.getInstance()
                // Deletion needs a connection; offline only a toast is shown.
                if (engine.networkService.isConnected) {
                    showDeleteGroupDialog(item)
                } else {
                    BaseZangiFragment.showCustomToastRes(mContext, R.string.not_connected)
                }
            }
            else -> {}
        }
    }
    private fun showDeleteGroupDialog(b: GroupCommandItem) {
        // Falls back to the application context when the activity reference is empty.
        val context: Context = activity.get() ?: MainApplication.getMainContext()
        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        builder.setMessage(R.string.remove_conversation_worning_text)
        builder.setTitle(R.string.room_settings_group_delete_title)
        // On confirm the delete request is sent and the row is locked; the screen finishes only
        // when requestResponce reports a delete for this group.
        builder.setPositiveButton(R.string.confirm) { dialog, _ ->
            RoomManager.deleteGroup(conversation?.conversationJid!!, UserAccount.getIdentityEmail())
            b.inProgress = true
            b.enabled = !(b.inProgress)
            adapter.notifyItemChanged(b)
            dialog.cancel()
        }
        builder.setNegativeButton(R.string.cancel, CancelListener)
        builder.show()
    }

    /**
     * Failures for other groups are ignored. The affected row is recomputed from the current
     * conversation and pending state, which can undo the text set at tap time, and a not-connected
     * toast is shown whatever the message says.
     */
    override fun requestFaild(command: GroupCommand, jid: String, message: String?) {
        if (conversation?.conversationJid != jid) {
            return
        }
        // The adapter and toast work is posted to the main handler, so it runs there whichever
        // thread RoomManager calls from.
        MainApplication.getMainHandler().post {
            updateItems(command)
            BaseZangiFragment.showCustomToastText(mContext, mContext.getString(R.string.not_connected))
        }
    }

    override fun infoChanged(conversation: Conversation) {
        if (this.conversation?.conversationJid == conversation.conversationJid) {
            // The field is replaced at once, while RoomManager.setConversation and the redraw run
            // later on the main handler.
            this.conversation = conversation
            MainApplication.getMainHandler().post {
                RoomManager.setConversation(conversation)
                updateItems(null)
            }
        }
    }

    override fun rollChanged(jid: String) {
        if (conversation?.conversationJid == jid) {
            // Reuses the changeRoleAll path: every description is recomputed, along with the
            // admins row's progress and enabled state.
            MainApplication.getMainHandler().post { updateItems(GroupCommand.changeRoleAll) }
        }
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, message: String?) {
        if (this.conversation?.conversationJid == conversation.conversationJid) {
            this.conversation = conversation
            MainApplication.getMainHandler().post {
                // A successful delete closes the hosting activity instead of updating rows.
                if (command === GroupCommand.delete) {
                    activity.get()?.finish()
                } else {
                    RoomManager.setConversation(conversation)
                    updateItems(command)
                }
            }
        }
    }

    /**
     * When RoomManager calls destroy, the screen backs out through the activity on the main
     * handler; this is skipped if the activity is gone.
     */
    override fun destroy() {
        MainApplication.getMainHandler().post {
            activity.get()?.onBackPressed()
        }
    }

    /**
     * Negative-button handler for the delete dialog; it only dismisses.
     */
    private object CancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }
}
