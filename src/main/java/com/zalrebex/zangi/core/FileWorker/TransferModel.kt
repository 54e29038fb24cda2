/*
 * Builds and drives one outgoing file upload around a single FileTransferBean. The bean is created
 * once under a lock and filled by configureTransferBean from the conversation, the premium status
 * and the file URL a subclass supplies. For conversation transfers, a message is also created from
 * the bean. prepare hands the bean to FileTransferManager, and createMessageToDBAndSendFile
 * refreshes the message and calls sendFile. remove flags the model and drops the transfer by
 * msgId, and resset clears the bean so the model can be reused.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.model.contact.ContactsManagerVersionHelper
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.utils.runOnSecondaryThread

import java.io.File


open class TransferModel {
    var fileRemotePath: String = ""
    var conversationId: String = ""
    var transferBean: FileTransferBean? = null
    var removed: Boolean = false
    var replyId: String? = null
    /**
     * The default id is built from the current time in milliseconds. Subclasses may replace it
     * before the bean copies it, and remote paths and removal key on it.
     */
    var msgId: String = "msgId" + System.currentTimeMillis()
    var messageType: MessageType = MessageType.image
    /**
     * Null means no explicit choice, so compressAllowed falls back to checking the file URL;
     * resset restores true.
     */
    var isCompress: Boolean? = true
    /**
     * When false, no conversation or message is created, the explicit fileRemotePath is used as
     * is, part sending is off, and sendFile uploads directly with the callbacks attached.
     */
    var isConversationTransfer = true
    var email: String? = null
    var forwardId: String? = null
    var bucket = ""
    var isSend: Boolean = true

    /**
     * Copied onto the bean only for non-conversation uploads in sendFile.
     */
    var completition: ((Boolean, FileWorker) -> Unit)? = null
    var progressCompletition: ((Int, Int) -> Unit)? = null

    private fun createTransferBean() {
        transferBean = FileTransferBean()

        transferBean!!.isPrepare = true

        configureTransferBean()

        transferBean!!.isCompress = compressAllowed()
    }

    /**
     * Example: for group target "g1", user "u1" and msgId "m1" the path is "g1/u1/m1"; for a
     * personal chat it is "u1/m1". This needs a logged-in username, because it is asserted
     * non-null, and a configured bean.
     */
    private fun getCorrectFileRemotePath(): String {
        val userName = UserAccount.getUsername()!!

        if (isConversationTransfer) {
            if (transferBean!!.isGroup) {
                return transferBean!!.to + '/'.toString() + userName + '/'.toString() + transferBean!!.msgId
            } else {
                return userName + '/'.toString() + transferBean!!.msgId
            }
        } else {
            return fileRemotePath
        }
    }

    private fun getFileRemotePathIfNeeded(): String {
        if (fileRemotePath != "") {
            return fileRemotePath
        }
        return getCorrectFileRemotePath()
    }

    private fun setTransferBeenNoPremiumUploadFileMaxSize() {
        val premiumManager: PremiumManager = PremiumManager
        // Only conversation transfers of non-premium users get this cap; other transfers keep the
        // bean's existing maxSizeForTransfer.
        if (!premiumManager.isPremium() && isConversationTransfer) {
            transferBean?.maxSizeForTransfer = premiumManager.getNoSubscribedTransferMaxSize()
        }
    }

    /**
     * Personal transfers start as already done; all others start as sending.
     */
    private fun setTransferStatus() {
        if (transferBean!!.isPersonal) {
            transferBean!!.changeTransferStatus(MessageTransferStatus.transferDone)
        } else {
            transferBean!!.changeTransferStatus(MessageTransferStatus.transferSending)
        }
    }

    /**
     * The null check under the lock makes repeated or concurrent calls no-ops until resset.
     * Transfers to the user's own username still get a bean and message but are not handed to
     * FileTransferManager, and neither are removed ones.
     */
    fun prepare() {
        synchronized(this) {
            if (transferBean != null) {
                return
            }
            createTransferBean()
            if (conversationId == UserAccount.getUsername()) {
                return
            }
            if (!removed) {
                FileTransferManager.prepareFile(transferBean!!)
            }
        }
    }

    fun prepareAsync() {
        runOnSecondaryThread { prepare() }
    }

    /**
     * Holding the lock means a concurrent prepare either completes first or sees the flag and
     * skips prepareFile.
     */
    fun _remove() {
        synchronized(this) {
            removed = true
            ZangiEngine.getInstance().getXmppConnectionService().deleteChannel(msgId)
            FileTransferManager.removeTransfer(msgId)
        }
    }

    fun remove() {
        runOnSecondaryThread { _remove() }
    }

    /**
     * A bean must already exist, so prepare or createMessageToDBAndSendFile runs first. With a
     * message and a non-personal bean, the bean is reconfigured from the message and uploaded on a
     * secondary thread. Otherwise, a non-conversation transfer uploads at once if isSend, and a
     * personal conversation message is only marked done with progress 1.0.
     */
    open fun sendFile(message: ZangiMessage?) {
        if (transferBean!!.isPersonal || message == null) {
            if (!isConversationTransfer) {
                transferBean!!.completition = completition
                transferBean!!.progressCompletition = progressCompletition
                transferBean!!.isPrepare = false
                transferBean!!.isCompress = compressAllowed()
                transferBean!!.fileUrl = getFileUrl(message)
                if (isSend) FileTransferManager.uploadFile(transferBean!!)
            } else if (message != null) {
                FileTransferMessageHelper.changeUploadMessageToDone(message)
                FileTransferProgress.setProgress(message.msgId!!, 1.0)
            }
        } else {
            transferBean!!.isPrepare = false
            transferBean!!.configure(message)
            transferBean!!.fileUrl = getFileUrl(message)
            transferBean!!.isCompress = compressAllowed()
            runOnSecondaryThread {
                FileTransferManager.uploadFile(transferBean!!)
            }
        }
    }

    /**
     * Example: a non-premium user with isCompress null and a fileUrl containing "elloapp/" gets
     * false; any other URL, or none, gives true. Premium users never compress.
     */
    private fun compressAllowed(): Boolean {
        if (PremiumManager.isPremium()) {
            return false
        } else {
            val compress = isCompress
            if (compress != null) {
                return compress
            }
            val fileUrl = transferBean!!.fileUrl
            if (fileUrl != null) {
                return !fileUrl.contains("elloapp/")
            }
        }

        return true
    }


    open fun getFileUrl(msg: ZangiMessage?): String? {
        return msg?.filePath
    }

    /**
     * This reads the length of the file at fileUrl, so subclasses set fileUrl before configuration
     * reaches it; the Long length is narrowed to Int.
     */
    open fun getFileSize(): Int {
        val file: File = File(transferBean!!.fileUrl)
        val lenght: Long = file.length()
        return lenght.toInt()
    }

    /**
     * Order matters here. isGroup is set before the target and remote path that depend on it, and
     * the status, length and part flag are settled before createMessageFromTransfer builds the
     * message. Conversation ids containing "gid" are created as group conversations.
     */
    open fun configureTransferBean() {
        var conversation: Conversation? =
            ZangiEngine.getInstance().getXmppConnectionService().getConversation(conversationId)
        if (conversation == null && isConversationTransfer) {
            conversation =
                ZangiEngine.getInstance().getXmppConnectionService().getOrCreateConversation(
                    conversationId,
                    email,
                    conversationId.contains("gid"),
                    false
                )
        }

        transferBean!!.msgId = msgId
        transferBean!!.messageType = messageType
        transferBean!!.isGroup = conversation?.isGroup ?: false
        // Security needs a non-group conversation transfer with AppConstants.isFlagBigT set; the
        // existing-key flag needs only non-group plus the flag.
        transferBean!!.isSecurityOn =
            (!transferBean!!.isGroup && isConversationTransfer && AppConstants.isFlagBigT)
        transferBean!!.uid = conversation?.conversationId ?: conversationId
        transferBean!!.isExistKey = (!transferBean!!.isGroup && AppConstants.isFlagBigT)
        transferBean!!.isIncoming = false
        transferBean!!.email = UserAccount.getIdentityEmail()
        transferBean!!.setBucket(bucket)
        transferBean!!.forwardId = forwardId
        transferBean!!.isChannel = conversation?.isChannel ?: false
        transferBean!!.isCompress = compressAllowed()

        if (transferBean!!.isGroup) {
            transferBean!!.to = conversation?.conversationId ?: conversationId
        } else {
            // Personal chats address the contact's full number, falling back to the raw
            // conversation id when no conversation or number is known.
            transferBean!!.to = conversation?.contactNumber?.fullNumber ?: conversationId
        }

        transferBean!!.fileRemotePath = getFileRemotePathIfNeeded()

        setTransferStatus()

        transferBean!!.lenght = getFileSize()


        transferBean!!.status = MessageStatus.pending
        transferBean!!.isConverstionTransfer = isConversationTransfer

        if (isConversationTransfer) {
            // Sending in parts only for personal chats with peers on a newer client version
            var supportPartSend = false
            if (!transferBean!!.isGroup) {
                // conversation is asserted non-null here; for conversation transfers it was
                // fetched or created above.
                if (ContactsManagerVersionHelper.isContactNumberVersionHigher(
                        conversation!!.contactNumber,
                        "4.5.4"
                    ) && isConversationTransfer
                ) {
                    supportPartSend = true
                }
            }
            transferBean!!.isPartEnabled = supportPartSend
        } else {
            transferBean!!.isPartEnabled = false
        }

        if (isConversationTransfer) MessagingService.createMessageFromTransfer(transferBean!!)
        // After the message exists, the path is recomputed, which replaces any explicitly assigned
        // fileRemotePath for conversation transfers.
        transferBean!!.fileRemotePath = getCorrectFileRemotePath()
        setTransferBeenNoPremiumUploadFileMaxSize()
    }

    /**
     * Double-checked locking builds the bean only once, even if prepare runs concurrently.
     * Conversation transfers refresh the stored message from the bean, which now carries replyId,
     * and pass it to sendFile; otherwise sendFile gets null.
     */
    open fun createMessageToDBAndSendFile() {
        if (transferBean == null) {
            synchronized(this) {
                if (transferBean == null) {
                    createTransferBean()
                }
            }
        }

        transferBean?.replyId = replyId

        var message: ZangiMessage? = null
        if (isConversationTransfer) message = MessagingService.updateMessageFromTransfer(transferBean!!)

        sendFile(message)
    }

    /**
     * msgId, conversationId and the callbacks are kept, so the next prepare builds a fresh bean
     * for the same message id.
     */
    open fun resset() {
        transferBean = null
        fileRemotePath = ""
        removed = false
        replyId = null
        isCompress = true
    }
}
