/*
 * Holds the settings for one file transfer and fills them from either a stored chat message or an
 * incoming part event from signaling. Each configure method works out the group flag, security
 * flags, recipient, remote path and part settings from its source, and both write into the same
 * public fields. Remote paths take the form sender/msgId, with the conversation id in front for
 * group chats. A received part count of zero switches the transfer to a single part.
 */
package com.zalrebex.zangi.core.FileWorker

import android.graphics.Bitmap

import com.zalrebex.zangi.core.Signaling.SignalingPartMessage
import com.zalrebex.zangi.core.model.contact.ContactsManagerVersionHelper
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.media.ImageResolution
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.utils.messagetype.MediaType

class FileTransferBean {

    private fun getEventFileRemotePath(message: SignalingPartMessage?): String {
        // The conversation id is added only when it differs from the sender, which marks a group;
        // for example convId "g1", from "u2", msgId "m3" gives "g1/u2/m3", while convId "u2" gives
        // "u2/m3".
        val chat = if (message?.convId != message?.from) "${message?.convId}/" else ""
        val msgId = "${message?.from}/${message?.msgId}"
        return "$chat$msgId"
    }

    private fun makeFileRemotePath(chat: String?, from: String, msgId: String): String {
        val msgInfo = "$from/$msgId"
        // A null or empty chat drops the prefix: chat "g1", from "u2", msgId "m3" gives
        // "g1/u2/m3", and chat "" gives "u2/m3".
        return if (chat?.isNotEmpty() == true) "$chat/$msgInfo" else msgInfo

    }

    fun changeTransferStatus(tStatus: MessageTransferStatus) {
        this.transferStatus = tStatus
    }

    var isSendPartMessages: Boolean = true

    /**
     * A null message leaves the bean unchanged; the !! on msgId and conversation throws if either
     * is null.
     */
    fun configure(message: ZangiMessage?) {
        if (message == null)
            return
        this.msgId = message.msgId!!
        this.messageType = message.messageType
        this.isGroup = message.conversation!!.isGroup
        this.isChannel = message.conversation!!.isChannel ?: false
        // Security applies only to one-to-one chats, only when the app-wide flag is on, and only
        // when the message reports its key state as 1.
        this.isSecurityOn = !isGroup && AppConstants.isSecurityEnabled && message.isExistKey() == 1
        this.uid = message.conversation!!.conversationId
        this.isExistKey = !isGroup && AppConstants.isSecurityEnabled && message.isExistKey() == 1
        this.isIncoming = message.isIncoming
        // The recipient comes from the sender first. For groups, or when there is no conversation
        // id, it comes from the contact's full number, and `to` stays as it was when that number
        // is null. Otherwise it comes from the conversation id.
        if (message.from != null) {
            this.to = message.from!!
        } else if (message.conversation?.isGroup == true || message.conversation?.conversationId == null) {
            if (message.conversation?.contactNumber?.fullNumber != null)
                this.to = message.conversation!!.contactNumber!!.fullNumber!!
        } else {
            this.to = message.conversation!!.conversationId
        }

        // Received messages, messages with an empty remote path, and own messages sent from
        // another device get a path rebuilt by getFileRemotePath; other outgoing messages keep
        // their stored path.
        if (message.isIncoming || message.fileRemotePath == "" || message.isMyMessageFromOtherDevice) {
            this.fileRemotePath = getFileRemotePath(message)
        } else {
            this.fileRemotePath = message.fileRemotePath
        }
        this.email = message.email
        this.status = message.status
        this.changeTransferStatus(message.transferStatus)
        // The size is kept twice: once as an Int (lenght) and once as its decimal string.
        this.lenght = message.fileSize.toInt()
        this.fileSize = message.fileSize.toString()
        this.fileUrl = message.filePath


        // Received messages take the part count they carry. Outgoing ones enable parts only for
        // one-to-one chats whose contact version is higher than "4.5.4".
        if (message.isIncoming || message.isMyMessageFromOtherDevice) {
            this.partCount = message.getPartCount()
            if (isOldTransfer(this.partCount)) {
                this.partCount = 1
                this.partNumber = 0
                this.isPartEnabled = false
            } else
                this.isPartEnabled = true
        } else
            this.isPartEnabled = !isGroup && ContactsManagerVersionHelper.isContactNumberVersionHigher(message.conversation?.contactNumber, "4.5.4")

        // An outgoing transfer without parts gets a path rebuilt under the current user name, for
        // example uid "g1", user "me", msgId "m3" gives "g1/me/m3" in a group and "me/m3"
        // otherwise; the !! throws if no user name is set.
        if (!this.isPartEnabled && !message.isIncoming)
            fileRemotePath = makeFileRemotePath(if (isGroup) uid else "", UserAccount.username!!, msgId)
    }

