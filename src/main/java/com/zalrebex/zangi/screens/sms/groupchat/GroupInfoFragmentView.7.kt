package com.zalrebex.zangi.screens.sms.groupchat

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.callui.CallTypeSelectListener
import com.zalrebex.zangi.core.api.BadgeManager
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.groupcall.GroupCallFragment
import com.zalrebex.zangi.setHidden
import com.zalrebex.zangi.utils.SimpleTextView
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

class GroupInfoFragmentView : BaseZangiFragment(), RoomModel {

    private lateinit var columnCount: Lazy<Int>
    private lateinit var thumbSize: Lazy<Float>
    private lateinit var dividerWidth: Lazy<Float>
    private lateinit var dividerAlpha: Lazy<Float>

    private lateinit var marginStart: Lazy<Float>
    private lateinit var marginEnd: Lazy<Float>
    private lateinit var paddingTop: Lazy<Float>
    private lateinit var paddingBottom: Lazy<Float>

    private lateinit var shadowRadius: Lazy<Float>
    private lateinit var shadowOffset: Lazy<Float>
    private lateinit var featureEnabled: Lazy<Boolean>

    private lateinit var rowHeight: Lazy<Int>
    private lateinit var avatarSize2: Lazy<Int>
    private lateinit var iconSize: Lazy<Int>
    private lateinit var cornerRadius: Lazy<Float>
    private lateinit var maxMembersHeight: Lazy<Int>
    private lateinit var minMembersCount: Lazy<Int>

    private var group: ZangiGroup? = null
    private val animationStyle: Int

    private var cache: HashMap<*, *>? = null

    private var animationStarted: Boolean = false

    private var extraButton: Button? = null
    private var addMemberButton: Button? = null
    private var addMembersLayout2: LinearLayout? = null
    private var editMenuItem: MenuItem? = null
    private var editMenuItem2: MenuItem? = null
    private var addMemberMenuItem: MenuItem? = null

    private lateinit var appBarLayout: AppBarLayout
    private var notificationDivider: View? = null

    private lateinit var membersSizeTextView: SimpleTextView

    private val className = GroupInfoFragmentView::class.java.canonicalName

    private val editGroupMenuId: Int
    private val editMenuId: Int
    private val leaveMenuId: Int
    private val extraMenuId: Int
    private val searchMenuId: Int
    private val deleteMenuId: Int

    private val animationDuration2: Long

