/*
 * Shows the user's grouped recent calls in a RecyclerView and drives every action on them: calling
 * back, starting or joining group calls, opening contact info, deleting one entry and clearing the
 * whole history. Loading runs in the nested RecentListLoader AsyncTask on
 * MainApplication.mainExecutor. The loader calls back through the RecentListCallback methods
 * (onLoadingChanged, filterRecents, onRecentsLoaded, hideProgress), and applyRecentResults then
 * pushes the list into RecentGroupAdapter and shows or hides the clear-history menu item. Typed
 * search goes through the adapter's own Filter instead. NotificationCenter events and two activity
 * broadcasts trigger reloads or row refreshes. onCreate must set updateDelegate before any
 * reloadRecents call, because reloadRecents throws when it is null.
 */
package com.zalrebex.zangi.screens.recent

import java.util.Locale
import android.app.Activity
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.RecentGroupAdapter
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.interfaces.RecentBadgeManager
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.recent.CallStatus
import com.zalrebex.zangi.core.model.recent.GroupedRecentCall
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.ChatDatabase
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.signal.SignalSession
import com.zalrebex.zangi.core.utils.CollectionUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.RankFunction
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.utils.contacts.ContactFinder
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.OnCompleteListener
import com.zalrebex.zangi.screens.groupcall.GroupCallMembersFragment
import com.zalrebex.zangi.screens.sms.ChatSettingsFragment
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.AlertDialogHelper
import org.jsoup.internal.StringUtil
import java.util.ArrayList
import java.util.HashMap

/**
 * Acts as the adapter's click listener through RecentGroupAdapter.RecentGroupListener and as the
 * loader's callback through RecentListCallback, so both roles work on the same views and adapter
 * held in the fields below.
 */
class ScreenTabRecent() : BaseZangiFragment(), RecentGroupAdapter.RecentGroupListener, RecentListCallback {
    /**
     * Logger tag for every log line in this class, and the value passed to onPhoneNumberSelected
     * in the init block.
     */
    private val tag = ScreenTabRecent::class.java.canonicalName

    private var noResultText: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var progressLayout: LinearLayout? = null
    private var noRecentLayout: LinearLayout? = null
    private var noRecentText: TextView? = null
    private var itemClickListener: AdapterView.OnItemClickListener? = null
    private var itemLongClickListener: AdapterView.OnItemLongClickListener? = null
    /**
     * Callback handed to every RecentListLoader. It is set to this in onCreate, and reloadRecents
     * throws NullPointerException while it is still null.
     */
    private var updateDelegate: RecentListCallback? = null
    private var viewCache: HashMap<*, *>? = null
    private var activity: Activity? = null

    private var imageCacheReceiver: BroadcastReceiver? = null
    private var avatarReceiver: BroadcastReceiver? = null

    // AsyncTask for loading recents
    private var recentTask: AsyncTask<Void, Void, List<GroupedRecentCall>?>? = null
    private var pendingTask: AsyncTask<Void, Void, List<GroupedRecentCall>?>? = null

    private var adapter: RecentGroupAdapter? = null
    private var searchView: SearchView? = null
    /**
     * Last enabled state requested for the clear-history item. onPrepareOptionsMenu rebuilds the
     * menu each time and reapplies this value, so the state survives menu recreation.
     */
    private var clearEnabled = true

    /**
     * Custom root view returned from onCreateView. bindViews takes every child view reference from
     * it.
     */
    private var recentView: ScreenTabRecentView? = null
    private var clearMenuItem: MenuItem? = null
    private var searchMenuItem: MenuItem? = null
    private var settingsMenuItem: MenuItem? = null

    /**
     * Runs at construction, before any lifecycle callback, so the base fragment already knows the
     * screen type when the fragment is first attached.
     */
    init {
        onPhoneNumberSelected(tag)
        setCurrentScreen(BaseZangiFragment.ScreenType.TAB_RECENT_T)
    }

    /**
     * Copies the child views out of ScreenTabRecentView into fields. The progress layout starts
     * hidden, and only onLoadingChanged or a direct group call shows it.
     */
    private fun bindViews(view: ScreenTabRecentView?) {
        this.noResultText = view?.getNoResultText()
        this.recyclerView = view?.getRecyclerView()
        this.progressLayout = view?.getProgressLayout()
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full relayout when rows change.
        this.recyclerView?.setHasFixedSize(true)
        this.noRecentLayout = view?.getNoRecentLayout()
        val noRecentTitle: TextView? = view?.getNoRecentTitle()
        this.noRecentText = view?.getNoRecentText()
        this.progressLayout?.visibility = View.GONE
    }

