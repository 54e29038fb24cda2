/*
 * Shows one of three channel member lists (administrators, subscribers or the block list) in a
 * toolbar screen built in code, and lets the user add or remove entries. `setScreenType` must run
 * before the view is created, because `onCreateView` reads the screen type to pick the title, the
 * margins and whether the add button appears. `onCreateView` then calls `setupRecyclerView`, which
 * calls `loadMembers`. `loadMembers` asks `ChannelRoomManager` for the matching id list, turns the
 * entries into `ChatMember` rows and refreshes their stored profiles on a background thread. The
 * row menu confirms a removal in a dialog and sends the request, and a matching reply drops the
 * row. Search text filters the `members` field by prefix.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.SortedList
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.groupchat.adapter.AdministratorsAdapter
import com.zalrebex.zangi.groupchat.adapter.AdministratorsClickListener
import com.zalrebex.zangi.iGospel.components.LoadingDialogView
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.sms.groupchat.AdminSwitchListener
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.UiHelper

import java.util.Locale
import com.zalrebex.zangi.screens.BaseZangiFragment.StatusBarMode

open class ChannelMembersFragment : BaseScreenFragment(), CloseCallback, AdminSwitchListener, AdministratorsClickListener {

    protected lateinit var recyclerView: RecyclerView
    protected lateinit var adapter: AdministratorsAdapter
    /**
     * Holds the list that search filters and that an empty query restores; `loadMembers` replaces
     * it with the list its callbacks fill.
     */
    private var members: MutableList<ChatMember> = SortedList()
    private var menuItem: MenuItem? = null
    /**
     * Item id given to the single options menu entry added in `onCreateOptionsMenu`.
     */
    private val menuItemId = 93
    private var screenType: MembersScreenType? = null

    /**
     * Set in `onCreateView` before `setupRecyclerView` reads it: 100dp when no add button is
     * shown, and 160dp when the button sits above the list at 100dp.
     */
    private var topMargin = 0

    /**
     * Creates the list view, then loads members into it, then places it below the add button using
     * `topMargin`.
     */
    protected open fun setupRecyclerView() {
        recyclerView = RecyclerView(context!!)
        val mLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = mLayoutManager

        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = topMargin
        params.leftMargin = 30.dipToPxInt()

        // Must come after `recyclerView` is assigned, because `loadMembers` attaches the new
        // adapter to it.
        loadMembers()
        recyclerView.layoutParams = params

        contentLayout.addView(recyclerView)
    }

    /**
     * Builds a fresh list and adapter on each call, so reloading never appends to rows from an
     * earlier load; rows appear only when the request callback for the current screen type fills
     * the list.
     */
    protected open fun loadMembers(){
        // Callbacks fill this list, not whatever the field holds when they arrive
        val memberList: MutableList<ChatMember> = ArrayList()
        // Points the field at the same list the callbacks fill, so the search filter and the
        // empty-query reset see members as they arrive.
        members = memberList
        adapter = AdministratorsAdapter(context!!, memberList, false, RoomManager.conversation?.zangiGroup?.channel?.userStatus, screenType)
        adapter.listener = this
        recyclerView.adapter = adapter

        when(screenType){
            MembersScreenType.ADMINS -> {
                // Owners are added before admins, so after the self swap the list reads owners
                // first, then admins, apart from the swapped pair.
                ChannelRoomManager.sendGetChannelMembers(RoomManager.conversation?.conversationJid, 0, 0) { result ->
                    result?.let {
                        val owners = it["owners"] as ArrayList<String>?
                        val admins = it["admins"] as ArrayList<String>?
                        val allMembers = mutableListOf<String>()
                        owners?.let { o ->
                            memberList.addAll(toChatMembers(o, MemberRole.OWNER))
                            allMembers.addAll(o)
                        }
                        admins?.let { a ->
                            memberList.addAll(toChatMembers(a, MemberRole.ADMIN))
                            allMembers.addAll(a)
                        }
                        if (allMembers.isNotEmpty()) fetchAndUpdateProfiles(stripMemberEmails(ArrayList(allMembers)))
                        moveSelfToTop(memberList)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
            // Unlike the subscriber case, the adapter is refreshed even when the reply carries no
            // "blockList".
            MembersScreenType.BLACK -> {
                ChannelRoomManager.sendGetChannelBlackList(RoomManager.conversation?.conversationJid) { result ->
                    result?.let {
                        val membersBlackList = it["blockList"] as ArrayList<String>?
                        membersBlackList?.let { list ->
                            fetchAndUpdateProfiles(stripMemberEmails(list))
                            memberList.addAll(toChatMembers(list, MemberRole.DELETED))
                        }
                        moveSelfToTop(memberList)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
            MembersScreenType.SUBSCRIBERS -> {
                // Same members request as the admin screen, but called with 0 and 50 where the
                // admin screen passes 0 and 0; only the "members" key is read.
                ChannelRoomManager.sendGetChannelMembers(RoomManager.conversation?.conversationJid, 0, 50) { result ->
                    result?.let {
                        val membersList = it["members"] as ArrayList<String>?
                        membersList?.let { list ->
                            fetchAndUpdateProfiles(stripMemberEmails(list))
                            memberList.addAll(toChatMembers(list, MemberRole.MEMBER))
                            moveSelfToTop(memberList)
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            else -> {}
        }

    }

    /**
     * Picks the button label from the screen type and falls back to an empty label when the type
     * is unset or no context is attached; the button is placed 100dp from the top and 30dp from
     * the left.
     */
    protected open fun addAddMemberButton() {
        val mode = screenType
        val text = when (mode) {
            MembersScreenType.SUBSCRIBERS -> context?.resources?.getString(R.string.add_subscribers)
            MembersScreenType.ADMINS -> context?.resources?.getString(R.string.add_admin_text)
            MembersScreenType.BLACK -> context?.resources?.getString(R.string.add_block_list_text)
            else -> ""
        }
        val addMemberButton: LinearLayout = createAddMemberButton(text ?: "", false)

        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = 100.dipToPxInt()
        params.leftMargin = 30.dipToPxInt()
        addMemberButton.layoutParams = params

        contentLayout.addView(addMemberButton)
    }

    /**
     * Builds a vertical container holding a divider line above a horizontal row of a 40dp icon and
     * a label. `iconLeft` only swaps which margins the icon and the label get. Tapping the
     * container opens the screen for adding entries.
     */
    private fun createAddMemberButton(label: String, iconLeft: Boolean): LinearLayout {
        val button = LinearLayout(activity)
        val layout = LinearLayout(activity)
        val textView = TextView(activity)
        val img = ImageView(activity)
        val line = ImageView(activity)

        button.id = id
        button.orientation = LinearLayout.VERTICAL
        button.isClickable = true


        val buttonLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        buttonLayoutParams.gravity = Gravity.CENTER
        line.setBackgroundColor(Color.parseColor("#E8E9F0"))

        val imgParams = LinearLayout.LayoutParams(UiHelper.dpToPx(40), UiHelper.dpToPx(40))
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        if (iconLeft) {
            imgParams.setMargins(0, UiHelper.dpToPx(4), UiHelper.dpToPx(20), UiHelper.dpToPx(4))
            params.setMargins(0, 0, UiHelper.dpToPx(12), 0)
        } else {
            params.setMargins(UiHelper.dpToPx(10), 0, 0, 0)
            imgParams.setMargins(0, UiHelper.dpToPx(4), UiHelper.dpToPx(12), UiHelper.dpToPx(4))
        }
        textView.layoutParams = params
        img.layoutParams = imgParams
        buttonLayoutParams.gravity = Gravity.CENTER
        textView.setTextColor(Color.BLACK)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        textView.text = label

        layout.addView(img)
        layout.addView(textView)

        button.setOnClickListener {
            showMemberFragment()
        }

        img.setImageResource(R.drawable.ic_add_members)

        button.addView(line)
        button.addView(layout)

        buttonLayoutParams.setMargins(UiHelper.dpToPx(16), 0, 0, 0)
        button.layoutParams = buttonLayoutParams

        return button
    }

    /**
     * Shows an info message and stops when offline. Otherwise it opens `ContactScreenFragment` for
     * subscribers and `ChannelSettingsFragment` in the current mode for the other lists, with this
     * fragment as the close listener of either one.
     */
    private fun showMemberFragment() {
        if (!NotificationHelper.getInstance().networkService.isConnected) {
            showInfoMessage(R.string.not_connected)
            return
        }

        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)

        val fragment: Fragment = if(screenType == MembersScreenType.SUBSCRIBERS) ContactScreenFragment() else ChannelSettingsFragment()

        if (screenType == MembersScreenType.SUBSCRIBERS) {
            val contactScreenFragment = fragment as ContactScreenFragment
            contactScreenFragment.setCloseListener(this)
        }else {
            val channelSettingsFragment = fragment as ChannelSettingsFragment
            channelSettingsFragment.setCloseListener(this)
            channelSettingsFragment.setMode(screenType)
        }

        transaction?.addToBackStack(fragment.tag)
        transaction?.add(R.id.main_layout_general, fragment)
        transaction?.commit()
        // Runs the transaction at once instead of leaving it queued on the main thread.
        activity?.supportFragmentManager?.executePendingTransactions()
    }

    /**
     * Reloads from the server with a new list and adapter, so rows changed on another screen show
     * up without duplicating the old ones.
     */
    override fun onFragmentStop() {
        loadMembers()
        adapter.notifyDataSetChanged()
    }

    override fun onAllAdminChanged(check: Boolean) {
        updateAllAdmin(check)
    }

    /**
     * Search is offered only while roles are set per member, the only time member rows are listed.
     */
    private fun updateAllAdmin(perMember: Boolean) {
        setSearchEnabled(perMember)
    }

    private fun toChatMembers(members: ArrayList<String>, memberType: MemberRole): ArrayList<ChatMember> {
        val list = ArrayList<ChatMember>()
        members.forEach {
            val member = ChatMember()
            member.memberType = memberType
            // An entry is either "jid" or "jid|email"
            if (it.contains("|")) {
                val parts = it.split("|")
                member.memberJid = parts[0]
                member.memberEmail = parts[1]
            } else {
                member.memberJid = it
            }
            list.add(member)
        }
        return list
    }

    /**
     * Runs off the main thread. For each returned profile with a known stored copy, a name change
     * rewrites both names and saves the profile, and a new non-empty image is also saved as the
     * "avatar" field. An image-only change saves the profile and the avatar field. Unknown
     * profiles are inserted, with the avatar field saved when an image is present. An empty image
     * in the reply never clears a stored one.
     */
    private fun fetchAndUpdateProfiles(jids: ArrayList<String>) {
        Thread {
            val result = HttpServiceImpl.getInstance().getProfiles(jids)
            result?.body?.forEach { (rawJid, profileResult) ->
                // Returned keys may carry an "ig" prefix
                val jid = if (rawJid.startsWith("ig")) rawJid.substring(2) else rawJid
                val stored = ZangiEngine.getInstance().contactStorage.loadProfile(jid)
                if (stored != null) {
                    var changed = false
                    if (stored.firstName != profileResult.firstName || stored.lastName != profileResult.lastName) {
                        stored.firstName = profileResult.firstName
                        stored.lastName = profileResult.lastName
                        if (!profileResult.img.isNullOrEmpty() && profileResult.img != stored.getImg()) {
                            stored.img = profileResult.img
                            changed = true
                        }
                        ZangiEngine.getInstance().contactStorage.saveProfile(stored, jid)
                        adapter.scrollToMember(jid)
                    } else {
                        if (!profileResult.img.isNullOrEmpty() && profileResult.img != stored.getImg()) {
                            stored.img = profileResult.img
                            ZangiEngine.getInstance().contactStorage.saveProfile(stored, jid)
                            changed = true
                        }
                    }
                    if (changed) {
                        ZangiEngine.getInstance().contactStorage.saveProfileField(stored, jid, "avatar")
                    }
                } else {
                    ZangiEngine.getInstance().contactStorage.insertProfile(profileResult, jid)
                    adapter.scrollToMember(jid)
                    if (!profileResult?.img.isNullOrEmpty()) ZangiEngine.getInstance().contactStorage.saveProfileField(profileResult, jid, "avatar")
                }
            }
        }.start()
    }

    private fun stripMemberEmails(members: ArrayList<String>): ArrayList<String> {
        return ArrayList(members.map { member ->
            if (member.contains("|")) member.split("|")[0] else member
        })
    }

    // Swaps the current user's entry into the first position
    private fun moveSelfToTop(members: MutableList<ChatMember>): MutableList<ChatMember> {
        // Only the first match is moved. For [A, B, Me, C] the result is [Me, B, A, C]; the former
        // head takes the user's old slot, so the rest of the order is not kept. The list is left
        // unchanged when the user is absent or the list is empty.
        val identityUsername = getIdentityUsername()
        val indexToMove = members.indexOfFirst { it.number == identityUsername }
        if (indexToMove != -1) {
            val temp = members[indexToMove]
            members[indexToMove] = members[0]
            members[0] = temp
        }
        return members
    }

    /**
     * Built lazily on the first removal request and reused after that.
     */
    private var loadingDialog: Dialog? = null

    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            val builder = AlertDialog.Builder(context)
            val customView = LoadingDialogView(requireContext())
            builder.setView(customView)
            builder.setCancelable(true)
            loadingDialog = builder.create()
            loadingDialog?.show()
        } else {
            loadingDialog?.show()
        }
    }

    /**
     * Drops the member from the adapter's list at once, matched by equality, and posts the
     * positional update to the main thread.
     */
    private fun removeMemberFromAdapter(position: Int, member: ChatMember) {
        adapter.members.remove(member)
        MainApplication.getMainHandler().post {
            adapter.removeItem(position)
        }
    }

    /**
     * Confirms a removal. The positive button sends the request that fits the screen: unblock for
     * the block list, demotion to `MEMBER` for admins, or a kick for subscribers. Each reply
     * closes the loading dialog, and the row is removed only when the reply's "roomName" equals
     * the current conversation jid.
     */
    private fun buildMemberActionDialog(member: ChatMember, titleRes: Int, messageRes: Int, position: Int) {
        val alertDialog = AlertDialogHelper.createAlertBuilder(activity).create()

        alertDialog.setTitle(titleRes)
        alertDialog.setMessage(resources.getString(messageRes))

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel).uppercase(Locale.getDefault())
        ) { _, _ -> alertDialog.cancel() }

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.kick_button).uppercase(Locale.getDefault())
        ) { _, _ ->
            val number = member.number
            when (screenType) {
                MembersScreenType.BLACK -> ChannelRoomManager.sendDeleteMembersFromBlackList(RoomManager.conversation?.conversationJid, number) { result ->
                    loadingDialog?.dismiss()
                    if (result?.get("roomName") == RoomManager.conversation?.conversationJid) removeMemberFromAdapter(position, member)
                }
                MembersScreenType.ADMINS -> ChannelRoomManager.sendChangeChannelMemberRole(RoomManager.conversation?.conversationJid, number, MemberRole.MEMBER.ordinal) { result ->
                    loadingDialog?.dismiss()
                    if (result?.get("roomName") == RoomManager.conversation?.conversationJid) removeMemberFromAdapter(position, member)
                }
                MembersScreenType.SUBSCRIBERS -> ChannelRoomManager.sendChannelKickMember(RoomManager.conversation?.conversationJid, number) { result ->
                    loadingDialog?.dismiss()
                    if (result?.get("roomName") == RoomManager.conversation?.conversationJid) removeMemberFromAdapter(position, member)
                }
                else -> {}
            }
            // Shown after the request is sent and hidden by the reply callback.
            showLoadingDialog()
            alertDialog.cancel()
        }

        alertDialog.show()
        // The window exists only after `show`, so the width has to be set after that call.
        alertDialog.window!!.setLayout(AlertDialogHelper.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(alertDialog)
    }

    /**
     * Only the delete item does anything, and never for the user's own row. On the admin screen
     * only a channel owner reaches the confirmation dialog; anyone else, including users with an
     * unknown status, gets a toast instead. The listener returns true for every item.
     */
    override fun onDotButtonClicked(position: Int, chatMember: ChatMember, view: View) {
        val wrapper = ContextThemeWrapper(context, R.style.PopupMenu)
        val popup = PopupMenu(wrapper, view)
        popup.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.delete_item && chatMember.number != UserAccount.username) {
                when (screenType) {
                    MembersScreenType.ADMINS -> {
                        val userStatus = RoomManager.conversation?.zangiGroup?.channel?.userStatus
                        if (userStatus == null || userStatus != UserStatus.OWNER.ordinal) {
                            Toast.makeText(context, R.string.cant_remove_member, Toast.LENGTH_SHORT).show()
                        } else {
                            buildMemberActionDialog(chatMember, R.string.remove_admin_dialog_title, R.string.remove_admin_dialog_message, position)
                        }
                    }
                    MembersScreenType.SUBSCRIBERS -> {
                        buildMemberActionDialog(chatMember, R.string.kick_dialog_title, R.string.kick_dialog_message, position)
                    }
                    MembersScreenType.BLACK -> {
                        buildMemberActionDialog(chatMember, R.string.remove_blocked_user_dialog_title, R.string.remove_blocked_user_dialog_message, position)
                    }
                    else -> {}
                }
            }
            true
        }
        val inflater: MenuInflater = popup.menuInflater
        inflater.inflate(R.menu.channel_members_configure, popup.menu)
        popup.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu?.clear()
        val userStatus = RoomManager.conversation?.zangiGroup?.channel?.userStatus
        // Owners see a delete option; any other status, including an unknown one, gets the leave
        // label.
        val string = if (userStatus == null || userStatus != UserStatus.OWNER.ordinal) R.string.leave_group_text else R.string.delete_channel

        menuItem = menu?.add(1, menuItemId, 100, string)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        hasToolbar = true
        // Sets the theme on the context before `setupToolbar` builds the toolbar.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        setupToolbar()
        isHomeButtonEnabled = true
        super.setStatusBarMode(StatusBarMode.STATUS_BAR_BOTTOM)

        // An unset screen type falls through to the administrators title.
        val string = when (screenType) {
            MembersScreenType.SUBSCRIBERS -> context?.getString(R.string.ig_subscribers_text)
            MembersScreenType.BLACK -> context?.getString(R.string.ig_black_list_text)
            else -> context?.getString(R.string.ig_administrators_text)
        }

        toolbar.title = string
        toolbar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearanceGroupSettings)

        // On the admin screen only owners get the add button; everyone else gets the list raised
        // to 100dp.
        if(screenType == MembersScreenType.ADMINS){
            val userStatus = RoomManager.conversation?.zangiGroup?.channel?.userStatus
            if (userStatus == null || userStatus != UserStatus.OWNER.ordinal) {
                topMargin = 100.dipToPxInt()
            } else {
                topMargin = 160.dipToPxInt()
                addAddMemberButton()
            }
        } else {
            topMargin = 160.dipToPxInt()
            addAddMemberButton()
        }

        // Runs last, so `topMargin` is already set and the list is added after the button.
        setupRecyclerView()

        return contentLayout
    }

    /**
     * Case-insensitive prefix match in the default locale against display name, then number, then
     * email; the else-if chain adds each member at most once. For example, "jo" matches a member
     * named "John" or an email starting "jo". Empty text restores the full list, and null text
     * leaves the list as it is.
     */
    override fun onSearchTextChanged(text: String?) {
        if (text != null && text.isNotEmpty()) {
            val query = text.lowercase(Locale.getDefault())
            val list = ArrayList<ChatMember>()
            members.forEach {
                if (it.displayName.toString().lowercase(Locale.getDefault()).startsWith(query)) {
                    list.add(it)
                } else if (it.number.lowercase(Locale.getDefault()).startsWith(query)) {
                    list.add(it)
                } else if ("${it.memberEmail}".lowercase(Locale.getDefault()).startsWith(query)) {
                    list.add(it)
                }
            }
            adapter.members = list
            adapter.notifyDataSetChanged()
        } else if (text != null && text.isEmpty()) {
            adapter.members = members
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Must be called before the view is created. With no type set, no member request is sent and
     * the add button has an empty label.
     */
    fun setScreenType(screenType: MembersScreenType) {
        this.screenType = screenType
    }

    override fun releaseView() {
        throw NullPointerException()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseView()
    }

    /**
     * Each type chooses the request used to load entries, the toolbar title, the add button label
     * and the removal action.
     */
    enum class MembersScreenType{
        ADMINS, SUBSCRIBERS, BLACK
    }
}
