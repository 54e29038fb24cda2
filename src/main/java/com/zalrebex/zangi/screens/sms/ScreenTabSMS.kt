/*
 * Runs the chat-list tab: a fragment that fills a ConversationListAdapter from the service
 * handler's conversations and keeps it current from NotificationCenter events and a broadcast
 * receiver. It also handles search, long-press multi-select and the options menu. onCreateView
 * builds the adapter and list, then registers the receiver and the observers; onDestroyView
 * removes them, so the two must stay paired. Every observer first calls isUpdateBlocked, which
 * drops the event while a chat screen is open and marks conversationListUpdatePending so onResume
 * can reload the whole list. Selected rows are tracked by jid in selectedJids, which the adapter
 * reads through isSelected and which the ExtendedBar button handlers empty after each action.
 */
package com.zalrebex.zangi.screens.sms

import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationListAdapter
import com.zalrebex.zangi.interfaces.ItemClickListener
import com.zalrebex.zangi.callui.MultiSelectListener
import com.zalrebex.zangi.listeners.ToolbarVisibilityListener
import com.zalrebex.zangi.core.api.BadgeManager
import com.zalrebex.zangi.core.mute.MuteItem.MuteType
import com.zalrebex.zangi.core.enums.ListItemType
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.TypingManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.runOnBackgroundThread
import com.zalrebex.zangi.core.utils.runOnMainThread
import com.zalrebex.zangi.items.ConversationListItem
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.OnCompleteListener
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.AvatarLoader
import com.google.android.material.appbar.AppBarLayout
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as its adapter's conversation listener and selection manager, and as the ExtendedBar
 * delegate, so list rows and bar buttons call back into this fragment.
 */
class ScreenTabSMS : BaseZangiFragment(), ConversationListAdapter.ConversationListListener, ExtendedBar.ExtendedBarListener, MultiSelectListener {

    /**
     * Snapshot of the service's conversations from the last full load. showNoSearchResults checks
     * whether it is empty to tell "no chats at all" apart from "no matches".
     */
    private var conversations: List<Conversation> = listOf()

    /**
     * Query last passed to applySearchFilter. While it is non-empty, filterConversation inserts no
     * rows and onFilterResults stops before touching the delete item. It is nullable because
     * applySearchFilter accepts null.
     */
    private var searchText: String? = ""
    /**
     * Last text seen by the SearchView listener. onQueryTextChange compares against it to skip
     * repeated text, and the delete-all dialog applies it again.
     */
    private var searchQuery = ""

    private var rootLayout: RelativeLayout? = null

    private var searchMenuItem: MenuItem? = null

    private var recyclerView: RecyclerView? = null
    private var adapter: ConversationListAdapter? = null

    private var itemClickListener: ItemClickListener? = null
    private var longClickListener: ExtendedBarLongClickListener? = null

    private var noMessagesLayout: LinearLayout? = null
    private var noMessagesTitle: TextView? = null
    private var noMessageText: TextView? = null

    private var deleteMenuItem: MenuItem? = null
    /**
     * Remembers the delete item's enabled state, so onCreateOptionsMenu can restore it when the
     * menu is inflated again.
     */
    private var deleteMenuEnabled: Boolean = false

    private var extendedBar: ExtendedBar? = null


    /**
     * Set when an update arrives while a chat screen is open; reloadConversationsIfNeeded reloads
     * the list only when this is true and then clears it.
     */
    private var conversationListUpdatePending: Boolean = false

    private var toolbar: Toolbar? = null
    /**
     * Running sum of the vertical scroll deltas. filterConversation scrolls back to the top after
     * an insert only while this stays below one row height. For example, with a 72 px dimension
     * and 40 px scrolled, the list jumps to position 0; with 300 px scrolled it stays put.
     */
    private var scrollOffset: Float = 0F
    private var toolbarController: ToolbarVisibilityListener? = null

    /**
     * Field initializers run in the constructor, before the fragment is attached, so context is
     * null here and this starts as portrait until handleOrientationChange stores the real value.
     */
    private var orientation: Int = context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
    /**
     * Set by handleItemClick so that the next onPrepareOptionsMenu leaves the menu untouched once,
     * then resets it.
     */
    private var skipNextMenuPrepare: Boolean = false
    
    /**
     * Only FORWARD_SCREEN turns on the filter's hideKicked. This tab keeps SMS_TAB, because
     * nothing in this class reassigns the field.
     */
    private var screenType = SmsScreenType.SMS_TAB
    /**
     * Maps BarButton values to drawable ids for the selection bar. toggleConversationSelection
     * replaces the map on each call, and onItemSelected adds its icons and builds the ExtendedBar
     * from it.
     */
    private var buttonIconMap:  LinkedHashMap<Int, Int>? = null
    /**
     * Must be assigned by initUpdateReceiver before registerEventListeners registers it, and it is
     * unregistered in onDestroyView. Touching it earlier throws for an uninitialized lateinit.
     */
    private lateinit var updateReceiver: BroadcastReceiver
    /**
     * Jids of the long-press selection, in the order they were picked. getSelectedConversations
     * returns conversations in this same order.
     */
    private val selectedJids: MutableList<String> = mutableListOf()

    /**
     * Throws until onCreateView has created the adapter.
     */
    fun getAdapterItems() = adapter!!.items

    fun reloadAdapter() {
        adapter?.refreshSelectedItems()
    }

    /**
     * Returns false before the options menu has been built, because searchMenuItem is still null
     * then.
     */
    fun isSearchExpanded(): Boolean {
        return searchMenuItem?.let { MenuItemCompat.isActionViewExpanded(it) } ?: false

    }

    /**
     * Returns true whenever a search item exists, even if it was already collapsed; returns false
     * only when there is no menu yet.
     */
    fun collapseSearch(): Boolean {
        return searchMenuItem?.let {
            MenuItemCompat.collapseActionView(it)
            true
        } ?: false
    }

