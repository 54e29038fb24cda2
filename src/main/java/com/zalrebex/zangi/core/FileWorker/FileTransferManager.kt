package com.zalrebex.zangi.core.FileWorker

import android.content.Intent
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.Signaling.SignalingPartMessage
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the uploads and downloads of files and avatars as file workers, and carries what the
 * workers report to the messages, the progress views and the callers' completions.
 */
object FileTransferManager {

    fun downloadFile(message: ZangiMessage) {
        val bean = FileTransferBean()
        bean.configure(message)
        downloadFile(bean)
    }

    fun downloadFile(model: FileTransferBean) {
        val worker = FileDownloadWorker()
        configureWorker(worker, model)
        worker.count = if (model.partCount > 0) model.partCount else 1
        // A part message makes only its part ready; otherwise all parts are.
        worker.partNumberForDownload = if (model.partNumber >= 0) model.partNumber else worker.count - 1
        worker.event = TransferEvent(model, worker, false)
        FileTransferProgress.ressetProgress(model.msgId)
        ZFileWorkerManager.startFileWorkerSync(worker)
    }

    fun uploadFile(bean: FileTransferBean) {
        startUpload(bean, false)
    }

    /**
     * Cuts (and encrypts) the file ahead of the send; a later uploadFile of the same message
     * goes on from there.
     */
    fun prepareFile(bean: FileTransferBean) {
        startUpload(bean, true)
    }

    fun cancelTransfer(msgId: String, state: MessageTransferStatus) {
        ZFileWorkerManager.cancelTransfer(msgId, state)
    }

    fun removeTransfer(msgId: String) {
        ZFileWorkerManager.removeFileWorker(msgId)
        FileTransferProgress.removeProgress(msgId)
    }

    /**
     * No transfer starts until openAllTransfers, as during a call.
     */
    fun lockAllTransfers() {
        ZFileWorkerManager.setLockAllTransfers(true)
    }

    fun openAllTransfers() {
        ZFileWorkerManager.setLockAllTransfers(false)
    }

    private fun startUpload(bean: FileTransferBean, prepareOnly: Boolean) {
        val worker = FileUploadWorker()
        configureWorker(worker, bean)
        if (bean.fileUrl == null) {
            worker.data = bean.byteData ?: FileTransferGalleryHelper.getImageDataForSend(bean)
        }
        worker.option.isCompress = bean.isCompress
        worker.option.onlyForPrepare = prepareOnly
        worker.event = TransferEvent(bean, worker, true)
        if (bean.maxSizeForTransfer > 0 && bean.lenght > bean.maxSizeForTransfer) {
            worker.faild(FileWorkerError.premium)
            return
        }
        FileTransferProgress.ressetProgress(bean.msgId)
        ZFileWorkerManager.startFileWorkerSync(worker)
    }

    private fun configureWorker(worker: FileWorker, bean: FileTransferBean) {
        val user = FileWorkerUser()
        user.id = bean.msgId
        user.bucket = bean.bucket
        user.remotePath = bean.fileRemotePath
        user.number = bean.to
        user.email = bean.email
        worker.user = user
        worker.option.securityOn = bean.isSecurityOn
        worker.option.isPartsEnable = bean.isPartEnabled
        worker.option.onlySave = bean.onlySave
        worker.filePath = bean.fileUrl
        worker.length = bean.lenght
    }

