/*
 * Holds process-wide chat state and routes engine events to whatever conversation screen is
 * currently referenced. Screens and activities are kept only as weak references, so every call
 * through them becomes a no-op once the screen is gone. As a NotificationsHandler, it decides for
 * each incoming message whether to stay silent because that chat is on screen, post a
 * notification, or also launch the quick-chat activity, and it preloads the conversation views
 * afterwards. openChat and the bundle and intent entry points build or look up a Conversation and
 * pass it to openConversationScreen, which reuses the visible fragment, pushes a new one, or
 * starts the screen through storage. Background bitmaps are shared through a use-counted cache
 * keyed by path, filled on the main executor and reported to the UI by tasks posted to the main
 * handler.
 */
package com.zalrebex.zangi.screens

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.telephony.TelephonyManager
import android.text.Html
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.callbacks.BitmapLoadCallback
import com.zalrebex.zangi.core.FileWorker.FileTransferModel
import com.zalrebex.zangi.core.FileWorker.FileTransferModelParametrs
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.zangi.core.animation.AnimationConfig
import com.zalrebex.zangi.core.giphy.GifItem
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.NotificationsHandler
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.BitmapUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NumberUtils
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PreferenceUtils
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.items.conversationAdapterItems.ContactItem
import com.zalrebex.zangi.items.conversationAdapterItems.FileItem
import com.zalrebex.zangi.items.conversationAdapterItems.ImageItem
import com.zalrebex.zangi.items.conversationAdapterItems.LocationItem
import com.zalrebex.zangi.items.conversationAdapterItems.StickerItem
import com.zalrebex.zangi.items.conversationAdapterItems.TextItem
import com.zalrebex.zangi.items.conversationAdapterItems.VideoItem
import com.zalrebex.zangi.items.conversationAdapterItems.VoiceItem
import com.zalrebex.zangi.managers.AccountManager
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.managers.PreferenceHelper
import com.zalrebex.zangi.navigation.VoiceMessagePlayer
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.zangi.screens.sms.MessageForwardFragment
import com.zalrebex.zangi.screens.sms.QuickChatActivity
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import com.zalrebex.zangi.screens.sms.TakePhotoActivity
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import java.lang.ref.WeakReference

/**
 * A single shared instance: a flag set by one screen stays set for every other caller until
 * something changes it.
 */
object ZangiConversationManager : NotificationsHandler {
	private const val TAG = "ZangiConversationManager"
	
	var isSearchActive = false
	var contactInfoActivityRef: WeakReference<ContactInfoActivity>? = null
	var mapLocationPickerRef: WeakReference<MapLocationPicker>? = null
	var fileGalleryRef: WeakReference<ZangiFileGalleryActivity>? = null
	var groupMembersRef: WeakReference<GroupMembersActivity>? = null
	var conversationScreenRef: WeakReference<SmsConversationScreen>? = null
	var activityRef: WeakReference<FragmentActivity>? = null
	var chatScreenRef: WeakReference<MessageForwardFragment>? = null
	/**
	 * Guarded by lock and written together with cachedBackground in loadDefaultBackground, so a
	 * reader never sees a path from one load and a bitmap from another.
	 */
	private var defaultBackgroundPath = ""
	private var cachedBackground: Bitmap? = null
	/**
	 * Guards only defaultBackgroundPath and cachedBackground; bitmapCache is synchronized on the
	 * map itself.
	 */
	private val lock = Any()
	// background bitmaps by path, with the number of conversations using each one
	private val bitmapCache = HashMap<String?, Pair<Bitmap?, Int>>()
	
	var isConversationVisible = false
	var isChatPaused = false
	var isKeyboardShown = false
	
	var isGroupMode = false
	var isChatActive = false
	var isReloadNeeded = false
	var selectedContacts: List<ContactNumber>? = null
	var selectedConversation: Conversation? = null
	var isSelectionMode = false
	var isOpeningNewChat = false
	/**
	 * The value -1 means no quick-chat launch has happened yet; it is compared against the current
	 * time to skip launches less than 50 ms apart.
	 */
	private var lastQuickChatLaunchTime: Long = -1
	/**
	 * True until preloadConversationViews first runs; it is cleared there before any view is
	 * built.
	 */
	private var isInitialized = true
	/**
	 * Set by openConversationScreen just before it commits a new SmsConversationScreen, and read
	 * once through consumePendingConversation.
	 */
	var pendingConversation: Conversation? = null
	/**
	 * Overwritten on every openConversationScreen call, so it is null whenever the caller passed
	 * no messageId.
	 */
	var lastMessageId: Long? = null
	/**
	 * Passed as the last argument when forwarding a GIF, sticker or location, then cleared;
	 * getName also falls back to its msgId.
	 */
	var pendingForwardMessage: ZangiMessage? = null
	var conversationViewRef: WeakReference<ConversationScreen>? = null
	var isNotificationEnabled = true
	
	var selectedNumbers: ArrayList<ContactNumber>? = null
	/**
	 * Used both as the fragment tag and as the back-stack entry name when a conversation fragment
	 * is pushed.
	 */
	private var conversationFragmentTag = "conversationViewTag"
	/**
	 * Passed to setConversation5 when the visible fragment is reused, then reset to true, so
	 * setting it to false affects only the next such reuse.
	 */
	var shouldAnimate = true
	var searchText: String? = null

	
	/**
	 * Read from CallingFragmentActivity on every access; nothing is stored here.
	 */
	val isChatScreenButtonsEnabled: Boolean
		get() = CallingFragmentActivity.chatScreenButtonsState