    /**
     * Redraws every row only when the orientation differs from the last stored one, then stores
     * the current value. A repeated call with no rotation does nothing.
     */
    fun handleOrientationChange() {
        val currentOrientation = context?.resources?.configuration?.orientation
        if (orientation == currentOrientation) return
        adapter?.let {
            adapter?.notifyDataSetChanged()
        }
        orientation = context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Screen tag and screen type are registered at construction, before any view exists.
     */
    init {
        setScreenTag(SmsTabTags.tag())
        setCurrentScreen(BaseZangiFragment.ScreenType.TAB_SMS_T)
    }

    /**
     * Confirms, then deletes every conversation from the service, refreshes the unread badge,
     * reapplies the search and restores the toolbar.
     */
    fun showDeleteAllDialog() {
        val builder = AlertDialogHelper.createAlertBuilder(activity)
        builder.setTitle(R.string.delete_all)
        builder.setMessage(R.string.delete_all_conversations)
        builder.setPositiveButton(activity!!.getString(R.string.delete).uppercase(Locale.getDefault())) { _, _ ->
            // the storage's clearRecents empties the call log; the chats go one by one
            getServiceHandler().getAllConversations().forEach { getServiceHandler().deleteConversation(it) }
            BadgeManager.refreshUnreadCount()
            // Applies the current query again so the list matches what is left after deleting the
            // chats.
            applySearchFilter(searchQuery)
            if (HomeActivity.getInstance() != null) {
                HomeActivity.getInstance().setVisibilityToolbar()
            }
            onEmailSelected("ScreenTAbSms all")
        }
        builder.setNegativeButton(activity!!.getString(R.string.cancel).uppercase(Locale.getDefault()), null)

        val dialog = builder.create()
        dialog.show()
        // Sized after show() so the width from getDialogWidth replaces the dialog's default width.
        dialog.window?.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

     /**
      * True as soon as any selected jid has a mute type other than NOT_MUTED; a null mute type
      * counts as not muted. An empty selection gives false.
      */
     private fun hasMutedSelection(): Boolean {
         val muteService = NotificationHelper.getInstance().muteService
         for (jid in selectedJids) {
             val muteType = muteService.getMuteTypeByJid(jid)
             if (muteType != null && muteType != MuteType.NOT_MUTED) {
                 return true
             }
         }
         return false
     }


     /**
      * Works through getSelectedConversations, so a selected jid that no longer has a row in the
      * adapter is ignored.
      */
     private fun hasPinnedSelection(): Boolean {
         return getSelectedConversations().any { it.isPinned }
     }

    /**
     * Chooses the channel request from the user's status: an OWNER sends only a delete, a
     * NO_MEMBER sends nothing, and any other status sends only a leave. For example, an owner
     * fails the second test because of its explicit OWNER check. Both requests answer through
     * callbacks, so this returns before any reply arrives.
     */
    fun leaveOrDeleteChannel(zangiConversation: Conversation?) {
        if (zangiConversation == null || zangiConversation.zangiGroup == null) {
            return
        }

        val isChannelOwner =
            zangiConversation.zangiGroup?.channel?.userStatus == UserStatus.OWNER.ordinal

        if (isChannelOwner) {
            ChannelRoomManager.sendDeleteChannel(zangiConversation.conversationJid
            ) { data ->
                if (data != null && data["error"] != null && data["error"] != ChannelRoomManager.ChannelErrorsEnum.NONE.ordinal) {
                    // Passes the error code to the shared channel error handler, which reports it
                    // using this fragment's context.
                    ChannelErrorHandler.instance.handleChannelError(
                        context,
                        data["error"]
                    )
                } else if (data != null) {
                    val name = data["channelId"]
                    if (name == RoomManager.conversation?.conversationJid) {
                        RoomManager.conversation?.conversationJid
                    }
                }
            }
        }

        // Both checks are needed: a null status is not counted as NO_MEMBER, so a channel with
        // unknown status still sends a leave.
        val isNoMember =
            zangiConversation.zangiGroup?.channel?.userStatus != null && zangiConversation.zangiGroup?.channel?.userStatus == UserStatus.NO_MEMBER.ordinal

        if (!isNoMember && zangiConversation.zangiGroup?.channel?.userStatus != UserStatus.OWNER.ordinal) {
            // Falls back to an empty uid when the channel has none.
            val channelUID = zangiConversation.zangiGroup?.channel?.filedUid ?: ""
            // On a reply with status 0, cancels the chat notifications keyed by the channel uid,
            // hands the conversation back to the service and refreshes the badge. Error replies
            // are ignored here.
            ChannelRoomManager.sendLeaveChannel(channelUID
            ) { data ->
                if ((data != null
                            && data["error"] != null
                            && data["error"] != ChannelRoomManager.ChannelErrorsEnum.NONE.ordinal)
                ) {
                } else if (data != null
                    && data["status"] == 0
                ) {
                    val lastMessageJID = zangiConversation.zangiGroup?.channel?.filedUid
                    if (lastMessageJID != null) {
                        NotificationHelper.getInstance().cancelChatNotifications(lastMessageJID)
                        getServiceHandler()?.addConversation(zangiConversation)
                    }
                    BadgeManager.refreshUnreadCount()
                }
            }
        }
    }

    // Returns false while a chat is open; the pending flag lets onResume reload the list later.
    private fun isUpdateBlocked(): Boolean {
        // A one-shot preference flag can suppress the pending reload: when it is set, it is
        // cleared and no reload is recorded.
        if (ZangiConversationManager.isConversationScreenOpen()) {
            if (ZangiEngine.getInstance().preferences.getBoolean("isScreenTabSmsConversationListNotUpdate", false)) {
                conversationListUpdatePending = false
                ZangiEngine.getInstance().preferences.setBoolean("isScreenTabSmsConversationListNotUpdate", false, true)
            } else {
                conversationListUpdatePending = true
            }
            return false
        }
        return true
    }

    /**
     * Resets the search state, stores the query, and runs the adapter's ConversationFilter.
     * hideKicked is set from screenType on every call. It throws if called before onCreateView has
     * created the adapter.
     */
    fun applySearchFilter(filterString: String?) {
        resetSearchState()

        searchText = filterString
        val filter = adapter!!.filter as ConversationListAdapter.ConversationFilter
        filter.hideKicked = screenType === SmsScreenType.FORWARD_SCREEN
        filter.filter(filterString)
    }

    private fun resetSearchState() {}

    /**
     * One-shot check one second after resume. Each call creates its own Timer; the list is
     * refreshed on the main thread.
     */
    private fun scheduleLiveDurationRefresh() {
        // A new Timer, and with it a new timer thread, is created on every resume.
        val timer = Timer()
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                LiveDuration.checkLiveDurationTimes()
                MainApplication.mainHandler.post { adapter!!.refresh() }
                // Cancelling from inside run lets the timer thread finish after this single run.
                timer.cancel()
            }
        }
        // Fires once, 1000 ms after scheduling.
        timer.schedule(timerTask, 1000)
    }