    /**
     * Unregisters from both notification sources first so that no callback reaches this fragment
     * after its views are gone, then drops cached entries.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.removeObserver(this)
        RoomManager.removeModel(this)
        clearCache()
    }

    override fun onMembersChanged() {
        super.onMembersChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val i: Int? = item?.itemId
        when {
            i == android.R.id.home -> {
                editMenuItem?.isVisible = false
                goBackIfNotSaved()
            }
            // Leave and delete share one flow: the user picks "keep history" (position 0) or
            // "delete group" (position 1) from a bottom sheet.
            i == leaveMenuId || i == deleteMenuId -> {
                val engine = Engine.getInstance()
                val networkService = engine.networkService
                // Checked before the sheet opens, so no choice is offered while offline.
                if (!networkService.isConnected) {
                    showInfoMessage(R.string.not_connected)
                    return true
                }
                val bottomSheet = CallTypeBottomSheet()
                bottomSheet.setContactNameVisible(false)
                val list = ArrayList<BottomSheetAdapter.Item>()
                list.add(BottomSheetAdapter.Item(0, R.string.leave_and_keep_history))
                list.add(BottomSheetAdapter.Item(0, R.string.leave_and_delete_group))
                bottomSheet.adapter = BottomSheetAdapter(activity, list)
                bottomSheet.setCallTypeListener(object : CallTypeSelectListener {
                    override fun onItemSelected(position: Int) {
                        // Read when an item is picked, not when the sheet opens, so a conversation
                        // that changed in between is used.
                        val conversationOwner = RoomManager.conversation?.owner?.memberJid;
                        val conversationJid = RoomManager.conversation?.conversationJid
                        // The owner of a group with more than one member is routed to
                        // accessSetMembersCount and does not leave here. A missing membersCount
                        // counts as 0, so such an owner leaves directly.
                        if (conversationOwner == UserAccount.getUsername() && (RoomManager.conversation?.membersCount ?: 0) > 1) {
                            accessSetMembersCount(this@GroupInfoFragmentView, position)
                            return
                        }
                        if (position == 0) {
                            setGroup(this@GroupInfoFragmentView, RoomManager.conversation?.zangiGroup)
                            // Leaving is sent only if the current user is still a member. The
                            // controls are refreshed either way.
                            if (group?.containsMember(identityUsername)!!) {
                                goBackIfNotSaved()
                                ZangiEngine.getInstance().chatService.leaveGroup(RoomManager.conversation,false)
                            }
                            refreshGroupControls(this@GroupInfoFragmentView)
                        } else if (position == 1) {
                            // Notifications are cancelled only when the group is deleted, before
                            // the conversation is closed.
                            if (conversationJid != null) Engine.getInstance().cancelChatNotifications(conversationJid)
                            setGroup(this@GroupInfoFragmentView, RoomManager.conversation?.zangiGroup)
                            if (group?.containsMember(identityUsername)!!) {
                                goBackIfNotSaved()
                                ZangiEngine.getInstance().chatService.leaveGroup(RoomManager.conversation,true)
                                ZangiConversationManager.closeConversation()
                            }
                            refreshGroupControls(this@GroupInfoFragmentView)
                            // Deleting removes the conversation, so the unread badge total is
                            // recomputed.
                            BadgeManager.refreshUnreadCount()
                        }
                    }
                })
                val currentActivity = activity
                // The sheet is shown only while the activity exists and is not finishing.
                if (currentActivity != null) {
                    if (!currentActivity.isFinishing) {
                        bottomSheet.show(childFragmentManager, className)
                    }
                }
            }
            i == editGroupMenuId || i == editMenuId || i == extraMenuId || i == searchMenuId -> {
                val intent = Intent(context, GroupAddMemberActivity::class.java)
                intent.putExtra("Key", GroupAddMemberActivity.AddMemberMode.GROUP_EDIT)
                intent.putExtra("conversation", RoomManager.conversation)
                activity!!.startActivity(intent)
                return true
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * With more than one registered room model, this fragment leaves the menu alone and keeps no
     * item references.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        if (RoomManager.models.size > 1) return
        super.onPrepareOptionsMenu(menu)
        editMenuItem = menu?.findItem(editGroupMenuId)
        editMenuItem2 = menu?.findItem(editMenuId)
        // This field holds the item with leaveMenuId.
        addMemberMenuItem = menu?.findItem(leaveMenuId)
    }

    override fun onResume() {
        super.onResume()
        // Built from the group held before the conversation is reloaded on the next line.
        membersSizeTextView.text = StringBuilder().append(group?.actualMembers?.size.toString()).append(" ").append(resources.getString(R.string.members_lowercase_text)).toString()
        // Reloads the conversation by its id, using -1L when there is none, so later steps see
        // stored state.
        RoomManager.conversation = BaseZangiFragment.getServiceHandler().getConversationById(RoomManager.conversation?.conversationFildId ?: -1L);
        updateNotificationViews()
        updateSharedMediaVisibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * The add-member controls are enabled only in the last branch. They are hidden when the user
     * was kicked, when the group has no configuration, or when only admins may add, not everyone
     * is admin, and the user is a plain member.
     */
    fun updateMemberControls() {
        if(RoomManager.conversation !=null && RoomManager.conversation!!.isKicked()){
            if (addMembersLayout2 != null) setHidden(addMembersLayout2!!, true)
            if (addMemberButton != null) addMemberButton!!.isEnabled = false
        } else if (group?.configuration != null && group?.configuration?.adminState != AdminState.ALL_ADMIN && RoomManager.conversation?.me?.memberType == MemberRole.MEMBER && RoomManager.conversation?.addMemberState == MemberConfigeState.ONLY_ADMINS) {
            if (addMembersLayout2 != null) setHidden(addMembersLayout2!!, true)
            if (addMemberButton != null) addMemberButton!!.isEnabled = false
        } else if(group?.configuration == null) {
            if (addMembersLayout2 != null) setHidden(addMembersLayout2!!, true)
            if (addMemberButton != null) addMemberButton!!.isEnabled = false
        } else {
            if (addMembersLayout2 != null) setHidden(addMembersLayout2!!, false)
            if (addMemberButton != null) addMemberButton!!.isEnabled = true
        }
    }

    override fun requestFaild(command: GroupCommand, jid: String, description: String?) {
        super.requestFaild(command, jid, description)
    }