    /**
     * Sets up a single-part incoming image download of "<fileUrl>/image.png" from an overriding
     * bucket. The local file path comes from StoragePaths for the contact avatar type. A null
     * fileUrl leaves the bean unchanged.
     */
    fun configureForInternalContactAvatar(fileUrl: String?) {
        if (fileUrl == null)
            return
        this.messageType = MessageType.image
        this.uid = "123456789"
        this.isIncoming = true
        this.to = "123456789"
        this.fileRemotePath = "$fileUrl/image.png"
        this.fileUrl = StoragePaths.FileStorageHelper.getPathByType(this.fileRemotePath, MediaType.contactAvatar)
        this.partCount = 1
        this.partNumber = 0
        setBucket("ellocontactavatar")
        this.isConverstionTransfer = false
    }


    // a part count of 0 marks a transfer that is not split into parts
    private fun isOldTransfer(partCount: Int): Boolean {
        return partCount == 0
    }

    var fileRemotePath = ""
    var onlySave = false
    var byteData: ByteArray? = null
    var uid = ""
    var to = ""
    var image: Bitmap? = null
    var msgInfo: String? = null

    var fileUrl: String? = null
    var email: String? = null
    var lenght: Int = 0
    var fileExtension: String? = null
    var completition: (((Boolean, FileWorker) -> (Unit))?)? = null
    /**
     * Time-based default that both configure methods overwrite with the message id.
     */
    var msgId: String = "msgId${System.currentTimeMillis()}"
    var isGroup = false
    var isChannel = false
    var isIncoming = false
    var isSecurityOn = false
    var messageType: MessageType = MessageType.text
    var fileSize = ""
    var progressCompletition: ((Int, Int) -> (Unit))? = null
    var status: MessageStatus = MessageStatus.pending
    var transferStatus: MessageTransferStatus = MessageTransferStatus.transferNone
    var isExistKey: Boolean = false
    var replyId: String? = null
    var forwardId: String? = null
    var isResendMessage = false
    var imageResolution: ImageResolution = ImageResolution()
    /**
     * -1 until a configure method or configureForInternalContactAvatar sets the part fields.
     */
    var partNumber = -1
    var partCount = -1
    var msg: String? = null
    var isPartEnabled = false
    var partForDownload = -1
    var maxSizeForTransfer: Long = -1
    var isCompress: Boolean = false
    var isConverstionTransfer: Boolean = true
    var spoildPartNumber = -1
    var isPrepare: Boolean = false

    /**
     * Reads come from the getter, which is true only when uid is non-empty and equals the current
     * user name.
     */
    var isPersonal: Boolean = false
        set(value) {
            field = value
        }
    get() {
        return  uid != "" && uid == UserAccount.username
    }

    private var _bucket: String = ""
    /**
     * A non-empty value given to setBucket wins; otherwise the bucket depends only on isGroup.
     */
    val bucket: String
        get() {
            if (_bucket != "") return _bucket
            if (isGroup) return "ellogroupfiletransfer"
            return "ellofiletransfer"
        }

    fun setBucket(newValue: String) {
        _bucket = newValue
    }

    /**
     * Groups give chat/from/msgId and others give from/msgId; a null message gives "".
     */
    fun getFileRemotePath(message: ZangiMessage?): String {
        if (message != null) {
            return if (message.isGroup)
                "${message.chat}/${message.from}/${message.msgId}"
            else
                "${message.from}/${message.msgId}"
        } else {
            return ""
        }
    }

    fun isImageOrVideoMessage(): Boolean {
        return (messageType === MessageType.image || messageType === MessageType.video || messageType === MessageType.thumb_image || messageType === MessageType.thumb_video)
    }

    /**
     * Same set as isImageOrVideoMessage plus voice and file.
     */
    fun isMedia(): Boolean {
        return (messageType === MessageType.image
                || messageType === MessageType.video
                || messageType === MessageType.thumb_image
                || messageType === MessageType.thumb_video
                || messageType === MessageType.voice
                || messageType === MessageType.file)
    }

    /**
     * Cancelled transfers and transfers stopped for low data usage count as failed along with
     * plain failures.
     */
    fun isMessageTransferStatusFaild(): Boolean {
        return (transferStatus == MessageTransferStatus.transferFailed
                || transferStatus == MessageTransferStatus.transferCancel
                || transferStatus == MessageTransferStatus.transferFaildByLowDataUsage)
    }

    /**
     * A part event is always treated as incoming with parts enabled. Unlike the message overload,
     * the security flags do not check for a key. The !! throws if the type number maps to no
     * MessageType.
     */
    fun configure(message: SignalingPartMessage?) {
        if (message == null)
            return
        this.msgId = message.msgId
        this.messageType = MessageType.valueOf(message.type.toInt())!!
        this.isGroup = message.convId != message.from
        this.isSecurityOn = !isGroup && AppConstants.isSecurityEnabled
        this.isExistKey = !isGroup && AppConstants.isSecurityEnabled
        this.uid = message.convId
        this.to = message.from
        this.fileRemotePath = getEventFileRemotePath(message)
        this.partCount = message.partCount
        this.lenght = message.fileSize.toInt()
        this.partNumber = message.partNumber
        this.isPartEnabled = true
        this.isIncoming = true
    }

}
