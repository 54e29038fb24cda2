/*
 * Builds the transfer descriptor (region, bucket, object key, remote URL and local file) for a
 * message attachment and hands it to a fetch callback. The public fetchTransferInfo queues the
 * work on the application executor, and the private overload sends it to downloadFile or
 * uploadFile. A download picks a local name by message type, creates an empty target file and
 * reports it. An upload finds or prepares the local file, may compress videos through
 * CompressManager, then goes through processAndTransfer, which can encrypt one-to-one messages
 * before postTransferResult reports the outcome. Every callback call is posted to the main handler
 * rather than made on the worker thread.
 */
package com.zalrebex.zangi.core.filetransfer;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.FetchTransferHelper;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.IncomingMessageHandler;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.compress.CompressManager;
import com.zalrebex.zangi.core.utils.compress.EntryCompress;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Transfers are keyed by a String id, which getId takes from the message id.
 */
public class FileTransferTask extends TransferManager<ZangiMessage, String> {

    /**
     * Set once in the constructor. Used for conversation lookups, message persistence,
     * compress-state notifications and retries.
     */
    private MessagingService messageService;

    public FileTransferTask(MessagingService messageService) {
        setMessageService(messageService);
    }

    /**
     * Splits at the last dot and inserts " (n)" before the extension until no file of that name
     * exists under the storage root. For example, if "report.pdf" and "report (1).pdf" exist, it
     * returns "report (2).pdf". A name with no dot such as "notes" becomes "notes (1)". ".env"
     * becomes " (1).env" because the base before the dot is empty.
     */
    private String uniqueFileName(String fileName) {
        String fName = fileName;
        String ext = "";
        if (fName.contains(".")) {
            fName = fName.substring(0, fName.lastIndexOf("."));
            ext = fileName.substring(fileName.lastIndexOf("."));
        }
        File f = new File(StoragePaths.INSTANCE.getRootPath() + fileName);
        int i = 0;
        while (f.exists()) {
            i++;
            fileName = fName + " (" + i + ")" + ext;
            f = new File(StoragePaths.INSTANCE.getRootPath() + fileName);
        }
        return fileName;
    }

    private MessagingService getMessageService() {
        return this.messageService;
    }

