/*
 * Manages sticker packs: it keeps bucket records through a DAO, downloads pack archives and single
 * sticker files through a TransferManager, unpacks archives into per-pack folders, syncs featured
 * packs from the HTTP service, and keeps a per-user map of recently used stickers in shared
 * preferences. Pack downloads run through downloadStickerPackage, which tracks requests in
 * downloadingStickers and drives one shared progress notification. Single files go through
 * saveStickerPack or downloadStickerFileWithOptions, which deduplicate by a bucket-plus-file key
 * in downloadQueue before starting a FileDownloadTask thread. A featured sync runs clearStickers,
 * then selectFeaturedCountry, loadFeaturedStickers and getStickers2, in that order.
 */
package com.zalrebex.zangi.core.services.impl;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.StickerService;
import com.zalrebex.zangi.core.filetransfer.FileTransferInfo;
import com.zalrebex.zangi.core.filetransfer.TransferManager;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.FetchTransferHelper;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;
import com.zalrebex.zangi.core.dataaccess.dao.StickerDao;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sticker.DownloadItem;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerBox;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.model.sticker.StickerBucketImage;
import com.zalrebex.zangi.core.model.sticker.StickerImage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.UserAccount;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import androidx.core.app.NotificationCompat;

import com.zalrebex.elloapp.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerManager extends ZangiBaseService implements StickerService {

    /**
     * Built from the interface's simple name, so log lines from this class appear under
     * "StickerService".
     */
    private static final String TAG = StickerService.class.getSimpleName();
    /**
     * One id serves every notify call, so the progress, failure and completion of all pack
     * downloads update a single notification instead of stacking new ones.
     */
    private int notificationId = 19833900;
    /**
     * Pack downloads in flight, at most one per package name. The callbacks cast every entry to
     * StickerDownloadRequest. Guarded by locking on the list itself, and handed out as is by
     * getStickerPacks.
     */
    private final ArrayList<DownloadItem> downloadingStickers = new ArrayList<>();
    /**
     * Keys are file names being fetched as single files. Values are always the empty string, so
     * only key presence matters (see hasSticker).
     */
    private HashMap<String, String> downloadingMap;
    private StickerDao stickerDao = null;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Uses the request's zip path as its id (see getId), so two requests for the same local file
     * share one id.
     */
    private TransferManager<StickerDownloadRequest, String> downloadManager;
    /**
     * Holds the list last built by getRecentStickers. It is kept when the stored map reads back as
     * null, so that call then returns the previous list.
     */
    private ArrayList<RecentStickersItem> recentStickers = new ArrayList<>(6);
    private ObjectMapper objectMapper;
    /**
     * Serializes clearStickers, so at most one featured sync runs at a time.
     */
    private final Object syncLock = new Object();

    /**
     * Posts caller callbacks of pack downloads onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards downloadQueue. Every check-and-add or remove on it is done inside this lock.
     */
    private final Object queueLock = new Object();
    /**
     * Each key is bucket and file name joined with no separator, e.g. "12" + "icon.png" gives
     * "12icon.png". A key stays in the set from enqueue until its FileDownloadTask finishes, fails
     * or is rejected.
     */
    private Set<Object> downloadQueue = new HashSet<>();

    /**
     * Replaced by getStickers2 with the body of each reply whose status is not FAILED.
     */
    private StickersServiceResultItem featuredResult = new StickersServiceResultItem();

    /**
     * When true, the next clearStickers skips its three-day check. It is reset to false before the
     * network call.
     */
    public static boolean forceFeaturedSync = false;

    /**
     * Holder idiom: the JVM creates the instance once, when getInstance first touches this class,
     * and class initialization is thread-safe.
     */
    private static class InstanceHolder {
        private final static StickerManager instance = new StickerManager();
    }

    public static StickerManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Adds the package (sticker) id to a download item. The pack-download callbacks find their own
     * request in downloadingStickers by this name.
     */
    private class StickerDownloadRequest extends DownloadItem {
        private String packageName;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * Opens the DAO with the service context and builds the transfer manager. Its
     * fetchTransferInfo prepares the local target file before each transfer.
     */
    public StickerManager() {
        stickerDao = new StickerDao(getContext());
        downloadingMap = new HashMap<>();

        downloadManager = new TransferManager<StickerDownloadRequest, String>() {
            @Override
            public void fetchTransferInfo(final StickerDownloadRequest request, boolean forFetch, final FetchTransferHelper.FetchCallback callback) {
                // The file work runs on AsyncTask's shared pool. Both outcomes deliver the
                // callback on the main handler.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<FileTransferInfo> data = new ArrayList<>();
                        // When storage can't be used, the callback still fires, but with an empty
                        // list and no file created.
                        if (!FileUtils.canAccessStorage()) {
                            Logger.error(FetchTransferHelper.TAG, "CAN NOT ACCESS STORAGE");
                            MainApplication.Companion.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFetched(data);
                                }
                            });
                            return;
                        }
                        FileTransferInfo info = new FileTransferInfo();

                        StoragePaths paths = StoragePaths.instance;
                        File zipFile = new File(request.getZipFilePath());
                        // Joined the same way downloadStickerPackage builds the zip path, so the
                        // zip's parent folder exists before the file is created below.
                        File bucketDir = new File(paths.getStickersDir() + request.getPackageName());
                        if (!bucketDir.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            bucketDir.mkdirs();
                        }
                        try {
                            // createNewFile returns false when the file already exists. Opening a
                            // FileOutputStream in its default, non-append mode then truncates it
                            // to zero length, so leftover bytes from an earlier attempt are gone
                            // before the transfer writes.
                            if (!zipFile.createNewFile()) {
                                OutputStream out = null;
                                try {
                                    out = new BufferedOutputStream(new FileOutputStream(zipFile));
                                } catch (Exception ex) {
                                    Logger.error(FetchTransferHelper.TAG, ex.toString());
                                }
                                if (out != null) {
                                    out.close();
                                }
                            }
                        } catch (IOException ex) {
                            Logger.error(FetchTransferHelper.TAG, ex.toString());
                        }
                        // Kept on the request so the unzip-failure branch in onFinished can delete
                        // the file.
                        request.setDownloadingFile(zipFile);
                        // Region and bucket both take the request's bucket name. The remote url
                        // and key both take its relative key, e.g. "android/12/12.zip".
                        info.setRegion(request.getBucket());
                        info.setBucket(request.getBucket());
                        info.setRemoteUrl(request.getKey());
                        info.setFile(request.getDownloadingFile());
                        info.setBucket(request.getBucket());
                        info.setKey(request.getKey());
                        data.add(info);
                        MainApplication.Companion.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFetched(data);
                            }
                        });
                    }
                });
            }

            @Override
            public String getId(StickerDownloadRequest request) {
                // The local zip path is the identity of a transfer. A second request for the same
                // path maps to the same id.
                return request.getZipFilePath();
            }
        };
        objectMapper = new ObjectMapper();
    }

    @Override
    public boolean start() {
        // Seeds the default bucket only when no bucket has the DEFAULT_VERSION id. The insert must
        // come before loadDefaultStickers, which looks the bucket up by that id and saves nothing
        // if it is absent.
        if (getStickerById(AppConstants.DEFAULT_VERSION) == null) {
            StickerBucket bucket = new StickerBucket();
            bucket.setName("Defailt");
            bucket.setId(AppConstants.DEFAULT_VERSION);
            bucket.setKey(AppConstants.DEFAULT_VERSION);
            bucket.setEnabled(true);
            bucket.setDownloaded(true);
            this.saveStickerPack2(bucket);
            loadDefaultStickers();
        }
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * Records the file name only if it is not already marked. The name is cleared again by
     * unmarkDownloading.
     */
    private void markDownloading(String stickerId) {
        synchronized (downloadingMap) {
            synchronized (downloadingMap) {
                if (!hasSticker(stickerId)) {
                    this.downloadingMap.put(stickerId, "");
                }
            }
        }
    }

    /**
     * Removes the mark only when present, so repeated or early calls are harmless.
     */
    private void unmarkDownloading(String stickerId) {
        synchronized (downloadingMap) {
            if (hasSticker(stickerId)) {
                downloadingMap.remove(stickerId);
            }
        }
    }

    @Override
    public boolean hasSticker(String stickerId) {
        boolean hasStiker = false;
        if (downloadingMap.containsKey(stickerId)) {
            hasStiker = true;
        }
        return hasStiker;
    }

    /**
     * Builds a pack request, skips it if the same package is already in flight, then starts the
     * transfer. Its callbacks post NotificationCenter events, forward to the caller's callback on
     * the main thread, prune downloadingStickers and refresh the shared notification. activity
     * only sets which screen the notification opens.
     */
    private void downloadStickerPackage(String stickerId, String fileName, String msgId, int groupId, Activity activity, final SendCallback callback) {
        notificationManager = (NotificationManager) getContext().getSystemService(getContext().NOTIFICATION_SERVICE);
        StoragePaths paths = StoragePaths.instance;
        // Example: stickerId "12" and fileName "12.zip" give stickersDir + "12/12.zip", unpacked
        // into stickersDir + "12/".
        String fullPath = paths.getStickersDir() + stickerId + "/" + fileName;
        String outputUnzipFile = paths.getStickersDir() + stickerId + "/";
        final StickerDownloadRequest request = new StickerDownloadRequest();

        request.setBucket("zangistickersnew");
        // The remote object key mirrors the local layout under "android/", e.g.
        // "android/12/12.zip".
        String relativePath = "android/" + stickerId + "/" + fileName;
        request.setKey(relativePath);
        request.setZipFilePath(fullPath);
        request.setOutputUnzipFile(outputUnzipFile);
        request.setGroupId(groupId);
        request.setFileName(fileName);
        request.setPackageName(stickerId);
        // A duplicate package returns before anything starts. Its callback then receives no events
        // and the notification is left untouched.
        synchronized (downloadingStickers) {
            for (DownloadItem item : downloadingStickers) {
                StickerDownloadRequest sr = (StickerDownloadRequest) item;
                if (sr.getPackageName().equals(stickerId)) {
                    return;
                }
            }
            downloadingStickers.add(request);
        }
        downloadManager.download(request, new SendCallback() {
            @Override
            public void onIdAssigned(final int id) {
                // Stores the id so onProgress can find this item by id.
                request.setId(id);
                if (null != callback) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onIdAssigned(id);
                        }
                    });
                }
            }

            @Override
            public void onFailed(final int id) {
                // Failure posts the complete event with failed set. It then sets the failure text
                // on the notification, drops the request and broadcasts the failed action with the
                // request's group id.
                DownloadEvent event = new DownloadEvent();
                event.packageId = stickerId;
                event.failed = true;
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.STICKER_DOWNLOAD_COMPLETE, event);
                if (null != callback) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(id);
                        }
                    });
                }

                notificationBuilder.setContentText(getContext().getText(R.string.download_failed));
                notificationManager.notify(notificationId, notificationBuilder.build());
                // Stays 0 when the request is no longer in the list.
                int groupId = 0;
                synchronized (downloadingStickers) {
                    for (DownloadItem item : downloadingStickers) {
                        StickerDownloadRequest sr = (StickerDownloadRequest) item;
                        if (sr.getPackageName().equals(stickerId)) {
                            groupId = item.getGroupId();
                            // The loop breaks right after removing, so the iterator is never
                            // advanced past a structural change and no
                            // ConcurrentModificationException is thrown.
                            downloadingStickers.remove(item);
                            break;
                        }
                    }
                }
                Intent intent = new Intent(AppConstants.STICKER_BUCKET_IS_FAILED_ACTION);
                intent.putExtra(AppConstants.DOWNLOADED_BUCKET_ID_KEY, groupId);
                intent.putExtra(AppConstants.UPDATE_VIEW_AFTER_DOWNLOAD_ACTION, true);
                MainApplication.Companion.getMainContext().sendBroadcast(intent);
            }

            @Override
            public void onProgress(final int id, final long progress) {
                // Progress from the transfer is stored on the matching item, cast to int.
                // updateNotificationProgress then averages all items.
                DownloadEvent event = new DownloadEvent();
                event.packageId = stickerId;
                event.failed = false;
                event.progress = progress;
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.STICKER_DOWNLOAD_PROGRESS, event);
                if (null != callback) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(id, progress);
                        }
                    });
                }
                synchronized (downloadingStickers) {
                    for (int i = 0; i < downloadingStickers.size(); i++) {
                        DownloadItem item = downloadingStickers.get(i);
                        if (item.getId() == id) {
                            item.setProgress((int) progress);
                        }
                    }
                }
                updateNotificationProgress();
            }

            @Override
            public void onCompleted() {
                // Removes the request and sends the same broadcast as onFailed, group id and
                // update flag included. The notification is not updated here.
                DownloadEvent event = new DownloadEvent();
                event.packageId = stickerId;
                event.failed = false;
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.STICKER_DOWNLOAD_COMPLETE, event);
                if (null != callback) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted();
                        }
                    });
                }
                int groupId = 0;
                synchronized (downloadingStickers) {
                    for (DownloadItem item : downloadingStickers) {
                        StickerDownloadRequest sr = (StickerDownloadRequest) item;
                        if (sr.getPackageName().equals(stickerId)) {
                            groupId = item.getGroupId();
                            downloadingStickers.remove(item);
                            break;
                        }
                    }
                }
                Intent intent = new Intent(AppConstants.STICKER_BUCKET_IS_FAILED_ACTION);
                intent.putExtra(AppConstants.DOWNLOADED_BUCKET_ID_KEY, groupId);
                intent.putExtra(AppConstants.UPDATE_VIEW_AFTER_DOWNLOAD_ACTION, true);
                MainApplication.Companion.getMainContext().sendBroadcast(intent);
            }

            @Override
            public void onFinished(final int id, final String path) {
                DownloadEvent event = new DownloadEvent();
                event.packageId = stickerId;
                event.failed = false;
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.STICKER_DOWNLOAD_COMPLETE, event);
                if (null != callback) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinished(id, path);
                        }
                    });
                }
                synchronized (downloadingStickers) {
                    for (DownloadItem item : downloadingStickers) {
                        StickerDownloadRequest sr = (StickerDownloadRequest) item;
                        if (sr.getPackageName().equals(stickerId)) {
                            downloadingStickers.remove(item);

                            // Lowercased first, so "12.ZIP" also counts as an archive.
                            if (item.getFileName().toLowerCase().endsWith(".zip")) {
                                if (FileUtils.unzipFile(item.getZipFilePath(), item.getOutputUnzipFile())) {
                                    // outputUnzipFile + fileName rebuilds the zip path, e.g.
                                    // stickersDir + "12/" + "12.zip".
                                    File f = new File(item.getOutputUnzipFile() + item.getFileName());
                                    if (f.exists()) {
                                        // The group id is used as the bucket id. This load runs
                                        // while downloadingStickers is still locked.
                                        loadStickerPackageFromFolder(item.getGroupId(), item.getOutputUnzipFile());
                                        f.delete();
                                    }
                                } else {
                                    File f = item.getDownloadingFile();
                                    f.delete();
                                }
                            }
                            break;
                        }
                    }
                }
                // Called after the removal, so an empty list shows the completed text.
                updateNotificationProgress();
            }
        });

        // A tap on the notification opens the caller's activity class. SINGLE_TOP with CLEAR_TOP
        // brings an existing instance forward. FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with request code 0.
        Intent notIntent = new Intent(getContext(), activity.getClass());
        notIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendintIntent = PendingIntent.getActivity(getContext(), 0, notIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // A new builder replaces the shared field on each pack download. Every callback updates
        // whichever builder was set last.
        notificationBuilder = new NotificationCompat.Builder(getContext());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setColor(1668817);
        notificationBuilder.setContentIntent(pendintIntent);
        notificationBuilder.setContentTitle(getContext().getText(R.string.downloading_sticker));
        notificationBuilder.setSmallIcon(R.drawable.sticker_download_icn_notification);
    }

    /**
     * Fetches one sticker file on its own thread. Its queue key is removed when the fetch
     * finishes, fails, completes, is rejected or throws during setup. The onFinished path can also
     * update the message that carries the sticker.
     */
    private class FileDownloadTask implements Runnable {
        private String stickerId;
        private String fileName;
        private String messageId;
        private SendCallback listener;

        /**
         * When false, no message is touched and no broadcast is sent on success or on setup
         * failure. The featured sync passes false.
         */
        private boolean notifyMessage = true;

        /**
         * Used by saveStickerPack: no listener, and message updates on.
         */
        private FileDownloadTask(String stickerId, String fileName, String messageId) {
            this.stickerId = stickerId;
            this.fileName = fileName;
            this.messageId = messageId;
            this.notifyMessage = true;
        }

        private FileDownloadTask(String stickerId, String fileName, String messageId, SendCallback listener, boolean notifyMessage) {
            this.stickerId = stickerId;
            this.fileName = fileName;
            this.messageId = messageId;
            this.listener = listener;
            this.notifyMessage = notifyMessage;
        }

        @Override
        public void run() {
            // Nothing is fetched without storage access. Only a log line records it.
            if (!FileUtils.canAccessStorage()) {
                Logger.error(TAG, "CAN NOT ACCESS STORAGE");
                return;
            }

            StoragePaths paths = StoragePaths.instance;
            final File zipFile = new File(paths.getStickersDir() + stickerId + "/" + fileName);
            File bucketDir = new File(paths.getStickersDir() + stickerId);
            // Canonical paths resolve ".." segments, so ids or names that climb out of the
            // stickers folder are refused. Example: fileName "../../a.png" leaves the folder and
            // is rejected, and its queue key and mark are cleared.
            if (!isInsideStickersDir(zipFile) || !isInsideStickersDir(bucketDir)) {
                Logger.error(TAG, "Sticker path is outside of stickers dir");
                synchronized (queueLock) {
                    downloadQueue.remove(stickerId + fileName);
                }
                unmarkDownloading(fileName);
                return;
            }
            if (!bucketDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                bucketDir.mkdirs();
            }
            try {
                // The boolean result is ignored. An IOException, for example from an unwritable
                // folder, goes to the catch below.
                zipFile.createNewFile();
                String fullPath = paths.getStickersDir() + stickerId + "/" + fileName;
                String outputUnzipFile = paths.getStickersDir() + stickerId + "/";
                final StickerDownloadRequest request = new StickerDownloadRequest();
                request.setBucket("zangistickersnew");
                String relativePath = "android/" + stickerId + "/" + fileName;
                request.setKey(relativePath);
                request.setZipFilePath(fullPath);
                request.setOutputUnzipFile(outputUnzipFile);
                request.setFileName(fileName);
                request.setPackageName(stickerId);

                downloadManager.download(request, new SendCallback() {
                    @Override
                    public void onIdAssigned(int id) {
                        request.setId(id);
                        if (listener != null) {
                            // Hands the caller's listener to the transfer manager under the
                            // assigned id.
                            getOuter().addListener(id, listener);
                        }
                    }

                    @Override
                    public void onFailed(int id) {
                        // removeFromDownloadQueue deletes the partial file and flags the message
                        // to be downloaded again.
                        getOuter().removeFromDownloadQueue(stickerId, fileName, messageId, zipFile);
                    }

                    @Override
                    public void onProgress(int id, long progress) {

                    }

                    @Override
                    public void onCompleted() {
                        // Handled the same way as onFailed.
                        getOuter().removeFromDownloadQueue(stickerId, fileName, messageId, zipFile);
                    }

                    @Override
                    public void onFinished(int id, String localFilePath) {
                        synchronized (queueLock) {
                            if (downloadQueue.contains(stickerId + fileName)) {
                                Logger.info(TAG, "Removed from download queue!!!!!");
                                downloadQueue.remove(stickerId + fileName);
                            }
                        }
                        if (notifyMessage) {
                            ZangiMessage message = getStorageService().getMessageById(messageId);
                            if (message != null) {
                                // downloaded: the bubble now shows the file instead of fetching it again
                                message.setNeedToDownload(false);
                                getStorageService().saveMessage(message);
                            }
                            ZangiEngine.getInstance().getMessageService().updateMessage(true, message);
                            Intent intent = new Intent(AppConstants.STICKER_DOWNLOAD_BROADCAST_ACTION);
                            intent.putExtra("download_complite", true);
                            intent.putExtra("msg_id", messageId);
                            intent.putExtra("file_path", zipFile.getAbsolutePath());
                            intent.putExtra("fileName", zipFile.getName());
                            // The bucket id is the text before the first "/". For example,
                            // "12/other" gives "12", and a plain "12" stays "12".
                            String bucketId = stickerId.split("/")[0];
                            intent.putExtra("bucket_id", bucketId);
                            MainApplication.Companion.getMainContext().sendBroadcast(intent);
                        }
                    }
                });

                // The mark is cleared as soon as the request is handed off. Until the callbacks
                // fire, the queue key is what keeps a second request for the same file from
                // starting.
                unmarkDownloading(fileName);
            } catch (Exception e) {
                synchronized (queueLock) {
                    if (downloadQueue.contains(stickerId + fileName)) {
                        Logger.info(TAG, "Removed from download queue!!!!!");
                        downloadQueue.remove(stickerId + fileName);
                    }
                }
                unmarkDownloading(fileName);
                e.printStackTrace();
                zipFile.delete();
                if (notifyMessage) {
                    ZangiMessage message = getStorageService().getMessageById(messageId);
                    if (message != null) {
                        message.setNeedToDownload(true);
                        getStorageService().saveMessage(message);
                        ZangiEngine.getInstance().getMessageService().getSender().onMessageStatusChanged(false, message);
                        Intent intent = new Intent(AppConstants.STICKER_DOWNLOAD_BROADCAST_ACTION);
                        intent.putExtra("download_complite", false);
                        intent.putExtra("msg_id", messageId);
                        MainApplication.Companion.getMainContext().sendBroadcast(intent);
                    }
                }
            }
        }

        final StickerManager getOuter() {
            // Gives the anonymous callback a direct handle on the enclosing manager.
            return StickerManager.this;
        }
    }

    /**
     * Compares canonical paths: the target must equal the stickers folder or start with it plus a
     * separator. The separator keeps "/stickers2" from passing as inside "/stickers". A path that
     * can't be resolved counts as outside.
     */
    private static boolean isInsideStickersDir(File file) {
        try {
            String base = new File(StoragePaths.instance.getStickersDir()).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Acts only while the key is still queued, so a second call for the same transfer does
     * nothing. File deletion and the message update happen under queueLock.
     */
    private void removeFromDownloadQueue(String packageId, String fileName, String messageId, File zipFile) {
        synchronized (queueLock) {
            if (downloadQueue.contains(packageId + fileName)) {
                Logger.info(TAG, "Removed from download queue!!!!!");
                downloadQueue.remove(packageId + fileName);
                if (zipFile.getAbsoluteFile().exists()) {
                    zipFile.getAbsoluteFile().delete();
                }
                ZangiMessage message = getStorageService().getMessageById(messageId);
                if (message != null) {
                    message.setNeedToDownload(true);
                    getStorageService().saveMessage(message);
                }
            }
        }
    }

    /**
     * Package id and file name split from a sticker path by getStickerSet.
     */
    public class StickerFileRef {
        String packageId;
        String fileName;

        public StickerFileRef(String packageId, String fileName) {
            this.packageId = packageId;
            this.fileName = fileName;
        }

        public String getPackageId() {
            return packageId;
        }

        /**
         * With an extension: "5_3" becomes "5_3.png", and names that already hold a dot are kept.
         * Without: the text before the first dot, so "5_3.png" gives "5_3" and "a.b.png" gives
         * "a".
         */
        public String getFileName(boolean withExt) {
            if (withExt) {
                return fileName.contains(".") ? fileName : fileName + ".png";
            } else {
                return (fileName.contains(".")) ? fileName.split("\\.")[0] : fileName;
            }
        }
    }

    /**
     * Fetches the featured list for a country in the chosen language, drops entries for installed
     * but disabled buckets, and upserts the rest as buckets. It then queues fetches of any missing
     * or undecodable icon, avatar and preview, and finally broadcasts that the featured set is
     * complete.
     */
    private void loadFeaturedStickers(String countryCode) {
        // The stored "default" means use the device locale, normalized by AppUtils.
        String lang = ZangiEngine.getInstance().getSettings().getString(AppConstants.LANGUAGE_CODE_KEY, "default");
        if (lang.equals("default")) {
            Locale defLocal = Locale.getDefault();
            String language = defLocal.getLanguage();
            lang = AppUtils.normalizeLanguage(language);
        }

        // A null country is sent as the empty string.
        com.zalrebex.zangi.core.model.http.ServiceResult<StickersServiceResultItem> downloadMarketList = this.getStickers2(lang, countryCode == null ? "" : countryCode);

        if (downloadMarketList == null || downloadMarketList.getBody() == null || downloadMarketList.getBody().getStickers() == null) {
            Logger.debug(TAG, " _loadFeaturedStickers_ downloadMarketList NOK ");
            return;
        }
        // The sync time is stored only once a usable list has arrived. clearStickers reads it to
        // decide whether three days have passed.
        ZangiEngine.getInstance().getPreferences().putString("LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO", String.valueOf(System.currentTimeMillis()));
        List<StickerListItem> featuredStickers = new ArrayList<>(downloadMarketList.getBody().getStickers());

        List<StickerBucket> installedStickers = getStickerList();
        if (installedStickers != null && !installedStickers.isEmpty()) {
            for (StickerBucket bucket : installedStickers) {
                Iterator<StickerListItem> iterator = featuredStickers.iterator();

                while (iterator.hasNext()) {
                    StickerListItem sticker = iterator.next();
                    // Only a matching bucket that is disabled removes the entry. Enabled matches
                    // stay, since continue only moves on to the next item.
                    if (sticker.getStickerPackageId() == bucket.getId()) {
                        if (bucket.isEnabled()) {
                            continue;
                        } else {
                            iterator.remove();
                        }
                    }

                }
            }
        }
        // The locale tag is appended straight after the bucket id in folder names, e.g. id 12
        // gives stickersDir + "12" + tag + "/icon.png".
        String localTag = FileUtils.getLocaleTag(getContext());
        for (StickerListItem sticker : featuredStickers) {
            StickerBucket b = this.getStickerById(sticker.getStickerPackageId());
            // An existing bucket only takes the new name, keeping its downloaded and enabled
            // state. A new one starts not downloaded, unseen, enabled and featured.
            if (b != null) {
                b.setName(sticker.getName());
                updateStickerPackage(b);
            } else {
                b = new StickerBucket();
                b.setName(sticker.getName());
                b.setId(sticker.getStickerPackageId());
                b.setDownloaded(false);
                b.setSeen(false);
                b.setEnabled(true);
                b.setFeatured(true);
                // The key is the package id, by which getStickerById finds the bucket again.
                b.setKey(sticker.getStickerPackageId());
                this.saveStickerPack2(b);
            }
            File iconFile = new File(StoragePaths.instance.getStickersDir() + b.getId() + localTag + "/icon.png");
            // getStickerKey resolves to avatar.png in the same locale-tagged folder as the icon.
            File bucketName = new File(this.getStickerKey(b.getId() + ""));
            File bannerUrl = new File(StoragePaths.instance.getStickersDir() + b.getId() + localTag + "/preview.jpg");
            // A file is fetched again when it is missing or BitmapFactory returns null for it, for
            // example when it is empty after a broken fetch. The empty message id and
            // notifyMessage false keep messages untouched.
            if (!iconFile.exists() || BitmapFactory.decodeFile(iconFile.getAbsolutePath()) == null) {
                downloadStickerFileWithOptions(b.getId() + localTag, "icon.png", "", null, false);
            }

            if (!bucketName.exists() || BitmapFactory.decodeFile(bucketName.getAbsolutePath()) == null) {
                downloadStickerFileWithOptions(b.getId() + localTag, "avatar.png", "", null, false);
            }
            if (!bannerUrl.exists() || BitmapFactory.decodeFile(bannerUrl.getAbsolutePath()) == null) {
                downloadStickerFileWithOptions(b.getId() + localTag, "preview.jpg", "", null, false);
            }
        }

        // Sent right after the loop. The file fetches run on their own threads and may still be in
        // progress.
        Intent intent = new Intent(AppConstants.STICKER_FEATURED_BUCKET_COMPLETE_ACTION);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    /**
     * Picks the list entry equal, ignoring case, to the stored identity country; if several match,
     * the last one wins. With no match it uses "WORLD WIDE". The choice is upper-cased before
     * loading, e.g. stored "france" against entry "France" loads "FRANCE".
     */
    private void selectFeaturedCountry(List<String> featuredCountries) {
        if (featuredCountries == null) {
            return;
        }
        // Defaults to empty, which matches only an empty entry in the list.
        String contactRegBuddy = ZangiEngine.getInstance().getSettings().getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", "");
        String defaultCountry = "WORLD WIDE";
        for (String country : featuredCountries) {
            if (country.toLowerCase().equals(contactRegBuddy.toLowerCase())) {
                defaultCountry = country;
            }
        }

        // Walks up to the matching entry; the position found is not used.
        Iterator<String> iterator = featuredCountries.iterator();
        while (iterator.hasNext() && !iterator.next().toLowerCase().equals(defaultCountry.toLowerCase())) {
        }
        loadFeaturedStickers(defaultCountry.toUpperCase());
    }


    /**
     * Each user has their own prefs file: the key prefix plus the profile key, or the identity
     * display name when there is no profile. Returns null when the stored text has at most two
     * characters (e.g. "" or "{}") or fails to parse, so an empty map and a missing map look the
     * same.
     */
    private HashMap<String, RecentStickersItem> readRecentStickers() {
        Profile profile = UserAccount.INSTANCE.getProfile();

        final String prefsName = AppConstants.HASH_MAP_FROM_PREFERENCE_KEY
                + ((profile != null) ? profile.getKey() : AppUtils.getIdentityDisplayName());
        // Mode 0 is Context.MODE_PRIVATE.
        String str = getContext().getSharedPreferences(prefsName, 0).getString(AppConstants.HASH_MAP_IN_PREFERENCE_KEY, "");
        if (str.length() > 2) {
            TypeReference<HashMap<String, RecentStickersItem>> typeRef = new TypeReference<HashMap<String, RecentStickersItem>>() {
            };
            try {
                HashMap<String, RecentStickersItem> map = objectMapper.readValue(str, typeRef);
                return map;
            } catch (IOException e) {
                Logger.errorWithThrowable(TAG, "Cannot parse json:" + str, e);
            }
        }
        return null;
    }

    /**
     * Reads every asset under "boxes" as JSON and parses the array keyed by that asset's own file
     * name. Each image gets a bucket image with its name as path and DEFAULT_VERSION as bucket id.
     * The boxes are then saved on the default bucket, whose sticker list is left empty.
     */
    private void loadDefaultStickers() {
        AssetManager assetManager = MainApplication.Companion.getMainContext().getAssets();
        InputStream inputStream;
        ArrayList<StickerBucketImage> images = new ArrayList<>();
        List<StickerImage> stickerImages = new ArrayList<>();
        List<StickerBox> boxes = new ArrayList<>();

        try {
            List<String> boxList = Arrays.asList(assetManager.list("boxes"));

            for (int i = 0; i < boxList.size(); i++) {
                inputStream = assetManager.open("boxes/" + boxList.get(i));

                // The whole asset is read into one buffer and decoded with the platform default
                // charset.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
                String json = new String(buffer);
                // The asset name is the JSON key, e.g. "boxes/b1.txt" is read from the array under
                // "b1.txt".
                stickerImages = parseStickerBoxes(json, "" + boxList.get(i));

                for (int in = 0; in < stickerImages.size(); in++) {
                    StickerBucketImage bucketImage = new StickerBucketImage();
                    bucketImage.setFilePath(stickerImages.get(in).getName());
                    bucketImage.setBucketId(AppConstants.DEFAULT_VERSION);
                    stickerImages.get(in).setName(stickerImages.get(in).getName());
                    stickerImages.get(in).setBucketImage(bucketImage);
                }
                StickerBox stickerBox = new StickerBox();
                stickerBox.setImages(stickerImages);
                boxes.add(stickerBox);
            }

            // Looked up after parsing. If the bucket is absent, nothing is saved.
            StickerBucket bucket = getStickerById(AppConstants.DEFAULT_VERSION);

            if (bucket != null) {
                bucket.setDownloaded(true);
                bucket.setFeatured(false);
                bucket.setStickers(images);
                bucket.setBoxes(boxes);

                addSticker(bucket);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs under the manager's monitor. PNG files become the bucket's stickers. Each .txt file in
     * the "boxes" folder becomes one box, and the folder is deleted afterwards. The bucket is then
     * flagged downloaded, not featured and not installed, saved, and a ready broadcast is sent.
     */
    public void loadStickerPackageFromFolder(int id, String rootFolder) {
        synchronized (StickerManager.this) {
            List<StickerBucketImage> stickerImages = new ArrayList<>();
            List<StickerBox> boxes = new ArrayList<>();
            // The bucket must already be stored, since the next line uses it.
            StickerBucket bucket = getStickerById(id);
            // A negative load time: a load at time 2000 gives -2000, which sorts before -1000 from
            // a load at time 1000. An ascending sort therefore lists the newest packs first.
            bucket.setSortId(-System.currentTimeMillis());
            List<File> files = FileUtils.listFiles(rootFolder);
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.size(); i++) {
                //Fill stickerImages
                if (files.get(i).getName().toLowerCase().endsWith(".png")) {

                    StickerBucketImage img = new StickerBucketImage();
                    img.setFilePath(files.get(i).getAbsolutePath());
                    stickerImages.add(img);

                    //Fill boxes
                } else if (files.get(i).getName().equals("boxes")) {
                    List<File> boxList = FileUtils.listFiles(files.get(i).getAbsolutePath());
                    // Sorted by path, so the box order and the index ix follow the file names.
                    Collections.sort(boxList);

                    for (int ix = 0; ix < boxList.size(); ix++) {
                        // A non-.txt entry ends the whole method: the bucket is not saved, no
                        // broadcast is sent, and the boxes folder stays.
                        if (!boxList.get(ix).getName().toLowerCase().endsWith(".txt")) {
                            return;
                        }

                        String json = FileUtils.readText(boxList.get(ix).getPath());
                        List<StickerImage> images = parseStickerBoxes(json, boxList.get(ix).getName());
                        for (int in = 0; in < images.size(); in++) {
                            StickerBucketImage bcImg = new StickerBucketImage();
                            bcImg.setFilePath(rootFolder + images.get(in).getName() + ".png");
                            // The box image's bucket id is set to the box index, not the bucket's
                            // id.
                            bcImg.setBucketId(ix);
                            // the box image keeps its file's path too: that is what the bucket's store keeps of it
                            images.get(in).setFilePath(rootFolder + images.get(in).getName() + ".png");
                            // The name becomes the full file path, e.g. root "/s/12/" and name
                            // "5_1" give "/s/12/5_1.png".
                            images.get(in).setName(rootFolder + images.get(in).getName() + ".png");
                            images.get(in).setBucketImage(bcImg);
                        }

                        StickerBox stickerBox = new StickerBox();
                        stickerBox.setImages(images);
                        boxes.add(stickerBox);

                    }
                    //Remove unzipped files
                    FileUtils.deleteRecursively(files.get(i));
                }
                // A read error here logs and returns before the bucket is saved.
                if (files.get(i).getName().equals("name.txt")) {
                    FileInputStream fstream;
                    try {
                        fstream = new FileInputStream(files.get(i).getAbsolutePath());
                        BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
                        StringBuilder sb = new StringBuilder();
                        String strLine;
                        while ((strLine = br.readLine()) != null) {
                            sb.append(strLine);
                        }
                        br.close();
                        String text = sb.toString();
                    } catch (Exception ex) {
                        Logger.error(TAG, ex.getMessage());
                        return;
                    }
                }
            }

            bucket.setDownloaded(true);
            bucket.setFeatured(false);
            bucket.setInstalled(false);
            bucket.setStickers(stickerImages);
            bucket.setBoxes(boxes);

            addSticker(bucket);
            Intent intent = new Intent(AppConstants.STICKER_BUCKET_IS_READY_ACTION);
            // The id is sent as a string extra, while the pack-download broadcasts put an int
            // group id.
            intent.putExtra(AppConstants.DOWNLOADED_BUCKET_ID_KEY, id + "");
            intent.putExtra(AppConstants.UPDATE_VIEW_AFTER_DOWNLOAD_ACTION, true);
            MainApplication.Companion.getMainContext().sendBroadcast(intent);
        }
    }

    /**
     * Expects an object holding an array under the title key. Each element must have name, startX,
     * startY, xCount and yCount. A null input gives an empty list. On a JSON error, the images
     * parsed so far are returned.
     */
    public List<StickerImage> parseStickerBoxes(String json, String title) {
        JSONArray jsArray;
        JSONObject object;
        ArrayList<StickerImage> stickerImages = new ArrayList<>();
        if (json == null) {
            return stickerImages;
        }
        try {
            JSONObject obj = new JSONObject(json);
            jsArray = obj.getJSONArray(title);
            for (int i = 0; i < jsArray.length(); i++) {
                object = jsArray.getJSONObject(i);
                StickerImage image = new StickerImage();
                image.setName(object.getString("name"));
                image.setStartX(object.getInt("startX"));
                image.setStartY(object.getInt("startY"));
                image.setXCount(object.getInt("xCount"));
                image.setYCount(object.getInt("yCount"));
                stickerImages.add(image);

            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return stickerImages;
    }

    @Override
    public void downloadSticker(String stickerId, String fileName, String msgId, int groupId, Activity activity, SendCallback callback) {
        downloadStickerPackage(stickerId, fileName, msgId, groupId, activity, callback);
    }

    @Override
    public String getStickerPath(String bucket) {
        StringBuilder nameBuilder = new StringBuilder();
        StoragePaths paths = StoragePaths.instance;
        nameBuilder.append(paths.getStickersDir()).append(bucket).append(FileUtils.getLocaleTag(getContext())).append("/other/avatar.png");
        return nameBuilder.toString();
    }

    @Override
    public String getStickerName(String bucket) {
        StringBuilder nameBuilder = new StringBuilder();
        StoragePaths paths = StoragePaths.instance;
        nameBuilder.append(paths.getStickersDir()).append(bucket).append(FileUtils.getLocaleTag(getContext())).append("/other/icon.png");
        return nameBuilder.toString();
    }

    @Override
    public String getStickerKey(String bucket) {
        StringBuilder nameBuilder = new StringBuilder();
        StoragePaths paths = StoragePaths.instance;
        nameBuilder.append(paths.getStickersDir()).append(bucket).append(FileUtils.getLocaleTag(getContext())).append("/avatar.png");
        return nameBuilder.toString();
    }

    @Override
    public String getStickerUrl(String bucket) {
        StringBuilder nameBuilder = new StringBuilder();
        StoragePaths paths = StoragePaths.instance;
        nameBuilder.append(paths.getStickersDir()).append(bucket).append("/").append("baners").append(FileUtils.getLocaleTag(getContext())).append("/baner.png");
        return nameBuilder.toString();
    }

    @Override
    public ArrayList<DownloadItem> getStickerPacks() {
        return downloadingStickers;
    }

    @Override
    public List<StickerBucket> getStickerList() {
        return stickerDao.getAllBuckets();
    }

    /** The bucket's icon, kept with its downloaded stickers. */
    public String getBucketIconPath(String bucket) {
        // Uses the density folder rather than the locale tag, so this path can differ from
        // getStickerPath for the same bucket.
        return StoragePaths.instance.getStickersDir() + bucket + FileUtils.getDensityFolder(MainApplication.Companion.getContext()) + "/other/avatar.png";
    }

    /** Where the avatar of a bucket not yet downloaded lands (see saveStickerPack). */
    public String getAvatarCachePath(String bucket) {
        // Uses the density suffix, so the file lands beside the bucket folder's own avatar.png
        // only when suffix and locale tag coincide.
        return StoragePaths.instance.getStickersDir() + bucket + FileUtils.getDensitySuffix(MainApplication.Companion.getContext()) + "/avatar.png";
    }

    @Override
    public StickerBucket getStickerById(int id) {
        // The id is looked up as the DAO key. start and loadFeaturedStickers store buckets with
        // key and id equal.
        return stickerDao.getBucketByKey(id);
    }

    @Override
    public void saveStickerPack(String bucket, String localFilePath, String msgId) {
        synchronized (queueLock) {
            if (downloadQueue.contains(bucket + localFilePath)) {
                Logger.info(TAG, "Sticker in download queue!!!!!");
                return;
            }
            downloadQueue.add(bucket + localFilePath);
        }
        ZangiMessage message = getStorageService().getMessageById(msgId);
        if (message != null && !message.isNeedToDownload()) {
            message.setNeedToDownload(true);
            getStorageService().saveMessage(message);
        }
        markDownloading(localFilePath);
        StickerManager.FileDownloadTask task = new StickerManager.FileDownloadTask(bucket, localFilePath, msgId);
        // Each request gets its own minimum-priority thread. No pool limits how many run at once.
        Thread th = new Thread(task, "FileDownloadThread");
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    @Override
    public void saveStickerPack2(StickerBucket bucket) {
        stickerDao.insertBucket(bucket);
    }

    /**
     * Same flow as saveStickerPack, but passes the caller's listener and notifyMessage choice
     * through. An empty msgId finds no message, so nothing is flagged.
     */
    public void downloadStickerFileWithOptions(String bucket, String localFilePath, String msgId, SendCallback listener, boolean notifyMessage) {
        synchronized (queueLock) {
            if (downloadQueue.contains(bucket + localFilePath)) {
                Logger.info(TAG, "Sticker in download queue!!!!!");
                return;
            }
            downloadQueue.add(bucket + localFilePath);
        }
        ZangiMessage message = getStorageService().getMessageById(msgId);
        if (message != null && !message.isNeedToDownload()) {
            message.setNeedToDownload(true);
            getStorageService().saveMessage(message);
        }
        markDownloading(localFilePath);
        StickerManager.FileDownloadTask task = new StickerManager.FileDownloadTask(bucket, localFilePath, msgId, listener, notifyMessage);
        Thread th = new Thread(task, "FileDownloadThread");
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    @Override
    public File getStickerFile(String filePath, Context context) {
        // Takes the last path segment, and its first character must be a digit of 2 or more.
        // Example: ".../3_7.png" gives stickersDir + "3" + tag + "/3_7.png". "1_7.png" or "a.png"
        // returns null.
        String[] parts = filePath.split("/");
        String fileName = parts[parts.length - 1];
        if (fileName != null) {
            String[] fileNameParts = fileName.split("_");
            String bucket = fileName.substring(0, 1);
            int ver = 0;
            try {
                ver = Integer.valueOf(bucket);
            } catch (NumberFormatException nfe) {
                ver = 0;
            }
            if (ver >= 2) {
                return new File(StoragePaths.instance.getStickersDir() + fileNameParts[0] + FileUtils.getLocaleTag(context) + "/" + fileName);
            }
        }
        return null;
    }


    @Override
    public File getStickerDir(String bucket, Context context) {
        // Maps the last segment of the given path into the "missdefaultstickers" folder, e.g.
        // "x/5_2.png" gives stickersDir + "missdefaultstickers" + tag + "/5_2.png".
        String[] parts = bucket.split("/");
        String locTag = parts[parts.length - 1];
        File sticker = null;
        if (locTag != null) {
            locTag.split("_");
            sticker = new File(StoragePaths.instance.getStickersDir() + "missdefaultstickers" + FileUtils.getLocaleTag(context) + "/" + locTag);
        }
        return sticker;
    }

    @Override
    public boolean isStickerPackInstalled(String bucketId) {
        // The id is the text before the first "_" and must parse as an integer, or Integer.valueOf
        // throws. The result is true only for a stored bucket that is not enabled.
        String[] parts = bucketId.split("_");
        String id = parts[0];
        StickerBucket bucket = null;
        if (id != null) {
            bucket = getStickerById(Integer.valueOf(id));
        }
        return bucket != null ? !bucket.isEnabled() : false;
    }

    @Override
    public StickerFileRef getStickerSet(String fileName) {
        String[] parts = fileName.split("/");
        String stickerName = parts[parts.length - 1];

        if (!TextUtils.isEmpty(stickerName)) {
            int ver = 0;
            String set = stickerName.substring(0, 1);

            try {
                ver = Integer.valueOf(set);
            } catch (NumberFormatException nfe) {
                ver = 0;
            }
            if (ver > 0) {
                String[] stickerNameParts = stickerName.split("_");
                return new StickerFileRef(stickerNameParts[0], stickerName);
            }
        }
        return null;
    }

    @Override
    public ArrayList<RecentStickersItem> getRecentStickers() {
        HashMap<String, RecentStickersItem> recentsMap = readRecentStickers();
        if (recentsMap != null) {
            HashMap<String, RecentStickersItem> sortedRecentsMap = sortRecentStickers(recentsMap);
            recentStickers = new ArrayList(sortedRecentsMap.values());
        }

        ArrayList<RecentStickersItem> chart = new ArrayList<>();
        if (recentStickers.size() > 30) {
            for (int i = 0; i < 30; i++) {
                chart.add(recentStickers.get(i));
            }
        } else {
            chart.addAll(recentStickers);
        }

        return chart;
    }

    /**
     * Sorts the values by lastUsedTime, newest first. For each value, it takes the first key in
     * sorted order whose value has the same toString, then removes that key from both the input
     * map and the key list. Example: a at time 5 and b at time 9 give order b, a. Matched entries
     * are removed from the input map.
     */
    public LinkedHashMap sortRecentStickers(HashMap map) {
        List<String> keys = new ArrayList<>(map.keySet());
        List<RecentStickersItem> values = new ArrayList<>(map.values());
        Collections.sort(values, new Comparator<RecentStickersItem>() {
            @Override
            public int compare(RecentStickersItem o1, RecentStickersItem o2) {
                if (o1.getLastUsedTime() > o2.getLastUsedTime()) {
                    return -1;
                } else if (o1.getLastUsedTime() < o2.getLastUsedTime()) {
                    return +1;
                } else {
                    return 0;
                }
            }
        });

        Collections.sort(keys);
        LinkedHashMap sortedMap = new LinkedHashMap();
        for (Object val : values) {
            for (Object key : keys) {
                if (map.get(key).toString().equals(val.toString())) {
                    map.remove(key);
                    keys.remove(key);
                    sortedMap.put((String) key, (RecentStickersItem) val);
                    // Breaking right after keys.remove stops the loop before it can go on over the
                    // changed list.
                    break;
                }
            }
        }
        return sortedMap;
    }

    private void saveRecentStickers(HashMap<String, RecentStickersItem> map) {
        String str;
        try {
            // Jackson serializes the whole map. apply() writes the prefs in the background.
            str = objectMapper.writeValueAsString(map);
            Context context = getContext();
            // Uses the same prefs name as readRecentStickers, the profile key or else the identity
            // display name as suffix, so the stored map is found again on read.
            Profile profile = UserAccount.INSTANCE.getProfile();
            final String prefsName = AppConstants.HASH_MAP_FROM_PREFERENCE_KEY
                    + ((profile != null) ? profile.getKey() : AppUtils.getIdentityDisplayName());
            getContext().getSharedPreferences(prefsName, 0).edit().putString(AppConstants.HASH_MAP_IN_PREFERENCE_KEY, str).apply();
        } catch (JsonProcessingException e) {
            Logger.errorWithThrowable(TAG, "Cannot save as json", e);
        }
    }

    @Override
    public void setStickerFavorite(int id, boolean isFavorite) {
        // The favorite flag is stored through the DAO's downloaded setter.
        stickerDao.setBucketDownloaded(id, isFavorite);
    }

    @Override
    public void setStickerEnabled(int id, boolean isEnabled) {
        // The enabled flag is stored through the DAO's show setter.
        stickerDao.setBucketShow(id, isEnabled);
    }

    @Override
    public void removeSticker(long bucket) {
        stickerDao.deleteBucket(bucket);
    }

    @Override
    public void clearStickers() {
        synchronized (syncLock) {
            if (!forceFeaturedSync) {
                long lastSyncTime = ZangiEngine.getInstance().getPreferences().getLong("LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO", -1);
                long mils = TimeUnit.DAYS.toMillis(3);
                boolean isneedload = lastSyncTime == -1 || (System.currentTimeMillis() - lastSyncTime > mils);
                Logger.debug(TAG, " _loadFeaturedStickers_ isneedload = " + isneedload);
                if (!isneedload) {
                    return;
                }
            }
            forceFeaturedSync = false;
            // This call and the whole featured load run on the caller's thread while syncLock is
            // held.
            com.zalrebex.zangi.core.model.http.ServiceResult<List<String>> serviceResult = HttpServiceImpl.getInstance().getStickerCountries(false);

            if (serviceResult == null || !serviceResult.isOk()) {
                Logger.debug(TAG, " _loadFeaturedStickers_ getStickersCountry NOK ");
                return;
            }

            try {
                selectFeaturedCountry(serviceResult.getBody());
            } catch (Exception e) {
                Logger.error(TAG, "buildStickerCountries e = " + e.toString());
            }
        }
    }

    @Override
    public com.zalrebex.zangi.core.model.http.ServiceResult<StickersServiceResultItem> getStickers2(String lang, String countryCode) {
        com.zalrebex.zangi.core.model.http.ServiceResult<StickersServiceResultItem> serviceResult = HttpServiceImpl.getInstance().getPackagesByCountry(lang, countryCode, "android", false);
        if (serviceResult != null && serviceResult.getStatus() != ServiceResultEnum.FAILED) {
            synchronized (featuredResult) {
                featuredResult = serviceResult.getBody();
            }
        }

        return serviceResult;
    }

    @Override
    public boolean isStickerCached(String bucket, String fileName) {
        synchronized (queueLock) {
            return downloadQueue.contains(bucket + fileName);
        }
    }

    @Override
    public void setStickerTime(int id, long time) {
        stickerDao.setBucketSortId(id, time);
    }

    /**
     * Averages the int progress of all in-flight packs with integer division. Example: 100, 50 and
     * 0 give 150 / 3 = 50. An exact 100 average, or an empty list, shows the complete text and
     * removes the bar.
     */
    public void updateNotificationProgress() {
        synchronized (downloadingStickers) {
            int size = downloadingStickers.size();
            if (size > 0) {
                int p = 0;
                for (int i = 0; i < downloadingStickers.size(); i++) {
                    p += downloadingStickers.get(i).getProgress();
                }
                p /= size;
                if (p == 100) {
                    notificationBuilder.setContentText(getContext().getText(R.string.download_complete));
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                } else {
                    notificationBuilder.setProgress(100, p, false);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            } else {
                notificationBuilder.setContentText(getContext().getText(R.string.download_complete));
                notificationBuilder.setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }

    @Override
    public void addSticker(StickerBucket bucket) {
        // Goes through the DAO's saveBucket, unlike saveStickerPack2's insertBucket.
        stickerDao.saveBucket(bucket);
    }

    public void updateStickerPackage(StickerBucket bucket) {
        stickerDao.updateBucket(bucket);
    }

    @Override
    public void updateRecentSticker(RecentStickersItem stickersItem, boolean isDefault) {
        HashMap<String, RecentStickersItem> hashMap = readRecentStickers();
        if (hashMap == null) {
            hashMap = new HashMap<String, RecentStickersItem>();
        }

        if (hashMap.get(stickersItem.getFileName()) != null) {
            RecentStickersItem sticker = hashMap.get(stickersItem.getFileName());
            sticker.setCount(sticker.getCount() + 1);
            sticker.setLastUsedTime(System.currentTimeMillis());
            hashMap.put(sticker.getFileName(), sticker);
        } else {
            stickersItem.setCount(1);
            stickersItem.setLastUsedTime(System.currentTimeMillis());
            hashMap.put(stickersItem.getFileName(), stickersItem);
        }

        saveRecentStickers(hashMap);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.ADD_NEW_RECENT_STICKER, null);
    }

    /**
     * Payload of the sticker download notifications. progress stays -1 except on progress events.
     */
    public class DownloadEvent {
        public String packageId;
        public Boolean failed;
        public long progress = -1;
    }

    @Override
    public List<StickerBox> getStickersByPack(int stickerId) {
        // Boxes come from the DAO, keyed by the pack id.
        return stickerDao.getBucketBoxes(stickerId);
    }

    public void addListener(int id, SendCallback listener) {
        // Registers the listener with the transfer manager under the transfer id handed out in
        // onIdAssigned.
        this.downloadManager.registerCallbackAsync(id, listener);
    }
}
