/*
 * Implements ChatService as a bridge between messaging-core callbacks and the chat screen. Most
 * callbacks are forwarded to a ChatScreenListener that is held only weakly, so a closed screen is
 * not kept alive and its events are dropped. Queries and message construction are delegated to
 * ServiceLocator managers or to the engine's storage service. currentConversation is read from
 * ZangiConversationManager on each access rather than cached here. Draft text is saved by
 * IncompleteTextUpdater on the shared executor, which then posts back to the main handler to run
 * the caller's callback.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatService
import com.zalrebex.zangi.core.services.impl.IncomingMessageHandler
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.utils.ImageMemoryCache
import com.zalrebex.zangi.screens.utils.ImageLoader
import java.lang.ref.WeakReference

class ConversationPresenter : ChatService {

    /**
     * Weak so the presenter never keeps a closed screen alive; every forwarding call goes through
     * get() and does nothing when no view was set or the referent was collected.
     */
    private var viewRef: WeakReference<ChatScreenListener>? = null
    val tag: String = "ConversationPresenter"
    override val currentConversation: Conversation?
        get() = ZangiConversationManager.getCurrentConversation()

    override fun sendMessageWithContext(
        message: ZangiMessage,
        currentPictureId: String?,
        context: Context,
        fileMessage: ZangiMessage?
    ) {
        // When a picture id is given, its bitmap is attached to the message as the cached
        // thumbnail and the cache entry is then removed, so a later lookup with the same id no
        // longer finds it there.
        val imgCache: ImageMemoryCache = ImageLoader.getImageCache()
        if (currentPictureId != null) {
            message.cachedThumb = imgCache.getBitmap(currentPictureId)
            imgCache.removeBitmap(currentPictureId)
        }
        // The core manager then replaces the message, with fileMessage passed through as given,
        // which may be null.
        ServiceLocator.getCoreManager().replaceMessage(
            message,
            fileMessage
        )
    }

    override fun updateChatMembers(jid: String, chatMember: MutableList<ChatMember>) {
        // Members are applied only when the updated jid is the open chat; updates for other chats
        // are ignored, and a conversation without a group leaves nothing set.
        if (ZangiConversationManager.getCurrentJid() == jid) {
            val c: Conversation? = currentConversation
            c?.zangiGroup?.allMembers = chatMember
            viewRef?.get()?.onChatMembersUpdated()
        }
    }

    /** Tells the user the device has no room for the file; may be called off the main thread. */
    override fun showNotEnoughSpaceAlert() {
        MainApplication.mainHandler.post {
            BaseZangiFragment.showCustomToastRes(MainApplication.context, R.string.full_memory_text)
        }
    }

    fun setView(view: WeakReference<ChatScreenListener>?) {
        this.viewRef = view
    }

    override fun onConversationAdded(conversation: Conversation?) {
        ZangiEngine.getInstance().storageService.onConversationAdded(conversation)
    }

    override fun onMessageStatusChanged(state: Boolean, message: ZangiMessage) {
        viewRef?.get()?.onMessageStatusChanged(state, message)
    }

    override fun onChatOpened(jid: String?) {
        viewRef?.get()?.onChatOpened(jid)
    }

    override fun onChatClosed(msgId: String) {
        viewRef?.get()?.onChatClosed(msgId)
    }

    override fun onMessageReceived(message: ZangiMessage?, jid: String?) {
        if (message != null) {
            // A null or empty jid falls back to the message's own chat, so the view gets a chat id
            // from one source or the other; a null message is only logged.
            if (!TextUtils.isEmpty(jid)) {
                viewRef?.get()?.onMessageReceived(message, jid)
            } else {
                viewRef?.get()?.onMessageReceived(message, message.chat)
            }
        } else {
            Logger.error(tag, "updateConversationWithMessage -> message is null")
        }
    }

    override fun onSyncComplete() {
        viewRef?.get()?.onSyncComplete()
    }

    override fun onTypingState(key: String, isTyping: Boolean, message: ZangiMessage?) {
        ServiceLocator.getCoreManager().setMessageFlag(key, isTyping, message)
    }

    override fun setConversationText(conversation: Conversation, action: String) {
        viewRef?.get()?.setConversationText(conversation, action)
    }

    override fun createMessage(
        location: String,
        isOutgoing: Boolean,
        msg: String,
        replyMessage: ZangiMessage?
    ): ZangiMessage? {
        return ServiceLocator.getCoreManager().createFileMessage(location, isOutgoing, msg, replyMessage)
    }

    override fun onMessageDelivered(msg: ZangiMessage?) {
        msg?.let {
            val currConversation: Conversation? = ZangiConversationManager.getCurrentConversation()
            // A message for a chat not on screen (no open conversation, a new one, or a different
            // jid) plays the message sound if the sound setting is on, which defaults to off; only
            // a message for the open chat reaches the view.
            if (currConversation == null || currConversation.isNew || currConversation.conversationJid != msg.chat) {
                if (ServiceLocator.getPreferences().getBoolean(AppConstants.chatSettingsSoundKey, false)) {
                    ServiceLocator.getMessagingManager().playMessageSound()
                }
            } else {
                viewRef?.get()?.onMessageDelivered(msg)
            }
            // Independently of the branch above, active media playback sets the manager's
            // isSearchActive flag.
            if (ZangiEngine.getInstance().zangiMediaRoutingService.isPlaying)
                ZangiConversationManager.isSearchActive = true
        } ?: return
    }

    override fun onMessageFailed(message: ZangiMessage) {
        viewRef?.get()?.onMessageFailed(message)
    }

    override fun onMessageSent(message: ZangiMessage?) {
        if (message != null) {
            viewRef?.get()?.onMessageSent(message, message.chat)
        } else {
            Logger.error(tag, "updateConversationWithMessage -> message is null")
        }
    }

    override fun onGroupUpdate(jid: String?, msgId1: String, msgId2: String) {
        viewRef?.get()?.onGroupUpdate(jid, msgId1, msgId2)
    }

    override fun onMessageRead(message: ZangiMessage) {
        // Read receipts reach the view only when the open conversation's jid equals the message's
        // chat; the playback check below runs either way.
        if (ZangiConversationManager.getCurrentConversation()?.conversationJid == message.chat)
            viewRef?.get()?.onMessageRead(message)
        if (ZangiEngine.getInstance().zangiMediaRoutingService.isPlaying)
            ZangiConversationManager.isSearchActive = true
    }

    override fun onPresenceChanged(check: Boolean, jid: String?, status: Int) {
        ServiceLocator.getCoreManager().updatePresence(check, jid, status)
    }

    override fun onRegistrationEvent(args: RegistrationEventArgs?) {
        viewRef?.get()?.onRegistrationEvent(args)
    }

    override fun onCallEvent(
        state: MessagingService.CompressState,
        callMode: Int,
        msgId: String,
        time: Long
    ) {
        viewRef?.get()?.onCallEvent(state, callMode, msgId, time)
    }

    /**
     * A null jid yields 0 without touching storage.
     */
    override fun getUnreadCountFor(jid: String?): Int =
        if (jid == null) {
            0
        } else {
            ZangiEngine.getInstance().storageService.getUnreadCountFor(jid)
        }

    override fun findMessageById(mid: String?): ZangiMessage? {
        return ZangiEngine.getInstance().storageService.findMessageById(mid)
    }

    override fun createOutgoingMessage(
        text: String?,
        toJid: String?,
        link: String?,
        isMapLink: Boolean,
        locationHashMap: MutableMap<String, Int>?,
        replayMapMessage: ZangiMessage?,
        isShared: Boolean
    ): ZangiMessage? {
        return ServiceLocator.getCoreManager().createLinkMessage(
            text, toJid, link, isMapLink, locationHashMap, replayMapMessage, isShared
        )
    }

    override fun deleteMessage(message: ZangiMessage) {
        viewRef?.get()?.onMessageDeleted(message)
    }

    override fun getConversationByJid(number: String): Conversation? {
        return ServiceLocator.getServiceHandler().getConversation(number)
    }

    override fun applyDraft(
        conversation: Conversation?,
        incompleteText: CharSequence?,
        callback: ((jid: String) -> Unit)?
    ) {
        // The draft is applied to the stored copy looked up by jid, not to the passed object; if
        // storage has no such conversation, the updater exits without doing anything.
        val currentConversation: Conversation? =
            ZangiEngine.getInstance().storageService.getConversation(conversation?.conversationJid)

        // Runs on the shared executor so the storage lookups and writes stay off the calling
        // thread.
        IncompleteTextUpdater(this, currentConversation, incompleteText, callback).apply {
            MainApplication.getExecutor().execute(this)
        }
    }

    override fun loadMessages(
        jid: String?,
        loadMessageCount: Int,
        loadMessageItemCount: Int,
        firstMessageId: Long?
    ): MutableList<ZangiMessage>? {

        // Without firstMessageId the first page is fetched, otherwise the page before that id, for
        // scrolling back; a null jid returns null.
        jid?.let {
            if (firstMessageId == null) {
                return ServiceLocator.getServiceHandler().getMessages(jid, loadMessageCount, loadMessageItemCount)
            } else {
                return ServiceLocator.getServiceHandler().getMessagesBefore(jid, loadMessageCount, loadMessageItemCount, firstMessageId)
            }
        } ?: return null
    }

    override fun removeConversation(jid: String) {
        // Only a muted conversation has any effect here: its uid ack is scheduled and the call
        // logs and returns; for an unmuted jid nothing happens.
        if (ZangiConversationManager.isMuted(jid)) {
            IncomingMessageHandler.instance.scheduleUidAck(jid)
            Logger.info(tag, "sendMessagesSeen")
            return
        }
    }

    /**
     * Runnable that persists a conversation's draft text; it keeps the presenter only for its log
     * tag.
     */
    class IncompleteTextUpdater(
        private val presenter: ConversationPresenter,
        private val conversation: Conversation?,
        private val incompleteText: CharSequence?,
        private val callback: ((jid: String) -> Unit)?
    ) : Runnable {
        override fun run() {
            // A null conversation or an empty jid ends the run before any storage access, which is
            // what lets ConversationChangedNotifier use its non-null assertions.
            conversation ?: return
            if (TextUtils.isEmpty(conversation.conversationJid)) {
                return
            }
            // Makes sure a stored row exists before updateConversation writes the draft.
            if (!ZangiEngine.getInstance().storageService.conversationExists(conversation.conversationJid)) {
                ZangiEngine.getInstance().storageService.insertConversation(conversation)
            }

            // Null text becomes an empty string; if that equals the stored draft, nothing is
            // written, called back or announced.
            val setIncompleteText = incompleteText?.toString() ?: ""
            if (TextUtils.equals(conversation.incompleteText, setIncompleteText))
                return

            conversation.incompleteText = setIncompleteText
            Logger.debug(
                presenter.tag,
                "__setIncompleteText__  SET  jid = " +
                        "${conversation.conversationJid} setIncompleteText = $setIncompleteText"
            )
            ServiceLocator.getServiceHandler().updateConversation(conversation)
            // The callback runs on the main thread via the handler, while the CONVERSATION_CHANGED
            // notification is posted from this worker thread with the jid as an intent extra.
            MainApplication.getMainHandler().post(ConversationChangedNotifier(this))
            val intent = Intent().apply {
                putExtra("com.zalrebex.elloapp.c_jid", conversation.conversationJid)
            }
            NotificationCenter.postNotification(
                NotificationCenter.NotificationId.CONVERSATION_CHANGED,
                intent
            )
        }

        /**
         * Moves the caller's callback onto the main thread; it is posted only after run() has
         * checked the conversation and its jid, which the two non-null assertions rely on.
         */
        class ConversationChangedNotifier(
            private val updater: IncompleteTextUpdater
        ) : Runnable {
            override fun run() {
                updater.callback?.invoke(updater.conversation!!.conversationJid!!)
            }
        }
    }
}