	/**
	 * Missing message info yields -1 for both flags; for example, info with hasSmile 1 and hasLink
	 * 0 gives {"hasSmile":1,"hasLink":0}. The map is passed to createLinkMessage when text is
	 * forwarded.
	 */
	private fun getMessageFlags(message: ZangiMessage): Map<String, Int> {
		return hashMapOf(
			"hasSmile" to (message.getZangiMessageInfo()?.hasSmile ?: -1),
			"hasLink" to (message.getZangiMessageInfo()?.hasLink ?: -1)
		)
	}
	
	
	/**
	 * Decoding runs on the main executor, not on the caller's thread; LoadBackgroundTask stores
	 * the bitmap with a count of 1 and then notifies the screen and the callback.
	 */
	private fun loadBackgroundAsync(jid: String, path: String, callback: BitmapLoadCallback?) {
		MainApplication.mainExecutor.execute(LoadBackgroundTask(path, jid, callback))
	}
	
	fun getConversationScreen(): WeakReference<SmsConversationScreen>? = conversationScreenRef

	/**
	 * A screen that is still referenced but not attached to an activity counts as no open chat. A
	 * missing or collected reference also yields null through the safe calls.
	 */
	fun getCurrentConversation(): Conversation? {
		if (conversationScreenRef != null && conversationScreenRef?.get() != null && !conversationScreenRef?.get()?.isAdded!!) {
			return null
		}
		return conversationScreenRef?.get()?.conversation2
	}
	
	/** True when the open chat is the one with this jid. */
	fun isChatOpenFor(jid: String?): Boolean = jid != null && getCurrentJid() == jid

	/** True while the open chat shows its image browser. */
	fun isImageBrowserOpen(): Boolean = conversationScreenRef?.get()?.getMediaBrowser()?.isAdded == true

	/** True while the device's lock screen is up. */
	fun isScreenLocked(): Boolean =
		(MainApplication.context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?)?.isKeyguardLocked == true

	/**
	 * Most "is this chat open" checks here go through this method, so a detached or collected
	 * screen makes them all report no chat.
	 */
	fun getCurrentJid(): String? {
		return getCurrentConversation()?.conversationJid
	}
	
	fun getDefaultBackgroundPath(): String {
		synchronized(lock) { 
			return defaultBackgroundPath 
		}
	}
	
	/**
	 * The first call with nothing cached decodes the default background on the calling thread.
	 * While the stored bitmap stays null, every call repeats that load.
	 */
	fun getCachedBackground(): Bitmap? {
		if (cachedBackground == null) {
			loadDefaultBackground()
		}
		synchronized(lock) { 
			return cachedBackground 
		}
	}
	
	/**
	 * Acts only on the open conversation, taking the new path from that conversation's
	 * backgroundPath; with no chat open it does nothing.
	 */
	fun changeCurrentBackground(backgroundOldPath: String, backgroundPath: String?) {
		if (getCurrentConversation() != null) {
			changeBackground(getCurrentConversation()!!, backgroundOldPath, null)
		}
	}
	
	/**
	 * Posted to the main handler; ShowMessageTask drops the update if the screen is gone by the
	 * time it runs.
	 */
	fun updateMessage(message: ZangiMessage) {
		MainApplication.mainHandler.post(ShowMessageTask(message))
	}
	
	/**
	 * Keeps a use count per path. Example: with {"a":(bmpA,2)}, moving from "a" to an uncached "b"
	 * leaves "a" at 1 and starts a load that stores "b" with count 1. Moving again from "a"
	 * removes "a" entirely. A null backgroundPath is treated as "" for both the lookup and the
	 * load.
	 */
	fun changeBackground(conversation: Conversation, oldPath: String, callback: BitmapLoadCallback?) {
		val newPath = conversation.backgroundPath ?: ""
		val cache = bitmapCache
		
		// The lock is held across the whole swap. loadBackgroundAsync only enqueues work, so the
		// task's own write to the map waits until this block exits.
		synchronized(cache) {
			cache[oldPath]?.let { old ->
				if (old.second == 1) {
					cache.remove(oldPath)
				} else {
					cache[oldPath] = Pair(old.first, old.second - 1)
				}
			}
			
			// A cache hit skips decoding and refreshes the open screen at once; a miss refreshes
			// the screen later, from LoadBackgroundTask.
			cache[newPath]?.let { existing ->
				cache[newPath] = Pair(existing.first, existing.second + 1)
				updateConversationBackground(newPath, conversation.conversationJid)
			} ?: run {
				loadBackgroundAsync(conversation.conversationJid, conversation.backgroundPath ?: "", callback)
			}
		}
	}
	
	/**
	 * Needs both a stored activity reference and an attached screen with a conversation.
	 */
	fun isConversationScreenOpen(): Boolean {
		return activityRef != null && getCurrentConversation() != null
	}
	
	/**
	 * Runs later on the main handler: the background is refreshed first, then the message list.
	 */
	fun refreshConversation() {
		MainApplication.mainHandler.post(RefreshConversationViewsTask)
	}

	override fun showNotifications(map: HashMap<MsgNotification, List<ZangiMessage>>) {
		ZangiEngine.getInstance().postOfflineMessages(map)
	}

	/**
	 * Returns true only when a chat is open for this jid, the screen is on, the app is in the
	 * foreground and that chat's screen is the top of its back stack. In addition, either no video
	 * call screen instance exists, no calling activity exists, or a video call is active.
	 * addNotification uses this to skip notifying about a chat the user is already looking at.
	 */
	override fun isMuted(jid: String?): Boolean {
		return getCurrentJid() != null && jid != null
				&& SystemServiceManager.isDeviceScreenOn()
				&& !RegistrationService.isInBackground()
				&& (VideoCallScreen.weakInstance == null || CallingFragmentActivity.getInstance() == null
				|| VideoCallScreen.isVideoCallActive)
				&& getCurrentJid() == jid
				&& conversationScreenRef?.get()?.isBackStackTop == true
	}

	fun setCopyButtonVisible(visible: Boolean){
		conversationScreenRef?.get()?.setCopyButtonVisible(visible)
	}

