/*
 * Drives a channel members screen in two modes: one promotes members to admin and the other
 * blacklists them. initialize keeps the context weakly, builds the adapter, hands it to the
 * registered AdapterListener and requests the channel's members. The reply fills memberItems,
 * refreshes the list and starts a background profile sync that stores names and avatars. Row taps
 * reach onItemSelected, which either shows a toast for a member already handled or sends the role
 * or blacklist request and marks the row when the server answers for the current room.
 * filterMembers switches the adapter between memberItems and a prefix-filtered copy.
 */
package com.zalrebex.zangi.iGospel.components

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.groupchat.adapter.ChannelItemClickListener
import com.zalrebex.zangi.groupchat.adapter.ChannelMembersAdapter
import com.zalrebex.zangi.iGospel.fragments.ChannelMembersFragment
import com.zalrebex.zangi.screens.sms.groupchat.RoomMembersAdapterItem
import java.lang.ref.WeakReference
import java.util.Locale

class RoomMembersViewModel : ViewModel(), ChannelItemClickListener {

    /**
     * Must be set through setAdapterListener before initialize, because that is the only place the
     * adapter is handed over.
     */
    private var adapterListener: AdapterListener? = null
    /**
     * Picks which request loading and taps send; with null or any other screen type, both do
     * nothing.
     */
    private var mode: ChannelMembersFragment.MembersScreenType? = null

    private var adapter: ChannelMembersAdapter? = null
    /**
     * Full unfiltered list from the last members reply. The adapter may hold a filtered copy
     * instead, so filtering always starts from this list.
     */
    private var memberItems: ArrayList<SelectedMemberInfo>? = null
    /**
     * Held weakly so the view model does not keep the screen's context alive.
     */
    private var contextRef: WeakReference<Context?>? = null

    /**
     * A selected member has already had its role changed, so it only gets the messageId toast. An
     * unselected member's row is expanded and redrawn. A null member is ignored.
     */
    private fun handleMemberAction(messageId: Int, member: SelectedMemberInfo?, position: Int) {
        if (member == null) return
        if (member.isSelected) {
            Toast.makeText(contextRef?.get(), contextRef?.get()?.getString(messageId), Toast.LENGTH_SHORT).show()
        } else {
            member.isExpanded = true
            adapter?.notifyItemChanged(position)
        }
    }

    // Members arrive either as "jid" or as "jid|email"
    private fun createMemberItems(members: ArrayList<String>, role: MemberRole): ArrayList<SelectedMemberInfo> {
        val items = ArrayList<SelectedMemberInfo>()
        for (m in members) {
            val cm = ChatMember()
            cm.memberType = role
            // Example: "a|b" gives jid "a" and email "b"; only the first two pieces are used.
            if (m.contains("|")) {
                val parts = m.split("|")
                cm.memberJid = parts[0]
                cm.memberEmail = parts[1]
            } else {
                cm.memberJid = m
            }
            val item = SelectedMemberInfo()
            item.chatMember = cm
            items.add(item)
        }
        return items
    }

    private fun loadChannelMembers() {
        mode?.let { screenType ->
            when (screenType) {
                ChannelMembersFragment.MembersScreenType.ADMINS -> {
                    // Asks for 50 members from offset 0 of the current conversation. The ADMINS
                    // and BLACK branches make the same request and give every member the MEMBER
                    // role.
                    ChannelRoomManager.sendGetChannelMembers(RoomManager.conversation?.conversationJid, 0, 50) { params ->
                        val members = params?.get("members") ?: return@sendGetChannelMembers
                        memberItems = createMemberItems(members as ArrayList<String>, MemberRole.MEMBER)
                        adapter?.channelItems = memberItems
                        // The adapter's list is replaced inside the callback, but the redraw is
                        // posted to the main handler.
                        MainApplication.getMainHandler().post {
                            adapter?.notifyDataSetChanged()
                        }
                        // Profiles are requested for the same members in the same order, using
                        // only the jid part.
                        loadProfiles(extractJids(members))
                    }
                }
                ChannelMembersFragment.MembersScreenType.BLACK -> {
                    ChannelRoomManager.sendGetChannelMembers(RoomManager.conversation?.conversationJid, 0, 50) { params ->
                        val members = params?.get("members") ?: return@sendGetChannelMembers
                        memberItems = createMemberItems(members as ArrayList<String>, MemberRole.MEMBER)
                        adapter?.channelItems = memberItems
                        MainApplication.getMainHandler().post {
                            adapter?.notifyDataSetChanged()
                        }
                        loadProfiles(extractJids(members))
                    }
                }
                else -> {
                }
            }
        }
    }