    /**
     * Only role changes are handled here. Every other command is ignored.
     */
    override fun requestResponce(command: GroupCommand, conversation: Conversation, description: String?) {
        if (command == GroupCommand.changeRole || command == GroupCommand.changeRoleAll) {
            // Posted to the main handler so the group and member list update on the main thread.
            MainApplication.getMainHandler().post {
                setGroup(this, conversation.zangiGroup)
                accessRefreshMembers(this)
            }
        }
    }

    fun clearCache() {
        cache?.clear()
    }

    override fun rollChanged(changedMemberJid: String) {
        super.rollChanged(changedMemberJid)
    }

    /**
     * With more than one room model, going back pops this fragment's own back stack. The screen is
     * left only when the activity's back stack is empty.
     */
    override fun goBackIfNotSaved() {
        if (RoomManager.models.size > 1) {
            val currentActivity = activity
            if (currentActivity != null) {
                val supportFragmentManager = currentActivity.supportFragmentManager
                if (supportFragmentManager != null) {
                    if (supportFragmentManager.backStackEntryCount == 0) {
                        // A back stack that holds the group call fragment means the call screen is
                        // on top, so nothing is popped.
                        if (activity != null && (activity?.supportFragmentManager?.backStackEntryCount!! > 0 && activity?.supportFragmentManager?.findFragmentByTag(GroupCallFragment.SIMPLE_TAG) != null)) {
                            return
                        } else {
                            super.goBackIfNotSaved()
                            return
                        }
                    }
                }
            }
            childFragmentManager.popBackStack()
            return
        }
         if (activity != null && (activity?.supportFragmentManager?.backStackEntryCount!! > 0 && activity?.supportFragmentManager?.findFragmentByTag(GroupCallFragment.SIMPLE_TAG) != null)) {
             // The group call screen is open; stay here
         } else {
             super.goBackIfNotSaved()
         }
}

    fun animateAndFinish() {
        // The flag is never reset, so a second call does nothing and the activity finishes once.
        if (!animationStarted) {
            animationStarted = true

            // Runs from 1 to 0. The listener gets the app bar's current offset and its bottom edge
            // as the two ends of the collapse.
            val animation = ValueAnimator.ofFloat(1f, 0f).apply {
                val layoutParam =
                    appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
                val behavior = layoutParam.behavior as AppBarLayout.Behavior?
                var destHeight: Int = appBarLayout.bottom
                var currentHeight: Int = behavior?.topAndBottomOffset ?: 0
                duration = animationDuration2
                addUpdateListener(AnimationUpdateListener(currentHeight, destHeight, this@GroupInfoFragmentView));
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    // The activity finishes only after the collapse has played out.
                    override fun onAnimationEnd(animation: Animator) {
                        this@GroupInfoFragmentView.activity?.finish()
                    }
                })
            }
            animation.start()
        }
    }

/**
 * These getters read lazily computed values, so each is computed on first access. Reading one
 * before its property is assigned throws.
 */
private fun getAvatarSize(): Int { return this.avatarSize2!!.value; }

private fun getIconSize(): Int { return this.iconSize!!.value; }

private fun getRowHeight(): Int { return this.rowHeight!!.value; }

private fun getColumnCount(): Int { return this.columnCount!!.value; }

private fun getMaxMembersHeight(): Int { return this.maxMembersHeight!!.value; }

private fun getMinMembersCount(): Int { return this.minMembersCount!!.value; }

private fun getCornerRadius(): Float { return this.cornerRadius!!.value; }

private fun getThumbSize(): Float { return this.thumbSize!!.value; }

private fun getDividerWidth(): Float { return this.dividerWidth!!.value; }

private fun getDividerAlpha(): Float { return this.dividerAlpha!!.value; }

private fun getMarginStart(): Float { return this.marginStart!!.value; }

private fun getMarginEnd(): Float { return this.marginEnd!!.value; }

private fun getPaddingTop(): Float { return this.paddingTop!!.value; }

private fun getPaddingBottom(): Float { return this.paddingBottom!!.value; }

private fun isFeatureEnabled(): Boolean { return this.featureEnabled!!.value; }

private fun getShadowRadius(): Float { return this.shadowRadius!!.value; }

private fun getShadowOffset(): Float { return this.shadowOffset!!.value; }

companion object {

    val view: WeakReference<GroupInfoFragmentView>
        get() = getInstanceRef()
}
}