    private class TransferEvent(
        private val bean: FileTransferBean,
        private val worker: FileWorker,
        private val upload: Boolean
    ) : FileWorkerEvent {
        private val progressListeners = CopyOnWriteArrayList<(String, Int, Int) -> Unit>()

        /**
         * A download goes to the bean's file; an upload sends the (compressed) image or video the
         * gallery helper hands back, or the file as it is.
         */
        override fun getFileUrl(completion: (String?) -> Unit) {
            when {
                !upload -> completion(bean.fileUrl)
                bean.isConverstionTransfer && bean.messageType == MessageType.video ->
                    FileTransferGalleryHelper.getVideoUrlForSendAndCreatMessageThumbnail(bean, worker, completion)
                bean.isConverstionTransfer && bean.isImageOrVideoMessage() ->
                    completion(FileTransferGalleryHelper.getImageDataForSendAndCreatMessageThumbnail(bean, worker))
                else -> completion(FileTransferGalleryHelper.getFileUrlForSend(bean, worker))
            }
        }

        override fun progress(length: Int, treatmentBytes: Int) {
            val value = if (length > 0) minOf(1.0, treatmentBytes.toDouble() / length) else 0.0
            FileTransferProgress.setProgress(bean.msgId, value)
            notifyViewer(NotificationCenter.NotificationId.MEDIA_FILE_UPLOADING_PROGRESS, (value * 100).toLong())
            bean.progressCompletition?.invoke(treatmentBytes, length)
            val donePart = worker.parts.count { it.state == FileWorkerState.finish || it.state == FileWorkerState.saved }
            for (listener in progressListeners) {
                listener(bean.msgId, donePart, treatmentBytes)
            }
        }

        /** The full-screen viewer follows a transfer, upload or download, by its message id. */
        private fun notifyViewer(id: NotificationCenter.NotificationId, progress: Long) {
            NotificationCenter.postNotification(id, Intent().putExtra("msgId", bean.msgId).putExtra("progress", progress))
        }

        override fun addProgress(listener: (String, Int, Int) -> Unit) {
            progressListeners.addIfAbsent(listener)
        }

        /**
         * Once a part of a file sent in parts is on the server, the peer is told, so it can fetch
         * the part at once.
         */
        override fun partTransferComplete(part: FileWorkerPart) {
            if (!upload || !bean.isPartEnabled || !bean.isSendPartMessages || worker.count < 2) return
            val from = UserAccount.getUsername() ?: return
            val partMessage = SignalingPartMessage()
            partMessage.msgId = bean.msgId
            partMessage.from = from
            partMessage.convId = if (bean.isGroup) bean.uid else from
            partMessage.partCount = worker.count
            partMessage.partNumber = part.number
            partMessage.type = bean.messageType.value.toString()
            partMessage.fileSize = worker.length.toString()
            ZangiWrapper.sendPartMessage(JsonUtils.gson.toJson(partMessage))
        }

        override fun faildPart() {
            Logger.error(TAG, "part ${worker.notFoundPart} of ${bean.msgId} is not on the server")
        }

        override fun faild() {
            if (bean.isConverstionTransfer) {
                // The open chat shows the message as failed, where a tap retries it.
                FileTransferMessageHelper.setMessageFaildAndSaveToDb(worker, bean.msgId)?.let {
                    ZangiEngine.getInstance().messagingService.updateMessage(true, it)
                }
            }
            FileTransferProgress.removeProgress(bean.msgId)
            notifyViewer(NotificationCenter.NotificationId.MEDIA_FILE_UPLOADING_FAILD, 0)
            bean.completition?.invoke(false, worker)
            ZFileWorkerManager.fileWorkerCompleted(bean.msgId)
        }

        override fun finish() {
            if (bean.isConverstionTransfer) {
                val messaging = ZangiEngine.getInstance().messagingService
                if (upload) {
                    // The file is on the server: the media message pointing at it goes out now.
                    FileTransferMessageHelper.changeUploadMessageToDone(bean.msgId)?.let { message ->
                        messaging.getMessageStatus(message, message.to)
                    }
                } else {
                    FileTransferMessageHelper.changeDownloadMessageToDone(worker)
                }
                // The open chat shows the message as it now stands.
                messaging.updateMessage(true, ZangiEngine.getInstance().getDBManager().getMessage(bean.msgId))
            }
            FileTransferProgress.setProgress(bean.msgId, 1.0)
            notifyViewer(NotificationCenter.NotificationId.MEDIA_FILE_UPLOADING_COMPLETED, 100)
            bean.completition?.invoke(true, worker)
            ZFileWorkerManager.fileWorkerCompleted(bean.msgId)
        }
    }
}