    private fun loadProfiles(jids: ArrayList<String>) {
        // getProfiles returns its result directly, so the request and the storage writes run on a
        // separate thread.
        Thread {
            val r = HttpServiceImpl.getInstance().getProfiles(jids)
            r?.body?.let {
                for (entry in it) {
                    var key = entry.key
                    // Keys may carry an "ig" prefix that is not part of the stored key
                    if (key.startsWith("ig")) {
                        // Example: "ig123" is looked up and stored as "123".
                        key = key.substring(2)
                    }
                    var updatedAvatar = false
                    var profile = ZangiEngine.getInstance().profileStorage.getProfile(key)
                    val publicProfile = entry.value
                    // For a known profile with unchanged names, only a new, non-empty, different
                    // image is saved. If the names changed, the names and possibly the image are
                    // saved and the adapter row is updated.
                    if (profile != null) {
                        if (profile.firstName == publicProfile.firstName && profile.lastName == publicProfile.lastName) {
                            if (!publicProfile.img.isNullOrEmpty() && publicProfile.img != profile.img) {
                                profile.img = publicProfile.img
                                updatedAvatar = true
                                ZangiEngine.getInstance().profileStorage.updateProfile(profile, key)
                            }
                        } else {
                            profile.firstName = publicProfile.firstName
                            profile.lastName = publicProfile.lastName
                            if (!publicProfile.img.isNullOrEmpty() && publicProfile.img != profile.img) {
                                profile.img = publicProfile.img
                                updatedAvatar = true
                            }
                            ZangiEngine.getInstance().profileStorage.updateProfile(profile, key)
                            // The adapter is updated only here and for new profiles, not when only
                            // the image changed.
                            adapter?.updateMemberProfile(key, profile)
                        }
                        // An image change is also written as the "avatar" field, on top of the
                        // full profile update.
                        if (updatedAvatar) {
                            ZangiEngine.getInstance().profileStorage.updateProfileField(profile, key, "avatar")
                        }
                    } else {
                        // For an unknown profile, the server copy is inserted as is and shown in
                        // the adapter. Its avatar field is written only when it has an image.
                        ZangiEngine.getInstance().profileStorage.insertProfile(publicProfile, key)
                        adapter?.updateMemberProfile(key, publicProfile)
                        if (!publicProfile?.img.isNullOrEmpty()) {
                            ZangiEngine.getInstance().profileStorage.updateProfileField(publicProfile, key, "avatar")
                        }
                    }
                }
            }
        }.start()
    }

    /**
     * Keeps the text before the first "|", so "a|b" gives "a". The output order matches the input.
     */
    private fun extractJids(members: ArrayList<String>): ArrayList<String> {
        val jids = ArrayList<String>()
        for (m in members) {
            if (m.contains("|")) jids.add(m.split("|")[0]) else jids.add(m)
        }
        return jids
    }

    /**
     * Marks the member as handled: it gets the new role and its row is collapsed and selected, so
     * later taps only show the toast in handleMemberAction.
     */
    private fun updateMemberRole(member: SelectedMemberInfo?, position: Int, role: MemberRole) {
        member?.chatMember?.memberType = role
        member?.isExpanded = false
        member?.isSelected = true
        // Called from a server reply callback, so the redraw is posted to the main handler.
        MainApplication.getMainHandler().post {
            adapter?.notifyItemChanged(position)
        }
    }

    /**
     * context must not be null because the adapter is built with context!!. Another call replaces
     * the adapter and loads the members again.
     */
    fun initialize(context: Context?, screenType: ChannelMembersFragment.MembersScreenType?) {
        contextRef = WeakReference(context)
        mode = screenType
        adapter = ChannelMembersAdapter(context!!)
        adapter?.clickListener = this
        adapter?.let {
            adapterListener?.bindAdapter(it)
        }
        loadChannelMembers()
    }

    fun filterMembers(query: String?) {
        // A non-empty query with members loaded is matched case-insensitively as a prefix, first
        // on number and then on email. Example: "+374" becomes "374" and keeps members whose
        // number starts with 374.
        if (!query.isNullOrEmpty() && memberItems != null) {
            var text = query.lowercase(Locale.getDefault())
            if (text.startsWith("+")) {
                text = text.substring(1)
            }
            val filteredList = ArrayList<SelectedMemberInfo>()
            for (member in memberItems!!) {
                val number = member.chatMember?.number.toString().lowercase(Locale.getDefault())
                if (number.startsWith(text)) {
                    filteredList.add(member)
                } else {
                    val email = member.chatMember?.memberEmail.toString().lowercase(Locale.getDefault())
                    if (email.startsWith(text)) {
                        filteredList.add(member)
                    }
                }
            }
            adapter?.channelItems = filteredList
            adapter?.notifyDataSetChanged()
        } else if (query != null && query.isEmpty()) {
            adapter?.channelItems = memberItems
            adapter?.notifyDataSetChanged()
        }
    }

    fun setAdapterListener(listener: AdapterListener?) {
        adapterListener = listener
    }

    override fun onItemSelected(position: Int, item: RoomMembersAdapterItem) {
        // position indexes the adapter's current list, which may be the filtered copy rather than
        // memberItems.
        val member = adapter?.channelItems?.get(position)
        mode?.let { screenType ->
            when (screenType) {
                ChannelMembersFragment.MembersScreenType.ADMINS -> {
                    // The role request is not sent when the member is already selected and only a
                    // toast was shown.
                    handleMemberAction(R.string.member_is_admin, member, position)
                    if (member?.isSelected == true) return@let
                    // Sends the ADMIN role as its ordinal; a missing number is sent as an empty
                    // string.
                    ChannelRoomManager.sendChangeChannelMemberRole(
                        RoomManager.conversation?.conversationJid,
                        member?.chatMember?.number ?: "",
                        MemberRole.ADMIN.ordinal
                    ) { it ->
                        if (it?.get("roomName") == RoomManager.conversation?.conversationJid) {
                            // Applied only when the reply names the current conversation; replies
                            // for any other room are ignored.
                            updateMemberRole(member, position, MemberRole.ADMIN)
                        }
                    }
                }
                ChannelMembersFragment.MembersScreenType.BLACK -> {
                    handleMemberAction(R.string.member_is_blocked, member, position)
                    if (member?.isSelected == true) return@let
                    // Same flow as ADMINS but with the blacklist request. A matching reply gives
                    // the member the DELETED role.
                    ChannelRoomManager.sendAddMemberInBlackList(
                        RoomManager.conversation?.conversationJid,
                        member?.chatMember?.number ?: ""
                    ) { it ->
                        if (it?.get("roomName") == RoomManager.conversation?.conversationJid) {
                            updateMemberRole(member, position, MemberRole.DELETED)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }
}