	fun setInfoButtonVisible(visible: Boolean){
		conversationScreenRef?.get()?.setInfoButtonVisible(visible)
	}

	/**
	 * Flow: a visible chat ends early, and a muted conversation gets nothing. Otherwise a
	 * notification is posted, then a chain of checks may launch QuickChatActivity. Every path
	 * after posting ends in preloadConversationViews.
	 */
	override fun addNotification(msgNotification: MsgNotification, message: ZangiMessage?) {
		// When the chat is on screen, no notification is posted; the storage call runs for that
		// jid and the method returns before preloading.
		if (isMuted(msgNotification.jid)) {
			ZangiEngine.getInstance().storageService.deleteGroupMembers(msgNotification.jid)
			return
		}

		val conversation = ZangiEngine.getInstance().storageService.getConversation(msgNotification.jid)
		msgNotification.realMessage = message
		// A conversation missing from storage, or one whose isMuted is null, counts as not muted.
		if (conversation == null || conversation.isMuted != true) {

			if (msgNotification.message == MainApplication.context.getString(R.string.send_audio_message)) {
				ZangiEngine.getInstance().postMessageNotification(R.drawable.join_icon_notification, msgNotification)
			} else {
				ZangiEngine.getInstance().postMessageNotification(R.drawable.join_icon_notification, msgNotification)
			}

			// Per-jid switch stored under "NOTIFICATION" plus the jid; when unset, it defaults to
			// true.
			val prefs = WeakReference(PreferenceHelper()).get()
			val enableNotification =
					prefs?.getBooleanOrNull("NOTIFICATION" + msgNotification.jid) ?: true
			// Quick chat is off unless the setting has been stored as true.
			val showSettings = PreferenceUtils.getBoolean(AppConstants.quickChatEnableKey, false)
			if (!showSettings || !enableNotification) {
				preloadConversationViews()
				return
			}
			// No quick chat while the phone is ringing or in a call; the views are still
			// preloaded.
			val tm = MainApplication.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
			if (tm != null && tm.callState == TelephonyManager.CALL_STATE_RINGING
					|| tm != null && tm.callState == TelephonyManager.CALL_STATE_OFFHOOK) {
				preloadConversationViews()
				return
			}
			// Only the top running task is inspected; if none is returned, the launch is skipped.
			val am = MainApplication.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
			val taskInfo = am?.getRunningTasks(1)
			if (taskInfo == null || taskInfo.isEmpty()) {
				preloadConversationViews()
				return
			}
			val baseActivity = taskInfo[0].baseActivity
			val km = MainApplication.context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
			var currentJidFromQuickChat = ZangiEngine.getInstance().configService.getString(AppConstants.currentJidFromQuickChatKey, "")
			Logger.info("QUICK_CHAT_ACTIVITY", currentJidFromQuickChat)
			val isQuickChatOpen = QuickChatActivity.isQuickChatOpened
			if (!isQuickChatOpen && currentJidFromQuickChat.length > 1) {
				ZangiEngine.getInstance().configService.putString(AppConstants.currentJidFromQuickChatKey, "", true)
				currentJidFromQuickChat = ""
			}
			if (message != null) {
				// An open quick chat showing a different conversation is left alone rather than
				// replaced.
				if (isQuickChatOpen && currentJidFromQuickChat.length > 1 && currentJidFromQuickChat != message.chat) {
					preloadConversationViews()
					return
				}

				var isKeyguardRestrictedInputMode = false
				if (km != null) {
					isKeyguardRestrictedInputMode = km.inKeyguardRestrictedInputMode()
				}
				// True when the app's own package is the base of the top task, quick chat is
				// closed and the keyguard is not restricting input; in that case no quick chat is
				// launched.
				var isQuickchatActivityShowing = false
				if (baseActivity != null) {
					val packageName = MainApplication.context.packageName == baseActivity.packageName
					isQuickchatActivityShowing = !isQuickChatOpen && packageName && !isKeyguardRestrictedInputMode
				}
				// Set to true when a calling activity instance exists and its isBusyScreen is
				// false; a true value prevents the launch below.
				var notInCallState = false
				if (CallingFragmentActivity.getInstance() != null
						&& CallingFragmentActivity.getInstance()?.isBusyScreen == false
				) {
					notInCallState = true
				}
				// Launches at most once per 50 ms: a second message arriving 30 ms after a launch
				// is not shown in quick chat.
				if (!notInCallState && System.currentTimeMillis() - lastQuickChatLaunchTime > 50 && !isQuickchatActivityShowing) {
					val intent = Intent(MainApplication.context, QuickChatActivity::class.java)
					// When quick chat is already open, the task is not cleared, so SINGLE_TOP lets
					// an instance already on top receive the new intent.
					if (!isQuickChatOpen) {
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
					intent.putExtra("com.zalrebex.elloapp.QUICK_SMS_VALUE", message.msgId)
					try {
						// The request code is the message id narrowed to Int, with flags 0. If the
						// PendingIntent has been cancelled, the same intent is started directly
						// instead.
						val pi = PendingIntent.getActivity(
							MainApplication.context,
							message.id.toInt(),
							intent,
							0
						)
						pi.send()
					} catch (e: PendingIntent.CanceledException) {
						MainApplication.context.startActivity(intent)
					}
					// Recorded only after a launch attempt, so skipped launches do not reset the
					// 50 ms window.
					lastQuickChatLaunchTime = System.currentTimeMillis()
				}
			}
			preloadConversationViews()
		}
	}
	
	/**
	 * The containment check runs under the map lock but the load is started outside it. An already
	 * cached path keeps its count unchanged.
	 */
	fun loadBackgroundIfMissing(conversation: Conversation, callback: BitmapLoadCallback?) {
		val path = conversation.backgroundPath
		if (!synchronized(bitmapCache) { bitmapCache.containsKey(path) }) {
			loadBackgroundAsync(conversation.conversationJid, path ?: "", callback)
		}
	}
	
	override fun removeMessageNotification(msg: ZangiMessage) {
		ZangiEngine.getInstance().onMessageEdited(msg)
	}

	/**
	 * Called without an activity, so openConversationScreen takes its storage-started branch.
	 */
	override fun onConversationChanged(conversation: Conversation?) {
		openConversationScreen(conversation)
	}

	/**
	 * The path comes from storage under "DEFAULT_BACKGROUND_PATH", falling back to the config
	 * value and then to a fixed file name. Decoding happens outside the lock; both fields are then
	 * swapped in one locked step.
	 */
	fun loadDefaultBackground() {
		val path = ZangiEngine.getInstance().storageService.getGroupName("DEFAULT_BACKGROUND_PATH",
			ZangiEngine.getInstance().configService.getString("DEFAULT_BACKGROUND_PATH", "a007.jpg"))
		val bitmap = BitmapUtils.decodeBitmap(path, false)
		synchronized(lock) {
			defaultBackgroundPath = path
			cachedBackground = bitmap
		}
	}

	/**
	 * Active means any attached conversation screen, whatever its jid.
	 */
	override fun isActive(): Boolean {
		return getCurrentJid() != null
	}
	
	/**
	 * Runs only for auto-login accounts; an exception from execute, such as a rejected task, is
	 * logged and not thrown.
	 */
	fun preloadBackgrounds() {
		if (AccountManager.isAutoLogin()) {
			try {
				MainApplication.mainExecutor.execute(LoadDefaultBackgroundTask)
			} catch (e: Exception) {
				Logger.error(TAG, e.message)
			}
		}
	}
	
	override fun clearNotifications() {
		ZangiEngine.getInstance().postGenericNotification(MainApplication.context
				.getString(R.string.you_have_been_removed_from_your_joined_network))
	}
	
	/**
	 * Drops the cached image stored under this msgId. A null id, or no image cache, leaves
	 * everything unchanged.
	 */
	override fun cancelNotification(msgId: String?) {
		if (msgId == null) {
			return
		}
		Logger.debug(TAG, "CACHE_onReceive msgId = $msgId")
		ImageLoader.getImageCache()?.apply {
			removeBitmap(msgId)
			Logger.debug(TAG, "CACHE_onReceive removeFromCache msgId = $msgId")
		}
	}
	
	fun refreshForwardList() {
		chatScreenRef?.get()?.notifyListChanged()
	}
	
	/**
	 * Emoji codes are parsed into builder, whose plain text becomes lastMessage. The same text is
	 * then turned into a Spanned through SmileGetterItem, and applySpans runs over it. A non-empty
	 * result gets emoji images sized to 18 dp against a 15 sp text view's font metrics. An empty
	 * result falls back to the plain lastMessage.
	 */
	override fun updateLastMessage(message: String, conversation: Conversation?) {
		val builder = StringBuilder()
		SmileGetterItem.parseEmojisResult(message, builder)
		conversation?.lastMessage = builder.toString()
		val smsg = Html.fromHtml(builder.toString(),
				SmileGetterItem(MainApplication.context.resources, false), null)
		UiHelper.applySpans(builder, smsg)
		if (smsg.isNotEmpty()) {
			// a one-line text view, used only for its font metrics when sizing the emoji
			val infoTextView = TextView(MainApplication.context)
			infoTextView.layoutParams = LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f)
			infoTextView.maxLines = 1
			infoTextView.text = ""
			infoTextView.ellipsize = TextUtils.TruncateAt.END
			infoTextView.setPadding(0, 0, 0, 0)
			infoTextView.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.app_gray_3))
			infoTextView.textSize = 15.0f
			infoTextView.highlightColor = ContextCompat.getColor(MainApplication.context, R.color.app_main_color)
			// Measured with unspecified size before the end padding is added; afterwards only the
			// paint's font metrics are read.
			infoTextView.measure(0, 0)
			infoTextView.setPadding(0, 0, dipToPxInt(18), 0)
			// With a null conversation, the view is still built but nothing is stored.
			if (conversation != null) {
				conversation.lastMessageSpanable = Emoji.replaceEmoji(smsg, infoTextView.paint.fontMetricsInt,
						UiUtils.dpToPx(18), false)
			}
		} else if (conversation != null) {
			conversation.lastMessageSpanable = conversation.lastMessage
		}
	}
	
	override fun onMessageDeleted(msg: ZangiMessage) {
		ZangiEngine.getInstance().onMessageDeleted(msg)
	}

	/**
	 * Ignored when no conversation screen is referenced.
	 */
	fun setDialedNumber(number: String) {
		if (conversationScreenRef != null && conversationScreenRef?.get() != null) {
			conversationScreenRef?.get()?.callNumber(number)
		}
	}
	
	/**
	 * Prefers the msgId of the reply message in the open chat's bottom sheet, then the pending
	 * forward message; null when neither exists.
	 */
	override fun getName(): String? {
		return conversationScreenRef?.get()?.bottomSheet?.mReplyMessage?.msgId
				?: pendingForwardMessage?.msgId
	}
	
	/**
	 * A null number is ignored; otherwise the open screen, if any, gets onContactSelected with
	 * that number.
	 */
	fun onProfileChanged(number: String?) {
		if (number == null) {
			return
		}
		Logger.info(TAG, "PROFILE -> profileChanged + $number")
		if (conversationScreenRef != null && conversationScreenRef?.get() != null) {
			conversationScreenRef?.get()?.onContactSelected(number)
		}
	}

	/**
	 * Each screen is closed only if its instance exists. The contact info fragment goes back
	 * through goBackIfNotSaved instead of finishing, and group info closes its host activity.
	 */
	fun closeAllScreens() {
		ScreenDialerActivity.sInstance?.get()?.finish()
		ContactInfoFragmentView.getInstance().get()?.goBackIfNotSaved()
		ApplicationGalleryBrowser.sInstance?.finish()
		ContactInfoActivity.getInstance()?.get()?.finish()
		SharedMediaActivity.sInstance?.finish()
		TakePhotoActivity.getInstance()?.finish()
		EmptyActivity.getInstance()?.get()?.finish()
		ZangiFileGalleryActivity.finishInstance()
		GroupInfoFragmentView.getInstance()?.get()?.activity?.finish()
	}
	
	/**
	 * Posted to the main handler; ConnectionStatusTask hands the state to the screen's
	 * handleRecordState.
	 */
	fun postStatusUpdate(type: VoiceMessagePlayer.RecorderState) {
		MainApplication.mainHandler.post(ConnectionStatusTask(type))
	}

	fun attachSearchView(searchView: View){
		conversationScreenRef?.get()?.attachSearchView(searchView)
	}
	
	/**
	 * Unlike closeAllScreens, this also closes the group members screen and scrolls home to the
	 * chat list. Contact info is finished outright unless it has a fragment and withoutAnimator is
	 * set. In that case it gets an empty exit transition, the flag is stored on it, and its header
	 * animation starts instead.
	 */
	fun closeScreensAndShowHome(withoutAnimator: Boolean) {
		ScreenDialerActivity.sInstance?.get()?.finish()
		ApplicationGalleryBrowser.sInstance?.finish()
		SharedMediaActivity.sInstance?.finish()
		TakePhotoActivity.getInstance()?.finish()
		EmptyActivity.getInstance()?.get()?.finish()
		ZangiFileGalleryActivity.finishInstance()
		GroupInfoFragmentView.getInstance()?.get()?.activity?.finish()
		GroupMembersActivity.sInstance?.get()?.finish()
		HomeActivity.getInstance()?.scrollToChatScreen()
		if (ContactInfoActivity.getInstance()?.get()?.fragment != null && withoutAnimator) {
			ContactInfoActivity.getInstance()?.get()?.overridePendingTransition(0, R.anim.empty_anim)
			ContactInfoActivity.getInstance()?.get()?.withoutAnimator = withoutAnimator
			ContactInfoActivity.getInstance()?.get()?.fragment?.startHeaderAnimation()
		} else {
			ContactInfoActivity.getInstance()?.get()?.finish()
		}
	}
	
	/**
	 * Shown on the screen through setSearchCount; nothing happens without a screen.
	 */
	fun setSelectionCount(count: Int) {
		conversationScreenRef?.get()?.setSearchCount(count)
	}
	
	fun updateMapLocation(latitude: Double, longitude: Double) {
		conversationScreenRef?.get()?.sendLocation(latitude, longitude)
	}
	
	/**
	 * Works on a snapshot of the list, forwarding each message in order on the calling thread. The
	 * callback fires once the loop has handed every message to its sender, and also when the list
	 * is empty.
	 */
	fun forwardMessages(jid: String, zangiMessages: List<ZangiMessage>, isGroup: Boolean, callback: CompletionCallback?, skipForwardId: Boolean) {
		Logger.info(TAG, "FORWARD -> forwardMessage START")
		val list = ArrayList<ZangiMessage>()
		list.addAll(zangiMessages)
		Logger.info(TAG, "FORWARD -> forwardMessage is Async Task")

		for (message in list) {
			forwardSingleMessage(jid, message, isGroup, skipForwardId)
		}
		
		list.clear()
		callback?.onComplete()
	}
	
	/**
	 * A null message or jid is logged and skipped without stopping the batch. Message types not
	 * handled below are ignored.
	 */
	private fun forwardSingleMessage(jid: String?, message: ZangiMessage?, isGroup: Boolean, skipForwardId: Boolean) {
		if (message == null) {
			Logger.error(TAG, "FORWARD -> forwardMessage/ zangiMessage is a null")
			return
		}
		if (jid == null) {
			Logger.error(TAG, "FORWARD -> forwardMessage/ jid is a null")
			return
		}
		Logger.info(TAG, "FORWARD -> forwardMessage/ jid is a $jid")

		when (message.messageType) {
            MessageType.video -> {
				// A null text becomes an empty caption.
				val videoModel = VideoTransferModel().apply {
					conversationId = jid
					caption = message.msg ?: ""
					videoUrl = message.filePath
					// Only video uses skipForwardId. When skipForwardId is false, the copy records the
					// original msgId as forwardId.
					if (!skipForwardId) forwardId = message.msgId
				}
				videoModel.createMessageToDBAndSendFile()
			}
            MessageType.image -> {
				Logger.error(TAG, "FORWARD -> MESSAGE_TYPE_VIDEO, MESSAGE_TYPE_IMAGE")
				// A GIF is rebuilt from its extra with zero size and the default animation, then
				// sent with pendingForwardMessage. That field is then cleared, so within one batch
				// only the first GIF, sticker or location carries it.
				if (message.isGif) {
					val extra = message.extra
					val gifItem = GifItem(extra, Giphy.gifPath(extra), Giphy.gifThumbPath(extra), 0.0f, 0.0f,
							AnimationConfig.getDefault())
					ZangiEngine.getInstance().messageService.sendMessageAsync(gifItem, jid, isGroup, false, pendingForwardMessage)
					pendingForwardMessage = null
				} else {
					// Images are re-sent from their file path and never record a forwardId.
					val transferModel = ImageTransferModel().apply {
						conversationId = jid
						caption = message.msg ?: ""
						imageUrl = message.filePath
					}
					transferModel.createMessageToDBAndSendFile()
				}
			}
            MessageType.file -> {
				Logger.error(TAG, "FORWARD -> MESSAGE_TYPE_FILE")
				// Parameters are parsed from msgInfo (an empty string when null). Incoming files
				// are read from the files directory: fileName "report" with fileType "pdf" becomes
				// that directory path plus "report.pdf". Outgoing files use their own filePath. An
				// incoming message must carry zangiFileInfo.
				val fileTransferModelParametrs = FileTransferModelParametrs.getFileTransferModelParametrs(message.msgInfo ?: "").apply {
					fileUrl = if (message.isIncoming)
						StoragePaths.getFilesDirPath() + message.zangiFileInfo!!.fileName + "." + message.zangiFileInfo!!.fileType
					else message.filePath
				}
				val transferModel = FileTransferModel().apply {
					fileParametrs = fileTransferModelParametrs
					conversationId = jid
				}
				transferModel.createMessageToDBAndSendFile()
			}
            MessageType.voice -> {
				// Each voice copy gets a fresh msgId of "msgId" plus the current time in ms. The
				// duration is taken from msg, and filePath must be non-null.
				val voiceModel = VoiceTransferModelParametrs().apply {
					msgInfo = message.msgInfo ?: ""
					amplitudes = message.byteData
					msgId = "msgId" + System.currentTimeMillis()
					duration = message.msg ?: ""
					path = message.filePath!!
				}
				val transferModel = VoiceTransferModel().apply {
					voiceParametrs = voiceModel
					conversationId = jid
				}
				transferModel.createMessageToDBAndSendFile()
			}
            MessageType.text -> {
				Logger.error(TAG, "FORWARD -> MESSAGE_TYPE_TEXT")
				// Text is re-created as a link message with the flags from getMessageFlags, so
				// smile and link markers carry over.
				BaseScreen.getCoreManager().createLinkMessage(jid, message.msg, message.email, isGroup, getMessageFlags(message), null, false)
			}
            MessageType.contact -> {
                Logger.error(TAG, "FORWARD -> contact")
				BaseScreen.getCoreManager().createContactMessage(jid, message, null, null, isGroup, null)
            }
            MessageType.sticker -> {
                Logger.error(TAG, "FORWARD -> MESSAGE_TYPE_STICKER")
				// A sticker is re-sent as a text message built from its msgInfo.
				BaseScreen.getCoreManager().createTextMessage(jid, message.msgInfo, isGroup, pendingForwardMessage)
				pendingForwardMessage = null
			}
            MessageType.location -> {
				Logger.error(TAG, "FORWARD -> MESSAGE_TYPE_LOCATION")
				// A location is re-sent from its msgInfo with an empty extra string.
				BaseScreen.getCoreManager().createMessage(jid, message.msgInfo, isGroup, "", pendingForwardMessage)
				pendingForwardMessage = null
			}
            else -> {
				//No action needed
			}
        }
    }

	fun forwardMessagesWithoutCallback(jid: String, zangiMessages: List<ZangiMessage>, isGroup: Boolean, skipForwardId: Boolean) {
		forwardMessages(jid, zangiMessages, isGroup,skipForwardId=skipForwardId, callback = null)
	}

	
	/**
	 * Reads the bitmap without changing its use count; returns null for an uncached path.
	 */
	fun getCachedBitmap(backgroundPath: String): Bitmap? {
		synchronized(bitmapCache) {
			return bitmapCache[backgroundPath]?.first
		}
	}
	
	/**
	 * One-shot: a second call returns null until openConversationScreen sets the field again.
	 */
	fun consumePendingConversation(): Conversation? {
		val conversation = pendingConversation
		pendingConversation = null
		return conversation
	}
	
	/**
	 * Decides between three outcomes. With an activity and no pending reload, either the visible
	 * fragment is reused or a new SmsConversationScreen is pushed. Otherwise the screen is started
	 * through storage. Reopening the chat already shown in the same activity returns early unless
	 * isReloadNeeded is set.
	 */
	fun openConversationScreen(targetConversation: Conversation?, activity: FragmentActivity? = null, containerId: Int? = null,
	                           messageId: Long? = null, isOutgoing: Boolean = false, withoutAnimator: Boolean = false) {
		var isNotInLayout = false

		if (activity != null && activity is CallingFragmentActivity && containerId != null) {
			val fragment = activity.getSupportFragmentManager().findFragmentById(containerId)
			// Checked only for a CallingFragmentActivity given a container id: true when the
			// container holds no fragment or its fragment is not inflated from layout.
			isNotInLayout = fragment == null || !fragment.isInLayout
		}

		val currentConversation = getCurrentConversation()

		if (currentConversation != null) {
			// Same jid, fragment in layout and same host activity: without a reload pending,
			// nothing is opened. With one pending, the current screen goes back first and the open
			// continues.
			if (targetConversation?.conversationJid == getCurrentConversation()!!.conversationJid && !isNotInLayout && activity != null) {
				if (conversationScreenRef?.get()?.activity == activity) {
					if (!isReloadNeeded) {
						isOpeningNewChat = false
						return
					}
					conversationScreenRef?.get()?.goBackIfNotSaved()
				}
			}
		}
		// Without a container id, the fragment replaces the content of the drawer layout.
		val container = containerId ?: R.id.drawer_layout

		// Stored conversations are marked complete; new ones keep their current flag.
		if (targetConversation != null && !targetConversation.isNew) {
			targetConversation.isComplete = true
		}

		lastMessageId = messageId
		// Sensitive content is hidden again on every open.
		ChannelRoomManager.setShowSensitiveContent(false)

		if (activity != null && !isReloadNeeded) {
			// The fragment is reused only when it lives in this same activity and in its layout;
			// otherwise a new one is pushed.
			if (activity == conversationScreenRef?.get()?.activity && !isNotInLayout) {
				conversationScreenRef?.get()?.setConversation5(targetConversation, shouldAnimate)
				shouldAnimate = true
			} else {
				val bundle = Bundle().apply {
					putBoolean("com.zalrebex.elloapp.is_outgoing_sms", isOutgoing)
					putBoolean("com.zalrebex.elloapp.conv_without_animator", withoutAnimator)
				}
				WeakReference(activity)
				// Set before the transaction so the new screen can take it through
				// consumePendingConversation.
				pendingConversation = targetConversation
				val conversationScreen = SmsConversationScreen()
				conversationScreen.setArguments(bundle)
				val ft = activity.getSupportFragmentManager().beginTransaction()
				// Only HomeActivity gets the close animation when the entry is popped.
				if (activity is HomeActivity) {
					ft.setCustomAnimations(0, 0, 0, R.anim.close_conversation_anim)
				}
				ft.replace(container, conversationScreen, conversationFragmentTag)
				ft.addToBackStack(conversationFragmentTag)
				// Commits even after the activity has saved its state; such a transaction is not
				// kept across state restore.
				ft.commitAllowingStateLoss()
			}
		} else {
			// Reached with no activity or with a reload pending. isReloadNeeded is cleared only
			// here, and the conversation is published through selectedConversation as well as the
			// jid extra.
			isReloadNeeded = false
			selectedConversation = targetConversation
			val bundle = Bundle().apply {
				putBoolean("com.zalrebex.elloapp.is_outgoing_sms", isOutgoing)
				putString("com.zalrebex.elloapp.c_jid", targetConversation?.conversationJid)
			}
			ZangiEngine.getInstance().storage.openActivityWithBundle(SmsConversationScreen::class.java, bundle)
		}
	}
	
	/**
	 * The notification's jid overrides the "c_jid" extra. With a live screen, a stored
	 * conversation is opened directly; an unknown group from a notification gets a new group
	 * conversation; anything else goes through openChat. Without a screen, a conversation is
	 * looked up or built. The current dialog is dismissed on every path, including when no jid is
	 * found.
	 */
	fun openConversationFromBundle(bundle: Bundle?, activity: FragmentActivity?, containerId: Int?) {
		if (bundle == null) {
			return
		}
		var jid: String?
		val action = bundle.getParcelable<Parcelable>(AppConstants.unreadMsgAction) as? MsgNotification
		jid = bundle.getString("com.zalrebex.elloapp.c_jid", null)
		val displayName = bundle.getString(AppConstants.callingActionDisplayNameKey, null)
		if (action != null) {
			jid = action.jid
		}
		if (jid != null) {
			val conversation = ZangiEngine.getInstance().storageService.getConversation(jid)
			if (conversationScreenRef != null && conversationScreenRef?.get() != null) {
				if (conversation != null) {
					conversation.isComplete = true
					openConversationScreen(conversation, activity, containerId)
					AlertDialogHelper.dismissCurrentDialog()
					return
				} else {
					if (action != null && action.isGroup) {
						val conv = Conversation().apply {
							isComplete = true
							isGroup = action.isGroup
							conversationJid = action.jid
						}
						// Opened without an activity, so it goes through the storage-started
						// branch.
						openConversationScreen(conv)
						AlertDialogHelper.dismissCurrentDialog()
						return
					}
				}
				openChat(jid, action?.displayEmail, activity, false, null, displayName, null, false)
				AlertDialogHelper.dismissCurrentDialog()
				return
			}
			var targetConversation = ZangiEngine.getInstance().storageService.getConversation(jid)
			// A jid such as "+123" that is not found is retried as "123".
			if (targetConversation == null && jid.startsWith("+")) {
				targetConversation = ZangiEngine.getInstance().storageService.getConversation(jid.replace("+", ""))
			}
			// The plus-prefixed form is used only when a contact is found; if it is null, the raw
			// jid is used instead.
			val phone = NumberUtils.phoneWithPlus(jid)
			if (targetConversation == null) {
				targetConversation = Conversation()
				val number = ZangiEngine.getInstance().storageService.getContactNumber(jid, null)
				val contact = number?.firstContact
				if (contact != null) {
					targetConversation.createSingleChatWithContact(contact, phone ?: jid)
				} else {
					targetConversation.isComplete = true
					targetConversation.conversationJid = jid
				}
			}
			// Conversations flagged as from the server are shown as system messages.
			if (targetConversation.isFromServer) {
				targetConversation.systemMessage = true
			}
			openConversationScreen(targetConversation, activity, containerId)
		}
		AlertDialogHelper.dismissCurrentDialog()
	}
	
	/**
	 * A null path is ignored. The open conversation is updated only when its jid matches, but the
	 * refresh is posted in every case.
	 */
	fun updateConversationBackground(path: String?, jid: String?) {
		if (path == null) {
			return
		}
		if (jid != null && getCurrentConversation()?.conversationJid == jid) {
			getCurrentConversation()?.backgroundPath = path
		}
		MainApplication.mainHandler.post(RefreshConversationTask)
	}

	/**
	 * Needs an intent with extras; everything else is delegated to openConversationFromBundle.
	 */
	fun openConversationFromIntent(intent: Intent?, activity: FragmentActivity?, containerId: Int?) {
		if (intent == null || intent.extras == null) {
			return
		}
		openConversationFromBundle(intent.extras, activity, containerId)
	}
	
	/**
	 * Messages already marked failed are skipped; every other unsent message is set to
	 * transferFailed and saved through markMessageSent.
	 */
	fun markPendingMessagesFailed() {
		val messageMap = ZangiEngine.getInstance().storageService.unsentMessages

		for (message in messageMap) {
			if (message.isMessageTransferStatusFaild) continue
			message.transferStatus = MessageTransferStatus.transferFailed
			ZangiEngine.getInstance().storageService.markMessageSent(message)
		}
	}
	
	/**
	 * For lookup, every "+" is removed from jid. A group (isGroup) with no stored conversation
	 * opens with a new group conversation for jid. A one-to-one chat without a contact uses the
	 * number parsed with the identity zip code, or jid itself if parsing fails. A null jid opens
	 * with a null conversation.
	 */
	fun openChat(jid: String?, displayEmail: String?, activity: FragmentActivity? = null, isGroup: Boolean = false, displayNumber: String? = null, displayName: String? = null, containerId: Int? = null, withoutAnimator: Boolean = false) {
		var conversation: Conversation? = null
		
		if (jid != null) {
			conversation = ZangiEngine.getInstance().storageService?.getConversation(jid.replace("+", ""))
			if (conversation != null) {
				conversation.isComplete = true
			} else if (isGroup) {
				val groupConversation = Conversation().apply {
					isComplete = true
					this.isGroup = isGroup
					this.displayEmail = displayEmail
					conversationJid = jid
				}
				conversation = groupConversation
			} else {
				conversation = Conversation()
				val contact = ZangiEngine.getInstance().storageService.getContactNumber(jid, null)?.firstContact

				if (contact == null) {
					val parsedPhone = NumberUtils.parsePhoneNumberWithoutPlus(jid, NumberUtils.getIdentityZipCode(), false)
					conversation.createSingleChat(parsedPhone ?: jid)
				} else {
					conversation.createSingleChatWithContact(contact, jid)
				}

				conversation.displayEmail = displayEmail
				conversation.isComplete = true
			}
		}
		// Only withoutAnimator is passed on by name; messageId and isOutgoing keep their defaults.
		openConversationScreen(conversation, activity, containerId, withoutAnimator = withoutAnimator)
	}
	
	fun onActivityRefChanged(reference: WeakReference<FragmentActivity>?) {}

	// creates the conversation views once so that later opening is faster
	fun preloadConversationViews() {
		// The flag is cleared before anything is built, so the body runs at most once per process,
		// even if a constructor below throws. The objects are created and then discarded.
		if (isInitialized) {
			isInitialized = false
			SmsConversationScreen()
			val appContext = MainApplication.context
			ConversationAdapter(appContext, null, null, true)
			ConversationTitleView(appContext, true)
			ConversationScreen(appContext, false, true)
			TextItem(appContext, true)
			StickerItem(appContext, true)
			ImageItem(appContext, true)
			VideoItem(appContext, true)
			VoiceItem(appContext, true)
			LocationItem(appContext, true)
			ContactItem(appContext, true)
			FileItem(appContext, true)
			// The bottom sheet is built on the main handler, while the objects above are built on
			// the calling thread.
			MainApplication.mainHandler.post(ShowBottomSheetTask)
			// Each property is read and the value discarded.
			DrawableCache.getInstance().apply {
				emotionsButtonDrawable
				plusActionDrawable
				shareFromChatBitmap
				bottomSheetBackgroundDrawable
				messageDateBackground
				editTextInputBackground
				itemTimeLayoutBackground
			}
		}
	}

	
	/**
	 * Drops the update if the screen is gone when the task runs.
	 */
	private class ShowMessageTask(private val message: ZangiMessage) : Runnable {
		override fun run() {
			conversationScreenRef?.get()?.updateMessage(message)
		}
	}
	
	/**
	 * Replaces any entry for the path with count 1. The screen update is posted, but the callback
	 * runs on the executor thread that decoded the bitmap.
	 */
	private class LoadBackgroundTask(
		private val path: String,
		private val jid: String,
		private val callback: BitmapLoadCallback?
	) : Runnable {
		override fun run() {
			val bitmap = BitmapUtils.decodeBitmap(path, false)
			synchronized(bitmapCache) {
				bitmapCache[path] = Pair(bitmap, 1)
			}
			updateConversationBackground(path, jid)
			callback?.onBitmapLoaded(bitmap)
		}
	}
	
	/**
	 * Posted by updateConversationBackground; reloads the open screen's contact data.
	 */
	private object RefreshConversationTask : Runnable {
		override fun run() {
			conversationScreenRef?.get()?.updateContactFromEngine()
		}
	}
	
	/**
	 * Posted by refreshConversation.
	 */
	private object RefreshConversationViewsTask : Runnable {
		override fun run() {
			conversationScreenRef?.get()?.refreshBackground()
			conversationScreenRef?.get()?.refreshMessages()
		}
	}
	
	/**
	 * Lets preloadBackgrounds run loadDefaultBackground on the executor.
	 */
	private object LoadDefaultBackgroundTask : Runnable {
		override fun run() {
			loadDefaultBackground()
		}
	}
	
	private class ConnectionStatusTask(private val type: VoiceMessagePlayer.RecorderState) : Runnable {
		override fun run() {
			conversationScreenRef?.get()?.handleRecordState(type)
		}
	}

	/**
	 * Builds one bottom sheet on the main thread as part of preloading; the instance is not kept.
	 */
	private object ShowBottomSheetTask : Runnable {
		override fun run() {
			BottomSheet(MainApplication.context, false, false, 0, null)
		}
	}
	
	/**
	 * Invoked by forwardMessages after its loop finishes.
	 */
	interface CompletionCallback {
		fun onComplete()
	}
	
	/**
	 * The host activity handles back first; the fragment is then removed with a slide animation.
	 * The three references are cleared only when a transaction was created, after which
	 * getCurrentConversation returns null.
	 */
	fun closeConversation() {
		if (conversationScreenRef?.get()?.activity?.supportFragmentManager != null) {
			val supportFragmentManager = conversationScreenRef?.get()?.activity?.supportFragmentManager
			conversationScreenRef?.get()?.activity?.onBackPressed()
			val ft = supportFragmentManager?.beginTransaction()
			if (ft != null) {
				ft.setCustomAnimations(R.anim.slide_left_open, 0)
				conversationScreenRef?.get()?.let { ft.remove(it) }
				ft.commitAllowingStateLoss()
				
				conversationViewRef = null
				conversationScreenRef = null
				activityRef = null
			}
		}
	}
}