    /**
     * Asks the user to confirm deleting every call grouped under the long-pressed row. The dialog
     * title is the best name found: the contact name first, otherwise a profile-based name built
     * by ProfileService.profileDisplayName.
     */
    private fun showDeleteRecentDialog(position: Int) {
        val adapter: RecentGroupAdapter? = getRecentAdapter()
        val selItem: GroupedRecentCall? = adapter?.getGroupAt(position)
        if (selItem != null) {
            val number: String? = selItem.displayNumber
            val isGroup: Boolean = selItem.isConferenceCall && selItem.group != null

            val contact: Contact? = ContactsManagerHelper.findContactByAnyNumber(number)
            var displayName: String? = null
            if (contact != null) {
                displayName = contact.getName()
            } else {
                val engine = ZangiEngine.getInstance()
                val profile: Profile? = engine.getProfileService().getProfile(number)
                // Only when there is no profile and the row is a conference with a group does the
                // group name become the fallback. Every other case falls back to the number.
                displayName = if (profile == null) {
                    if (isGroup) {
                        ProfileService.profileDisplayName(profile, selItem.group.getName())
                    } else {
                        ProfileService.profileDisplayName(profile, number)
                    }
                } else {
                    ProfileService.profileDisplayName(profile, number)
                }
            }
            // When the chosen name is only digits once '+' is removed (for example "+15551234"
            // becomes "15551234"), the row has a non-empty identity and
            // AppConstants.SHOW_IDENTITY_FOR_NUMERIC_NAMES is on, the identity is shown instead.
            displayName = if (!TextUtils.isEmpty(selItem.identity) && StringUtil.isNumeric(displayName?.let {
                    it.replace("+", "")
                }) && AppConstants.SHOW_IDENTITY_FOR_NUMERIC_NAMES) selItem.identity else displayName


            val builder: AlertDialog.Builder = AlertDialogHelper.createAlertBuilder(getActivity())
            builder.setTitle(displayName)
            builder.setMessage(R.string.delete_all_numbers)
            // Removes each grouped call by its id in the recent service, drops the row locally so
            // the list changes at once, notifies other listeners, then reloads with isRefresh
            // true. That reload shows the progress layout if the search box is empty.
            builder.setPositiveButton(R.string.delete) { _, _ ->
                for (numberWrapper in selItem.items) {
                    BaseZangiFragment.getRecentService().removeRecent(numberWrapper.id.toString())
                }
                adapter?.removeGroupAt(position)
                notifyRecentsDeleted("screenTabRecent")
                reloadRecents(true, null)
            }
            builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            val dialog = builder.create()
            dialog.show()
            val window: Window? = dialog.window
            // The window is sized after show() to the helper's dialog width, with height fitted to
            // content.
            window?.setLayout(AlertDialogHelper.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
            AlertDialogHelper.setCurrentDialog(dialog)
        }
    }

    /**
     * Hands the chosen row over through static state in ContactsManagerHelper (contact, recent
     * group, position, from-recent flag) rather than intent extras, then starts the contact info
     * screen.
     */
    private fun openContactInfo(position: Int) {
        val selItem: GroupedRecentCall? = adapter?.getGroupAt(position)
        if (selItem != null) {
            // The number is normalized with the default country code. If no contact is linked to
            // the number, contact stays null: no ppUriSuffix is set and a null current contact is
            // stored.
            val ppUriSuffix: String = AppUtils.normalizeNumber(selItem.displayNumber, AppUtils.getDefaultCountryCode(), false)
            val number: ContactNumber? = ZangiEngine.getInstance().getChatDatabase().getContactNumber(selItem.displayNumber, null)
            val contact: Contact? = number?.getFirstContact()
            contact?.ppUriSuffix = ppUriSuffix
            ContactsManagerHelper.setCurrentContact(contact)
            ContactsManagerHelper.setCurrentRecent(selItem)
            ContactsManagerHelper.setCurrentId(position)
            ContactsManagerHelper.setFromRecent(true)
            AbstractZangiActivity.startContactInfoACtivity(getContext(), true)
        }
    }

    /**
     * Records the requested state even when item is null, so the next onPrepareOptionsMenu still
     * applies it through clearEnabled.
     */
    private fun setMenuItemEnabled(item: MenuItem?, shouldEnable: Boolean) {
        clearEnabled = shouldEnable
        item?.setEnabled(shouldEnable)
    }

    /**
     * Resets the missed-call badge count to 0 and broadcasts the badge intent before dialing. A
     * row marked call-out, by flag or by CallStatus.CALL_OUT, goes through
     * CallHelper.startCallOut. Any other row switches call-out mode off and starts a normal call.
     */
    private fun startRecentCall(recentGroup: GroupedRecentCall) {
        RecentBadgeManager.setMissedCallsCount(0)
        MainApplication.context.sendBroadcast(Intent("com.zalrebex.elloapp.ScreenRecent.badge"))
        val ownNumber: String? = recentGroup.displayNumber
        val userName: String? = recentGroup.identity
        if (recentGroup.isCallOut || recentGroup.callStatus == CallStatus.CALL_OUT) {
            CallHelper.startCallOut(activity, ownNumber, userName)
            return
        }
        when (recentGroup.callStatus) {
            CallStatus.CALL_OUT -> {
                CallHelper.startCallOut(activity, ownNumber, userName)
                return
            }
            else -> {}
        }
        CallHelper.setCallOutMode(false)
        CallHelper.startCall(activity, ownNumber, userName)
        // Stores a configuration string after a normal call: an empty string when the row has an
        // identity, otherwise the dialed number.
        if (!TextUtils.isEmpty(userName)) {
            BaseZangiFragment.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
        } else {
            BaseZangiFragment.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ownNumber, true)
        }
    }