    /**
     * For each selected jid in order, finds its Conversation row, gives it to the chat database,
     * cancels its notifications and refreshes the badge. If a jid has no matching row, the whole
     * method returns at once, so later jids are not handled and the selection is not cleared.
     */
    private fun applySelectionChanges() {
        run {
            var i = 0
            val itemsCount = selectedJids.size
            while (i < itemsCount) {
                val conversationJid = selectedJids[i]
                var conversation: Conversation? = null
                for (item in getAdapterItems()) {
                    if (item is Conversation) {
                        if (item.conversationJid == conversationJid) {
                            conversation = item
                            break
                        }
                    }
                }
                if (conversation == null) {
                    return
                }

                NotificationHelper.getInstance().getChatDatabase().addConversation(conversation)
                NotificationHelper.getInstance().cancelChatNotifications(conversationJid)
                BadgeManager.refreshUnreadCount()
                ++i
            }
        }
        // Restores the normal toolbar and empties the selection only after every jid was handled.
        if (selectedJids.size > 0) {
            toolbarController?.setVisibilityToolbar()
            selectedJids.clear()
        }
    }

    /**
     * Handles filter results in two steps: first the no-results view, then, only for an empty
     * query, the delete item and the empty layout.
     */
    override fun onFilterResults(searchItems: List<Any>) {
        if (adapter == null) return
        if (searchItems.isEmpty()) {
            showNoSearchResults()
        } else if (isAdded) {
            hideNoMessagesLayout()
        }

        // With a query in effect, stops here so that the delete item reflects only the unfiltered
        // list.
        if (!searchText.isNullOrEmpty()) return
        setDeleteMenuEnabled(deleteMenuItem,searchItems.isNotEmpty())
        // A list holding only one ListItemType counts as empty. For example, [header] shows the
        // empty layout and hides delete, while [header, conversation] shows the list and delete.
        if (searchItems.isNotEmpty() && (searchItems.size != 1 || searchItems[0] !is ListItemType)) {
            hideNoMessagesLayout()
            deleteMenuItem!!.isVisible = true
        } else {
            showNoMessagesLayout()
            deleteMenuItem!!.isVisible = false
        }
    }

    /**
     * Stores the flag even when the item is null, so a later onCreateOptionsMenu can apply it.
     */
    private fun setDeleteMenuEnabled(item: MenuItem?, enabled: Boolean) {
        this.deleteMenuEnabled = enabled
        if (item != null) {
            item.isEnabled = enabled
        }
    }

