/*
 * Receives the engine's signaling events and routes each one. Incoming chat messages are rebuilt
 * from JSON, stored, acknowledged through the pending queue and announced in batches. Acks,
 * delivery and seen marks, typing, group, channel and conference events go to the service or
 * manager that handles them. It also builds the app's own image, gif and contact messages, and
 * passes their content to CryptManager, whose answer sets each message's crypt state. The nested
 * classes are small tasks and download or encrypt callbacks that call back into the singleton
 * through instance. They share its fields: eventListener and dataService are set by the caller,
 * calls through them are skipped while null, and dao falls back to ChatDatabase.getInstance().
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.Signaling.SignalingBase
import com.zalrebex.zangi.core.Signaling.SignalingChannelInfo
import com.zalrebex.zangi.core.Signaling.SignalingChannelError
import com.zalrebex.zangi.core.Signaling.SignalingChannelSearchModel
import com.zalrebex.zangi.core.Signaling.SignalingMessage
import com.zalrebex.zangi.core.Signaling.SignalingMessageFromConference
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.MessageEvent
import com.zalrebex.zangi.core.SignalingEventType
import com.zalrebex.zangi.core.SignalingEvent
import com.zalrebex.zangi.core.pending.PendingMessageType
import com.zalrebex.zangi.core.pending.PendingMessage
import com.zalrebex.zangi.core.endtoend.SendKeysJson
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.model.http.VirtualNetworkErrorMSG
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.giphy.GifItem
import com.zalrebex.zangi.core.giphy.GiphyApi
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.ZangiEngine
import com.google.gson.reflect.TypeToken
import android.content.Context
import android.util.Base64
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.ConversationEventType
import com.zalrebex.zangi.core.Signaling.Factory
import com.zalrebex.zangi.core.Signaling.SignalingGroupInfo
import com.zalrebex.zangi.core.Signaling.SignalingTyping
import com.zalrebex.zangi.core.api.BadgeManager
import com.zalrebex.zangi.core.api.SettingsStore
import com.zalrebex.zangi.core.dataaccess.dao.GiphyDao
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.managers.RequestServiceNative
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageConversationType
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.pending.SignalingQueue
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.utils.runOnBackgroundThread
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.io.File
import java.util.ArrayList
import java.util.Comparator
import java.util.TreeMap

internal object IncomingMessageHandler {

    /**
     * Task for scheduleSeenAck. It looks the message up by id and, if found, queues a seen mark to
     * its sender, then stores the message as read and seen. A missing message or a null
     * dataService ends it with nothing done.
     */
    private class MessageSeenMarker(private val messageId: String) : () -> Unit {
        override fun invoke() {
            markSeen()
        }

        private fun markSeen() {
            val message = instance.dataService?.getMessage(messageId) ?: return
            instance.enqueuePending(instance.createPending(PendingMessageType.seen, message))
            message.unread = false
            message.isSeen = true
            instance.dataService?.markMessageSent(message)
        }
    }

    /**
     * Task for scheduleUidAck, which passes a conversation jid as messageId; that value is used to
     * fetch the chat's pending messages.
     */
    private class MessagesSeenMarker(private val messageId: String) : () -> Unit {
        override fun invoke() {
            markMessagesSeen()
        }

        private fun markMessagesSeen() {
            val pendingMessages = instance.dataService?.getPendingMessages(messageId) ?: return
            val pendingToSend = ArrayList<PendingMessage>()
            var isGroup = false
            for (message in pendingMessages) {
                val messageFrom = message.from
                val messageMsgId = message.msgId
                // Only messages from someone else that have both a sender and an id get a seen
                // mark; the user's own messages and incomplete records are skipped.
                if (messageFrom != null && messageMsgId != null && messageFrom != UserAccount.getUsername()) {
                    val pending = instance.createPending(PendingMessageType.seen, message)
                    pending.isBlockBatch = false
                    pendingToSend.add(pending)
                    message.isSeen = true
                    // isGroup ends up as the flag of the last qualifying message, and that one
                    // value picks the queue call below for the whole list.
                    isGroup = message.isGroup
                    instance.dataService?.markMessageSent(message)
                }
            }
            // Group marks go through requeuePendings as one list, while single-chat marks are
            // enqueued one at a time. When no message qualifies, the list is empty and nothing is
            // queued.
            if (isGroup) {
                instance.requeuePendings(pendingToSend)
            } else {
                instance.enqueuePendings(pendingToSend)
            }
        }
    }

    /**
     * Wraps ZangiWrapper.sendStatusNumberList with the numbers string it was built with, so the
     * call can be handed to a runner as a function.
     */
    private class StatusNumberSender(private val numbers: String) : () -> Unit {
        override fun invoke() {
            sendStatusNumbers()
        }

        private fun sendStatusNumbers() {
            ZangiWrapper.sendStatusNumberList(numbers)
        }
    }

    /**
     * Replays an engine event into handleSignalingEvent together with the event's thumb bytes.
     * onSignalingEvent calls run() directly, so the work happens on the caller's thread.
     */
    private class ThumbnailUpdateTask(
            private val event: MessageEvent,
            private val base: SignalingBase,
            private val signalingEvent: SignalingEvent,
            private val type: SignalingEventType
    ) : Runnable {

        override fun run() {
            val thumb = event.thumb
            instance.handleSignalingEvent(base, signalingEvent, thumb, type)
        }
    }

    /**
     * Orders signaling messages by time, earliest first, through compareValues.
     */
    private object SignalingMessageTimeComparator : Comparator<SignalingMessage> {
        override fun compare(o1: SignalingMessage, o2: SignalingMessage): Int = compareValues(o1.time, o2.time)
    }

    /**
     * A Gson TypeToken subclass keeps the full generic type at runtime, which a plain class
     * literal loses to erasure, so a JSON array can be parsed into
     * ArrayList<SignalingChannelInfo>.
     */
    private class SignalingChannelInfoListType : TypeToken<ArrayList<SignalingChannelInfo>>()

    /**
     * The same pattern for single objects: VirtualNetworkErrorMSG here and VirtualNetwork below.
     */
    private class VirtualNetworkErrorMSGType : TypeToken<VirtualNetworkErrorMSG>()

    private class VirtualNetworkType : TypeToken<VirtualNetwork>()

    /**
     * Two-step download for a picked gif. The first callback receives the preview file and keeps
     * its path, and only then is the full gif fetched from gif.url.
     */
    private class GiphyDownloadCallback(
            private val gif: GifItem,
            private val time: Long
    ) : GiphyApi.GiphyDownloadListener {

        override fun onFileReady(file: File, width: Int, height: Int) {
            val path = file.absolutePath
            GiphyApi.download(gif.id, gif.url, object : GiphyApi.GiphyDownloadListener {
                override fun onFileReady(file: File, width: Int, height: Int) {
                    // A declared size of 0 is replaced by the downloaded file's size. For example,
                    // a gif declared 0 by 200 whose file is 480 by 270 is kept as 480 by 200.
                    val w = if (gif.width.toInt() == 0) width else gif.width.toInt()
                    val h = if (gif.height.toInt() == 0) height else gif.height.toInt()
                    // An existing record only has its time refreshed and keeps its paths; a new
                    // record stores both the preview path and the full file path.
                    var giphy = instance.dao.getGiphy(gif.id)
                    if (giphy == null) {
                        giphy = Giphy(gif.id, time, w, h, path, file.absolutePath)
                    } else {
                        giphy.time = time
                    }
                    instance.dataService?.saveGiphy(giphy)
                    NotificationCenter.postNotification(NotificationId.UPDATE_BOTTOM_SHEET_GIF_STATE, "")
                }

                // A failed full download stores no record and posts no notification.
                override fun onError(message: String) {}
            })
        }

        override fun onError(message: String) {
            Logger.infoJoined("GIPHY ", "onFail, message: $message")
        }
    }

    /**
     * Runs the same two downloads as GiphyDownloadCallback, but once the full gif is on the device
     * it becomes an outgoing image message in conversationJid.
     */
    private class GiphyMessageCallback(
            private val gif: GifItem,
            private val conversationJid: String,
            private val group: Boolean,
            private val text: String,
            private val time: Long,
            private val replyTo: ZangiMessage?,
            private val notifyBottomSheet: Boolean
    ) : GiphyApi.GiphyDownloadListener {

        override fun onFileReady(file: File, width: Int, height: Int) {
            val path = file.absolutePath
            GiphyApi.download(gif.id, gif.url, object : GiphyApi.GiphyDownloadListener {
                override fun onFileReady(file: File, width: Int, height: Int) {
                    val w = if (gif.width.toInt() == 0) width else gif.width.toInt()
                    val h = if (gif.height.toInt() == 0) height else gif.height.toInt()
                    FileUtils.scanFile(instance.contextRef?.get(), file.path, file.path)
                    val maxSize = FileUtils.getSampleSize(w, h)
                    // Sending to the user's own jid makes the message personal. The gif id serves
                    // as both the remote file name and the extra, with ext gif.
                    val message = instance.createImageMessage(conversationJid, group, conversationJid == instance.getUsername(), text, time, gif.id, maxSize, gif.id, "gif")
                    // The file is already on the device, so the transfer is marked done at once.
                    message.transferStatus = MessageTransferStatus.transferDone
                    if (replyTo != null) {
                        // A reply keeps a copy of the answered message, which is dropped from the
                        // data service cache and linked through repId.
                        val relatedMsg = instance.copyRelatedMessage(replyTo)
                        instance.dataService?.removeMessageFromCache(relatedMsg)
                        message.repId = relatedMsg.msgId
                        message.replyMessage = relatedMsg
                    }
                    // The message is stored as needing encryption. getMessageStatus is skipped for
                    // personal messages, and retryMessage is then called with the message.
                    instance.saveOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT)
                    if (!message.isPersonal) {
                        instance.eventListener?.getMessageStatus(message, message.to)
                    }
                    instance.eventListener?.retryMessage(message)
                    // A new gif gets its record saved. For an existing gif, notifyBottomSheet sets
                    // its time and calls removeGiphy; without notifyBottomSheet the record stays
                    // as it is.
                    synchronized(this) {
                        var giphy = instance.dao.getGiphy(gif.id)
                        if (giphy == null) {
                            giphy = Giphy(gif.id, time, gif.width.toInt(), gif.height.toInt(), path, file.absolutePath)
                            instance.dataService?.saveGiphy(giphy)
                        } else {
                            if (notifyBottomSheet) {
                                giphy.time = time
                                instance.dataService?.removeGiphy(giphy)
                            }
                        }
                    }
                    if (notifyBottomSheet) NotificationCenter.postNotification(NotificationId.UPDATE_BOTTOM_SHEET_GIF_STATE, "")
                }

                override fun onError(message: String) {
                    Logger.error(MessagingServiceConstants.TAG, "Gif -> message")
                }
            })
        }

        override fun onError(message: String) {
            Logger.infoJoined("GIPHY ", "onFail, message: $message")
        }
    }

    /**
     * Hands an incoming message to the messaging service. Only when processIncomingMessage returns
     * true is the message kept in incomingMessages for the next batch announcement; with no
     * eventListener nothing is kept.
     */
    private class PendingMessageSaver(private val message: ZangiMessage) : () -> Unit {
        override fun invoke() {
            storeMessage()
        }

        private fun storeMessage() {
            val eventListener = instance.eventListener
            if (eventListener?.processIncomingMessage(message) == true) {
                instance.incomingMessages.add(message)
            }
        }
    }

    /**
     * Receives CryptManager's result for one message: the destination, how the peer's keys stand,
     * the message id, the encrypted fields keyed by MessageField, and the keys JSON.
     */
    private class ZangiMessageEncryptCallback(
            private val message: ZangiMessage,
            private val callback: ((ZangiMessage) -> Unit)?
    ) : (String?, UserE2EInfo, String?, TreeMap<MessageField, Any>?, SendKeysJson?) -> Unit {

        override fun invoke(destination: String?, infoEnum: UserE2EInfo, msgId: String?, crypts: TreeMap<MessageField, Any>?, keysJson: SendKeysJson?) {
            when (infoEnum) {
                // The keys match. The encrypted text and info, and where present the file path,
                // thumbnail and file, are taken onto the message, which is then stored through the
                // engine's chat database.
                UserE2EInfo.EQUALS -> {
                    message.existKey = 1
                    message.cryptInfo = CryptType.ENCRYPTED_OK
                    message.encryptMessage = crypts?.get(MessageField.A_MSG_TEXT) as String?
                    message.encryptMessageInfo = crypts?.get(MessageField.C_MSG_INFO) as String?
                    if (CryptManager.getResset(msgId!!)) {
                        message.setReset(true)
                        CryptManager.setReset(false, msgId)
                    }

                    if (message.isFileMessage) {
                        message.encryptFileRemotePath = crypts?.get(MessageField.D_FILE_MSG_REMOTE_PATH) as String?
                    }
                    // Gifs take the encrypted thumbnail only when they have a gifThumb; other
                    // messages take it only when they carry byte data.
                    if (message.isGif) {
                        if (message.gifThumb != null) {
                            message.encryptThumbnailData = crypts?.get(MessageField.B_MSG_THUMB) as ByteArray?
                        }
                    } else {
                        if (message.getByteData() != null) {
                            message.encryptThumbnailData = crypts?.get(MessageField.B_MSG_THUMB) as ByteArray?
                        }
                    }
                    if (message.isFileMessage) {
                        // The encrypted file bytes are written to the .enc path built from the
                        // message id instead of being kept on the message.
                        ContactUtils.ContactNumberValidator.saveFile(instance.getFilePathForKey(message.msgId ?: ""), crypts?.get(MessageField.E_FILE) as ByteArray?)
                    }
                    ZangiEngine.getInstance().chatDatabase.markMessageSent(message)
                }
                // No key, or no encryption: existKey becomes 0. The crypt state keeps
                // ENCRYPTED_OK, NEED_TO_ENCRYPT_TWICE or MAN_IN_THE_MIDDLE, and any other state,
                // such as NEED_TO_ENCRYPT, becomes ENCRYPTED_OK before the message is saved.
                UserE2EInfo.NOT_HAVE_KEY, UserE2EInfo.WITHOUT_ENCRYPT -> {
                    message.existKey = 0
                    message.cryptInfo = when (message.cryptInfo) {
                        CryptType.ENCRYPTED_OK -> CryptType.ENCRYPTED_OK
                        CryptType.NEED_TO_ENCRYPT_TWICE -> CryptType.NEED_TO_ENCRYPT_TWICE
                        CryptType.MAN_IN_THE_MIDDLE -> {
                            Logger.error(MessagingServiceConstants.TAG, " __Encrypt__ setCryptInfo MAN_IN_THE_MIDDLE")
                            CryptType.MAN_IN_THE_MIDDLE
                        }
                        else -> CryptType.ENCRYPTED_OK
                    }
                    instance.saveMessage(message)
                    Logger.info(MessagingServiceConstants.TAG, " __Encrypt__ !!!!!Send msg ${message.msg}")
                }
                // Key not created: the same crypt state mapping applies, but existKey is left as
                // it is and the message goes back to pending before saving.
                UserE2EInfo.NOT_CREATED_KEY -> {
                    message.cryptInfo = when (message.cryptInfo) {
                        CryptType.ENCRYPTED_OK -> CryptType.ENCRYPTED_OK
                        CryptType.NEED_TO_ENCRYPT_TWICE -> CryptType.NEED_TO_ENCRYPT_TWICE
                        CryptType.MAN_IN_THE_MIDDLE -> {
                            Logger.error(MessagingServiceConstants.TAG, " __Encrypt__ setCryptInfo MAN_IN_THE_MIDDLE")
                            CryptType.MAN_IN_THE_MIDDLE
                        }
                        else -> CryptType.ENCRYPTED_OK
                    }
                    message.status = MessageStatus.pending
                    instance.saveMessage(message)
                }
                else -> {
                }
            }
            // Runs for every result, including results that no branch above handles.
            callback?.invoke(message)
        }
    }

    /**
     * Every nested class reads the handler through this name, as do its Java callers.
     */
    @JvmField
    val instance: IncomingMessageHandler = this

    private const val TAG = "IncomingMessageHandler"

    /** The messaging service: it stores, decrypts and announces what arrives here. */
    var eventListener: MessagingService? = null

    /**
     * May be null, in which case calls made through dataService?. are skipped, unlike calls made
     * through dao.
     */
    var dataService: ChatDatabase? = null

    var configService: SettingsStore? = null

    /** Only a weak reference to the application context is kept. */
    var contextRef: WeakReference<Context>? = null

    /**
     * Falls back to ChatDatabase.getInstance() when dataService is unset, so store calls through
     * dao still reach a database.
     */
    val dao: ChatDatabase
        get() = dataService ?: ChatDatabase.getInstance()

    /** The queue of what goes to the engine: messages, delivery and seen marks, acks. */
    val pendingManager = SignalingQueue()

    /** Incoming messages that were stored and still wait to be announced. */
    val incomingMessages = ArrayList<ZangiMessage>()

    // The pending queue

    fun submitPending(pending: PendingMessage?) = pendingManager.submitPending(pending)

    fun enqueuePending(pending: PendingMessage?) = pendingManager.enqueuePending(pending)

    /**
     * Enqueues each item in list order; an empty list queues nothing.
     */
    fun enqueuePendings(pendings: ArrayList<PendingMessage>) {
        for (pending in pendings) enqueuePending(pending)
    }

    fun requeuePendings(pendings: ArrayList<PendingMessage>) = pendingManager.requeuePendings(pendings)

    fun hasPending(msgId: String): Boolean = pendingManager.hasMessage(msgId)

    /**
     * After a reconnect the in-memory queue is rebuilt from the stored pendings, and sending
     * starts again.
     */
    fun clearPendingQueue() = pendingManager.reloadFromStorage()

    /**
     * A mark about the message for its sender: the message id, the sender as "to" and the user as
     * "from".
     */
    fun createPending(type: PendingMessageType, message: ZangiMessage): PendingMessage {
        // Example: message msgId42, sent by peer Y and read by user X, becomes a mark from X to Y
        // with the same chat and group flag and the current time.
        val map = HashMap<String, Any?>()
        map["msgId"] = message.msgId
        map["from"] = getUsername()
        map["to"] = message.from
        map["chat"] = message.chat
        map["isGroup"] = message.isGroup
        map["time"] = System.currentTimeMillis()
        return PendingMessage(map, System.currentTimeMillis(), message.msgId ?: "", false, type)
    }

    /**
     * Marks the incoming messages of the conversation seen, off the caller's thread, after a
     * reply from a notification.
     */
    fun scheduleUidAck(jid: String) {
        runOnBackgroundThread(MessagesSeenMarker(jid))
    }

    /** Marks the one message seen and queues its seen mark, off the caller's thread. */
    fun scheduleSeenAck(msgId: String) {
        runOnBackgroundThread(MessageSeenMarker(msgId))
    }

    // Messages in the store

    fun getUsername(): String = UserAccount.getUsername() ?: ""

    /**
     * These store calls go through dao, so they work even before dataService is set.
     */
    fun saveMessage(message: ZangiMessage) {
        dao.saveMessage(message)
    }

    fun updateMessage(message: ZangiMessage) {
        dao.updateMessage(message)
    }

    fun removeMessage(message: ZangiMessage) {
        dao.removeMessage(message)
    }

    /**
     * Counts an unread incoming message in its conversation and stores the count.
     */
    fun incrementUnread(message: ZangiMessage, conversation: Conversation?) {
        // Example: a conversation with 3 unread messages moves to 4. A null conversation, an
        // outgoing message or an already-read message changes nothing.
        if (conversation == null || !message.isIncoming || !message.isUnread) return
        dao.setConversationType(conversation.unreadMsgCount + 1, conversation)
    }

    /**
     * Stores the app's own new message with its crypt state as its conversation's last message.
     */
    fun saveOutgoingMessage(message: ZangiMessage, cryptType: CryptType) {
        // The crypt state is set before storing, so the stored copy carries it.
        message.cryptInfo = cryptType
        dao.storeMessage(message)
    }

    /**
     * When there is no eventListener, or it returns null, the original object is used instead of a
     * copy.
     */
    fun copyRelatedMessage(message: ZangiMessage): ZangiMessage = eventListener?.copyMessage(message) ?: message

    /** Where the encrypted copy of a file for the peer is written. */
    fun getFilePathForKey(key: String): String = StoragePaths.getTempDir() + key + ".enc"

    /**
     * Encrypts the message's text, info, file, file path and thumbnail for its peer; the callback gets
     * the message once its crypt state is stored.
     */
    fun encryptMessage(message: ZangiMessage, file: File?, text: String?, info: String?, remotePath: String?, thumb: ByteArray?, callback: ((ZangiMessage) -> Unit)?) {
        // Only non-null parts become fields, and the TreeMap keeps them in MessageField
        // declaration order.
        val fields = TreeMap<MessageField, Any>()
        text?.let { fields[MessageField.A_MSG_TEXT] = it }
        thumb?.let { fields[MessageField.B_MSG_THUMB] = it }
        info?.let { fields[MessageField.C_MSG_INFO] = it }
        remotePath?.let { fields[MessageField.D_FILE_MSG_REMOTE_PATH] = it }
        // A file is read fully into memory, and only if it exists.
        file?.takeIf { it.exists() }?.let { fields[MessageField.E_FILE] = it.readBytes() }
        // The peer is the recipient, else the chat, else an empty string.
        val number = message.to ?: message.chat ?: ""
        // The result comes back through ZangiMessageEncryptCallback, which stores the crypt state
        // before the callback runs.
        CryptManager.encrypt(message.isGroup, number, text ?: "", fields, ZangiMessageEncryptCallback(message, callback))
    }

    // Messages the app makes

    /**
     * An outgoing image message; a gif carries its id as extra and "gif" as ext.
     */
    fun createImageMessage(jid: String, group: Boolean, personal: Boolean, text: String, time: Long, fileName: String?, maxSize: Int, extra: String?, ext: String): ZangiMessage {
        val message = ZangiMessage()
        message.to = jid
        message.chat = jid
        message.from = getUsername()
        message.isIncoming = false
        message.isGroup = group
        message.isPersonal = personal
        message.msg = text
        message.time = time
        // The id comes from the time alone: time 1700000000000 gives msgId1700000000000.
        message.msgId = "msgId$time"
        message.messageType = MessageType.image
        message.fileRemotePath = fileName
        message.extra = extra
        message.ext = ext
        message.status = MessageStatus.pending
        return message
    }

    /**
     * A message that carries contact cards, stored in its chat and sent; a reply keeps the message
     * it answers.
     */
    fun createContactMessage(roomUid: String, fromMessage: ZangiMessage?, contactInfo: List<ContactMessageInfo>?, text: String?, isGroup: Boolean, replyTo: ZangiMessage?): ZangiMessage {
        // One clock read gives both the time and the id.
        val time = System.currentTimeMillis()
        val message = ZangiMessage()
        message.to = roomUid
        message.chat = roomUid
        message.from = getUsername()
        message.isIncoming = false
        message.isGroup = isGroup
        // Sending to one's own jid makes the message personal, which skips getMessageStatus below.
        message.isPersonal = roomUid == getUsername()
        // The text falls back to the forwarded message's text, then to empty. Contact info is
        // turned into JSON with Gson; without it, the forwarded message's info is reused.
        message.msg = text ?: fromMessage?.msg ?: ""
        message.msgInfo = if (contactInfo != null) Gson().toJson(contactInfo) else fromMessage?.msgInfo
        message.time = time
        message.msgId = "msgId$time"
        message.messageType = MessageType.contact
        message.status = MessageStatus.pending
        if (replyTo != null) {
            message.repId = replyTo.msgId
            message.replyMessage = replyTo
        }
        // The message is stored as needing encryption before the status request and the
        // retryMessage call.
        saveOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT)
        if (!message.isPersonal) eventListener?.getMessageStatus(message, message.to)
        eventListener?.retryMessage(message)
        return message
    }

    // Gifs

    /**
     * Downloads the gif's preview and then the gif itself, and sends it to the chat once both are
     * on the device.
     */
    fun sendGiphyMessage(gif: GifItem, jid: String?, isGroup: Boolean?, notifyBottomSheet: Boolean?, replyTo: ZangiMessage?) {
        // A null jid sends nothing. Null group and notify flags count as false, and the message
        // text is empty.
        if (jid == null) return
        // The time fixed here becomes the message's time and id once both downloads finish.
        GiphyApi.download(gif.id, gif.previewUrl, GiphyMessageCallback(gif, jid, isGroup == true, "", System.currentTimeMillis(), replyTo, notifyBottomSheet == true))
    }

    /**
     * Downloads the gif and keeps it among the recent gifs.
     */
    fun downloadGiphy(gif: GifItem) {
        // The selection time is taken now and stored on the record after both downloads finish.
        GiphyApi.download(gif.id, gif.previewUrl, GiphyDownloadCallback(gif, System.currentTimeMillis()))
    }

    fun handleGiphySelected(gif: GifItem) = downloadGiphy(gif)

    /**
     * Deletes the files of the stored gif; with the record too, it is forgotten.
     */
    fun deleteGifFiles(gifId: String?, withRecord: Boolean) {
        // An unknown id returns at once. Each file is deleted only if its path is set, and the
        // record only when withRecord is true.
        val giphy = dao.getGiphy(gifId) ?: return
        giphy.path?.let { File(it).delete() }
        giphy.thumbPath?.let { File(it).delete() }
        // The record is deleted through a new GiphyDao built from the kept context, or from the
        // main context once the weak reference is cleared.
        if (withRecord) GiphyDao(contextRef?.get() ?: MainApplication.getMainContext()).deleteGiphy(giphy)
    }

    // Events of the engine

    fun onSignalingEvent(event: MessageEvent) {
        // A missing subType is given to the parser as batch. A parse failure is logged and
        // replaced by an empty SignalingBase, so the typed casts below find no match while the raw
        // JSON map is still used.
        val base = try {
            Factory.signalingObject(event.data, event.type, event.subType ?: ConversationEventType.batch, event.conferenceData)
        } catch (e: Exception) {
            Logger.error(TAG, "unreadable ${event.type}: $e")
            null
        }
        // The event is passed both as the source of the thumb and as the signaling event, and it
        // is handled at once on this thread.
        ThumbnailUpdateTask(event, base ?: SignalingBase(), event, event.type).run()
    }

    /**
     * Hands one engine event to the part that deals with it: incoming messages are stored,
     * acknowledged and announced; acks and delivery and seen marks update the sent messages;
     * typing and group changes go to the messaging service; signed transfer urls go to the
     * request that waits for them.
     */
    fun handleSignalingEvent(base: SignalingBase, signalingEvent: SignalingEvent, thumb: ByteArray?, type: SignalingEventType) {
        // The listener is read once, so the whole event sees the same value.
        val listener = eventListener
        // The payload is read as UTF-8 JSON. When jsonToMap yields null, an empty map is used, and
        // msgId and from are then null.
        val map = JsonUtils.jsonToMap(signalingEvent.data?.toString(Charsets.UTF_8)) ?: HashMap()
        val msgId = map["msgId"]?.toString()
        val from = map["from"]?.toString()
        when (type) {
            SignalingEventType.chat_event_type_txt_message -> receiveMessage(messageFromMap(map, thumb))
            // The server has the message, so it leaves the pending queue and is marked pre-acked;
            // without a msgId nothing happens.
            SignalingEventType.chat_event_type_txt_msg_server_recieved -> if (msgId != null) {
                pendingManager.completeMessage(msgId)
                listener?.markPreAcked(msgId)
            }
            SignalingEventType.chat_event_type_txt_msg_delivered,
            SignalingEventType.chat_event_result_dlv_notify -> if (msgId != null) listener?.handleDeliveryStatus(msgId, from, false)
            // The urls value is handed to the request waiting under msgId, which may be null.
            SignalingEventType.chat_event_transfer_file_paths -> RequestServiceNative.onResponse(msgId, map["urls"])
            SignalingEventType.call_event_result_conf_mute,
            SignalingEventType.call_event_result_conf_mute_all,
            SignalingEventType.call_event_result_conf_change_initiator,
            SignalingEventType.call_event_result_conf_cancel,
            SignalingEventType.call_event_conf_call_existing_ack -> ConferenceManager.onCommandResult(type, map)
            // Group call events need a SignalingMessageFromConference; any other parse result is
            // dropped.
            SignalingEventType.group_call_event_create, SignalingEventType.group_call_event_join,
            SignalingEventType.group_call_event_add, SignalingEventType.group_call_event_check,
            SignalingEventType.group_call_event_end, SignalingEventType.group_call_event_mute,
            SignalingEventType.group_call_event_mute_all,
            SignalingEventType.group_call_event_change_initiator -> (base as? SignalingMessageFromConference)?.let { ConferenceManager.onConferenceEvent(type, it) }
            // Each channel event needs the parsed type its handler takes. When the cast fails, the
            // create and search handlers get null, and the others are skipped.
            SignalingEventType.channel_event_check_nikname -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseCheckChannelLink(it) }
            SignalingEventType.channel_event_create -> ChannelRoomManager.responseCreateChannelOnServer(base as? SignalingChannelInfo)
            SignalingEventType.channel_event_get_info -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseGetChannelInfo(it) }
            SignalingEventType.channel_event_search -> ChannelRoomManager.responseChannelSearch((base as? SignalingChannelSearchModel)?.result, msgId)
            SignalingEventType.channel_event_join -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseChannelJoin(it) }
            SignalingEventType.channel_event_error -> (base as? SignalingChannelError)?.let { ChannelRoomManager.errorRequest(it) }
            SignalingEventType.channel_event_leave -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseLeaveChannel(it) }
            SignalingEventType.channel_event_kick -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseChannelKickMember(it) }
            SignalingEventType.channel_get_members -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseGetChannelMembers(it) }
            SignalingEventType.channel_event_get_block_list -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseGetChannelBlackList(it) }
            SignalingEventType.channel_event_block -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseAddMemberInBlackList(it) }
            SignalingEventType.channel_event_unblock -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseDeleteMembersFromBlackList(it) }
            SignalingEventType.channel_event_invite -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseInviteChannel(it) }
            SignalingEventType.channel_event_edit_room -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseEditChannel(it) }
            SignalingEventType.channel_event_delete_room -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseDeleteChannel(it) }
            SignalingEventType.channel_event_change_role -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseChannelMemberRole(it) }
            SignalingEventType.channel_event_check_member -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseCheckMember(it) }
            SignalingEventType.channel_event_validate -> (base as? SignalingChannelInfo)?.let { ChannelRoomManager.responseChannelValidate(it) }
            SignalingEventType.chat_event_type_status_list -> (base as? com.zalrebex.zangi.core.Signaling.SignalingUserActivityList)?.let {
                com.zalrebex.zangi.core.useractivity.LastActivityManager.dispatchActivities(it)
            }
            SignalingEventType.chat_event_type_inst_message,
            SignalingEventType.chat_event_type_inst_result_message -> when (signalingEvent.subType) {
                // Seen marks need a msgId; a missing sender is passed as an empty string.
                ConversationEventType.seen -> if (msgId != null) listener?.handleSeenStatus(msgId, from ?: "", false)
                ConversationEventType.composing, ConversationEventType.paused -> (base as? SignalingTyping)?.let { listener?.handleTyping(it) }
                ConversationEventType.group_create -> (base as? SignalingGroupInfo)?.let { listener?.handleGroupCreated(it) }
                ConversationEventType.group_delete_room -> (base as? SignalingGroupInfo)?.let { listener?.deleteGroup(it) }
                // a page of a channel's stored posts (ChannelRoomManager.sendGetPaginationMessages)
                ConversationEventType.batch -> (map["messages"] as? List<*>)?.forEach { item ->
                    @Suppress("UNCHECKED_CAST")
                    (item as? Map<String, Any?>)?.let { receiveMessage(messageFromMap(it, null)) }
                }
                else -> (base as? SignalingGroupInfo)?.let { listener?.updateGroupInfo(it) }
                        ?: Logger.info(TAG, "not handled: $type ${signalingEvent.subType}")
            }
            else -> Logger.info(TAG, "not handled: $type")
        }
    }

    /**
     * Stores the incoming message, tells the engine it is stored and its sender that it arrived,
     * and announces it.
     */
    private fun receiveMessage(message: ZangiMessage) {
        // Runs the saver on this thread. Then it queues a deliveryAck for every message and a
        // delivery mark only for single chats.
        PendingMessageSaver(message).invoke()
        enqueuePending(createPending(PendingMessageType.deliveryAck, message))
        if (!message.isGroup) enqueuePending(createPending(PendingMessageType.delivery, message))
        // The list is copied and cleared under its lock, so messages kept by earlier calls also go
        // out in this batch.
        val stored = synchronized(incomingMessages) {
            ArrayList(incomingMessages).also { incomingMessages.clear() }
        }
        // Nothing is announced when the service kept no message; the second list passed is empty.
        if (stored.isNotEmpty()) eventListener?.processMessageBatch(stored, ArrayList())
    }

    /**
     * A delete or an edit from the other side changes the stored message its rel names, as the
     * sender's own copy changed; the chat and its notification show the change.
     */
    fun applyToRelatedMessage(message: ZangiMessage) {
        // The target is the stored message whose id is in rel; without one, the event is ignored.
        val target = dao.getMessage(message.rel) ?: return
        if (message.messageType == MessageType.delete) {
            target.messageType = MessageType.delete
            // A deleted message keeps the sender of the delete in msgInfo and loses its text.
            target.msgInfo = message.from
            target.msg = ""
            if (target.isIncoming && target.isUnread) {
                // an unread message that is gone no longer counts in its chat's unread count
                target.isUnread = false
                // Example: a count of 2 becomes 1, while a count of 0 stays 0.
                dao.getConversation(target.chat)?.let { if (it.unreadMsgCount > 0) dao.setConversationType(it.unreadMsgCount - 1, it) }
                BadgeManager.refreshUnreadCount()
            }
            dao.markMessageSent(target)
            ZangiEngine.getInstance().onMessageDeleted(message)
        } else {
            // Any other type is treated as an edit; a null new text becomes empty.
            eventListener?.editMessage(target, message.msg ?: "")
            ZangiEngine.getInstance().onMessageEdited(message)
        }
        // Both deletes and edits refresh the chat's last message and its view.
        eventListener?.updateLastMessage(target)
        eventListener?.updateChat(target, target.chat)
    }

    /** A pin from another member (PinMessageTask's PIN message): the chat's pinned message is the one it names. */
    fun applyPin(message: ZangiMessage) {
        // The pinned id is read from the pin's msgInfo JSON. An unknown message or chat ends the
        // call.
        val pinned = dao.getMessage(JsonUtils.jsonToMap(message.msgInfo)?.get("pinMsgId")?.toString()) ?: return
        val conversation = dao.getConversation(pinned.chat) ?: return
        conversation.pinnedMessageId = pinned.id
        conversation.pinnedMessage = pinned
        ZangiEngine.getInstance().getConversationService().updateConversation(conversation)
        // The pinned message is selected on screen only when the open conversation screen shows
        // this chat.
        com.zalrebex.zangi.screens.ZangiConversationManager.conversationScreenRef?.get()?.takeIf { it.conversation2?.conversationJid == pinned.chat }?.setSelectedMessage(pinned)
    }

    /**
     * An incoming message from the engine's JSON, under the names ZangiMessage.toMap writes.
     */
    private fun messageFromMap(map: Map<String, Any?>, thumb: ByteArray?): ZangiMessage {
        // Whole-number Doubles are written without a fraction: 1.7E12 becomes 1700000000000, which
        // toLongOrNull accepts, while 2.5 stays 2.5.
        fun str(key: String) = map[key]?.let { if (it is Double && it == Math.rint(it)) it.toLong().toString() else it.toString() }
        val message = ZangiMessage()
        message.msgId = str("msgId")
        message.msgType = str("msgType")
        message.msg = str("msg")
        message.msgInfo = str("msgInfo")
        message.from = str("from")
        message.to = str("to")
        message.email = str("email")
        message.rel = str("rel")
        message.repId = str("repId")
        message.extra = str("extra")
        message.ext = str("ext")
        message.fileRemotePath = str("fileRemotePath")
        // A missing or unparsable time becomes the time of arrival.
        message.time = str("time")?.toLongOrNull() ?: System.currentTimeMillis()
        str("fileSize")?.toLongOrNull()?.let { message.fileSize = it }
        str("existKey")?.toIntOrNull()?.let { message.existKey = it }
        // The group flag is read either as a Boolean true or as the string true.
        val group = map["isGroup"] == true || str("isGroup") == "true"
        message.isGroup = group
        // Group messages are filed under chat, else under to; single-chat messages are filed under
        // the sender.
        message.chat = if (group) str("chat") ?: message.to else message.from
        message.conversationType = if (group) MessageConversationType.GROUP_CHAT else MessageConversationType.SINGLE_CHAT
        message.isIncoming = true
        // Every rebuilt message starts as incoming and unread.
        message.isUnread = true
        // byteData in the JSON is Base64 text without line breaks, and it wins over the event's
        // thumb.
        val bytes = str("byteData")?.let { Base64.decode(it, Base64.NO_WRAP) } ?: thumb
        if (bytes != null) message.setByteData(bytes)
        return message
    }
}