    /**
     * Clears all recents in the recent service, reloads without the progress indicator, re-sends
     * the badge broadcast, disables the clear item and notifies listeners. All of this happens
     * only after the user confirms.
     */
    private fun showClearHistoryDialog() {
        val builder: AlertDialog.Builder = AlertDialogHelper.createAlertBuilder(activity)
        builder.setTitle(R.string.delete_all)
        builder.setMessage(R.string.clear_history)
        // Button labels are upper-cased with the default locale.
        builder.setPositiveButton(activity?.getString(R.string.delete)?.uppercase(Locale.getDefault())) { _, _ ->
            BaseZangiFragment.getRecentService().clearRecents()
            reloadRecents(false, null)
            MainApplication.context?.sendBroadcast(Intent("com.zalrebex.elloapp.ScreenRecent.badge"))
            setMenuItemEnabled(clearMenuItem, false)
            notifyRecentsDeleted("ScreenTabRecent All")
        }
        builder.setNegativeButton(activity?.getString(R.string.cancel)?.uppercase(Locale.getDefault()), NoOpClickListener)
        val dialog = builder.create()
        dialog.show()
        val window: Window? = dialog.window
        window?.setLayout(AlertDialogHelper.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(dialog)
    }

    /**
     * The cancel button needs no action of its own, because AlertDialog dismisses itself when one
     * of its buttons is clicked.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, i: Int) {
        }
    }

    /**
     * Adapter callback for a long press. The position indexes the adapter's current, possibly
     * filtered, groups.
     */
    override fun onItemLongClick(position: Int) {
        showDeleteRecentDialog(position)
    }

    override fun onContactInfoClick(position: Int) {
        openContactInfo(position)
    }

    /**
     * Both callbacks run the adapter's Filter and stop the window from resizing for the keyboard
     * while the FAB buttons stay hidden. Returning false lets SearchView carry on with its default
     * handling.
     */
    private val searchListener: SearchView.OnQueryTextListener = object : SearchView.OnQueryTextListener {
        override
        fun onQueryTextSubmit(query: String): Boolean {
            val adapter: RecentGroupAdapter? = getRecentAdapter()
            adapter?.getFilter()?.filter(query)

            getActivity()!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            HomeActivity.getInstance().hideShowFABButton(false)
            HomeActivity.getInstance().hideShowGroupFABButton(false)

            return false
        }

        override
        // The filter runs asynchronously, and the listener receives the number of matching rows
        // when it finishes.
        fun onQueryTextChange(newText: String): Boolean {

            val adapter: RecentGroupAdapter? = getRecentAdapter()
            if (adapter != null) {
                val customFilter: Filter? = adapter.getFilter()
                customFilter?.filter(newText, Filter.FilterListener { count ->
                    val noRecentLayout = noRecentLayout
                    // The "no results" text is toggled only while the empty-history layout is not
                    // visible, so the two messages never show together. For example, count 0 with
                    // history present shows it, and count 2 hides it.
                    if (noRecentLayout == null || noRecentLayout.getVisibility() != View.VISIBLE) {
                        if (count > 0) {
                            noResultText?.setVisibility(View.INVISIBLE)
                        } else {
                            noResultText?.setVisibility(View.VISIBLE)
                        }
                    }
                    getActivity()!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                    // HomeActivity.getInstance() is checked here because the listener runs later,
                    // after the filtering step.
                    if (HomeActivity.getInstance() != null) {
                        HomeActivity.getInstance().hideShowFABButton(false)
                        HomeActivity.getInstance().hideShowGroupFABButton(false)
                    }
                })
            }
            return false
        }
    }

    /**
     * True only when the search menu item exists and its action view is expanded.
     */
    fun isSearchExpanded(): Boolean {
        return this.searchMenuItem != null && MenuItemCompat.isActionViewExpanded(this.searchMenuItem!!)
    }

    /**
     * Opens the settings screen.
     */
    fun openSettings() {
        BaseZangiFragment.getNavigator().openScreen(ChatSettingsFragment::class.java)
    }

    /**
     * Called from RecentListLoader.onPreExecute on the main thread before loading starts. When
     * searchView is still null, the length comparison is null rather than 0, so no progress is
     * shown.
     */
    override fun onLoadingChanged(isRefresh: Boolean) {
        // Show the progress only while no search query is entered
        if (isRefresh && searchView?.getQuery()?.length == 0) {
            progressLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Called from RecentListLoader.doInBackground, so it runs off the main thread and may hit the
     * database for every item. Each item gets rank -1 once the fragment is gone or the load was
     * cancelled, 1 when the text matches, and 0 otherwise. CollectionUtils.filterByRank decides
     * from these ranks which items remain.
     */
    override fun filterRecents(all: List<GroupedRecentCall>, searchText: String?, cancelled: Boolean): List<GroupedRecentCall> {
        val lowerSearchText = searchText?.lowercase(Locale.getDefault())
        val filterFunction: RankFunction<GroupedRecentCall> = object : RankFunction<GroupedRecentCall> {
            override fun rank(item: GroupedRecentCall): Int {
                // Early exit if fragment is destroyed, detached or loading is cancelled
                if (isDestroyed() || isDetached || cancelled) {
                    return -1
                }
                // Check if phone number matches search text
                val phoneNumber: String = item.displayNumber ?: return 0
                // A null search text cannot match anything, so every item falls through to 0.
                // Example: search "55" matches the number "+15551234" at once, before any lookup.
                if (lowerSearchText != null) {
                    // Both the field and searchText are lowercased, so "ann" and "Ann" both
                    // match the name "Anna".
                    val lowerPhoneNumber = phoneNumber.lowercase(Locale.getDefault())
                    if (lowerPhoneNumber.contains(lowerSearchText)) {
                        return 1
                    }
                }

                // Extract contact details
                val engine = ZangiEngine.getInstance()
                // Contact name is checked only after the number fails to match. The first contact
                // linked to the number is used.
                val contactNumber: ContactNumber? = engine.getChatDatabase().getContactNumber(phoneNumber, null)
                val contact: Contact? = contactNumber?.getFirstContact()
                val userName = contact?.getName()

                if (lowerSearchText != null && userName != null) {
                    val lowerUserName = userName.lowercase(Locale.getDefault())
                    if (lowerUserName.contains(lowerSearchText)) {
                        return 1
                    }
                }

                // Fetch profile details
                val profileService = getZangiProfileService()
                // Profile fields are tried last, in the order display name, first name, last name.
                // Any one containing the lower-cased text gives rank 1.
                val profile = profileService.getProfile(phoneNumber)
                if (profile != null) {
                    val displayName = profile.getDisplayName()
                    val firstName = profile.getFirstName()
                    val lastName = profile.getLastName()
                    if (lowerSearchText != null) {
                        if (displayName != null) {
                            val lowerDisplayName = displayName.lowercase(Locale.getDefault())
                            if (lowerDisplayName.contains(lowerSearchText)) {
                                return 1
                            }
                        }
                        if (firstName != null) {
                            val lowerFirstName = firstName.lowercase(Locale.getDefault())
                            if (lowerFirstName.contains(lowerSearchText)) {
                                return 1
                            }
                        }
                        if (lastName != null) {
                            val lowerLastName = lastName.lowercase(Locale.getDefault())
                            if (lowerLastName.contains(lowerSearchText)) {
                                return 1
                            }
                        }
                    }
                }
                return 0
            }
        }

        // The cancelled flag used inside rank is the value passed in at call time and does not
        // update while ranking continues.
        val smallList: List<GroupedRecentCall> = CollectionUtils.filterByRank(all, filterFunction)
        return smallList
    }

    /**
     * The window switches to resizing for the keyboard only after a 1000 ms delay on the main
     * handler. The FAB buttons are hidden right away.
     */
    private fun onSearchOpened() {
        MainApplication.mainHandler.postDelayed({
            getActivity()?.getWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }, 1000)

        // Hide the FAB buttons
        HomeActivity.getInstance()?.hideShowFABButton(false)
        HomeActivity.getInstance()?.hideShowGroupFABButton(false)
    }

    /**
     * Puts the window back to not resizing for the keyboard. getActivity() must be non-null here.
     */
    private fun onSearchClosed() {
        getActivity()!!.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // Hide the FAB buttons
        HomeActivity.getInstance()?.hideShowFABButton(false)
        HomeActivity.getInstance()?.hideShowGroupFABButton(false)
    }

    /**
     * On Android M and later the call starts only in the completion callback of the
     * battery-optimization whitelist request. Older versions dial at once.
     */
    override fun onCallClick(item: GroupedRecentCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestBatteryOptimizationWhitelist(object : OnCompleteListener {
                override fun onComplete() {
                    startRecentCall(item)
                }
            })
        } else {
            startRecentCall(item)
        }
    }

    /**
     * Steps in order: refuse when signaling is disconnected, and do nothing when the row is
     * flagged as an active call. Otherwise: show a toast if another session with a different call
     * id exists, open the active call if the current session has this call id, stop if there is no
     * group, and then start the call.
     */
    override fun onGroupCallClick(position: Int) {
        val selItem: GroupedRecentCall? = adapter?.getGroupAt(position)
        if (selItem != null) {
            val group: ZangiGroup? = selItem.group
            if (!ZangiEngine.getInstance().getSignalingService().isConnected()) {
                showInfoMessage(R.string.not_connected_system_error)
                return
            }
            if (!selItem.isActiveCall) {
                if (AvSession.getSessionsCount() > 0) {
                    val currentSession: SignalSession = AvSession.getCurrentAvSession()
                    if (currentSession.getCallId() != selItem.callId) {
                        Toast.makeText(MainApplication.context, MainApplication.context.getString(R.string.is_on_anoter_call), Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                if (AvSession.getSessionsCount() > 0) {
                    val currentSession: SignalSession = AvSession.getCurrentAvSession()
                    if (currentSession.getCallId() == selItem.callId) {
                        BaseZangiFragment.getNavigator().showActiveCall()
                        return
                    }
                }
                if (group == null) {
                    return
                }
                // More than 4 members opens GroupCallMembersFragment in start-call mode so members
                // can be chosen, for example 5 members. Four or fewer start the conference
                // directly with every member.
                if (group.getAllMembers().size > 4) {
                    if (getActivity() != null) {
                        val membersFragment = GroupCallMembersFragment()
                        membersFragment.setStartCallMode(true)
                        membersFragment.setMembers(group.getAllMembers())
                        getActivity()?.supportFragmentManager?.beginTransaction()
                            ?.addToBackStack(null)
                            ?.replace(R.id.drawer_layout, membersFragment, GroupCallMembersFragment.getFragmentTag())
                            ?.commit()
                    }
                } else {
                    progressLayout?.visibility = View.VISIBLE
                    // The progress layout is hidden again after 10000 ms whatever the outcome of
                    // ConferenceManager.startCall.
                    Handler().postDelayed({
                        progressLayout?.visibility = View.GONE
                    }, 10000L)
                    ConferenceManager.startCall(group, true)
                }
            }
        }
    }

    /**
     * Joining is refused while any AV session exists. Otherwise item.group must be non-null, since
     * the !! throws, and its uid plus the row's callId identify the call to join.
     */
    override fun onJoinClick(item: GroupedRecentCall) {
        if (AvSession.getSessionsCount() > 0) {
            Toast.makeText(MainApplication.context, MainApplication.context.getString(R.string.is_on_anoter_call), Toast.LENGTH_SHORT).show()
        } else {
            val group: ZangiGroup? = item.group
            ConferenceManager.joinCall(group!!.getFiledUid(), item.callId)
        }
    }

    fun setItemClickListener(listener: AdapterView.OnItemClickListener?) {
        itemClickListener = listener
    }

    fun setItemLongClickListener(listener: AdapterView.OnItemLongClickListener?) {
        itemLongClickListener = listener
    }

    /**
     * Only a RUNNING loader is cancelled, with interruption allowed, before a new one is created.
     * Every call in this class passes null search text, so the loader returns the full list and
     * search narrowing happens in the adapter's Filter.
     */
    fun reloadRecents(isRefresh: Boolean, searchText: String?) {
        if (recentTask != null && recentTask!!.status == AsyncTask.Status.RUNNING) {
            recentTask!!.cancel(true)
        }

        // Execute new task
        if(updateDelegate == null){
            throw NullPointerException()
        }

        recentTask =  RecentListLoader(updateDelegate!!, isRefresh, searchText)
            .executeOnExecutor(MainApplication.mainExecutor)
    }

    /**
     * The clear item's visibility changes only when the list goes from empty to non-empty or back.
     * For example, 0 to 3 rows shows it, 3 to 0 hides it, and 2 to 5 leaves it as it was.
     */
    fun applyRecentResults(all: List<GroupedRecentCall>, fromFilter: Boolean) {
        var prevCount: Int = adapter?.getItemCount() ?: 0
        val newCount: Int = all.size
        adapter?.updateGroups(all)
        if (prevCount == 0 && newCount > 0) {
            clearMenuItem?.setVisible(true)
        } else if (newCount == 0 && prevCount > 0) {
            clearMenuItem?.setVisible(false)
        }

    }

    override fun isFragmentDetached(): Boolean = isDetached

    /**
     * Called by the loader when the fragment is gone, the task was cancelled or the result is
     * null.
     */
    override fun hideProgress() {
        if (progressLayout != null && progressLayout?.visibility == View.VISIBLE) {
            progressLayout?.visibility = View.GONE
        }
    }

    /**
     * An empty list always shows the empty layout. With no search text it shows the "no recent"
     * title and text. With search text it hides the body text and shows the "no results" title.
     * The adapter update and progress hiding follow in every case.
     */
    override fun onRecentsLoaded(recentGroups: List<GroupedRecentCall>, searchText: String?) {
        val isEmpty = recentGroups.isEmpty()
        if (isEmpty) {
                noRecentLayout?.visibility = View.VISIBLE
            if (StringUtils.isEmpty(searchText)) {
                noRecentText?.visibility = View.VISIBLE
                noRecentText?.setText(R.string.no_recent_text)
                showNoRecentState()
            } else {
                noRecentText?.visibility = View.GONE
                showNoResultsState()
            }
        } else {
            noRecentLayout?.visibility = View.GONE
        }
        applyRecentResults(all = recentGroups, fromFilter = true)
        // Enables clear-history only when at least one group was loaded. The value is also
        // remembered for the next menu rebuild.
        setMenuItemEnabled(clearMenuItem, recentGroups.size > 0)

        progressLayout?.visibility = View.GONE
    }

    /**
     * Opens the group members screen for the row's group conversation. When no conversation is
     * found, both conversation extras are put as null.
     */
    override fun onGroupClick(item: GroupedRecentCall) {
        val group: ZangiGroup? = item.group
        if (group != null) {
            val engine = ZangiEngine.getInstance()
            val db: ChatDatabase = engine.getChatDatabase()
            val conversation: Conversation? = db.findConversation(group.getFiledUid(), false)
            val intent: Intent = Intent(MainApplication.context, GroupMembersActivity::class.java)
            intent.putExtra("com.zalrebex.elloapp.CURRENT_CONVERSATION", conversation?.conversationJid)
            intent.putExtra("com.zalrebex.elloapp.GET_GROUP_CHAT", conversation)
            intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
            startActivity(intent)
        }
    }

    /**
     * updateDelegate is set before anything can call reloadRecents. The adapter exists only if an
     * activity is attached, and its filter runs once with an empty query so it starts with its
     * unfiltered contents.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateDelegate = this
        activity = getActivity()
        if (activity != null) {
            adapter = RecentGroupAdapter(activity as FragmentActivity)
            adapter!!.getFilter().filter("")
        }
        adapter?.listener = this
        // Must follow the activity assignment above, because both broadcast receivers are
        // registered on that activity.
        registerBroadcasts()
        resources.getDimension(R.dimen.text_size_18sp)
        val density: Float = resources.displayMetrics.density
        resources.getDimension(R.dimen.header_text_size_sp)
        val density1: Float = resources.displayMetrics.density
    }

    /**
     * setHasOptionsMenu makes the host call onPrepareOptionsMenu for this fragment. A tap on the
     * root view hides the keyboard. The first load passes isRefresh false, so no progress is
     * shown.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        recentView = ScreenTabRecentView(context!!)
        recentView!!.setOnClickListener(View.OnClickListener {
            if (searchView != null) {
                hideKeyboard(searchView)
            }
        })
        setItemClickListener(itemClickListener)
        setItemLongClickListener(itemLongClickListener)
        bindViews(recentView)
        reloadRecents(false, null)
        return recentView
    }

    /**
     * The adapter created in onCreate is attached here, after onCreateView has bound recyclerView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView?.setLayoutManager(LinearLayoutManager(getContext()))
        recyclerView?.setAdapter(adapter)
    }

    /**
     * NotificationCenter observers are keyed by this fragment and removed together by
     * removeObserver(this) in onDestroy. The two BroadcastReceivers are registered on the activity
     * and unregistered there as well.
     */
    private fun registerBroadcasts() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_RECENT_LIST) {
            Logger.info(tag, "recent update")
            reloadRecents(false, null)
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.CONTACT_LIST_CHANGED) {
            Logger.info(tag, "contactListUpdateUIReceiver")
            getRecentAdapter()?.notifyDataSetChanged()
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_TME_ZONE) {
            Logger.info(tag, "upDateTimeZoneUIReceiver")
            reloadRecents(false, null)
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.DEVICE_WAS_ROTATED) {
            Logger.info(tag, "contactListUpdateUIReceiver")
            getRecentAdapter()?.notifyDataSetChanged()
        }
        // The payload must be an Intent. A missing or empty callId ends the handler. Otherwise the
        // group with that call id is removed from the adapter without a reload.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_RECENT_ITEM) {
            Logger.info(tag, "UPDATE_RECENT_ITEM")
            it?.let { intent ->
                val callId: String? = (intent as Intent).getStringExtra("callId")
                if (callId.isNullOrEmpty()) {
                    return@let
                }
                val adapter: RecentGroupAdapter? = getRecentAdapter()
                adapter?.removeGroupByCallId(callId)
            }
        }
        imageCacheReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Logger.info(tag, "contct change recent update")
                // The image cache is emptied before reloading, so rows rebuilt by the reload fetch
                // fresh images.
                ImageLoader.getImageCache()?.clearAll()
                reloadRecents(false, null)
            }
        }
        activity?.registerReceiver(imageCacheReceiver, IntentFilter("com.zalrebex.elloapp.updateImageCache"))
        avatarReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val userId: String? = intent.getStringExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER")
                Logger.debug(tag, "singleContactAvatarUpdateReceiver")
                if (!TextUtils.isEmpty(userId)) {
                    // Updates only the rows matching the changed user's number instead of
                    // reloading the whole list.
                    RecentAvatarRefresher().execute(adapter, userId)
                }
            }
        }
        activity?.registerReceiver(avatarReceiver, IntentFilter("com.zalrebex.elloapp.UPDATE_SINGLE_CONTACT_AVATAR"))
    }

    /**
     * Requires getActivity() to be non-null, because both receivers are unregistered from it.
     * Loaders are cancelled without interruption.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserver(this)
        getActivity()!!.unregisterReceiver(imageCacheReceiver)
        getActivity()!!.unregisterReceiver(avatarReceiver)
        Logger.info(tag, "!!! onPause")
        if (recentTask != null) {
            recentTask!!.cancel(false)
        }
        if (pendingTask != null) {
            pendingTask!!.cancel(false)
        }
    }

    /**
     * Handles the clear and settings items and always returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id: Int? = item?.getItemId()
        when (id) {
            R.id.clear_calls -> confirmClearHistory()
            R.id.settings_button -> openSettings()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The menu is cleared and re-inflated on every call, so the item fields are refreshed each
     * time and clearEnabled is reapplied. The clear item is hidden while the adapter has no rows.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        menu?.let { m ->
            m.clear()
            val inflater: MenuInflater? = activity?.getMenuInflater()
            inflater?.inflate(R.menu.tab_recent_menu, m)
            clearMenuItem = m.findItem(R.id.clear_calls).setEnabled(clearEnabled)
            searchMenuItem = m.findItem(R.id.search_calls)
            settingsMenuItem = m.findItem(R.id.settings_button)
            if (adapter != null && adapter!!.getItemCount() == 0) {
                clearMenuItem?.setVisible(false)
            }
            val searchManager: SearchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
            // The search item's action view must be a SearchView, otherwise this cast throws.
            searchView = searchMenuItem?.getActionView() as SearchView
            searchView!!.setMaxWidth(Integer.MAX_VALUE)
            // When the query field loses focus while the search is expanded, onSearchOpened runs.
            // Every other focus change runs onSearchClosed.
            searchView?.setOnQueryTextFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
                if (!hasFocus && isSearchExpanded()) {
                    onSearchOpened()
                } else {
                    onSearchClosed()
                }
            })
            val mSearchTextView: SearchView.SearchAutoComplete? =
                searchView?.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
            val searchEditFrame: LinearLayout? =
                searchView?.findViewById<View>(R.id.search_edit_frame) as LinearLayout
            // The edit frame's layout params are reused for the text field with left and right
            // margins set to 0, and the text field's horizontal padding is removed as well.
            val layoutParams: LinearLayout.LayoutParams = searchEditFrame?.layoutParams as LinearLayout.LayoutParams
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin)
            mSearchTextView?.layoutParams = layoutParams
            mSearchTextView?.setPadding(0, mSearchTextView.paddingTop, 0, mSearchTextView.paddingBottom)
            mSearchTextView?.setTextColor(resources.getColor(R.color.color_white))
            mSearchTextView?.setHintTextColor(resources.getColor(R.color.search_view_text_color))
            mSearchTextView?.setHint(R.string.serch_view_hint_recent)

            searchView?.setOnQueryTextListener(searchListener)
            if (searchView != null) {
                // Links the SearchView to the activity's searchable configuration, which its
                // default submit handling uses.
                searchView!!.setSearchableInfo(searchManager.getSearchableInfo(activity?.getComponentName()))
            }
            super.onPrepareOptionsMenu(m)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On Lollipop and later, the list takes part in nested scrolling with its parents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recyclerView?.setNestedScrollingEnabled(true)
        }
    }

    fun getRecentAdapter(): RecentGroupAdapter? {
        return adapter
    }

    /**
     * Throws NullPointerException when the adapter was never created. Shows the confirmation only
     * when there is at least one row.
     */
    fun confirmClearHistory() {
        val adapter: RecentGroupAdapter? = getRecentAdapter()
        val itemCount: Int = adapter?.getItemCount() ?: throw NullPointerException()
        if (itemCount > 0) {
            showClearHistoryDialog()
        }
    }

    /**
     * Returns true whenever the search item exists, even if it was already collapsed, and false
     * before the menu is prepared.
     */
    fun collapseSearch(): Boolean {
        return if (this.searchMenuItem != null) {
            MenuItemCompat.collapseActionView(this.searchMenuItem!!)
            true
        } else {
            false
        }
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Switches the shared empty-state title to the "no results" text and color.
     */
    private fun showNoResultsState() {
        recentView?.getNoRecentTitle()?.setText(R.string.no_found_results)
        recentView?.getNoRecentTitle()?.setTextColor(resources.getColor(R.color.bef_text_color_trans_6))

    }

    /**
     * Switches the same title back to the "no recent" text and color.
     */
    private fun showNoRecentState() {
        recentView?.getNoRecentTitle()?.setText(R.string.no_recent_title)
        recentView?.getNoRecentTitle()?.setTextColor(resources.getColor(R.color.color_black_text_color))
    }

    override fun isFragmentDestroyed(): Boolean {
        return isDestroyed()
    }

    /**
     * Starts a new thread for each call and walks the groups there. It finds a contact by number
     * and identity, then through the chat database. For rows without a contact it looks up a
     * profile, tries the number without '+' as a second key, and stores whatever was found
     * (possibly null) under the original number.
     */
    override fun onGroupsChanged(groups: List<GroupedRecentCall>, updatesFromServer: Boolean) {

        Thread(Runnable {
            val list = ArrayList<String>()
            for (recentGroup in groups) {
                try {
                    val phoneNumber = recentGroup.displayNumber
                    var contactById: Contact? = ContactFinder.findContact(phoneNumber, recentGroup.identity)
                    if (contactById == null) {
                        val engine = ZangiEngine.getInstance()
                        val db: ChatDatabase = engine.getChatDatabase()
                        val number: ContactNumber? = db.getContactNumber(phoneNumber, null)
                        contactById = number?.getFirstContact()
                    }
                    val normalizeNumber = AppUtils.normalizeNumber(phoneNumber, AppUtils.getDefaultCountryCode(), true)
                    if (contactById == null) {
                        var profile: Profile? = ZangiEngine.getInstance().getProfileService().findProfile(normalizeNumber)
                        if (profile == null) {
                            profile = ZangiEngine.getInstance().getProfileService().findProfile(recentGroup.displayNumber.replace("+", ""))
                            if (profile == null) {
                                // When neither key finds a profile, selectProfile is called with
                                // the number without '+'. The putProfile call below still receives
                                // null.
                                ZangiEngine.getInstance().getProfileService().selectProfile(recentGroup.displayNumber.replace("+", ""))
                            }
                        }
                        ZangiEngine.getInstance().getProfileService().putProfile(phoneNumber, profile)
                    }
                    if (updatesFromServer && !list.contains(normalizeNumber)) {
                        val db: ChatDatabase = ZangiEngine.getInstance().getChatDatabase()
                        val number: ContactNumber? = db.getContactNumber(normalizeNumber, null)
                        if (contactById == null && (number == null || number.isZangi != 1)) {
                            list.add(normalizeNumber)
                        }
                    }

                    getRecentAdapter()?.refreshGroup(recentGroup)
                } catch (e: Exception) {
                    continue
                }

            }

        }).start()

    }

    /**
     * Expects exactly two parameters: the adapter and the user number. It finds the matching
     * adapter positions in the background and notifies each one on the main thread. For example, a
     * result of [0, 4] gives two notifyItemChanged calls.
     */
    private class RecentAvatarRefresher : AsyncTask<Any, Any, List<Int>>() {
        private var adapter: RecentGroupAdapter? = null
        private var searchText: String? = null

        override fun doInBackground(vararg params: Any?): List<Int> {
            adapter = params[0] as RecentGroupAdapter
            searchText = params[1] as String
            return adapter?.findPositionsByNumber(searchText!!)!!
        }

        override fun onPostExecute(result: List<Int>) {
            super.onPostExecute(result)
            for (position in result) {
                adapter?.notifyItemChanged(position)
            }
        }
    }

    /**
     * Nested, not inner, so it holds no reference to the fragment, only the RecentListCallback. An
     * empty search returns all recents unfiltered. Otherwise filterRecents runs only while the
     * delegate is alive and the task is not cancelled, and null is returned in the other case.
     */
    class RecentListLoader(
        private val delegate: RecentListCallback,
        private val refresh: Boolean,
        private val searchText: String?
    ) : AsyncTask<Void, Void, List<GroupedRecentCall>?>() {
        override fun doInBackground(vararg params: Void?): List<GroupedRecentCall>? {
            val all: List<GroupedRecentCall> = BaseZangiFragment.getRecentService().getRecents(false)
            if (StringUtils.isEmpty(searchText)) {
                return all
            }
            return if (!delegate.isFragmentDestroyed() && !delegate.isFragmentDetached() && !isCancelled) {
                delegate.filterRecents(all, searchText, isCancelled)
            } else {
                null
            }
        }

        /**
         * Runs on the main thread. A gone delegate, a cancelled task or a null result only hides
         * the progress. Any other result goes to onRecentsLoaded together with the search text.
         */
        override fun onPostExecute(result: List<GroupedRecentCall>?) {
            if (delegate.isFragmentDestroyed() || delegate.isFragmentDetached() || isCancelled) {
                delegate.hideProgress()
                return
            }
            if (result != null) {
                delegate.onRecentsLoaded(result, searchText)
            } else {
                delegate.hideProgress()
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the progress state is set before
         * loading begins.
         */
        override fun onPreExecute() {
            delegate.onLoadingChanged(refresh)
        }
    }

}
