/*
 * Backs the group members screen: it keeps a sorted list whose first row is an "all admins"
 * switch, followed by member rows loaded from the current RoomManager conversation. It sends role,
 * blacklist and all-admin requests through RoomManager and marks the affected rows as loading.
 * RoomManager then calls back through the RoomModel methods, and the rows are re-synced with the
 * group's actual members on the main handler. attach must run before anything that uses mContext,
 * and detach unregisters the model again.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.utils.SortedList
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.groupchat.adapter.AdminMembersAdapter
import java.lang.ref.WeakReference
import java.util.Locale

class RoomMembersViewModel : ViewModel(), RoomMembersDelegate, RoomModel {

    /**
     * Row 0 is always the all-admins switch row once refreshMembers has run; member rows follow in
     * insertSorted order.
     */
    private val members: SortedList<RoomMemberItem> = SortedList()
    /**
     * Must be assigned before destroy or a delete response posts, since it is lateinit.
     */
    lateinit var activity: WeakReference<AppCompatActivity>

    var adapter: RoomMembersAdapter? = null
        private set
    private var viewRef: WeakReference<RoomMembersView>? = null
    private var listType: RoomMemberType = RoomMemberType.ROOM_MEMBER
    var listener: WeakReference<AdminSwitchListener>? = null
    /**
     * Chooses whether a row toggle goes to changeBlackList or to changeMemberRole.
     */
    private var blackListMode = false
    /**
     * Set by attach, and read by loadMembers for the creator and "you" labels.
     */
    lateinit var mContext: Context

    override fun infoChanged(conversation: Conversation) {
        // Callbacks may arrive off the main thread, so row updates are posted to the main handler.
        MainApplication.getMainHandler().post { updateMemberRole() }
    }

    override fun rollChanged(jid: String) {
        super.rollChanged(jid)
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, memberJid: String?) {
        // Responses for any conversation other than the one shown are ignored.
        if (conversation.conversationJid != RoomManager.conversation?.conversationJid) {
            return
        }

        if (command == GroupCommand.changeRoleAll || command == GroupCommand.changeRole) {
            MainApplication.getMainHandler().post {
                if (command == GroupCommand.changeRoleAll) {
                    // Resets the switch row from the confirmed all-admins setting and ends its
                    // loading state.
                    val item = members[0]
                    item.loading = false
                    item.enabled = true
                    item.checked = RoomManager.conversation?.zangiGroup?.configuration?.adminState == AdminState.ALL_ADMIN
                    adapter?.notifyItemChanged(0)
                } else if (command == GroupCommand.changeRole) {
                    updateMemberRole(memberJid)
                } else if (command == GroupCommand.delete) {
                    activity.get()?.finish()
                }
            }
        }
    }

    override fun requestFaild(command: GroupCommand, jid: String, memberJid: String?) {
        MainApplication.getMainHandler().post {
            if (command == GroupCommand.changeRoleAll) {
                // Re-reads the settings; once the request is no longer pending, checkRequest stops
                // flipping the switch back.
                refreshMembers(false)
            } else if (command == GroupCommand.changeRole) {
                updateMemberRole(memberJid)
            }
        }
    }

    override fun onMemberSelected(position: Int, item: RoomMemberItem) {
        // The row's checked state is mapped to the role to request: checked becomes ADMIN,
        // unchecked becomes MEMBER.
        val memberRole = if (item.checked) MemberRole.ADMIN else MemberRole.MEMBER
        if (blackListMode) {
            RoomManager.changeBlackList(RoomManager.conversation!!, memberRole, item.number)
        } else {
            RoomManager.changeMemberRole(RoomManager.conversation!!, memberRole, item.number)
        }
        // The row stays loading until requestResponce or requestFaild calls updateMemberRole for
        // this member.
        item.loading = true
        adapter?.notifyItemChanged(position)
    }

    override fun onMembersChanged() {
        MainApplication.getMainHandler().post { refreshMembers(true) }
    }

    override fun destroy() {
        MainApplication.getMainHandler().post {
            val theActivity = activity.get()
            theActivity?.onBackPressed()
        }
    }

    /**
     * Throws if RoomManager.conversation or its jid is null. With force set, it rebuilds the
     * member rows even when some are already loaded.
     */
    fun refreshMembers(force: Boolean) {
        // When the group has no configuration, it is treated as all-admins, so no member rows are
        // shown.
        var isAdmin = (RoomManager.conversation?.zangiGroup?.configuration?.adminState ?: AdminState.ALL_ADMIN) == AdminState.ALL_ADMIN
        var canChange = false
        var canEnable = true
        // While a request is pending, show the state it is switching to
        if (RoomManager.checkRequest(RoomManager.conversation!!.conversationJid!!, GroupCommand.changeRoleAll)) {
            isAdmin = !isAdmin
            canChange = true
            canEnable = false
        }
        // The listener receives the opposite of the switch, so it gets true when members have
        // individual roles.
        listener?.get()?.onAllAdminChanged(!isAdmin)
        // The first row is the "all admins" switch
        if (members.size == 0) {
            members.add(RoomMemberItem("", MemberRole.DELETED, "", "", "", isAdmin, canChange, canEnable))
        } else {
            members[0].checked = isAdmin
            members[0].loading = canChange
            members[0].enabled = canEnable
        }

        // Member rows are shown only when not everyone is an admin. In all-admins mode, only the
        // header row is kept.
        if (!isAdmin) {
            if (force) {
                val header = members[0]
                members.clear()
                members.add(header)
            }
            if (members.size == 1) {
                loadMembers()
            }
        } else {
            if (members.size > 1) {
                val header = members[0]
                members.clear()
                members.add(header)
            }
        }

        // The adapter is created once, with its type chosen by listType; later calls only swap in
        // the list.
        if (adapter == null) {
            when (listType) {
                RoomMemberType.IG_ADMINS_MEMBER -> adapter = AdminMembersAdapter(this, members)
                else -> adapter = DefaultRoomMembersAdapter(this, members)
            }
        } else {
            adapter!!.items = members
        }
        adapter!!.notifyDataSetChanged()
    }

    fun loadMembers() {

        // Needs mContext to be set, so attach must have been called first.
        val conversation = RoomManager.conversation ?: return
        val actualMembers = conversation.zangiGroup?.actualMembers ?: return

        // Stays true unless the current user is the owner, in which case the owner row is already added
        var iAmOwner = true
        val source = conversation.me
        if (source != null) {
            var name: String
            if (source.memberType == MemberRole.OWNER) {
                name = mContext.getString(R.string.room_members_creator)
                iAmOwner = false
            } else {
                name = mContext.getString(R.string.you)
            }
            members.insertSorted(RoomMemberItem(source, source.memberType, source.memberJid, source.displayName, name, true, false, false))
            // The current user is removed from actualMembers so that the loop below does not add
            // them a second time.
            actualMembers.remove(source)
        }

        if (iAmOwner) {
            val creator = conversation.owner
            if (creator != null) {
                val owner = mContext.getString(R.string.room_members_creator)
                members.insertSorted(RoomMemberItem(creator, creator.memberType, creator.memberJid, creator.displayName, owner, true, false, false))
                actualMembers.remove(creator)
            }
        }

        for (member in actualMembers) {
            // This reduces to: the group is not all-admins and the member is an ADMIN. For
            // example, with adminState NONE and role ADMIN the switch is on; with role MEMBER it
            // is off.
            var isAdmin = !(RoomManager.conversation?.adminState == AdminState.ALL_ADMIN || member.memberType != MemberRole.ADMIN)
            var canChange = false
            var canEnable = true
            // A pending changeRole request for this member shows the state it is switching to, and
            // the row stays disabled.
            if (RoomManager.checkRequest(RoomManager.conversation!!.conversationJid!!, GroupCommand.changeRole, member.memberJid)) {
                isAdmin = !isAdmin
                canChange = true
                canEnable = false
            }
            members.insertSorted(RoomMemberItem(member, member.memberType, member.memberJid, member.displayName, "", isAdmin, canChange, canEnable))
        }
    }

    /**
     * With a jid, only that member's row is re-synced. Without one, every member except the owner
     * and the current user is re-synced. Both paths read adapter.items, so they follow the
     * filtered list while a filter is active.
     */
    fun updateMemberRole(changedJid: String? = null) {
        val actualMembers = RoomManager.conversation?.zangiGroup?.actualMembers ?: return
        if (changedJid != null) {
            var a = 0
            val count = adapter!!.items.size
            while (a < count) {
                val member = adapter!!.items[a]
                if (member.number == changedJid) {
                    if (member.loading) {
                        member.loading = false
                        member.enabled = true
                    }

                    for (xmppMember in actualMembers) {
                        if (member.number == xmppMember.memberJid) {
                            val isAdmin = xmppMember.memberType == MemberRole.ADMIN
                            // The checked state is copied from the actual member's role: ADMIN
                            // means checked.
                            if (isAdmin != member.checked) {
                                member.checked = isAdmin
                                break
                            }
                        }
                    }
                    adapter!!.notifyItemChanged(a)
                    break
                }
                a++
            }
        } else {
            for (xmppMember in actualMembers) {
                // The owner row and the current user's row are never switch-controlled, so they
                // are skipped.
                if (xmppMember.memberType == MemberRole.OWNER || xmppMember.memberJid == UserAccount.username) {
                    continue
                }
                var a = 0
                val count = adapter!!.items.size
                while (a < count) {
                    val member = adapter!!.items[a]
                    if (member.number == xmppMember.memberJid) {
                        if (member.loading) {
                            member.loading = false
                            member.enabled = true
                            adapter!!.notifyItemChanged(a)
                        }

                        val isAdmin = xmppMember.memberType == MemberRole.ADMIN
                        if (isAdmin != member.checked) {
                            member.checked = isAdmin
                            adapter!!.notifyItemChanged(a)
                            break
                        }
                    }
                    a++
                }
            }
        }
    }

    fun attach(context: Context?) {
        // Falls back to the application context when none is given.
        this.mContext = context ?: MainApplication.getAppContext()
        refreshMembers(false)
        // Registers for RoomManager callbacks after the first fill, so responses find the rows
        // already in place.
        RoomManager.addModel(this)
    }

    fun detach() {
        RoomManager.removeModel(this)
    }

    override fun setLoading(checked: Boolean) {
        if (checked) {
            // The refresh right after the request shows the pending state through checkRequest.
            RoomManager.changeALLAdminSettings(RoomManager.conversation!!, AdminState.ALL_ADMIN)
            refreshMembers(false)
        } else {
            RoomManager.changeALLAdminSettings(RoomManager.conversation!!, AdminState.NONE)
            refreshMembers(false)
        }
    }

    /**
     * Matches by prefix, ignoring case, on the display name, then on the number. A leading "+" is
     * dropped, so "+374" matches numbers starting with "374". A null filter changes nothing, and
     * an empty filter restores the full list.
     */
    fun filterMembers(filter: String?) {

        if (filter != null && filter.isNotEmpty()) {
            var tempFilter = filter.lowercase(Locale.getDefault())
            if (tempFilter.startsWith("+")) {
                tempFilter = tempFilter.substring(1, tempFilter.length)
            }
            val list = ArrayList<RoomMemberItem>()
            // The switch row is always kept first, and the loop skips it through its DELETED role.
            list.add(members[0])
            for (member in members) {
                if (member.role != MemberRole.DELETED) {
                    val name = member.name.toString().lowercase(Locale.getDefault())
                    if (name.startsWith(tempFilter)) {
                        list.add(member)
                    } else {
                        val memberJid = member.number.lowercase(Locale.getDefault())
                        if (memberJid.startsWith(tempFilter)) {
                            list.add(member)
                        }
                    }
                }
            }

            adapter?.items = list
            adapter?.notifyDataSetChanged()

        } else if (filter != null && filter.isEmpty()) {
            adapter?.items = members
            adapter?.notifyDataSetChanged()
        }
    }

    fun bindView(view: WeakReference<RoomMembersView>?) {
        this.viewRef = view
        if (view != null)
            // Attaches whatever adapter exists at this point, so it is null if refreshMembers has
            // not run yet.
            view.get()?.recyclerView?.adapter = adapter
    }
}