    /**
     * Keeps only the last path segment of a sender-supplied name, so "a/b/c.txt" gives "c.txt". An
     * empty result, ".", or ".." returns the fallback instead, which is the message id when called
     * from downloadFile.
     */
    private static String baseFileName(String name, String fallback) {
        String base = new File(name).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return fallback;
        }
        return base;
    }

    /**
     * Runs on the executor thread. Each branch delivers its result asynchronously through the
     * callback rather than returning it.
     */
    private void fetchTransferInfo(boolean isDownload, ZangiMessage message, FetchTransferHelper.FetchCallback callback) {
        ArrayList<FileTransferInfo> fileInfoList = new ArrayList<>();

        Logger.debug(FetchTransferHelper.TAG, "_fetchTransferInfo_ _isDownload = " + isDownload);

        if (isDownload) {
            downloadFile(message, callback);
        } else {
            uploadFile(message, callback);
        }
    }

    @Override
    public String getId(ZangiMessage message) {
        return message.getMsgId();
    }

    private void setMessageService(MessagingService messageService) {
        this.messageService = messageService;
    }

    /**
     * Completion handler for encryptMessage, returning Unit because it is used as a Kotlin
     * function. If a file exists at the path IncomingMessageHandler gives for the message id, that
     * file is reported. Otherwise the file passed in is reported.
     */
    private Unit resolveLocalFileAndPost(ZangiMessage message, String region, String bucket, String key, String remoteUrl, long totalBytesCount, FetchTransferHelper.FetchCallback callback, File finalFile, ZangiMessage it) {
        File tmpFile = new File(IncomingMessageHandler.INSTANCE.getFilePathForKey(message.getMsgId()));
        if (tmpFile.exists()) {
            postTransferResult(tmpFile, message, region, bucket, key, remoteUrl, totalBytesCount, callback);
        } else {
            postTransferResult(finalFile, message, region, bucket, key, remoteUrl, totalBytesCount, callback);
        }
        return Unit.INSTANCE;
    }

    /**
     * The message is persisted before the callback is posted, so listeners see the stored size and
     * state. A null file is still reported as fetched, with a null file in the descriptor. A
     * non-null file that no longer exists is reported as a failure.
     */
    private void postTransferResult(File file, ZangiMessage message, String region, String bucket, String key, String remoteUrl, long totalBytesCount, FetchTransferHelper.FetchCallback callback) {
        if (file != null) {
            message.setFileSize(totalBytesCount);
        }
        // Sent for every message that reaches this point, including types that were never
        // compressed.
        getMessageService().onCompressStateChanged(0, MessagingService.CompressState.COMPRESSED, message.getMsgId(), message.getParentId());
        getMessageService().getStorageService().updateMessage(message);
        if (file == null || file.exists()) {
            List<FileTransferInfo> fileInfoList = new ArrayList();
            FileTransferInfo fileInfo = new FileTransferInfo();
            fileInfo.setRegion(region);
            fileInfo.setBucket(bucket);
            fileInfo.setKey(key);
            fileInfo.setRemoteUrl(remoteUrl);
            fileInfo.setFile(file);
            fileInfo.setOverwrite(false);
            fileInfoList.add(fileInfo);
            Handler uIHandler = MainApplication.Companion.getMainHandler();
            Runnable runnable = () -> callback.onFetched(fileInfoList);
            uIHandler.post(runnable);
        } else {
            Handler uIHandler = MainApplication.Companion.getMainHandler();
            Runnable runnable = callback::onFail;
            uIHandler.post(runnable);
        }
    }

    // region upload/download

    private void downloadFile(ZangiMessage message, FetchTransferHelper.FetchCallback callback) {
        // Computes the same key layout as uploadFile, so a download addresses the object that the
        // matching upload stored.
        List<FileTransferInfo> fileInfoList = new ArrayList();
        Conversation zangiConversation = getMessageService().getStorageService().getConversation(message.getChat());
        // A conversation that cannot be found is treated as a direct chat.
        boolean isGroup = zangiConversation != null ? zangiConversation.isGroup() : false;
        String fileKey = null;
        String msgRegion = message.getPictureBucket(false) + "/" + AppUtils.extractNumber(message.getFrom());
        String msgRemoteUrl = message.isThumbnailMessage() ? message.getRel() : message.getMsgId();
        String msgThumb = message.getPictureBucket(false);
         // For direct chats the key is "<sender number>/<msgId>", for example "123/m1", with rel
         // in place of msgId for thumbnail messages. Group
         // chats replace region, key and remote URL below.
         fileKey = AppUtils.extractNumber(message.getFrom()) + "/" + msgRemoteUrl;

        // isGroup can only be true when the conversation was found, so dereferencing it here does
        // not hit a null conversation. Example: group uid "g7", sender number "123" and message id
        // "m1" give region "<group bucket>/g7", remote URL "123/m1" and key "g7/123/m1".
        if (isGroup) {
            msgRegion = message.getPictureBucket(true) + "/" + zangiConversation.getZangiGroup().getFiledUid();
            if (message.isThumbnailMessage()) {
                msgRemoteUrl = AppUtils.extractNumber(message.getFrom()) + "/" + message.getRel();
                fileKey = zangiConversation.getZangiGroup().getFiledUid() + "/" + AppUtils.extractNumber(message.getFrom()) + "/" + message.getRel();
            } else {
                msgRemoteUrl = AppUtils.extractNumber(message.getFrom()) + "/" + message.getMsgId();
                fileKey = zangiConversation.getZangiGroup().getFiledUid() + "/" + AppUtils.extractNumber(message.getFrom()) + "/" + message.getMsgId();
            }
            msgThumb = message.getPictureBucket(true);
        }
        // Used only in log output.
        String obName = message.getFileRemotePath();
        Logger.info(FetchTransferHelper.TAG, "!!!!! start download key=" + obName);

        File file = null;
        String fileName = message.getMsgId();
        try {
            ObjectMapper mapper = new ObjectMapper();
            String folderName = StoragePaths.INSTANCE.getRootPath();
            MessageType msgType = message.getMessageType();
            // A null message type throws here and is handled by the catch below as a failure.
            switch (msgType) {

                case file:
                    // Generic files take their name from the JSON message info. A parse error ends
                    // in the catch below, which reports failure.
                    ZangiFileInfo info = mapper.readValue(message.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                    });
                    // The name is reduced to a base name, then made unique against the storage
                    // root, which is also the folder used for this type.
                    fileName = baseFileName(info.getFullFileName(), fileName);
                    fileName = uniqueFileName(fileName);
                    break;
                // Images and videos go to the media directory and are named after the message id
                // with a fixed extension. Voice messages and other types stay under the storage
                // root.
                case image:
                case thumb_image:
                    fileName += ".jpg";
                    folderName = FileUtils.getMediaDir();
                    break;
                case video:
                case thumb_video:
                    fileName += ".mp4";
                    folderName = FileUtils.getMediaDir();
                    break;
                case voice:
                    fileName += ".m4a";
                    break;
                default:
                    break;
            }
            // Checked after the name is chosen but before anything touches disk. Without
            // permission it reports failure and returns, leaving no file behind.
            if (!FileUtils.hasStoragePermission()) {
                Logger.error(FetchTransferHelper.TAG, "CANT CREATE file NO PERMISSION");
                Handler uIHandler = MainApplication.Companion.getMainHandler();
                Runnable runnable = callback::onFail;
                uIHandler.post(runnable);
                return;
            }

            file = new File(folderName, fileName);

            // The stored path joins folder and name directly, so it equals the File's path only
            // when folderName ends with a separator.
            message.setFilePath(folderName + fileName);

            // A stale file with the same message-id-based name is removed, so the transfer starts
            // from an empty file.
            if (file.exists()) {
                file.delete();
            }
            // When createNewFile reports false, opening and closing a FileOutputStream creates or
            // truncates the file instead. Errors while opening it are only logged.
            if (!file.createNewFile()) {
                OutputStream writer = null;
                try {
                    writer = new BufferedOutputStream(new FileOutputStream(file));
                } catch (Exception e) {
                    Logger.error(FetchTransferHelper.TAG, "ufferedOutputStream e = " + e.getMessage());
                }
                if (writer != null) {
                    writer.close();
                }
            }
            FileTransferInfo fileInfo = new FileTransferInfo();
            fileInfo.setRegion(msgRegion);
            fileInfo.setBucket(msgThumb);
            fileInfo.setKey(fileKey);
            fileInfo.setRemoteUrl(msgRemoteUrl);
            fileInfo.setFile(file);
            fileInfo.setOverwrite(false);
            fileInfoList.add(fileInfo);
            Handler uIHandler = MainApplication.Companion.getMainHandler();
            Runnable runnable = () -> callback.onFetched(fileInfoList);
            uIHandler.post(runnable);
        } catch (Exception e) {
            Handler uIHandler = MainApplication.Companion.getMainHandler();
            Runnable runnable = callback::onFail;
            uIHandler.post(runnable);
            Logger.error(FetchTransferHelper.TAG, e.getMessage());
            Logger.error(FetchTransferHelper.TAG, "!!!!!Fail to download file down" + obName);

            if (file != null) {
                if (!file.delete()) {
                    Logger.error(FetchTransferHelper.TAG, "!!!!!Fail file can not be deleted" + StoragePaths.INSTANCE.getRootPath() + fileName);
                }
            }
        }
    }

    /**
     * Locates or prepares the local file, derives the storage keys, and for videos may defer the
     * whole transfer until asynchronous compression finishes.
     */
    private void uploadFile(ZangiMessage message, FetchTransferHelper.FetchCallback callback) {
        boolean isGroup;
        Conversation zangiConversation = getMessageService().getStorageService().getConversation(message.getChat());

        if (zangiConversation != null) {
            isGroup = zangiConversation.isGroup();
        } else {
            Logger.debug(FetchTransferHelper.TAG, "zangiConversation is null");
            isGroup = false;
        }
        File file = null;
        MessageType msgType = message.getMessageType();
        // Files and voice messages are uploaded from filePath, and media from tmpFilePath. Other
        // types leave file null, which postTransferResult still reports as fetched.
        switch (msgType) {
            case file:
                file = new File(message.getFilePath());
                break;
            case image:
            case thumb_image:
            case video:
            case thumb_video:
                file = new File(message.getTmpFilePath());
                if (!file.exists()) {
                    try {
                        // Temporary name is the message id followed by the message's file name.
                        String fileName = message.getMsgId() + message.getFileName();
                        getMessageService().onCompressStateChanged(0, MessagingService.CompressState.COMPRESSING, message.getMsgId(), message.getParentId());
                        // If preparation returns false or throws, file keeps pointing at the tmp
                        // path. The upload path may then meet a missing file, and
                        // postTransferResult reports a failure.
                        boolean result = FileUtils.prepareTmpFile(MainApplication.Companion.getContext(), message, fileName);
                        if (result) {
                            file = new File(message.getTmpFilePath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case voice:
                file = new File(message.getFilePath());
                break;
        }
        // Direct chat defaults: region "<bucket>/<sender number>", remote URL of rel or msgId, and
        // key "<sender number>/<rel or msgId>", for example "123/m1". The group branch overrides
        // them in the same way as in downloadFile.
        String msgThumb = message.getPictureBucket(false);
        String msgRegion = message.getPictureBucket(false) + "/" + AppUtils.extractNumber(message.getFrom());
        String msgRemoteUrl = null;
        String mapKey = null;

        try {
            if (message.isThumbnailMessage()) {
                msgRemoteUrl = message.getRel();
                mapKey = AppUtils.extractNumber(message.getFrom()) + "/" + message.getRel();
            } else {
                msgRemoteUrl = message.getMsgId();
                mapKey = AppUtils.extractNumber(message.getFrom()) + "/" + message.getMsgId();
            }
            if (isGroup) {

                msgRegion = message.getPictureBucket(true) + "/" + zangiConversation.getZangiGroup().getFiledUid();
                if (message.isThumbnailMessage()) {
                    mapKey = zangiConversation.getZangiGroup().getFiledUid() + "/" + AppUtils.extractNumber(message.getFrom()) + "/" + message.getRel();
                    msgRemoteUrl = AppUtils.extractNumber(message.getFrom()) + "/" + message.getRel();
                } else {
                    mapKey = zangiConversation.getZangiGroup().getFiledUid() + "/" + AppUtils.extractNumber(message.getFrom()) + "/" + message.getMsgId();
                    msgRemoteUrl = AppUtils.extractNumber(message.getFrom()) + "/" + message.getMsgId();
                }
                msgThumb = message.getPictureBucket(true);
            }

        } catch (Exception e) {
            Logger.error(FetchTransferHelper.TAG, "!!!!!Fail file upload");
            Logger.errorWithThrowable(FetchTransferHelper.TAG, e.getMessage(), e);
            Handler uIHandler = MainApplication.Companion.getMainHandler();
            Runnable runnable = callback::onFail;
            uIHandler.post(runnable);
            return;
        }

        try {
            // only videos are compressed before upload
            if (message.getMessageType() == MessageType.video || message.getMessageType() == MessageType.thumb_video) {
                // The probe runs only on an existing file, and the retriever is released in
                // finally even if reading the file throws.
                if (file != null && file.exists()) {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        mediaMetadataRetriever.setDataSource(MainApplication.Companion.getContext(), Uri.fromFile(file));
                        mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                    } finally {
                        mediaMetadataRetriever.release();
                    }
                }
                // Status is persisted as compressing before any compression work starts.
                message.setTransferStatus(MessageTransferStatus.transferCompress);
                getMessageService().getStorageService().updateMessage(message);

                // A retry is requested only for messages whose parent id is below 1.
                if (message.getParentId() < 1) {
                    getMessageService().retryMessage(message);
                }
                EntryCompress entryCompress = new EntryCompress();
                entryCompress.tmpFilePath = message.getTmpFilePath();
                entryCompress.filePath = message.getFilePath();
                entryCompress.message = message;
                CompressManager.getInstance().registerTask(entryCompress, message.getFilePath());

                // Compression runs asynchronously only when the two size fields differ and the SDK
                // level is at least 18. Otherwise execution falls through and uploads the file at
                // message.getFilePath().
                if (entryCompress.compressedSize != entryCompress.originalSize && Build.VERSION.SDK_INT >= 18) {
                    entryCompress.taskHandle = CompressManager.getInstance().createTask(entryCompress);
                    // Captured in final copies so the anonymous listener can use them.
                    File finalFile = file;
                    final String finalMsgRegion = msgRegion;
                    final String finalMsgThumb = msgThumb;
                    final String finalMapKey = mapKey;
                    final String finalMsgRemoteUrl = msgRemoteUrl;

                    entryCompress.setListener(new EntryCompress.TransferRequestListener() {

                        // On success the file captured before compression is uploaded.
                        @Override
                        public void onFinish() {
                            processAndTransfer(message, finalFile, finalMsgRegion, finalMsgThumb, finalMapKey, finalMsgRemoteUrl, callback);
                        }

                        // Cancellation reports failure to the caller, posted on the main handler.
                        @Override
                        public void onCancel() {
                            MainApplication.Companion.getMainHandler().post(callback::onFail);
                        }

                        // A compression failure still uploads, using the file at
                        // entryCompress.filePath, which was set from message.getFilePath().
                        @Override
                        public void onFail() {
                            File file1 = new File(entryCompress.filePath);
                            processAndTransfer(message, file1, finalMsgRegion, finalMsgThumb, finalMapKey, finalMsgRemoteUrl, callback);
                        }
                    });
                    // Returns right after submitting. The listener delivers the result, so
                    // processAndTransfer must not also run here.
                    CompressManager.getInstance().submitTask(entryCompress);
                    return;
                }
                // Without asynchronous compression, videos are uploaded from filePath rather than
                // from the tmp file.
                file = new File(message.getFilePath());
            }
        } catch (Exception e) {
            processAndTransfer(message, file, msgRegion, msgThumb, mapKey, msgRemoteUrl, callback);
            return;
        }
        // If processAndTransfer throws, it is called once more with the same arguments. An
        // exception from that second call leaves this method.
        try {
            processAndTransfer(message, file, msgRegion, msgThumb, mapKey, msgRemoteUrl, callback);
        } catch (Exception e) {
            processAndTransfer(message, file, msgRegion, msgThumb, mapKey, msgRemoteUrl, callback);
        }
    }

    /**
     * The byte count comes from the file before any encryption. File.length gives 0 for a missing
     * file, and a null file gives 0.
     */
    private void processAndTransfer(ZangiMessage message, File file, String msgRegion, String msgThumb, String mapKey, String msgRemoteUrl, FetchTransferHelper.FetchCallback callback) {
        long totalBytesCount = 0;
        if (file != null) {
            totalBytesCount = file.length();
        }
        final long finalTotalBytesCount = totalBytesCount;
        // Encryption applies only when it is enabled globally, CryptManager reports storage
        // permission, and the message is not a group message. Otherwise the result is posted
        // directly.
        if (AppConstants.isEncryptionEnabled && CryptManager.INSTANCE.isStoragePermission() && !message.isGroup()) {
            byte[] byteData = message.getByteData();
            // GIF messages pass their GIF thumbnail as the byte payload instead of getByteData.
            if (message.isGif()) {
                byteData = message.getGifThumb();
            }
            IncomingMessageHandler instance = IncomingMessageHandler.INSTANCE;
            instance.encryptMessage(message, file, message.getMsg(),
                    message.getMsgInfo(), message.getFileRemotePath(), byteData,
                    it ->
                            resolveLocalFileAndPost(message, msgRegion, msgThumb, mapKey, msgRemoteUrl, finalTotalBytesCount,
                                    callback, file, it));
        } else {
            postTransferResult(file, message, msgRegion, msgThumb, mapKey, msgRemoteUrl, totalBytesCount, callback);
        }
    }

    // endregion

    @Override
    public void fetchTransferInfo(ZangiMessage message, boolean isDownload, FetchTransferHelper.FetchCallback callback) {
        // Entry point. It moves disk, JSON and compression-setup work onto the application
        // executor and returns at once. Note that the argument order differs from the private
        // overload.
        MainApplication.Companion.getExecutorService().submit(() -> fetchTransferInfo(isDownload, message, callback));
    }
}
