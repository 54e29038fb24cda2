/*
 * Runs the chat screen of one conversation. onCreate picks the conversation and registers this
 * screen and its presenter with ZangiConversationManager and the messaging service. onCreateView
 * builds a column of title bar, message list, GIF strip and input sheet. showConversation fills
 * title, background, membership bars, draft, pinned bar and messages. Message pages load on the
 * shared executor, and the result is applied on the main handler only if the same conversation is
 * still open. Engine callbacks are posted to the main thread through onUi. Sheet callbacks become
 * text, sticker, GIF, media, file and voice messages, and each one takes the pending reply or
 * forward once.
 */
package com.zalrebex.zangi.screens.sms

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.callui.ChatEventsListener
import com.zalrebex.zangi.callui.ChatFilterHelper
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.zangi.screens.RaiseToEarController
import com.zalrebex.zangi.utils.JsonUtils
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.enums.ConversationType
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.giphy.GifItem
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.mediabrowser.ImageAnimatorView
import com.zalrebex.zangi.navigation.VoiceMessagePlayer
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.utils.ChatMessageUtils
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.listeners.ChatInputListener
import com.zalrebex.zangi.utils.AlertDialogHelper
import java.lang.ref.WeakReference
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.api.Refreshable
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.model.sms.ChannelAccessType
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.utils.LinkPreviewManager
import com.zalrebex.zangi.utils.ProgressDialogUtils

/**
 * The chat screen: the title bar, the message list (ConversationScreen) and the input panel
 * (BottomSheet) of one conversation. It registers itself with ZangiConversationManager while it
 * lives, and hears of new, sent and read messages through its ConversationPresenter.
 */
