/*
 * Moves stored messages into intermediate or final transfer states and publishes each change
 * through IncomingMessageHandler. The download-done, downloading and upload-done-by-id paths share
 * one monitor: synchronized(this) inside an object locks the same object. Each of these returns
 * early when the message is already in its target state, so a repeated call changes nothing.
 * Completion also rebuilds thumbnails, media duration and conversation size. Upload completion and
 * failure both clear the message's LockedCache entries.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.calc.LockedCache
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.services.impl.IncomingMessageHandler
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter

object FileTransferMessageHelper {

    /**
     * Clears the two LockedCache entries keyed by the msgId with "1" and with "0" appended. It
     * runs after an upload finishes or a transfer fails.
     */
    private fun ressetMessageCalculation(msgId: String) {
        LockedCache.remove(msgId + "1")
        LockedCache.remove(msgId + "0")
    }

    /**
     * The message is found by fileWorker.user.id. transferDone is set at the end while the lock is
     * still held, so a second call for the same message stops at the done check. That call repeats
     * no gallery save and no thumbnail work.
     */
    fun changeDownloadMessageToDone(fileWorker: FileWorker) {
        synchronized(FileTransferMessageHelper) {
            val message = ZangiEngine.getInstance().zangiMessageModel().getMessageById(fileWorker.user.id)
            if (message == null)
                return
            if (message.transferStatus == MessageTransferStatus.transferDone)
                return
            Logger.info(TAG, "transferStatus -> change message status to done " + fileWorker.getId())

            if (message.isVideoMessage) {
                // filePath must be non-null at this point; the !! throws once the early checks
                // have passed.
                FileTransferGalleryHelper.saveVideoToGalleryIfNeeded(message, fileWorker.filePath!!)
            } else {
                FileTransferGalleryHelper.saveImageToGalleryIfNeeded(message, fileWorker.filePath!!)
            }

            if (message.isImageOrVideoMessage) {
                message.createThumbnails()
                // when it arrived, for the keep-media clean-up (LiveDuration.checkLiveDurationTimes)
                message.liveDuration = ZangiEngine.getInstance().messagingService.getLiveDuration(message.msgId)
            }
            BitmapCache.removeBitmap(message.msgId!!)
            // Status becomes delivery and the duration is recalculated before the transfer status
            // is set to done and the conversation size is recalculated. The handler update at the
            // end therefore carries all of these changes.
            message.status = MessageStatus.delivery
            message.fileDuration = message.recalculateMediaDuration()
            message.changeTransferStatus(MessageTransferStatus.transferDone)
            ConversationSize.recalculate(message, true)
            IncomingMessageHandler.updateMessage(message)
        }
    }

    /**
     * Unlike the other status changes, this one takes no lock and does no state check.
     */
    fun changeMessageTransferStatusFaildByEncryption(message: ZangiMessage) {
        message.changeTransferStatus(MessageTransferStatus.transferFaildByEncryption)
        IncomingMessageHandler.updateMessage(message)
    }

    /**
     * Runs under the object's lock; a message that is already downloading or done is left alone,
     * so a late call cannot move a finished transfer back.
     */
    fun changeMessageTransferStatusToDownloading(msgId: String) {
        synchronized(FileTransferMessageHelper) {
            // An unknown msgId returns without any change.
            val message = ZangiEngine.getInstance().zangiMessageModel().getMessageById(msgId) ?: return
            if (message.transferStatus == MessageTransferStatus.transferDownloading)
                return
            if (message.transferStatus == MessageTransferStatus.transferDone)
                return
            Logger.info(TAG, "transferStatus -> change message status to downloading")
            message.changeTransferStatus(MessageTransferStatus.transferDownloading)
            IncomingMessageHandler.updateMessage(message)
        }
    }

    /**
     * Returns the message only when this call marked it done. Null means either that the message
     * does not exist or that it was already done, and the caller cannot tell which.
     */
    fun changeUploadMessageToDone(id: String): ZangiMessage? {
        synchronized(this) {
            var message = ZangiEngine.getInstance().zangiMessageModel().getMessageById(id)
            if (message != null && message.transferStatus == MessageTransferStatus.transferDone) {
                return null
            }
            if (message != null) {
                changeUploadMessageToDone(message)
            }
            return message
        }
    }

    /**
     * Does no locking or state check of its own. The id overload calls it under the lock, after
     * its done check.
     */
    fun changeUploadMessageToDone(message: ZangiMessage) {
        message.changeTransferStatus(MessageTransferStatus.transferDone)
        ConversationSize.recalculate(message, true)
        message.fileDuration = message.recalculateMediaDuration()
        ressetMessageCalculation(message.msgId!!)
        IncomingMessageHandler.updateMessage(message)
        // When chat is non-empty, the conversation is loaded, given this message as its
        // zangiMessages value, and saved again.
        if (message.chat != null && message.chat != "") {
            var conv = ZangiEngine.getInstance().zangiMessageModel().getConversation(message.chat)
            conv?.zangiMessages = message
            ZangiEngine.getInstance().zangiMessageModel().updateConversation(conv)
        }
        // The sound notification is posted only when the message status compares greater than
        // pending.
        if (message.status.compareTo(MessageStatus.pending) > 0) {
            NotificationCenter.postNotification(NotificationCenter.NotificationId.PLAY_SOUND_FOR_MESSAGE_RECIVED, message.msgId)
        }
    }

    fun deleteMessage(msgId: String) {
        ZangiEngine.getInstance().zangiMessageModel().run { deleteMessage(getMessageById(msgId)) }
    }

    /**
     * Maps the worker's end state to a failure status. A message already in any failed status is
     * returned unchanged, and an unknown msgId gives null. This path takes no lock.
     */
    fun setMessageFaildAndSaveToDb(fileWorker: FileWorker, msgId: String): ZangiMessage? {
        val message = ZangiEngine.getInstance().zangiMessageModel().getMessageById(msgId) ?: return null

        if (message.isMessageTransferStatusFaild)
            return message

        when (fileWorker.state) {
            FileWorkerState.encrypted -> {
                Logger.info(TAG, "transferStatus -> change message status to faild by encryption " + fileWorker.id)
                message.changeTransferStatus(MessageTransferStatus.transferFaildByEncryption)
            }
            FileWorkerState.cancel -> {
                Logger.info(TAG, "transferStatus -> change message status to cancel " + fileWorker.id)
                // A cancelled incoming transfer whose parts were all ready for download counts as
                // failed rather than cancelled. Any other cancel, including an outgoing one,
                // becomes transferCancel.
                if (message.isIncoming && fileWorker.isAllPartReadyForDownload) {
                    message.changeTransferStatus(MessageTransferStatus.transferFailed)
                } else {
                    message.changeTransferStatus(MessageTransferStatus.transferCancel)
                }
            }
            else -> {
                Logger.info(TAG, "transferStatus -> change message status to failed " + fileWorker.id)
                // Any other worker state is treated as a failure. It is flagged as premium only
                // when the worker's error is FileWorkerError.premium.
                if (fileWorker.error == FileWorkerError.premium) {
                    message.changeTransferStatus(MessageTransferStatus.transferFaildByPremium)
                } else {
                    message.changeTransferStatus(MessageTransferStatus.transferFailed)
                }
            }
        }
        IncomingMessageHandler.updateMessage(message)
        ressetMessageCalculation(message.msgId!!)
        return message
    }
}