    /**
     * Builds the receiver that reloads the adapter for the contact-list and image-cache broadcasts
     * registered in registerEventListeners.
     */
    private fun initUpdateReceiver() {
        updateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!isUpdateBlocked()) return
                Logger.info(SmsTabTags.tag(), "contct change recent update")
                if (adapter != null){
                    adapter!!.items
                    // The reload is posted back to the main handler, so refresh always runs on
                    // the main thread.
                    MainApplication.executor.submit {
                        MainApplication.mainHandler.post { adapter!!.refresh() }
                    }
                }
            }
        }
    }

    /**
     * Does nothing while a chat screen is open. Otherwise it replaces the menu and re-applies the
     * stored delete state; setEnabled returns the same MenuItem, so deleteMenuItem is that item.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (ZangiConversationManager.isConversationScreenOpen()) return
        menu.clear()
        inflater.inflate(R.menu.tab_sms_menu, menu)
        val item = menu.findItem(R.id.delete_history_list)
        deleteMenuItem = item.setEnabled(this.deleteMenuEnabled)
        searchMenuItem = menu.findItem(R.id.searchSms)
    }

    /**
     * Sets up the views, list and adapter, loads the conversations, then starts listening for
     * updates.
     */
    override fun onCreateView(
        inflater: LayoutInflater, group: ViewGroup?,
        bundle: Bundle?
    ): View {
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.screen_sms, group, false)
        val homeActivity = activity as HomeActivity?
        if (homeActivity != null) {
            toolbar = homeActivity.toolbar
        }

        noMessagesLayout = view.findViewById(R.id.no_messages_layout)
        noMessagesTitle = view.findViewById(R.id.no_messages_title_text)
        noMessageText = view.findViewById(R.id.no_message_text)
        rootLayout = view.findViewById(R.id.screenTabSmsRootLayout)
        // Tapping empty space hides the keyboard for the search field.
        rootLayout?.let {
            it.setOnClickListener {
                searchMenuItem?.let {searchMenuItem ->
                    hideKeyboard2(searchMenuItem.actionView)
                }
            }
        }

        ArrayList<Any>()
        // Keeps one click listener for the fragment's life; a recreated view reuses it.
        if (this.itemClickListener == null) {
            this.itemClickListener = object : ItemClickListener {
                // A long press on a row asks whether to delete that conversation.
                override fun onItemLongClick(view: View, position: Int) {
                    showDeleteConversationDialog(position)
                }

                override fun onItemClick(view: View, position: Int) {
                    // Debounces clicks against a shared timestamp. With the last activity at 4500
                    // ms, a click at 5000 ms is ignored, while one at 5600 ms goes through and
                    // stores 5600.
                    if (SystemClock.elapsedRealtime() - AppConstants.lastActivityTime < 1000) return
                    AppConstants.lastActivityTime = SystemClock.elapsedRealtime()
                    var title: CharSequence? = null
                    val textView = view.findViewById<TextView>(R.id.display_name)
                    title = textView?.text

                    // Uses an empty title when the row has no display-name view or it has no text.
                    title = title ?: ""

                    // On API 23 and up, the row opens only from the OnCompleteListener passed to
                    // requestBatteryOptimizationWhitelist; older versions open it at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestBatteryOptimizationWhitelist(object : OnCompleteListener {
                            override fun onComplete() {
                                handleItemClick(position, title)
                            }
                        })
                    } else {
                        handleItemClick(position, title)
                    }

                    // After a click with search open, stops the window resizing, hides the
                    // keyboard and collapses search. enableToolbarScroll later sets the mode back
                    // to ADJUST_RESIZE.
                    if (searchMenuItem != null && isSearchExpanded()) {
                        activity?.getWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                        hideKeyboard2(searchMenuItem!!.actionView)
                        collapseSearch()
                    }
                }
            }
        }

        // A new adapter is made for each view, with this fragment as its selection manager and
        // conversation listener.
        adapter = ConversationListAdapter(this, itemClickListener!!)
        adapter?.setSelectionManager(this)
        adapter!!.conversationListener = this

        if (activity is ToolbarVisibilityListener) {
            toolbarController = activity as ToolbarVisibilityListener?
        }
        recyclerView = view.findViewById(R.id.tab_sms_recycler_view)
        recyclerView?.let {
            // Adds up each dy into scrollOffset so filterConversation knows how far the list is
            // from the top.
            it.setOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    scrollOffset += dy
                }
            })
        }

        recyclerView?.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(homeActivity)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
        // The first load inserts each conversation through filterConversation.
        refreshConversationList()

        // The receiver has to exist before registerEventListeners registers it; this order keeps
        // the lateinit from being read before it is set.
        initUpdateReceiver()
        registerEventListeners()

        activity!!.supportFragmentManager.addOnBackStackChangedListener { }
        return view
    }

    /**
     * Undoes the registrations made in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        resetSearchState()
        unregisterUpdates()
    }

    /**
     * Must run while the fragment is still attached, because it unregisters through activity!!.
     */
    private fun unregisterUpdates() {
        activity!!.unregisterReceiver(updateReceiver)
        NotificationCenter.removeObserver(this)
    }

    /**
     * Reloads from the service. Each conversation is inserted by jid with its position updated; an
     * empty result clears the rows and shows the "no messages" title.
     */
    fun refreshConversationList() {
        if (adapter != null) {
            val conversationService = getServiceHandler()
            this.conversations = conversationService.allConversations.toList()
            if (!conversations.isEmpty()) {
                for (conv in conversations) {
                    filterConversation(conv.conversationJid, true)
                }
                if (isAdded)
                    hideNoMessagesLayout()
            } else {
                adapter!!.clearItems()
                showNoMessagesLayout()
                noMessagesTitle!!.setText(R.string.no_messages_title)
            }
        }
    }

    /**
     * Does a reload deferred by isUpdateBlocked, once no chat screen is open. Unlike
     * refreshConversationList, it passes the whole list and the current query to updateItems in
     * one call.
     */
    fun reloadConversationsIfNeeded() {
        if (!ZangiConversationManager.isConversationScreenOpen() && conversationListUpdatePending) {
            if (adapter != null) {
                val conversationService = BaseZangiFragment.getServiceHandler()
                conversations = conversationService.allConversations.toList()
                if (!conversations.isEmpty()) {
                    adapter?.updateItems(conversations, searchText, false)
                    if (isAdded)
                        hideNoMessagesLayout()
                } else {
                    adapter!!.clearItems()
                    showNoMessagesLayout()
                }
            }
            // Cleared even when there is no adapter, so a deferred reload is not retried later.
            conversationListUpdatePending = false
        }
    }

    /**
     * Shows the empty layout only when the adapter has zero items.
     */
    fun updateEmptyState() {
        if (adapter!!.itemCount == 0) {
            noMessagesLayout!!.visibility = View.VISIBLE
        } else {
            noMessagesLayout!!.visibility = View.GONE
        }
    }

    /**
     * An empty jid is ignored and a null jid triggers a full reload. A non-empty jid is inserted
     * or moved only when there is no query in effect; with a query such as "ann", the update is
     * dropped.
     */
    private fun filterConversation(entryJid: String?, updatePosition: Boolean) {
        if (entryJid == "") return
        if (entryJid != null && entryJid.isNotEmpty()) {
            if (searchText == null || searchText == "") {
                adapter!!.insertConversationByJid(entryJid, updatePosition)
                updateEmptyState()
                if (scrollOffset < activity!!.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_height)) {
                    recyclerView!!.scrollToPosition(0)
                }
            }
        } else {
            logReceivedJid(entryJid)
        }
    }

    /**
     * Reloads the whole list for an update that arrived without a jid, and logs the jid.
     */
    private fun logReceivedJid(entryJid: String?) {
        refreshConversationList()
        Logger.info(SmsTabTags.tag(), "!!!!!Receive $entryJid")
    }

    /**
     * Registers one NotificationCenter observer per event and the broadcast receiver. Every
     * handler first checks isUpdateBlocked, then updates the affected row by jid or reloads the
     * list.
     */
    private fun registerEventListeners() {
        NotificationCenter.addObserver(
            this,
            NotificationId.UPDATE_ALL_CONVERSATIONS
        ) {
            if (!isUpdateBlocked()) return@addObserver
            refreshConversationList()
            noMessagesLayout!!.visibility = View.GONE
        }

        NotificationCenter.addObserver(
            this,
            NotificationId.GROUP_CHANGED
        ) { convObj ->
            if (!isUpdateBlocked()) return@addObserver
            // A set preference flag swallows exactly one group change and clears itself.
            if (ZangiEngine.getInstance().preferences.getBoolean("isScreenTabSmsConversationListNotUpdate", false)) {
                ZangiEngine.getInstance().preferences.setBoolean("isScreenTabSmsConversationListNotUpdate", false, true)
                return@addObserver
            }
            val conv = convObj as Conversation
            val jid = conv.conversationJid
            val intent = Intent()
            intent.putExtra("com.zalrebex.elloapp.c_jid", jid)
            val updateList = false
            filterConversation(jid, updateList)
        }

        NotificationCenter.addObserver(
            this,
            NotificationId.CONVERSATION_DELETED
        ) { jid ->
            if (!isUpdateBlocked()) return@addObserver
            // The event payload is the removed jid itself, not an Intent.
            adapter!!.removeConversation(jid as String)
            updateEmptyState()
        }

        // Badge and conversation changes share one handler, which reads the jid and the position
        // flag from the Intent extras.
        val notificationIds =
            arrayOf(NotificationId.CONVERSATION_BADGES_CHANGED, NotificationId.CONVERSATION_CHANGED)

        NotificationCenter.addObserverForIds(
            this,
            { intent: Any? ->
                if (!isUpdateBlocked()) return@addObserverForIds
                // Clears the current typing object and notifies listeners before the row is
                // redrawn.
                TypingManager.setTypingObject(null)
                TypingManager.notifyForTyping()

                val id = (intent as Intent).getStringExtra("com.zalrebex.elloapp.c_jid")
                // Without the extra the row is updated in place, because the flag defaults to
                // false.
                val updatePosition = intent.getBooleanExtra("com.zalrebex.elloapp.c_update_position", false)
                filterConversation(id, updatePosition)
            }, *notificationIds
        )

        NotificationCenter.addObserver(
            this,
            NotificationId.GROUP_AVATAR_CHANGED
        ) { intent ->
            if (!isUpdateBlocked()) return@addObserver
            val jid = (intent as Intent).getStringExtra("com.zalrebex.elloapp.c_jid")
            // Removes the cached bitmaps under the room id and under the jid, and the avatar for
            // the jid, so the row loads the new group picture.
            val dataBaseId = intent.getStringExtra("com.zalrebex.elloapp.GROUP_CHAT_ROOMID").toString()
            ImageLoader.getImageCache().removeBitmap(dataBaseId)
            ImageLoader.getImageCache().removeBitmap(intent.getStringExtra("com.zalrebex.elloapp.c_jid"))
            AvatarLoader.instance.removeBitmap(jid)
            val updateList = false
            filterConversation(jid, updateList)
        }

        NotificationCenter.addObserver(
            this,
            NotificationId.MUTE_CHANGED
        ) { intent ->
            if (!isUpdateBlocked()) return@addObserver
            val item: Conversation?
            val intent1 = intent as Intent
            val cService = getServiceHandler()
            // A missing extra gives id 0. When the service has no conversation for the id, the
            // first adapter row is updated instead, or nothing if that row is not a Conversation.
            item = cService.getConversationById(
                intent1.getLongExtra(
                    "com.zalrebex.elloapp.MUTE_CHANGED_CONVID",
                    0
                )
            ) ?: adapter!!.getItemAt(0) as? Conversation
            item?.let {
                intent1.putExtra("com.zalrebex.elloapp.c_jid", it.conversationJid)
                val updateList = false
                filterConversation(item.conversationJid, updateList)
            }
        }

        NotificationCenter.addObserver(
            this,
            NotificationId.PROFILE_CHANGED
        )  { intent ->
            if (!isUpdateBlocked()) return@addObserver

            // The changed user's number is matched against each chat row's jid.
            val jid = (intent as Intent).getStringExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER")
            // The row search runs on the main thread and stops at the first matching jid. Rows
            // that are not gallery objects are skipped.
            runOnMainThread {
                if (adapter == null)  return@runOnMainThread
                val item = adapter!!.items
                for (i in item.indices) {
                    val listItem = adapter!!.items[i] as? GalleryObject ?: continue
                    if (listItem.type == ListItemType.CHAT_CONTACTS) {
                        val conv = listItem as Conversation
                        val convJid = conv.conversationJid
                        if (convJid == jid) {
                            runOnMainThread { adapter!!.notifyItemChanged(i) }
                            break
                        }
                    }
                }
            }
        }

        NotificationCenter.addObserver(
            this,
            NotificationId.GROUP_KICK
        ) { convObj ->
            if (!isUpdateBlocked()) return@addObserver
            val conv = convObj as Conversation
            val jid = conv.conversationJid
            val updateList = false
            filterConversation(jid, updateList)
        }

        // Any of these two broadcasts triggers the receiver built in initUpdateReceiver.
        val filter = IntentFilter()
        filter.addAction("com.zalrebex.elloapp.updateImageCache")
        filter.addAction("com.zalrebex.elloapp.updateContactList")
        activity!!.registerReceiver(updateReceiver, filter)
    }

    /**
     * Shows the full empty state: layout, title and text, with the "no messages" title.
     */
    private fun showNoMessagesLayout() {
        noMessagesLayout!!.visibility = View.VISIBLE
        noMessagesTitle!!.visibility = View.VISIBLE
        noMessageText!!.visibility = View.VISIBLE
        noMessagesTitle!!.setText(R.string.no_messages_title)
    }

    /**
     * INVISIBLE rather than GONE, so the layout still takes its space.
     */
    private fun hideNoMessagesLayout() {
        noMessagesLayout!!.visibility = View.INVISIBLE
    }

    /**
     * Shows "no results" only when there are conversations at all; with none, the "no messages"
     * state stays as it is.
     */
    private fun showNoSearchResults() {
        if (conversations.isNotEmpty()) {
            noMessagesLayout!!.visibility = View.VISIBLE
            noMessagesTitle!!.visibility = View.VISIBLE
            noMessageText!!.visibility = View.GONE
            noMessagesTitle!!.setText(R.string.no_found_results)
        }
    }

    /**
     * Lets the toolbar scroll away and snap back with the list. One second later, the window
     * returns to ADJUST_RESIZE, undoing the ADJUST_NOTHING set when a row was clicked during
     * search.
     */
    private fun enableToolbarScroll() {
        toolbar?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val params = it.layoutParams as AppBarLayout.LayoutParams
                params.scrollFlags =
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            }
        }

        if (activity != null) {
            MainApplication.mainHandler.postDelayed({
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }, 1000)
        }
    }

    /**
     * Zero flags pin the toolbar in place while the search field has focus.
     */
    private fun disableToolbarScroll() {
        toolbar?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val params = it.layoutParams as AppBarLayout.LayoutParams
                params.scrollFlags = 0
            }
        }
    }

    /**
     * Still calls super so other handlers see the item too.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete_history_list -> {
                showDeleteAllDialog()
            }
            R.id.settings_button -> {
                openSettings()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sets skipNextMenuPrepare, then acts on the row's type: a contact opens its number chooser, a
     * chat opens the conversation, a message opens its chat with the message id; other types do
     * nothing.
     */
    private fun handleItemClick(position: Int, searchQuery: CharSequence?) {
        skipNextMenuPrepare = true
        val clickedItem = adapter!!.getItemAt(position) as? GalleryObject ?: return

        when (clickedItem.type) {
            ListItemType.ZANGI_CONTACT -> {
                showContactNumberChooser(clickedItem as Contact)
            }

            ListItemType.CHAT_CONTACTS -> {
                val clickedConv = clickedItem as Conversation
                // A channel whose jid has no message in the chat database is first cloned in the
                // database. The ids the clone receives are copied back onto the clicked
                // conversation, which is then saved.
                if (clickedConv.isChannel == true) {
                    val ch = ZangiEngine.getInstance().getChatDatabase().hasMessage(clickedConv.conversationJid)
                    if (!ch) {
                        val conversation = Conversation()
                        conversation.conversationJid = clickedConv.conversationJid
                        conversation.isGroup = clickedConv.isGroup
                        conversation.zangiGroup = clickedConv.zangiGroup
                        conversation.isChannel = true
                        val name = clickedConv.zangiGroup?.channel?.channelName
                        conversation.displayName = name
                        val conf =
                            ZangiEngine.getInstance().chatDatabase.cloneConversation(conversation)
                        // If cloneConversation returns null, the field id becomes -1 and the group
                        // and channel ids become null, then -1 where a fallback is given.
                        clickedConv.conversationFildId = if (conf != null) conf.conversationFildId else -1
                        if (clickedConv.zangiGroup != null) clickedConv.zangiGroup!!.filedId =
                            conf?.zangiGroup?.filedId
                        if (clickedConv.zangiGroup != null && clickedConv.zangiGroup?.channel != null) clickedConv.zangiGroup?.channel!!.filedId =
                            conf?.zangiGroup?.channel?.filedId
                        // The group's channelId is read after the channel's filedId has just been
                        // set from the clone, so the two match unless that id is null, which gives
                        // -1.
                        if (clickedConv.zangiGroup != null) clickedConv.zangiGroup!!.channelId = clickedConv.zangiGroup?.channel?.filedId ?: -1
                        if (clickedConv.zangiGroup != null && clickedConv.zangiGroup?.channel != null) clickedConv.zangiGroup?.channel!!.groupId = conf?.zangiGroup?.filedId ?: -1
                        ZangiEngine.getInstance().getConversationService().saveConversation(clickedConv)
                    }
                }

                ZangiConversationManager.openConversationScreen(clickedConv, activity, R.id.drawer_layout, null, false, false)
            }

            ListItemType.ZANGI_MESSAGE -> {
                val message = clickedItem as ZangiMessage
                val conversationService = getServiceHandler()
                val conversation =
                    conversationService.getConversation(message.chat)
                // A message whose chat has no conversation opens nothing.
                if (conversation == null) return
                conversation.isComplete = true
                ZangiConversationManager.openConversationScreen(
                    conversation,
                    activity,
                    R.id.drawer_layout,
                    message.id,
                    false,
                    false
                )
            }
            else -> {}
        }
    }

    /**
     * Clears the loaded mute items, which onResume loads again, and restores the toolbar.
     */
    override fun onPause() {
        super.onPause()
        getConversationManager().clearMuteItems()
        HomeActivity.getInstance()?.setVisibilityToolbar()
    }

    /**
     * Picks singular or plural text from the selection size, and pinned or unpinned from the
     * current state. For example, one selected chat that is already pinned gives chat_unpinned.
     */
    private fun showPinToggleToast() {
        val singular = selectedJids.size == 1

        val resId = if (singular) {
            if (hasPinnedSelection()) R.string.chat_unpinned else R.string.chat_pinned
        } else {
            if (hasPinnedSelection()) R.string.chats_unpinned else R.string.chats_pinned
        }

        val message = context!!.resources.getString(resId)
        Toast.makeText(context,message,Toast.LENGTH_SHORT).show()
    }

    /**
     * Rebuilds the menu on every call unless skipNextMenuPrepare is set. The delete item is shown
     * only when the adapter has rows; the search view is widened, recoloured and wired to the
     * filter.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (skipNextMenuPrepare) {
            skipNextMenuPrepare = false
            return super.onPrepareOptionsMenu(menu)
        }
        // Without an activity, the menu is left unchanged and super is not called.
        activity?: return
        menu.clear()
        activity!!.menuInflater.inflate(R.menu.tab_sms_menu, menu)
        val findItem = menu.findItem(R.id.delete_history_list)
        deleteMenuItem =  findItem.setEnabled(true)
        deleteMenuItem?.let {
            it.isVisible = adapter!!.itemCount > 0
        }
        searchMenuItem = menu.findItem(R.id.searchSms)

        searchMenuItem?.let {
            it.isVisible = true
        }
        val searchManager =
            activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = searchMenuItem?.actionView as? SearchView
        searchView?.setMaxWidth(Integer.MAX_VALUE)
        var searchAutoComplete: SearchView.SearchAutoComplete? = null
        if (searchView != null) {
            searchAutoComplete = searchView.findViewById(R.id.search_src_text)
        }
        val linearLayout =
            searchView?.findViewById<LinearLayout>(R.id.search_edit_frame)
        if (linearLayout != null) {
            val params = linearLayout.layoutParams as LinearLayout.LayoutParams
            // Removes the search field's side margins while keeping its top and bottom margins.
            params.setMargins(0, params.topMargin, 0, params.bottomMargin)
            searchAutoComplete?.layoutParams = params
        }
        if (searchAutoComplete != null) {
            searchAutoComplete.setPadding(0, searchAutoComplete.paddingTop, 0, searchAutoComplete.paddingBottom)
            searchAutoComplete.setTextColor(this.resources.getColor(R.color.color_white))
            searchAutoComplete.setHintTextColor(this.resources.getColor(R.color.search_view_text_color))
            searchAutoComplete.setHint(R.string.serch_view_hint_chat)
        }
        if (searchView != null) {
            // When focus changes, the main FAB is hidden while the query has focus and the group
            // FAB stays hidden. The toolbar scrolls again only once focus leaves an expanded
            // search.
            searchView.setOnQueryTextFocusChangeListener(View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                if (HomeActivity.getInstance() != null) {
                    HomeActivity.getInstance().hideShowFABButton(!hasFocus)
                    HomeActivity.getInstance().hideShowGroupFABButton(false)
                }
               if (!hasFocus && isSearchExpanded()) {
                    enableToolbarScroll()
                } else {
                    disableToolbarScroll()
                }
            })
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String): Boolean {
                    return false
                }

                override fun onQueryTextChange(s: String): Boolean {
                    // Repeated text only keeps the toolbar fixed; new text is stored and filtered.
                    // For example, "an" then "an" filters once.
                    if (searchQuery == s) {
                        disableToolbarScroll()
                    } else {
                        searchQuery = s
                        applySearchFilter(searchQuery)
                    }
                    return false
                }
            })
        }
        // Connects the search view to the activity's searchable configuration from SearchManager.
        if (activity!!.componentName != null && searchView != null) {
            searchView.setSearchableInfo(
                searchManager.getSearchableInfo(
                    activity!!.componentName
                )
            )
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Long-press delete for a single chat row; rows of other types return at once.
     */
    fun showDeleteConversationDialog(indx: Int) {
        val itemAt = adapter!!.getItemAt(indx) as? GalleryObject ?: return
        when (itemAt.type) {
            ListItemType.CHAT_CONTACTS -> {
                val conv = itemAt as Conversation
                var title: String? = null
                // A group's title is its group name, or "Group" when the conversation has no group
                // object.
                if (conv.isGroup) {
                    title = if (conv.zangiGroup != null) conv.zangiGroup?.filedName else "Group"

                } else {
                    val chatDatabase = ZangiEngine.getInstance().chatDatabase
                    // A personal chat's number is normalized with the identity zip code before the
                    // contact lookup. The title is the first contact's name, then that contact's
                    // number, then the conversation's own display number.
                    val conversationJid =
                        AppUtils.normalizePhoneNumber(conv.displayNumber, AppUtils.getIdentityZipCode(), false)
                    val contactNumber = chatDatabase.getContactNumber(conversationJid)
                    val contact = contactNumber?.firstContact
                    title = if (contact != null) contact.name ?: contact.displayNumber else conv.displayNumber
                }
                val builder = AlertDialogHelper.createAlertBuilder(activity)
                builder.setTitle(title)
                if (conv.isChannel == true) {
                    builder.setMessage(R.string.remove_conversation_worning_text)
                } else if (conv.isGroup) {
                    builder.setMessage(R.string.remove_conversation_worning_text)
                } else {
                    builder.setMessage(R.string.remove_conversation_worning_text)
                }
                // Confirming leaves or deletes a channel first, then hands the conversation to the
                // service, refreshes the badge and collapses an open search.
                builder.setPositiveButton(activity!!.getString(R.string.delete).uppercase(Locale.getDefault())) { _, _ ->
                    if (conv.isChannel == true) {

                        leaveOrDeleteChannel(conv)
                    }
                    getServiceHandler().addConversation(conv)
                    BadgeManager.refreshUnreadCount()
                    if (isSearchExpanded()) {
                        collapseSearch()
                    }
                }
                builder.setNegativeButton(
                    activity!!.getString(R.string.cancel).uppercase(Locale.getDefault()),
                    null
                )
                val dialog = builder.create()
                dialog.show()
                dialog.window?.setLayout(
                    AlertDialogHelper.getDialogWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            else -> {}
        }
    }

    fun openSettings() {
        getNavigator().openScreen(ChatSettingsFragment::class.java)
    }

    /**
     * Does nothing during an active call or while a chat screen is open. Otherwise it applies a
     * deferred reload, reloads mute items, schedules the live-duration check and sets the
     * orientation rule.
     */
    override fun onResume() {
        super.onResume()
        if (!CallSession.hasActiveCall()) {
            if (!ZangiConversationManager.isConversationScreenOpen()) {
                reloadConversationsIfNeeded()
                getConversationManager().loadMuteItems()
                scheduleLiveDurationRefresh()
                // Tablets may rotate freely; phones are locked to portrait.
                if (isTablet(context)) {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                } else {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }

                // Keeps the selection menu visible when returning with rows still selected.
                if (selectedJids.size > 0) {
                    HomeActivity.getInstance()?.setVisibilityMenu(false)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * The adapter asks this for each row to draw its checked state.
     */
    override fun isSelected(key: String): Boolean {
        return selectedJids.contains(key)
    }

    /**
     * Leaving the tab drops the selection. clearSelection runs first because it acts only while
     * the list is non-empty.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (activity != null && !isVisibleToUser && hasSelectedItems()) {
            clearSelection()
            selectedJids.clear()
        }
    }

    /**
     * Redraws the rows and restores the toolbar but leaves selectedJids as it is; callers empty it
     * afterwards when they need to.
     */
    fun clearSelection() {
        if (selectedJids.size > 0 && adapter != null) {
            adapter!!.notifyDataSetChanged()
            toolbarController?.setVisibilityToolbar()
        }
    }

    override fun hasSelectedItems(): Boolean {
        return selectedJids.size > 0
    }

    /**
     * Returns the live list itself, so later changes to the selection are visible through it.
     */
    override fun getSelectedItems(): List<String> {
        return selectedJids
    }

    fun setLongClickListener(longClickListener: ExtendedBarLongClickListener) {
        this.longClickListener = longClickListener
    }

    /**
     * Bar button indexes: 0 unchecks all, 1 and 2 pass the selected chats to deleteConversations,
     * 3 pins, 4 unpins, 5 asks for confirmation and 6 opens the overflow menu. Every branch except
     * 5 and 6 ends with no selection.
     */
    override fun buttonsClick(index: Int) {
        when (index) {
            0 -> uncheckAllSelected()
            1 -> {
                val leftCha = getSelectedConversations()
                if (leftCha.size != 0) {
                    deleteConversations(leftCha)
                }
                clearSelection()
                selectedJids.clear()
            }
            2 -> {
                val deleteConv = getSelectedConversations()
                if (deleteConv.isNotEmpty()) {
                    deleteConversations(deleteConv)
                }
                clearSelection()
                selectedJids.clear()
            }
            3 -> {
                // The toast runs before the pin change, so its wording reflects the state before
                // the toggle.
                showPinToggleToast()
                setConversationsPinned(getSelectedConversations(), true)
                clearSelection()
                selectedJids.clear()
            }

            4 -> {
                showPinToggleToast()
                setConversationsPinned(getSelectedConversations(), false)
                clearSelection()
                selectedJids.clear()
            }
            5 -> {
                val builder = AlertDialogHelper.createAlertBuilder(
                    context
                )
                if (getSelectedConversations().size == 1) {
                    if (getSelectedConversations()[0].isChannel == true) {
                        builder.setMessage(R.string.remove_conversation_worning_text)
                    } else if (getSelectedConversations()[0].isGroup) {
                        builder.setMessage(R.string.remove_conversation_worning_text)
                    } else {
                        builder.setMessage(R.string.remove_conversation_worning_text)
                    }
                } else {
                    builder.setMessage(R.string.remove_conversation_worning_text)
                }
                // clearSelection does not empty selectedJids, so applySelectionChanges still sees
                // the selected jids. Only the first selected chat is checked for being a channel.
                builder.setPositiveButton(context!!.getString(R.string.delete).uppercase(Locale.getDefault())) {_,_ ->
                    clearSelection()
                    if (getSelectedConversations()[0].isChannel == true) {
                        leaveOrDeleteChannel(getSelectedConversations()[0])
                    }
                    applySelectionChanges()
                }
                builder.setNegativeButton(
                    context!!.getString(R.string.cancel).uppercase(Locale.getDefault())
                ) { _, _ ->
                    clearSelection()
                    selectedJids.clear()
                }
                val deleteDialog = builder.create()
                deleteDialog.show()
                deleteDialog.window?.setLayout(
                    AlertDialogHelper.getDialogWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Registered as the helper's current dialog after showing.
                AlertDialogHelper.setCurrentDialog(deleteDialog)
            }
            6 -> {
                context?.let {context ->
                    context.setTheme(R.style.ConversationTheme)
                    // The popup is anchored on the bar's menu button and aligned to its end edge.
                    val inflater = PopupMenu(
                        context,
                        extendedBar!!.getItemByTag(BarButton.MENU_MESSAGE_BUTTON.value)!!
                    )
                    inflater.menuInflater.inflate(
                        R.menu.extend_bar_menu, inflater.menu
                    )
                    inflater.gravity = Gravity.END
                    inflater.setOnMenuItemClickListener { item: MenuItem ->
                        // Handle item selection
                        handleOverflowItem(item)
                        // Returning false reports the click as not consumed.
                        false
                    }
                    inflater.show()
                }
            }
        }
    }

    /**
     * Writes the flag for each conversation through updateConversationArchived, then re-sorts the
     * adapter and redraws every row.
     */
    fun setConversationsPinned(convJID: List<Conversation>, pinned: Boolean) {
        for (conv in convJID) {
            getServiceHandler().updateConversationArchived(conv, pinned)
        }
        adapter!!.sortConversations()
        refreshRecyclerView()
    }

    /**
     * The overflow popup offers the same settings and delete-all actions as the toolbar menu.
     */
    fun handleOverflowItem(item: MenuItem) {
        if (item.itemId == R.id.settings_button_more) {
            openSettings()
        }
        if (item.itemId == R.id.delete_history_list_more) {
            showDeleteAllDialog()
        }
    }

    fun refreshRecyclerView() {
        adapter?.notifyDataSetChanged()
    }

    fun deleteConversations(convList: List<Conversation>) {
        showMuteDialogForList(convList)
    }

    /**
     * Offers the mute periods of mute_array (entry 0 is skipped) for the chats; when every one of
     * them is muted already, it offers to unmute them instead.
     */
    private fun showMuteDialogForList(convList: List<Conversation>) {
        val muteService = NotificationHelper.getInstance().muteService
        val builder = AlertDialogHelper.createAlertBuilder(activity)
        // MuteService.isMuted takes a mute off; the active mute is the one getMuteItem still returns
        if (convList.all { muteService.getMuteItem(it) != null }) {
            builder.setTitle(R.string.unmute_alert_title)
            builder.setMessage(R.string.unmute_alert_message)
            builder.setPositiveButton(R.string.ok) { _, _ ->
                convList.forEach { muteService.isMuted(it) }
                adapter?.notifyDataSetChanged()
            }
            builder.setNegativeButton(R.string.cancel, null)
        } else {
            val options = resources.getStringArray(R.array.mute_array)
            builder.setTitle(R.string.mute_button)
            // Entry 0 is dropped from the list, so the tapped index is shifted by one. For
            // example, with four entries, the list shows entries 1 to 3, and tapping the first
            // calls MuteType.fromValue(1).
            builder.setItems(options.copyOfRange(1, options.size)) { _, which ->
                convList.forEach { muteService.updateMute(it, MuteType.fromValue(which + 1)) }
                adapter?.notifyDataSetChanged()
            }
        }
        builder.create().show()
    }

    /** Opens the chat with the contact's only number, or lets the user pick one of its numbers. */
    private fun showContactNumberChooser(contact: Contact) {
        // Numbers with an empty fullNumber are dropped first. With none left nothing opens, and
        // the chosen index points into this filtered list.
        val numbers = contact.contactNumbers.filter { !it.fullNumber.isNullOrEmpty() }
        if (numbers.isEmpty()) return
        if (numbers.size == 1) {
            ZangiConversationManager.openChat(numbers[0].fullNumber, numbers[0].email, activity)
            return
        }
        val builder = AlertDialogHelper.createAlertBuilder(activity)
        builder.setTitle(contact.name)
        builder.setItems(numbers.map { it.fullNumber }.toTypedArray()) { _, which ->
            ZangiConversationManager.openChat(numbers[which].fullNumber, numbers[which].email, activity)
        }
        builder.create().show()
    }

    /**
     * Expects toggleConversationSelection to have run first, because buttonIconMap starts null. It
     * adds the delete and menu icons, builds a new ExtendedBar showing the selection count, and
     * hands the bar to the long-click listener.
     */
    override fun onItemSelected(inlineActionItem: ConversationListItem?) {
        buttonIconMap!![BarButton.DELETE_MESSAGE_BUTTON.value] = R.drawable.ic_drowbale_delete_button_tab_sms_screen
        buttonIconMap!![BarButton.MENU_MESSAGE_BUTTON.value] =  R.drawable.ic_more
        extendedBar = ExtendedBar(context!!, buttonIconMap!!)
        extendedBar?.let {
            it.setCount(selectedJids.size.toString())
            it.setDelegate(this)
        }

        longClickListener?.onItemLongClicked(extendedBar)
    }

    /**
     * Posts an unchecked event for each selected jid so each row clears its own check, then
     * empties the selection.
     */
    fun uncheckAllSelected() {
        if (selectedJids.size > 0 && adapter != null) {
            toolbarController?.setVisibilityToolbar()
            for (i in selectedJids.indices) {
                NotificationCenter.postNotification(
                    NotificationId.CONVERSATION_LIST_ITEM_SET_UNCHECKED,
                    selectedJids[i]
                )
            }
            selectedJids.clear()
        }
    }

    /**
     * Starts a fresh icon map, adds or removes the jid, updates the menu, count and toolbar, and
     * sets the mute and pin icons. It returns true when the jid was added. For example, the first
     * pick shows the selection menu and returns true; tapping the same row again empties the
     * selection, restores the toolbar and returns false.
     */
    override fun toggleConversationSelection(jid: String): Boolean {
        buttonIconMap = LinkedHashMap()
        val hasJid = selectedJids.contains(jid)
        if (hasJid) {
            buttonIconMap!![BarButton.UNMUTE_MESSAGE_BUTTON.value] = R.drawable.ic_action_mute
            selectedJids.remove(jid)
        } else {
            selectedJids.add(jid)
            if (selectedJids.size == 1) {
                toolbarController!!.setVisibilityMenu(true)
            }
        }
        if (hasSelectedItems()) {
            extendedBar?.countOfSelectionTextView?.let { count->
                count.text = selectedJids.size.toString()
            }
        } else {
            toolbarController!!.setVisibilityToolbar()
        }
        // A single personal chat hides both mute buttons; any other selection shows them, with the
        // icon chosen by hasMutedSelection.
        if (selectedJids.size == 1 && getSelectedConversations()[0].isPersonal) {
            extendedBar?.let {
                it.isShowInfoOrCopyOrReplyOrPinnedButton(false, BarButton.MUTE_MESSAGE_BUTTON.value)
                it.isShowInfoOrCopyOrReplyOrPinnedButton(false, BarButton.UNMUTE_MESSAGE_BUTTON.value)
            }
        } else {
            if (hasMutedSelection()) {
                buttonIconMap!![BarButton.MUTE_MESSAGE_BUTTON.value] = R.drawable.ic_action_unmute
            } else {
                buttonIconMap!![BarButton.UNMUTE_MESSAGE_BUTTON.value] = R.drawable.ic_action_mute
            }
            extendedBar?.let {
                it.isShowInfoOrCopyOrReplyOrPinnedButton(true, BarButton.MUTE_MESSAGE_BUTTON.value)
                it.isShowInfoOrCopyOrReplyOrPinnedButton(true, BarButton.UNMUTE_MESSAGE_BUTTON.value)
            }
        }

        // One pinned chat among the selection is enough to offer unpinning.
        if (hasPinnedSelection()) {
            buttonIconMap!![BarButton.PIN_MESSAGE_BUTTON.value] = R.drawable.ic_action_unpin
        } else {
            buttonIconMap!![BarButton.UNPIN_MESSAGE_BUTTON.value] = R.drawable.ic_action_pin
        }
        return !hasJid
    }

    /**
     * Looks up each selected jid's Conversation row, in selection order, stopping at the first
     * match. Jids with no row are skipped, so the result can be shorter than selectedJids.
     */
    private fun getSelectedConversations(): List<Conversation> {
        val result = mutableListOf<Conversation>()
        for (jid in selectedJids) {
            for (item in getAdapterItems()) {
                if (item is Conversation && item.conversationJid == jid) {
                    result.add(item)
                    break
                }
            }
        }
        return result
    }
}