class SmsConversationScreen : BaseZangiFragment(), BottomSheet.BottomSheetDelegate,
    GalleryBrowserFragment.BrowserDelegate, FilterableContactsAdapter.Delegate, ChatScreenListener, SearchListener, ChatInputListener,
    ConversationTitleView.TitleClickDelegate, ChatFilterHelper, ChatEventsListener, com.zalrebex.zangi.core.useractivity.LastActivityListener {

    /**
     * The open conversation. It is null until onCreate finds one, and each action that needs it
     * returns early while it is null. setConversation5 and refreshConversationBridge replace it
     * later.
     */
    private var currentConversation: Conversation? = null
    /**
     * Set in onCreateView and also published to ZangiConversationManager.conversationViewRef.
     * onDestroy clears that reference only while this screen is still the registered one.
     */
    private var conversationView: ConversationScreen? = null
    private var titleView: ConversationTitleView? = null
    private var sheet: BottomSheet? = null
    private var gifLayout: GifLinearLayout? = null
    private var messageAdapter: ConversationAdapter? = null
    private var contactsAdapter: FilterableContactsAdapter? = null
    /**
     * Set by setMediaBrowser. closeMediaBrowser removes it from the activity and nulls it, so that
     * call returns true once for each browser that was set.
     */
    private var mediaBrowser: GalleryBrowserFragment? = null
    /**
     * Created with the fragment. It gets this screen as its view in onCreate and loses it in
     * onDestroy through setView(null).
     */
    private val presenter = ConversationPresenter()
    /**
     * Read and written only through getIsInitialized and setIsInitialized, and isStateReadyBridge
     * reports the same value. ChannelStatusListener sets it to true after the first successful
     * check with checkInitial.
     */
    private var isInitialized = false
    /**
     * Returned by getLastActivityTime and written only by setLastMessageTime.
     */
    private var lastActivityTime: Long = 0
    /**
     * A message chosen for the pinned bar. While it is non-null, showPinnedMessage shows it in
     * place of the conversation's own pinnedMessage.
     */
    private var selectedMessage: ZangiMessage? = null
    /**
     * The local search flag. isSearchActive also counts the manager's shared flag, so search is
     * reported as active when either one is true.
     */
    private var messageSearchEnabled = false
    /**
     * The running message search. While it is set, the up and down arrows step through its results
     * instead of scrolling one row. setConversation5 drops it when the chat changes.
     */
    private var searchHolder: ChatSearchHolder? = null
    /**
     * Created on the first onResume and reused afterwards. It is started on each resume and
     * stopped on each pause.
     */
    private var raiseToEar: RaiseToEarController? = null
    /**
     * The subscribe button. onNoMembers builds it once and appends it to the end of the root,
     * below the input sheet. Later calls only change its visibility.
     */
    private var joinButton: android.widget.TextView? = null

    /** Set by the adapter: whether the open conversation shows its empty state. */
    var stateFlag = false

    val conversation2: Conversation? @JvmName("conversation2") get() = currentConversation
    val bottomSheet: BottomSheet? @JvmName("bottomSheet") get() = sheet
    val adapter: ConversationAdapter? @JvmName("adapter") get() = messageAdapter

    /** The user's own number, as it stands in member lists. */
    val username: String get() = AppUtils.getIdentityUsername() ?: ""

    /** True while the input panel is shown (not in a chat the user can't write in): the message menu then offers reply and edit. */
    val keyboardOpen: Boolean get() = sheet?.visibility == View.VISIBLE

    /** True while this screen is the last entry of its activity's back stack. */
    val isBackStackTop: Boolean
        get() {
            // With no activity, the screen does not count as top. With an empty back stack it
            // counts as top while it is added. Otherwise the last entry's name must equal this
            // fragment's tag; with 3 entries, entry 2 is checked.
            val manager = activity?.supportFragmentManager ?: return false
            val count = manager.backStackEntryCount
            return isAdded && (count == 0 || manager.getBackStackEntryAt(count - 1).name == tag)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lookup goes in this order. A conversation handed over directly by the manager wins.
        // Next comes the c_jid string from the fragment arguments, then the one from the activity
        // intent, resolved through storage. Last comes the manager's selected conversation. If
        // storage returns null for the jid, the chain still falls through to the selected one.
        currentConversation = ZangiConversationManager.consumePendingConversation()
            ?: (arguments?.getString("com.zalrebex.elloapp.c_jid") ?: activity?.intent?.getStringExtra("com.zalrebex.elloapp.c_jid"))
                ?.let { ZangiEngine.getInstance().storageService.getConversation(it) }
            ?: ZangiConversationManager.selectedConversation
        // These are weak references, so the manager's hold does not keep this fragment or its
        // activity alive.
        ZangiConversationManager.conversationScreenRef = WeakReference(this)
        ZangiConversationManager.activityRef = WeakReference(requireActivity())
        // The presenter reaches this screen through a weak reference. It is set here and cleared
        // in onDestroy.
        presenter.setView(WeakReference(this))
        ZangiEngine.getInstance().getMessagingService().setSender(presenter)
        // the title shows the other side's status as the engine answers (showConversation asks)
        com.zalrebex.zangi.core.useractivity.LastActivityManager.addListener(this)
    }

    /** A tap on a group's or channel's title or avatar opens its info; in a one-to-one chat, the contact's info. */
    override fun onTitleClick2() {
        // With no open conversation the tap does nothing.
        val conversation = currentConversation ?: return
        // A chat that is neither a group nor a channel is handled as one-to-one. isChannel is
        // nullable, and null counts as not a channel.
        if (!conversation.isGroup && conversation.isChannel != true) {
            // If the number has no first contact, the tap does nothing.
            val contact = conversation.contactNumber?.getFirstContact() ?: return
            // The contact info activity is started with only the activity and a flag, so the
            // contact, its identifier and the editMode flag travel through ContactsManagerHelper's
            // shared state. They are set just before the start.
            com.zalrebex.zangi.managers.ContactsManagerHelper.setCurrentContact(contact)
            com.zalrebex.zangi.managers.ContactsManagerHelper.identifier = contact.identifire
            com.zalrebex.zangi.managers.ContactsManagerHelper.editMode = false
            // The start call returns Unit, so returning it only ends the one-to-one branch.
            return com.zalrebex.zangi.AbstractZangiActivity.startContactInfoACtivity(activity, false)
        }
        // Groups and channels open the member list. It gets the jid, the conversation object and a
        // marker of the opening screen as extras.
        startActivity(android.content.Intent(requireContext(), com.zalrebex.zangi.screens.GroupMembersActivity::class.java)
            .putExtra("com.zalrebex.elloapp.CURRENT_CONVERSATION", conversation.conversationJid)
            .putExtra("com.zalrebex.elloapp.GET_GROUP_CHAT", conversation)
            .putExtra("ABC", "FROM_CONVERSATION_ACTIVITY"))
    }

    /**
     * The layout is built in code, top to bottom: title bar, message list, GIF strip, input sheet.
     * onNoMembers may append a subscribe button after these.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        // Taps on the title come back to onTitleClick2 through a weak delegate.
        titleView = ConversationTitleView(context, false).also { it.delegate = WeakReference(this) }
        root.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The list is built in its channel form when the conversation is a channel. A null
        // conversation gives the non-channel form.
        val screen = ConversationScreen(context, currentConversation?.isChannel == true, false)
        conversationView = screen
        ZangiConversationManager.conversationViewRef = WeakReference(screen)
        // A height of 0 with weight 1 gives the list all the height that the title, GIF strip and
        // sheet leave free.
        root.addView(screen, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // The adapter hands message actions to a MessageActionHandler that holds this screen, and
        // it sends its menu requests to this screen's showMenu.
        messageAdapter = ConversationAdapter(context, activity, screen, false).also {
            it.conversationListener = MessageActionHandler(this)
            it.setMenuListener(this)
            screen.recyclerView.adapter = it
        }
        // Pull-to-refresh loads the page before the oldest message shown.
        screen.refreshLayout.setOnRefreshListener { loadOlderMessages() }
        // Menu item id 3 is search. selectionAction uses ids 1, 2, 4 and 5, so a new item needs
        // another id.
        titleView?.menu?.add(0, 3, 3, R.string.search)?.setOnMenuItemClickListener {
            // A fresh search field is created on each tap and handed to the manager's
            // attachSearchView.
            ZangiConversationManager.attachSearchView(android.widget.EditText(context).apply { setHint(R.string.search) })
            true
        }
        // The GIF search results stand above the input, hidden until the sheet shows them.
        gifLayout = GifLinearLayout(context).also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        // The outgoing flag is false when the arguments or the key are missing.
        val outgoing = arguments?.getBoolean("com.zalrebex.elloapp.is_outgoing_sms", false) == true
        // The sheet's callbacks arrive through BottomSheetDelegate by way of a weak delegate. It
        // is given the conversation as it stands when the view is created.
        sheet = BottomSheet(context, false, outgoing, 0, currentConversation).also {
            it.delegate = WeakReference(this)
            // Every edit of the input is checked for a mention being typed.
            it.messageInput?.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: android.text.Editable?) {
                    onMentionTyped(s)
                }
            })
            // The mic stands where the send button goes while the input is empty.
            it.configureFantasticGroup()
            root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Filling the views waits until they exist, because showConversation writes into the
        // title, list and sheet.
        showConversation()
    }

    override fun onResume() {
        super.onResume()
        // The manager sees the chat as visible from resume to pause, and onPause clears the flag.
        ZangiConversationManager.isConversationVisible = true
        // The presenter is told which chat is open on every resume, not only the first.
        currentConversation?.let { presenter.onChatOpened(it.conversationJid) }
        (raiseToEar ?: RaiseToEarController().also { raiseToEar = it }).startRaiseToEar(this, this)
        // the title shows typing as it comes
        com.zalrebex.zangi.core.utils.NotificationCenter.addObserver(this, com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId.SHOW_TYPING) {
            // The typing object is read on the notifying thread. It is applied on the main thread
            // only when its jid is the open chat's jid.
            val typing = com.zalrebex.zangi.core.managers.TypingManager.getTypingObject()
            MainApplication.getMainHandler().post {
                if (typing != null && typing.jid == currentConversation?.conversationJid) titleView?.setOnlineStatus(ConversationTitleView.StatusState.TYPING, "", typing)
            }
        }
    }

    /** The other side's status from the engine: online, or the time it was last seen. */
    override fun onLastActivitiesChanged(lastActivities: ArrayList<com.zalrebex.zangi.core.useractivity.LastActivity>) {
        // Only the entry whose number equals the open chat's jid counts. A list without such an
        // entry changes nothing.
        val activity = lastActivities.firstOrNull { it.number == currentConversation?.conversationJid } ?: return
        MainApplication.getMainHandler().post {
            // The post may run after the fragment has detached. In that case context is null and
            // the update is skipped.
            val context = context ?: return@post
            // Any status other than available shows last seen: the date label and the time joined
            // by a space.
            if (activity.status == com.zalrebex.zangi.core.useractivity.AvailabilityStatus.avalabile) {
                titleView?.setOnlineStatus(ConversationTitleView.StatusState.ONLINE, "")
            } else {
                val time = com.zalrebex.zangi.utils.TimeFormatter
                titleView?.setOnlineStatus(ConversationTitleView.StatusState.LAST_VISIT,
                    time.getDateLabel(context, activity.lastActivity) + " " + time.formatTime(activity.lastActivity, context))
            }
        }
    }

    override fun onPause() {
        ZangiConversationManager.isConversationVisible = false
        // The unsent text stays with the conversation as its draft.
        currentConversation?.let { presenter.applyDraft(it, sheet?.getText(), null) }
        raiseToEar?.stopRaiseToEar()
        // This removes the observer that onResume added, so typing updates stop while the screen
        // is paused.
        com.zalrebex.zangi.core.utils.NotificationCenter.removeObserverForId(this, com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId.SHOW_TYPING)
        super.onPause()
    }

    override fun onDestroy() {
        // A newer screen may have registered since this one. The shared references are cleared
        // only when they still point here, so a newer screen's registration survives.
        if (ZangiConversationManager.conversationScreenRef?.get() === this) {
            ZangiConversationManager.conversationScreenRef = null
            ZangiConversationManager.conversationViewRef = null
        }
        presenter.setView(null)
        // This removes the listener added in onCreate. The typing observer was already removed in
        // onPause.
        com.zalrebex.zangi.core.useractivity.LastActivityManager.removeListener(this)
        super.onDestroy()
    }

    fun getConversation2(): Conversation? = currentConversation

    fun getConversationScreen2(): ConversationScreen? = conversationView

    fun getBottomSheet(): BottomSheet? = sheet

    fun getAdapter(): ConversationAdapter? = messageAdapter

    fun getCoreService(): ConversationPresenter = presenter

    fun getContactsAdapter(): FilterableContactsAdapter? = contactsAdapter

    fun setContactsAdapter(adapter: FilterableContactsAdapter?) {
        contactsAdapter = adapter
    }

    fun getMediaBrowser(): GalleryBrowserFragment? = mediaBrowser

    fun setMediaBrowser(browser: GalleryBrowserFragment?) {
        mediaBrowser = browser
    }

    fun getIsInitialized(): Boolean = isInitialized

    fun setIsInitialized(initialized: Boolean) {
        isInitialized = initialized
    }

    /** Once the sensitive-content prompt of a channel is accepted, its content is shown. */
    fun setDialogShown(shown: Boolean) {
        ChannelRoomManager.setShowSensitiveContent(shown)
    }

    fun getLastActivityTime(): Long = lastActivityTime

    fun setLastMessageTime(time: Long) {
        lastActivityTime = time
    }

    /** The message the list is brought to once it has loaded. */
    fun setLastDateMillis(messageId: Long) {
        // The target is kept in the manager. loadMessages reads it and clears it, so each target
        // is used for one load only.
        ZangiConversationManager.lastMessageId = messageId
    }

    fun setSelectedMessage(message: ZangiMessage?) {
        selectedMessage = message
        // The pinned bar is redrawn on a later turn of the main loop, so a call from another
        // thread still updates views on the main thread.
        MainApplication.getMainHandler().post { showPinnedMessage() }
    }

    fun setSelectionMode(selection: Boolean) {
        // The selection mode is kept in the manager, not in this screen.
        ZangiConversationManager.isSelectionMode = selection
    }

    fun setMessageSearchEnabled(enabled: Boolean) {
        messageSearchEnabled = enabled
        // Both flags change together here. The manager's flag can also change on its own, and
        // isSearchActive counts it.
        ZangiConversationManager.isSearchActive = enabled
    }

    fun isSearchActive(): Boolean = messageSearchEnabled || ZangiConversationManager.isSearchActive

    fun isInputFocused(): Boolean = sheet?.messageInput?.hasFocus() == true

    /**
     * Returns the same value as getIsInitialized.
     */
    fun isStateReadyBridge(): Boolean = isInitialized

    /** The open chat's incoming messages count as read. */
    fun markAsRead() {
        currentConversation?.let { ZangiEngine.getInstance().storageService.deleteGroupMembers(it.conversationJid) }
    }

    /** The text a message shows: a group or system event's description, else its own text. */
    fun getMessageText(message: ZangiMessage): String = ChatMessageUtils.getMessageText(requireContext(), message) ?: message.msg ?: ""

    /** Reads the video key out of a YouTube link: the v parameter or the path of a youtu.be link. */
    fun formatTitle(text: String): String {
        // Only the first whitespace-separated word that contains "youtu" is examined. Text without
        // such a word comes back trimmed.
        val link = text.split(Regex("\\s+")).firstOrNull { it.contains("youtu") } ?: return text.trim()
        Regex("[?&]v=([\\w-]+)").find(link)?.let { return it.groupValues[1] }
        Regex("youtu\\.be/([\\w-]+)").find(link)?.let { return it.groupValues[1] }
        Regex("/(?:embed|shorts)/([\\w-]+)").find(link)?.let { return it.groupValues[1] }
        // A link that matches none of the patterns comes back whole.
        return link
    }

    /** Gives an incoming message with smiles its smile flags, so its bubble draws them. */
    fun processMessageEmojis(message: ZangiMessage) {
        // The bubble is found by numeric id. A message that is not loaded gives a negative
        // position and is left alone.
        messageAdapter?.let { adapter ->
            val position = adapter.findPositionById(message.id)
            if (position >= 0) adapter.notifyItemChanged(position)
        }
    }

    fun handleAction(textId: Int) {
        // Shows the string as a custom toast. ChannelStatusListener uses it for the
        // paid-subscription success message.
        showCustomToast(context, textId)
    }

    fun refreshConversationBridge(conversation: Conversation) {
        // Replaces the conversation and redraws without telling the presenter that the chat
        // changed, which setConversation5 does.
        currentConversation = conversation
        showConversation()
    }

    /**
     * A channel or group the user is not in shows the bar that says so, instead of the input; a
     * channel the user is not subscribed to shows its subscribe button there.
     */
    fun onNoMembers() {
        // A null isKicked counts as not kicked.
        val kicked = currentConversation?.isKicked == true
        // "Not subscribed" means a channel whose user status, stored as an int, equals NO_MEMBER's
        // ordinal.
        val notSubscribed = currentConversation?.isChannel == true &&
            currentConversation?.zangiGroup?.channel?.userStatus == com.zalrebex.zangi.core.model.sms.UserStatus.NO_MEMBER.ordinal
        // The kicked bar lives inside the list view and only follows the kicked flag.
        conversationView?.getMKickBottomLayout()?.visibility = if (kicked) View.VISIBLE else View.GONE
        // The root is the LinearLayout from onCreateView. Before the view exists, no button is
        // built.
        val root = view as? ViewGroup
        if (notSubscribed && joinButton == null && root != null) {
            joinButton = android.widget.TextView(root.context).apply {
                setText(R.string.subscribe)
                gravity = android.view.Gravity.CENTER
                setOnClickListener { joinChannel() }
                // Appended after the sheet, so it sits at the bottom in place of the hidden sheet.
                // It is 48 dp tall.
                root.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, com.zalrebex.zangi.dipToPxInt(48)))
            }
        }
        joinButton?.visibility = if (notSubscribed) View.VISIBLE else View.GONE
        // The sheet hides when either bar takes its place, and is shown in every other case.
        sheet?.visibility = if (kicked || notSubscribed) View.GONE else View.VISIBLE
    }

    /** Subscribes to the open channel, a paid one once its subscription dialog has the password; ChannelStatusListener shows the outcome. */
    private fun joinChannel(password: String = "", dialog: AlertDialog? = null) {
        // For a paid channel, the first call only opens the password dialog. Its OK button calls
        // back with the typed text and the dialog, so the second pass skips this branch. Free
        // channels go straight on with an empty password.
        if (dialog == null && currentConversation?.zangiGroup?.channel?.channelAccessType == ChannelAccessType.PAID) {
            val form = EnterValidationCodeDialogView(requireContext())
            val prompt = AlertDialog.Builder(requireContext()).setView(form).create()
            form.cancelButton.setOnClickListener { prompt.dismiss() }
            // The prompt is dismissed before the second call, and the same dialog is passed on so
            // that ChannelStatusListener can dismiss it as well.
            form.okButton.setOnClickListener { prompt.dismiss(); joinChannel(form.etText.text.toString(), prompt) }
            prompt.show()
            return
        }
        // checkInitial is false, so a success goes to the branch that redraws the conversation and
        // asks the manager for the first 30 channel messages.
        val listener = ChannelStatusListener(this, dialog, password, false)
        // The cast is unchecked only in its key and value types. The listener reads "error" and
        // "status" from the map.
        @Suppress("UNCHECKED_CAST")
        ChannelRoomManager.sendChannelJoin(currentConversation, password) { listener(it as Map<String?, Any?>?) }
    }

    fun scrollToMessage(messageId: Long) {
        // A message that is not loaded gives a negative position and no scroll.
        val position = messageAdapter?.findPositionById(messageId) ?: return
        if (position >= 0) conversationView?.recyclerView?.scrollToPosition(position)
    }

    fun updateMessages(messages: List<ZangiMessage>?, forRefresh: Boolean) {
        // The adapter gets a mutable copy of the list. A null list is passed on as null.
        messageAdapter?.setMessages(messages?.toMutableList(), forRefresh)
        // The whole list redraws after every replacement.
        messageAdapter?.notifyDataSetChanged()
    }

    fun refreshMessageList() {
        messageAdapter?.notifyDataSetChanged()
    }

    fun refreshMessages() {
        loadMessages()
    }

    fun refreshScreen() {
        showConversation()
    }

    fun refreshBackground() {
        // Without a cached background, the current one stays.
        val background = ZangiConversationManager.getCachedBackground() ?: return
        conversationView?.background = android.graphics.drawable.BitmapDrawable(resources, background)
    }

    fun updateContactFromEngine() {
        // The title follows the conversation's name. With no conversation the title stays as it
        // is, and the avatar is configured with null.
        currentConversation?.let { titleView?.conversationTitle = it.name }
        titleView?.configureAvatar(currentConversation)
    }

    fun setConversation5(conversation: Conversation?, animate: Boolean) {
        // Switching chats: a null conversation is ignored. The old chat is closed with the
        // presenter before the field changes, the search and the reply view that belonged to it
        // are dropped, and the new chat is opened with the presenter after its views are filled.
        if (conversation == null) return
        currentConversation?.let { presenter.onChatClosed(it.conversationJid) }
        currentConversation = conversation
        searchHolder = null
        sheet?.deleteReplyView()
        showConversation()
        presenter.onChatOpened(conversation.conversationJid)
    }

    fun updateMessage(message: ZangiMessage) {
        updateMessage(message, false)
    }

    /** Puts the stored copy of a message in the list; scroll moves the list to it. */
    fun updateMessage(message: ZangiMessage, scroll: Boolean) {
        // With no adapter yet, there is nothing to update.
        val adapter = messageAdapter ?: return
        // Messages of other chats are ignored; the check compares chat jids.
        if (message.chat != currentConversation?.conversationJid) return
        // replaceMessage matches by msgId, not by numeric id. A negative result means the message
        // is not in the list, so it is added instead.
        if (adapter.replaceMessage(message.msgId, message) < 0) adapter.addMessage(message)
        adapter.notifyDataSetChanged()
        // The scroll looks the message up again, this time by numeric id.
        if (scroll) scrollToMessage(message.id)
    }

    fun addPendingMessage(message: ZangiMessage) {
        // A message queued for sending is shown and scrolled to, just like a message that has been
        // sent.
        updateMessage(message, true)
    }

    fun clearMessageInputFocus() {
        // Focus is cleared before the keyboard is hidden.
        sheet?.messageInput?.clearFocus()
        hideKeyboard2(sheet?.messageInput)
    }

    /** True when a media browser was open and is now closed. */
    fun closeMediaBrowser(activity: FragmentActivity): Boolean {
        val browser = mediaBrowser ?: return false
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state. The field is cleared afterwards, so a second call returns false.
        activity.supportFragmentManager.beginTransaction().remove(browser).commitAllowingStateLoss()
        mediaBrowser = null
        return true
    }

    /** The selection bar's copy action; it shows while no media message is selected. */
    fun setCopyButtonVisible(visible: Boolean) {
        // Action id 1. setSearchCount hides it again when the selection becomes empty.
        selectionAction(1, android.R.string.copy, visible) { messageAdapter?.copySelectedText() }
    }

    /** The selection bar's info action; it shows while one message whose info can be shown is selected. */
    fun setInfoButtonVisible(visible: Boolean) {
        selectionAction(2, R.string.info_title, visible) {
            // Opens info for the first selected message. With nothing selected, the tap does
            // nothing.
            messageAdapter?.getSelectionManager()?.messages?.firstOrNull()?.let { messageAdapter?.openInfo(it) }
        }
    }

    /**
     * Reuses the menu item with this id if one exists; otherwise it adds one, shown as an action,
     * with an order equal to its id. The click listener is replaced on every call, so the latest
     * action wins. Ids in use: 1 copy, 2 info, 4 forward, 5 pin, and 3 is search.
     */
    private fun selectionAction(id: Int, titleId: Int, visible: Boolean, action: () -> Unit) {
        val menu = titleView?.menu ?: return
        val item = menu.findItem(id) ?: menu.add(0, id, id, titleId).also { it.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS) }
        item.isVisible = visible
        item.setOnMenuItemClickListener { action(); true }
    }

    fun callNumber(number: String) {
        // The call screen shows the conversation's name next to the number.
        CallHelper.startCall(activity, currentConversation?.name, number)
    }

    fun onContactSelected(jid: String) {
        // Only a change to the open chat's contact refreshes the title.
        if (jid == currentConversation?.conversationJid) updateContactFromEngine()
    }

    /**
     * Puts the message search field in the title bar and the search arrows over the input; each
     * change of its text searches the chat again.
     */
    fun attachSearchView(view: View) {
        // Without an open conversation there is no search.
        val jid = currentConversation?.conversationJid ?: return
        // Each call makes a new holder and drops the previous one.
        val holder = ChatSearchHolder(requireContext(), jid, this)
        searchHolder = holder
        setMessageSearchEnabled(true)
        // A view that already has a parent stays where it is. Only a detached view is put into the
        // title bar.
        if (view.parent == null) titleView?.addView(view)
        (view as? android.widget.TextView)?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Each edit searches the chat's messages for the whole new text. Null text is
                // passed on as null.
                holder.updateSearch(s?.toString(), true, ConversationType.MESSAGE)
            }
        })
        view.requestFocus()
        sheet?.showBottomSearchView()
    }

    /** While messages are selected the title shows how many and offers to forward them; with none it shows the chat again. */
    fun setSearchCount(count: Int) {
        // Forward acts on all selected messages and shows while the count is above zero.
        selectionAction(4, R.string.forward_title, count > 0) { messageAdapter?.forwardSelected(null) }
        // one message of a group or channel can be pinned for all its members
        val pinnable = count == 1 && (currentConversation?.isGroup == true || currentConversation?.isChannel == true)
        // Pin shows only when exactly one message is selected in a group or a channel.
        selectionAction(5, R.string.ig_pinned_message_text, pinnable) { messageAdapter?.selectSingleMessageIfPossible() }
        if (count > 0) {
            // The title shows the count itself, so 3 selected gives "3".
            titleView?.conversationTitle = count.toString()
        } else {
            // Copy (1) and info (2) are hidden here as well, and the chat's name returns to the
            // title. Forward and pin were already hidden by the calls above.
            titleView?.menu?.findItem(1)?.isVisible = false
            titleView?.menu?.findItem(2)?.isVisible = false
            updateContactFromEngine()
        }
    }

    fun sendLocation(latitude: Double, longitude: Double) {
        val conversation = currentConversation ?: return
        // The location is sent as text in the form "latitude*longitude", so 40.1 and 44.5 give
        // "40.1*44.5". It carries the pending reply or forward.
        ZangiEngine.getInstance().getMessagingService().createMessage(conversation.conversationJid, "$latitude*$longitude", conversation.isGroup, "", takeReplyMessage())
    }

    fun handleRecordState(state: VoiceMessagePlayer.RecorderState) {
        // RECORDING shows the recorder panel and STOP_RECORDING returns the sheet to its first
        // state. Every other state only redraws the list.
        when (state) {
            VoiceMessagePlayer.RecorderState.RECORDING -> sheet?.showRecordBottomView()
            VoiceMessagePlayer.RecorderState.STOP_RECORDING -> sheet?.backToFirstState()
            else -> refreshMessageList()
        }
    }

    fun openContactInfo(message: ZangiMessage) {
        // Only incoming messages open a chat with their sender. A tap on your own message does
        // nothing.
        if (!message.isIncoming) return
        ZangiConversationManager.openChat(message.from, message.email, activity)
    }

    /** Marks the message being replied to or unmarks it. */
    fun setReplyMessage(reply: Boolean, message: ZangiMessage) {
        // A reply set on the sheet is what takeReplyMessage picks up for the next message sent.
        val sheet = sheet ?: return
        if (reply) {
            sheet.mReplyMessage = message
            sheet.initReplyView(requireContext(), message, getMessageText(message))
        } else {
            sheet.mReplyMessage = null
            sheet.deleteReplyView()
        }
    }

    /** In a group, a word begun with @ lists the members to mention; other text hides the list. */
    private fun onMentionTyped(text: CharSequence?) {
        // Without the filter list view, nothing happens.
        val list = conversationView?.getContactFilterListView() ?: return
        // Members are looked up only in a group. Any other conversation gives null, which hides
        // the list.
        val members = currentConversation?.takeIf { it.isGroup }?.zangiGroup?.actualMembers
        // Only the last word after a space or a newline counts, so "hi @an" gives "@an". Text that
        // ends in a space gives an empty last word, which hides the list.
        val word = text?.split(' ', '\n')?.lastOrNull()
        if (members.isNullOrEmpty() || word == null || !word.startsWith("@")) {
            list.visibility = View.GONE
            return
        }
        // The filtering runs off the main thread, on a copy of the member list.
        MainApplication.getExecutor().execute(ContactsFilterLoader(this, members.toMutableList(), ArrayList()))
    }

    private fun showConversation() {
        // The order is: title and avatar, background, membership bars, draft, pinned bar, then the
        // message load in the background.
        val conversation = currentConversation ?: return
        updateContactFromEngine()
        refreshBackground()
        onNoMembers()
        // The draft fills the input only when the draft is non-empty and the input is empty, so
        // typed text is not overwritten.
        conversation.incompleteText?.takeIf { it.isNotEmpty() && sheet?.getText().isNullOrEmpty() }?.let { sheet?.setText(it) }
        showPinnedMessage()
        loadMessages()
        // Only one-to-one chats ask, and the request runs off the main thread.
        if (!conversation.isGroup && conversation.isChannel != true) {
            MainApplication.getExecutor().execute { com.zalrebex.zangi.core.wrapper.ZangiWrapper.sendStatusNumberList(conversation.conversationJid) }
        }
    }

    private fun showPinnedMessage() {
        val pinned = selectedMessage ?: currentConversation?.pinnedMessage
        val pinnedView = conversationView?.getPinnedView() ?: return
        pinnedView.visibility = if (pinned == null) View.GONE else View.VISIBLE
        if (pinned != null) pinnedView.messageTextView?.text = getMessageText(pinned)
        // The list's top margin follows the pinned bar, so it is recomputed whether the bar was
        // just hidden or shown.
        conversationView?.changeRefreshLayoutTopMargin()
    }

    /** Loads the newest page of the conversation off the main thread, then shows it. */
    private fun loadMessages() {
        val jid = currentConversation?.conversationJid ?: return
        MainApplication.getExecutor().execute {
            // Loads the newest 30 messages from offset 0. A null last argument means no starting
            // message, unlike loadOlderMessages, which passes the id of the first message shown.
            val messages = presenter.loadMessages(jid, 30, 0, null)
            MainApplication.getMainHandler().post {
                // The jid captured before the load must still be the open chat's jid. If the chat
                // changed during the load, the result is dropped.
                if (jid == currentConversation?.conversationJid) {
                    updateMessages(messages, true)
                    // A target set by setLastDateMillis is used once and then cleared. Otherwise
                    // the list goes to its last row: with 30 messages, position 29.
                    val target = ZangiConversationManager.lastMessageId
                    ZangiConversationManager.lastMessageId = null
                    if (target != null) scrollToMessage(target)
                    else conversationView?.recyclerView?.scrollToPosition((messageAdapter?.itemCount ?: 1) - 1)
                    // These two steps run only when the page was actually applied to the open
                    // chat.
                    presenter.removeConversation(jid)
                    markAsRead()
                }
            }
        }
    }

    /** Pulling the list down loads the page before its first message. */
    private fun loadOlderMessages() {
        val jid = currentConversation?.conversationJid
        val first = messageAdapter?.getMessages()?.firstOrNull()
        // With no chat or an empty list there is no message to page back from, so the spinner is
        // stopped and the method returns.
        if (jid == null || first == null) {
            conversationView?.refreshLayout?.isRefreshing = false
            return
        }
        MainApplication.getExecutor().execute {
            // Asks for up to 30 messages, starting from the first message shown.
            val older = presenter.loadMessages(jid, 30, 0, first.id)
            MainApplication.getMainHandler().post {
                // The spinner stops whether or not anything was loaded.
                conversationView?.refreshLayout?.isRefreshing = false
                if (!older.isNullOrEmpty() && jid == currentConversation?.conversationJid) {
                    // The older messages go in front of the current list, and the list moves to
                    // the first message that was shown before. With 30 older messages, that is
                    // position 30.
                    updateMessages(older + (messageAdapter?.getMessages() ?: emptyList()), true)
                    conversationView?.recyclerView?.scrollToPosition(older.size)
                }
            }
        }
    }

    /** The reply or forwarded message a new message carries; it is used once. */
    private fun takeReplyMessage(): ZangiMessage? {
        // A reply on the sheet wins over a pending forward. The pending forward is cleared in both
        // cases.
        val reply = sheet?.mReplyMessage ?: ZangiConversationManager.pendingForwardMessage
        ZangiConversationManager.pendingForwardMessage = null
        // The reply view is removed only when a reply had been set.
        if (sheet?.mReplyMessage != null) {
            sheet?.mReplyMessage = null
            sheet?.deleteReplyView()
        }
        return reply
    }

    private companion object {
        /**
         * The request code for the file picker. onActivityResult accepts only this code.
         */
        const val PICK_FILE = 501
    }

    /** The menu of a tapped message: each item acts on that message. */
    override fun showMenu(menuItems: List<Int>, message: ZangiMessage, contact: Contact?, contactNumber: ContactNumber?) {
        // The items are string resource ids. The tapped index maps back to its id, and the id
        // picks the action. An id without a branch does nothing.
        AlertDialogHelper.createAlertBuilder(context).setItems(menuItems.map { getString(it) }.toTypedArray()) { _, which ->
            when (menuItems[which]) {
                R.string.reply -> setReplyMessage(true, message)
                R.string.copy_title_message -> messageAdapter?.copyText(getMessageText(message))
                R.string.msg_status_info -> messageAdapter?.openInfo(message)
                R.string.delete -> messageAdapter?.deleteMessage(message, false)
                // Edit only marks the message on the sheet. onEditMessageSend sends the new text
                // later.
                R.string.edit -> sheet?.editedMessage = message
                R.string.forward_title -> messageAdapter?.forwardMessage(message)
            }
        }.show()
    }

    // BottomSheet.BottomSheetDelegate

    override fun onSendClick() {
        val conversation = currentConversation ?: return
        // The text is trimmed, and blank input sends nothing and leaves the input untouched.
        val text = sheet?.getText()?.toString()?.trim() ?: return
        if (text.isEmpty()) return
        // The input and the reply are cleared on the main thread before the send starts in the
        // background.
        sheet?.setText("")
        val reply = takeReplyMessage()
        MainApplication.getExecutor().execute {
            ZangiEngine.getInstance().getMessagingService().createLinkMessage(
                conversation.conversationJid, text, conversation.displayEmail, conversation.isGroup, null, reply, conversation.isOutgoingSMS
            )
        }
    }

    override fun onEditMessageSend() {
        // Runs only while a message is marked for editing. Blank text leaves both the mark and the
        // input as they are.
        val message = sheet?.editedMessage ?: return
        val text = sheet?.getText()?.toString()?.trim() ?: return
        if (text.isEmpty()) return
        sheet?.editedMessage = null
        sheet?.setText("")
        MainApplication.getExecutor().execute {
            // The cast requires the messaging service to be a MessagingService, since the edit
            // methods are called on that type.
            val service = ZangiEngine.getInstance().getMessagingService() as MessagingService
            service.editMessage(message, text)
            // The chat's other side gets the new text in an edit message that points at the original.
            val edit = ZangiMessage()
            // The edit message copies the original's chat, sender, group flag and conversation id.
            // rel holds the original's msgId.
            edit.setTo(message.chat); edit.setChat(message.chat); edit.setFrom(message.from); edit.setGroup(message.isGroup)
            edit.setIncoming(false); edit.setMessageType(MessageType.edit); edit.setMsg(text); edit.setRel(message.msgId)
            // The edit's own msgId is "msgId" followed by the current millis.
            edit.setMsgId("msgId" + System.currentTimeMillis()); edit.setTime(System.currentTimeMillis()); edit.setConvId(message.convId)
            service.getMessageStatus(edit, edit.to)
            // The original is redrawn on the main thread, where updateMessage finds it by msgId.
            MainApplication.getMainHandler().post { updateMessage(message) }
        }
    }

    override fun onStickerSelected(attachment: String) {
        val conversation = currentConversation ?: return
        val reply = takeReplyMessage()
        MainApplication.getExecutor().execute {
            // The sticker's attachment string is sent as a text message, with the pending reply or
            // forward.
            ZangiEngine.getInstance().getMessagingService().createTextMessage(conversation.conversationJid, attachment, conversation.isGroup, reply)
        }
    }

    /** The picked photos and videos, already prepared for this chat, are sent one by one. */
    override fun onMediaSelected(images: List<ImageVideoTransferModel>) {
        val jid = currentConversation?.conversationJid ?: return
        for (image in images) {
            // Items without a conversation get the open chat's jid. Items that already have one
            // keep it.
            if (image.conversationId.isEmpty()) image.conversationId = jid
            image.createMessageToDBAndSendFile()
        }
    }

    override fun onReplyClosed() {
        sheet?.mReplyMessage = null
        sheet?.deleteReplyView()
    }

    private fun openGallery() {
        val activity = activity ?: return
        val extras = Bundle()
        // The gallery gets the chat's jid under the same c_jid key that onCreate reads.
        extras.putString("com.zalrebex.elloapp.c_jid", currentConversation?.conversationJid)
        navigator.openGalleryActivity(activity, GalleryRequests.GalleryDestinationType.SELECT_IMAGE_AND_VIDEO, 0, extras)
    }

    override fun onGalleryClick() = openGallery()

    /**
     * The attach button opens the camera, the same as onCameraClick.
     */
    override fun onAttachClick() = onCameraClick()

    override fun onAttachClick2() {
        sheet?.showRecordBottomView()
    }

    /** The mic is let go: an unlocked recording stops and is sent; a locked one goes on. */
    override fun onAttachmentsRequested() {
        // isLocked reads the sheet's record state.
        if (isLocked) return
        finishRecording(true)
        sheet?.backToFirstState()
    }

    override fun onCameraClick() {
        val activity = activity ?: return
        startActivity(android.content.Intent(activity, TakePhotoActivity::class.java))
    }

    override fun openNativeFiles() {
        // Any MIME type is accepted. The result comes back to onActivityResult under PICK_FILE.
        val intent = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).setType("*/*")
        startActivityForResult(intent, PICK_FILE)
    }

    /** A file picked from the device is copied and sent to the chat under its own name. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        val conversation = currentConversation
        // Anything other than a successful PICK_FILE result with a uri, while a chat is open, is
        // ignored.
        if (requestCode != PICK_FILE || resultCode != Activity.RESULT_OK || uri == null || conversation == null) return
        // The name stays "file" when the provider gives no display name or no row.
        var name = "file"
        requireContext().contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) name = it.getString(0) ?: name
        }
        // The name is split at the last dot, and a dot at index 0 counts as no extension.
        // "report.v2.pdf" gives "report.v2" and "pdf"; ".env" gives ".env" and "".
        val dot = name.lastIndexOf('.')
        val baseName = if (dot > 0) name.substring(0, dot) else name
        val type = if (dot > 0) name.substring(dot + 1) else ""
        com.zalrebex.zangi.utils.MediaFileUtils.sendFileFromUri(activity, conversation, uri, baseName, type, takeReplyMessage())
    }

    override fun arrowUpClick() {
        // While a search runs, the arrows step through its results.
        searchHolder?.let { it.movePrevious(); return }
        // Otherwise up scrolls to the row before the first visible one, and stops at the top.
        val position = (conversationView?.linearLayoutManager?.findFirstVisibleItemPosition() ?: 0) - 1
        if (position >= 0) conversationView?.recyclerView?.scrollToPosition(position)
    }

    override fun arrowDownClick() {
        searchHolder?.let { it.moveNext(); return }
        // Down goes to the row after the last visible one while such a row exists. With 10 rows
        // and row 9 visible last, position 10 is out of range and nothing moves.
        val position = (conversationView?.linearLayoutManager?.findLastVisibleItemPosition() ?: 0) + 1
        if (position < (messageAdapter?.itemCount ?: 0)) conversationView?.recyclerView?.scrollToPosition(position)
    }

    override fun onDismiss() {
        sheet?.backToFirstState()
    }

    /** The mic slid away to cancel: the recording is dropped. */
    override fun onDismissRequested() {
        finishRecording(false)
        sheet?.backToFirstState()
    }

    override fun onRecordStarted() {
        sheet?.showRecordBottomView()
    }

    override fun onRecordPress() = startRecording(RaiseToEarController.RecordTrigger.CLICK)

    override fun onRecordCanceled() {
        sheet?.backToFirstState()
    }

    override fun onRecordCancelClick() {
        finishRecording(false)
        sheet?.backToFirstState()
    }

    // ChatFilterHelper and ChatEventsListener: voice messages from the mic, or with the phone raised to the ear

    override val isLocked: Boolean get() = isRecordProcess() == RaiseToEarController.RecordLock.LOCK

    /**
     * With no sheet, the state counts as no recording.
     */
    override fun isRecordProcess(): RaiseToEarController.RecordLock = sheet?.getRecordState() ?: RaiseToEarController.RecordLock.NONE

    override fun showNearUi() {
        // A proximity change only redraws the list.
        refreshMessageList()
    }

    override fun pausePlaybackUi() {
        refreshMessageList()
    }

    override fun resetGestureUi() {
        sheet?.backToFirstState()
    }

    /** The sensor's trigger starts the recorder itself; a click on the mic starts it here. */
    override fun startRecording(trigger: RaiseToEarController.RecordTrigger) {
        // The recorder panel shows for every trigger.
        sheet?.showRecordBottomView()
        if (trigger == RaiseToEarController.RecordTrigger.CLICK) getCallScreenState().startRecordingIfAllowed()
    }

    /** Stops a running recording; one of a second or more is sent when [send], any other is deleted. */
    private fun finishRecording(send: Boolean) {
        val recorder = getCallScreenState()
        // Does nothing unless the recorder is currently recording.
        if (recorder.recordState != VoiceMessagePlayer.RecorderState.RECORDING) return
        recorder.stopAndRun(null)
        // Without a file path there is nothing to send or delete.
        val path = recorder.recordingPath ?: return
        // A recording shorter than one second, as measured by msToSeconds, is deleted. So is any
        // recording when send is false.
        if (send && UiHelper.msToSeconds(recorder.getFileDuration(path)) >= 1) stopRecordingAndSend() else recorder.deleteFile(path)
    }

    /** The stopped recording goes to the chat as a voice message, with its duration and waveform. */
    override fun stopRecordingAndSend() {
        val conversation = currentConversation ?: return
        val recorder = getCallScreenState()
        val path = recorder.recordingPath ?: return
        // The waveform has 50 samples. It is stored both as amplitudes and as JSON in msgInfo.
        val waveform = recorder.getWaveform(50)
        VoiceTransferModel().apply {
            voiceParametrs = VoiceTransferModelParametrs().also {
                it.amplitudes = waveform
                it.msgInfo = JsonUtils.toJson(waveform)
                // The msgId is "msgId" followed by the current millis, the same form the edit
                // message uses.
                it.msgId = "msgId" + System.currentTimeMillis()
                // The duration is stored as a string of whole seconds.
                it.duration = UiHelper.msToSeconds(recorder.getFileDuration(path)).toString()
                it.path = path
            }
            conversationId = conversation.conversationJid
        }.createMessageToDBAndSendFile()
    }

    override fun onDeleteVoiceClick() {
        sheet?.hideVoicePlayView()
        sheet?.backToFirstState()
    }

    override fun onViewAttached(view: View?) {
        // The attached view gets focus before the keyboard is requested.
        view?.requestFocus()
        if (view != null) showKeyboard(view)
    }

    override fun onKeyboardShown() {
        // Scrolls to the last row, which is itemCount minus one.
        conversationView?.recyclerView?.scrollToPosition((messageAdapter?.itemCount ?: 1) - 1)
    }

    override fun getGifLayout(): GifLinearLayout? = gifLayout

    /** The sheet calls this as the user types (its sendTyping): the other side is told. */
    override fun onGifLayoutChanged(isAnimate: Boolean) {
        sheet?.requestLayout()
        // The presence flag is true. The last argument is 1 for a group and 0 otherwise.
        currentConversation?.let { presenter.onPresenceChanged(true, it.conversationJid, if (it.isGroup) 1 else 0) }
    }

    /** The GIF results take room above the input: the last message stays in sight. */
    override fun onGifLayoutOpen() {
        onKeyboardShown()
    }

    override fun onGifLongPress(gifItem: GifItem?) {
        val conversation = currentConversation ?: return
        if (gifItem == null) return
        // A GIF that is held down is sent at once, with the pending reply or forward.
        ZangiEngine.getInstance().getMessagingService().sendMessageAsync(gifItem, conversation.conversationJid, conversation.isGroup, true, takeReplyMessage())
    }

    override fun onAudioWaveAttached(audioWaveView: AudioWaveView) {
        audioWaveView.visibility = View.VISIBLE
    }

    override fun onAudioWaveDetached(audioWaveView: AudioWaveView) {
        audioWaveView.visibility = View.GONE
    }

    /** The lock's stop button is tapped: the locked recording stops and is sent. */
    override fun onAnimationReady(lottieAnimationView: LottieAnimationView?) {
        finishRecording(true)
        sheet?.backToFirstState()
    }

    override fun onAttachmentsClosed() {
        sheet?.hideKeyboardAndChatSmileView()
    }

    override fun hideKeyboard(view: View?) {
        // The qualified super call picks BaseZangiFragment's implementation.
        super<BaseZangiFragment>.hideKeyboard(view)
    }

    override fun onBackPressed() {
        // Back from the sheet goes through the activity's own back handling.
        activity?.onBackPressed()
    }

    /** The chooser's video item: the camera records a video for the chat. */
    override fun onBackButtonPressed() {
        val activity = activity ?: return
        // The same camera activity as onCameraClick, with IS_VIDEO set to true.
        startActivity(android.content.Intent(activity, TakePhotoActivity::class.java).putExtra(TakePhotoActivity.IS_VIDEO, true))
    }

    // GalleryBrowserFragment.BrowserDelegate

    override fun setBrowsing(visible: Boolean) {
        sheet?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The picture of the message with this id as it stands in the list, where the zoom starts. */
    override fun getTransition(parentId: Long?, id: Long?): ImageAnimatorView? {
        val adapter = messageAdapter ?: return null
        val screen = conversationView ?: return null
        // parentId wins over id. With neither, there is no transition.
        val position = adapter.findPositionById(parentId ?: id ?: return null)
        // Only a row that is currently laid out has a view, so a message that has scrolled away
        // gives null.
        val view = screen.linearLayoutManager.findViewByPosition(position) ?: return null
        val rect = Rect()
        // A row that is off screen or has zero size gives null, since a bitmap cannot be
        // zero-sized.
        if (!view.getGlobalVisibleRect(rect) || view.width == 0 || view.height == 0) return null
        // The row is drawn into a bitmap of its own size; a 1080 by 400 px row gives a 1080 by 400
        // ARGB_8888 bitmap.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A null id is passed as -1.
        return ImageAnimatorView(bitmap, view, rect, id ?: -1)
    }

    // FilterableContactsAdapter.Delegate

    /** Puts the picked member's name in place of the mention being typed. */
    override fun onFilteredContactSelected(name: String, number: String) {
        val input = sheet?.messageInput ?: return
        val text = input.text?.toString() ?: ""
        // Everything after the last @ is replaced by the name and a space, so "hi @te" with the
        // name "team" gives "hi @team ". Text without any @ gets "@name " appended.
        val at = text.lastIndexOf('@')
        input.setText(if (at >= 0) text.substring(0, at + 1) + name + " " else "$text@$name ")
        // The cursor moves to the end of the new text.
        input.setSelection(input.text?.length ?: 0)
        conversationView?.getContactFilterListView()?.visibility = View.GONE
    }

    // SearchListener

    override fun onMessageSelected(messageId: Long, position: Int, resultsCount: Int) {
        // A hit that is already loaded is scrolled to at once.
        if (messageAdapter?.getMessages()?.any { it.id == messageId } == true) {
            scrollToMessage(messageId)
            return
        }
        // A hit older than the loaded page: the messages up to it are loaded first.
        val jid = currentConversation?.conversationJid ?: return
        MainApplication.getExecutor().execute {
            // Loads the newest 300 messages, then scrolls. A hit older than those 300 is still not
            // in the list, and scrollToMessage does nothing.
            val messages = presenter.loadMessages(jid, 300, 0, null)
            MainApplication.getMainHandler().post {
                updateMessages(messages, true)
                scrollToMessage(messageId)
            }
        }
    }

    override fun onResultsLoaded(results: List<ZangiMessage>?) {
        conversationView?.searchMsgProgressLayout?.visibility = View.GONE
    }

    override fun onNoResults() {
        conversationView?.searchMsgProgressLayout?.visibility = View.GONE
        showCustomToast(context, R.string.no_results)
    }

    override fun onKeyChanged(key: String?) {
        // The search progress shows while the key is non-empty.
        conversationView?.searchMsgProgressLayout?.visibility = if (key.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun onResultCountChanged(resultCount: Int) {
        // The title's status line shows the result count as text.
        titleView?.setStatus(resultCount.toString())
    }

    // ChatScreenListener

    private fun isOpen(jid: String?) = jid != null && jid == currentConversation?.conversationJid

    /**
     * Every callback below runs through this method. It is posted to the main handler, and it is
     * dropped if the fragment is no longer added when it runs.
     */
    private fun onUi(block: () -> Unit) {
        MainApplication.getMainHandler().post { if (isAdded) block() }
    }

    /** A message for this open chat arrived while no notification is shown for it. */
    fun onChatMessageReceived(jid: String?) = onUi { if (isOpen(jid)) loadMessages() }

    override fun onChatMembersUpdated() = onUi { updateContactFromEngine(); onNoMembers() }

    override fun onMessageStatusChanged(state: Boolean, message: ZangiMessage) = onUi { updateMessage(message) }

    override fun onChatOpened(jid: String?) = onUi { if (isOpen(jid)) updateContactFromEngine() }

    override fun onChatClosed(msgId: String) = onUi { refreshMessageList() }

    /**
     * jid falls back to the message's own chat. updateMessage then checks the chat again.
     */
    override fun onMessageReceived(message: ZangiMessage, jid: String?) = onUi {
        if (isOpen(jid ?: message.chat)) {
            updateMessage(message, true)
            presenter.removeConversation(message.chat)
        }
    }

    override fun onSyncComplete() = onUi { loadMessages() }

    /**
     * Only the open conversation is replaced and redrawn.
     */
    override fun setConversationText(conversation: Conversation, action: String) = onUi {
        if (isOpen(conversation.conversationJid)) refreshConversationBridge(conversation)
    }

    override fun onMessageDelivered(message: ZangiMessage) = onUi { updateMessage(message) }

    override fun onMessageFailed(message: ZangiMessage) = onUi { updateMessage(message) }

    override fun onMessageSent(message: ZangiMessage, jid: String?) = onUi { updateMessage(message, true) }

    /**
     * A group change redraws the whole screen, but only for the open group.
     */
    override fun onGroupUpdate(jid: String?, msgId1: String, msgId2: String) = onUi { if (isOpen(jid)) showConversation() }

    override fun onMessageRead(message: ZangiMessage) = onUi { updateMessage(message) }

    /**
     * The title's connection state comes from RegistrationService at the time of the call, not
     * from args.
     */
    override fun onRegistrationEvent(args: RegistrationEventArgs?) = onUi { titleView?.connectionStatusChanged(com.zalrebex.zangi.core.services.impl.RegistrationService.isConnected()) }

    /**
     * A call event reloads the newest page.
     */
    override fun onCallEvent(state: MessagingService.CompressState, callMode: Int, msgId: String, time: Long) = onUi { loadMessages() }

    override fun onMessageDeleted(message: ZangiMessage) = onUi { loadMessages() }

    /**
     * Receives the outcome of an action that either went through or did not.
     */
    interface BooleanCallback {
        fun onResult(result: Boolean)
    }

    /**
     * Receives the manager's result map for a join. invoke passes it to the main thread, where
     * ChannelStatusRunnable reads "error" and "status". checkInitial selects the handling for the
     * first load.
     */
    private class ChannelStatusListener(private val screen: SmsConversationScreen, private val dialog: AlertDialog?, private val text: String, private val checkInitial: Boolean) : (Map<String?, Any?>?) -> Unit {
        override operator fun invoke(map: Map<String?, Any?>?) {
            onChannelStatusReceived(map)
        }

        fun onChannelStatusReceived(map: Map<String?, Any?>?) {
            MainApplication.getMainHandler().post(ChannelStatusRunnable(this, map))
        }

        private class ChannelStatusRunnable(
            private val listener: ChannelStatusListener,
            private val map: Map<String?, Any?>?
        ) : Runnable
        {
            override fun run() {
                // The progress dialog is dismissed unless the channel is flagged sensitive
                // (isSensitiveContent equal to 1). Null counts as not sensitive.
                val isSensitiveContent = listener.screen.getConversation2()?.zangiGroup?.channel?.isSensitiveContent
                if (isSensitiveContent == null || isSensitiveContent != 1) {
                    ProgressDialogUtils.dismissProgressDialog()
                }
                // A null map has no error and a status of null. Null is not 0, so a null map
                // counts as success.
                val error = map?.get("error")
                // Any error other than NONE's ordinal goes to ChannelErrorHandler, and nothing
                // else happens.
                if (error != null && error != ChannelRoomManager.ChannelErrorsEnum.NONE.ordinal) {
                    ChannelErrorHandler.instance.handleChannelError(
                        listener.screen.context,
                        error
                    )
                } else if (map?.get("status") != 0) {
                    val isSensitiveContent = listener.screen.getConversation2()?.zangiGroup?.channel?.isSensitiveContent
                    // On success for a sensitive channel, its content is allowed and the dialog
                    // passed in is dismissed.
                    if (isSensitiveContent != null && isSensitiveContent == 1) {
                        listener.screen.setDialogShown(true)
                        listener.dialog?.dismiss()
                    }
                    // The success toast shows only for a paid channel that was joined with a
                    // non-empty password.
                    if (listener.text.isNotEmpty() && listener.screen.getConversation2()?.zangiGroup?.channel?.channelAccessType == ChannelAccessType.PAID) {
                        listener.screen.handleAction(R.string.channel_subscription_success_message)
                    }
                    // After the first successful check the screen is marked initialized, redrawn,
                    // and its bars are updated. Every other success redraws and also asks for the
                    // first 30 channel messages from offset 0.
                    if (listener.checkInitial && !listener.screen.getIsInitialized()) {
                        listener.screen.setIsInitialized(true)
                        listener.screen.getConversation2()?.let { listener.screen.refreshConversationBridge(it) }
                        listener.screen.onNoMembers()
                    } else {
                        listener.screen.getConversation2()?.let {
                            listener.screen.refreshConversationBridge(
                                it
                            )
                        }
                        val conversation2 = listener.screen.getConversation2()
                        ChannelRoomManager.sendGetPaginationMessages(conversation2?.conversationId, 30, 0L)
                    }
                }
            }
        }

    }

    private class NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    /**
     * Closes the dialog on any button.
     */
    private class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private class NoOpCallback : Refreshable {
        override fun refresh() {

        }
    }

    private class NoOpListener : Refreshable {
        override fun refresh() {

        }
    }

    private object BackgroundTaskRunnable : Runnable {
        override fun run() {
            LinkPreviewManager.reloadAll()
        }
    }

    /**
     * For an animated value v, the list moves right by offset / 2 times v and fades to 1 minus 2v.
     * offset / 2 is integer division: an offset of 400 at v = 0.25 gives translationX 50 and alpha
     * 0.5, and 401 also halves to 200.
     */
    private class TranslationAnimationListener(private val offset: Int, private val screen: SmsConversationScreen) :
        ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            val value = animator.animatedValue as Float
            screen.getConversationScreen2()?.let {
                it.translationX = offset / 2 * value
                it.alpha = 1.0f - value * 2
            }
        }
    }

    /**
     * Scrolls the given list to the message's position, then hides the search progress. The !!
     * throws when the screen has no adapter.
     */
    private class ScrollToSearchResultRunnable(private val conversationScreen: ConversationScreen, private val screen: SmsConversationScreen, private val messageId: Long) : Runnable {
        override fun run() {
            val position: Int = screen.getAdapter()?.findPositionById(messageId)!!
            conversationScreen.recyclerView.scrollToPosition(position)
            screen.getConversationScreen2()?.searchMsgProgressLayout?.visibility = View.GONE
        }
    }
}
