package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.Signaling.SignalingBase
import com.zalrebex.zangi.core.Signaling.SignalingChannelInfo
import com.zalrebex.zangi.core.Signaling.SignalingMessage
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
import java.io.File
import java.util.ArrayList
import java.util.Comparator
import java.util.TreeMap

internal class IncomingMessageHandler {

    private class MessageSeenMarker(private val messageId: String) : () -> Unit {
        override fun invoke() {
            markSeen()
        }

        private fun markSeen() {
            // A message id that no longer resolves queues nothing.
            val message = instance.dataService?.getMessage(messageId) ?: return
            // The seen pending is built from the message before its unread and seen flags change.
            instance.enqueuePending(instance.createPending(PendingMessageType.seen, message))
            message.unread = false
            message.isSeen = true
            instance.dataService?.markMessageSent(message)
        }
    }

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
                // Own messages, and ones lacking a sender or an id, are left unseen and produce no
                // pending.
                if (messageFrom != null && messageMsgId != null && messageFrom != UserAccount.getUsername()) {
                    val pending = instance.createPending(PendingMessageType.seen, message)
                    pending.setBlockBatch(false)
                    pendingToSend.add(pending)
                    message.isSeen = true
                    isGroup = message.isGroup
                    instance.dataService?.markMessageSent(message)
                }
            }
            // isGroup comes from the last message that qualified. Group batches are requeued, the
            // others are enqueued. If nothing qualified, an empty list is still passed on.
            if (isGroup) {
                instance.requeuePendings(pendingToSend)
            } else {
                instance.enqueuePendings(pendingToSend)
            }
        }
    }

    private class StatusNumberSender(private val numbers: String) : () -> Unit {
        override fun invoke() {
            sendStatusNumbers()
        }

        private fun sendStatusNumbers() {
            ZangiWrapper.sendStatusNumberList(numbers)
        }
    }

    private class ThumbnailUpdateTask(
            private val event: MessageEvent,
            private val base: SignalingBase,
            private val signalingEvent: SignalingEvent,
            private val type: SignalingEventType
    ) : Runnable {

        /**
         * The thumbnail is read when the task runs, not when it is created.
         */
        override fun run() {
            val thumb = event.thumb
            instance.handleSignalingEvent(base, signalingEvent, thumb, type)
        }
    }

    private object SignalingMessageTimeComparator : Comparator<SignalingMessage> {
        /**
         * Ascending by time; equal times compare as 0.
         */
        override fun compare(o1: SignalingMessage, o2: SignalingMessage): Int = compareValues(o1.time, o2.time)
    }

    /**
     * Subclassing TypeToken keeps the generic list type for Gson, since it is erased at runtime.
     */
    private class SignalingChannelInfoListType : TypeToken<ArrayList<SignalingChannelInfo>>()

    private class VirtualNetworkErrorMSGType : TypeToken<VirtualNetworkErrorMSG>()

    private class VirtualNetworkType : TypeToken<VirtualNetwork>()

    private class GiphyDownloadCallback(
            private val gif: GifItem,
            private val time: Long
    ) : GiphyApi.GiphyDownloadListener {

        override fun onFileReady(file: File, width: Int, height: Int) {
            val path = file.absolutePath
            GiphyApi.download(gif.id, gif.url, object : GiphyApi.GiphyDownloadListener {
                override fun onFileReady(file: File, width: Int, height: Int) {
                    // Uses the GIF metadata size when it is nonzero, otherwise the downloaded
                    // file's size. For example, width 0 with a 480-pixel file gives 480.
                    val w = if (gif.width.toInt() == 0) width else gif.width.toInt()
                    val h = if (gif.height.toInt() == 0) height else gif.height.toInt()
                    var giphy = instance.dao.getGiphy(gif.id)
                    // A new record stores the first download's path and the second download's
                    // path. An existing record only has its time refreshed.
                    if (giphy == null) {
                        giphy = Giphy(gif.id, time, w, h, path, file.absolutePath)
                    } else {
                        giphy.time = time
                    }
                    instance.dataService?.saveGiphy(giphy)
                    NotificationCenter.postNotification(NotificationId.UPDATE_BOTTOM_SHEET_GIF_STATE, "")
                }

                // A failure of the second download is dropped, and no record is saved.
                override fun onError(message: String) {}
            })
        }

        override fun onError(message: String) {
            Logger.infoJoined("GIPHY ", "onFail, message: $message")
        }
    }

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
                    // The message counts as personal when the conversation is the user's own
                    // account.
                    val message = instance.createImageMessage(conversationJid, group, conversationJid == instance.getUsername(), text, time, gif.id, maxSize, gif.id, "gif")
                    message.transferStatus = MessageTransferStatus.transferDone
                    if (replyTo != null) {
                        // The reply is copied and evicted from the cache before it is attached to
                        // the new message.
                        val relatedMsg = instance.copyRelatedMessage(replyTo)
                        instance.dataService?.removeMessageFromCache(relatedMsg)
                        message.repId = relatedMsg.repId
                        message.replyMessage = relatedMsg
                    }
                    instance.saveOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT)
                    // Status is requested only for messages addressed to someone else.
                    if (!message.isPersonal) {
                        instance.eventListener?.getMessageStatus(message, message.to)
                    }
                    instance.eventListener?.retryMessage(message)
                    // The lock is this listener object, so it only orders calls made on this same
                    // download listener.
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

    private class PendingMessageSaver(private val message: ZangiMessage) : () -> Unit {
        override fun invoke() {
            storeMessage()
        }

        private fun storeMessage() {
            val eventListener = instance.eventListener
            // The message is kept only when the listener returns true. With no listener, it is
            // never added.
            if (eventListener?.processIncomingMessage(message) == true) {
                instance.incomingMessages.add(message)
            }
        }
    }

    private class ZangiMessageEncryptCallback(
            private val message: ZangiMessage,
            private val callback: ((ZangiMessage) -> Unit)?
    ) : (String?, UserE2EInfo, String?, TreeMap<MessageField, Any>?, SendKeysJson?) -> Unit {

        override fun invoke(destination: String?, infoEnum: UserE2EInfo, msgId: String?, crypts: TreeMap<MessageField, Any>?, keysJson: SendKeysJson?) {
            when (infoEnum) {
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
                    // Encrypted thumbnail data is taken only if the source has one: the GIF thumb
                    // for GIFs, byte data otherwise.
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
                        ContactUtils.ContactNumberValidator.saveFile(instance.getFilePathForKey(destination.toString()), crypts?.get(MessageField.E_FILE) as ByteArray?)
                    }
                    ZangiEngine.getInstance().chatDatabase.markMessageSent(message)
                }
                UserE2EInfo.NOT_HAVE_KEY, UserE2EInfo.WITHOUT_ENCRYPT -> {
                    message.existKey = 0
                    // Only ENCRYPTED_OK, NEED_TO_ENCRYPT_TWICE and MAN_IN_THE_MIDDLE survive as
                    // they are. Any other state, including null, becomes ENCRYPTED_OK, even though
                    // existKey drops to 0.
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
                UserE2EInfo.NOT_CREATED_KEY -> {
                    // Same state mapping as above. Here existKey is left as it was, and the
                    // message is stored as pending.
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
            // The callback gets the message for every result, including ones no branch handles.
            callback?.invoke(message)
        }
    }

    companion object {
        /**
         * Every nested class reads this. Any access before assignment throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: IncomingMessageHandler
    }
}
