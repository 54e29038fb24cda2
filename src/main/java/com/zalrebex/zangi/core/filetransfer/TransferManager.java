/*
 * Shared engine for profile and group picture transfers. A subclass turns an item into a list of
 * FileTransferInfo, and upload or download then starts one task per entry. Each task gets a random
 * id and a TransferNotifier stored under that id, which relays its events to the caller's callback
 * and to any callback registered for the id. cancelTransfer and removeTransferListener drop both
 * map entries. Cancelled ids stay in cancelledIds, which TransferNotifier.onError checks so that a
 * cancelled transfer is reported as finished.
 */
package com.zalrebex.zangi.core.filetransfer;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.network.filetransfer.tasks.DeleteTask;
import com.zalrebex.zangi.core.network.filetransfer.tasks.DownloadTask;
import com.zalrebex.zangi.core.network.filetransfer.tasks.UploadTask;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.FetchTransferHelper;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TransferManager<T, V> implements FetchTransferHelper<T, V> {
    private ExecutorService executor;
    /**
     * Grows with every cancel and is not cleared here. TransferNotifier reads it from other
     * threads, hence the synchronized list.
     */
    public List<Integer> cancelledIds;
    /**
     * Keyed by the transfer id boxed as Integer, so lookups made with Integer.valueOf match.
     */
    private final Map<Object, SendCallback> transferCallbacks;
    private final Map<Integer, TransferNotifier> transferNotifiers;

    public abstract void fetchTransferInfo(T item, boolean isDownload, FetchCallback fetchCallback);

    public abstract V getId(T item);

    protected TransferManager() {
        this.cancelledIds = Collections.synchronizedList(new ArrayList());
        this.transferNotifiers = new ConcurrentHashMap();
        this.transferCallbacks = new ConcurrentHashMap();
        // Because the queue is unbounded, the pool never runs more than its 10 core threads and
        // extra work waits. The maximum, for example 15 on 8 processors, is never reached.
        // Download tasks and callback registration run here.
        this.executor = new ThreadPoolExecutor(10, Math.max(10, (Runtime.getRuntime().availableProcessors() * 2) - 1), 100, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), runnable -> {
            Thread t = new Thread(runnable, "AWS CALLBACK ThreadExecutor");
            t.setPriority(5);
            return t;
        });
    }

    /**
     * A callback is stored only if a notifier already exists under the same id. A registration
     * made before the transfer starts, or after it ended, is only logged.
     */
    private void registerCallback(int ownerTransferId, SendCallback callback) {
        long start = System.currentTimeMillis();
        if (this.transferNotifiers.get(Integer.valueOf(ownerTransferId)) != null) {
            this.transferCallbacks.put(Integer.valueOf(ownerTransferId), callback);
            Logger.info(FetchTransferHelper.LOG_TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ registerAwsCallback ");
        } else {
            Logger.debug(FetchTransferHelper.LOG_TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ NOT containsKey ");
        }
        Logger.debug(FetchTransferHelper.LOG_TAG, "AWS_ADAPTER_DURATIO = " + (System.currentTimeMillis() - start) + "  registerAwsCallback ");
    }

    @Override
    public void upload(T item, final SendCallback callback, final int ownerTransferId) {
        // Entries come from the subclass's list. A null entry, or one with no file, ends the owner
        // through onOwnerFinished instead of starting a task.
        fetchTransferInfo(item, false, new FetchCallback() {
            @Override
            public void onFetched(List<FileTransferInfo> list) {
                for (int i = 0; i < list.size(); i++) {
                    FileTransferInfo fileTransferInfo = list.get(i);
                    if (fileTransferInfo == null) {
                        Logger.error(FetchTransferHelper.LOG_TAG, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo id = " + TransferManager.this.getId(item));
                        if (callback != null) {
                            callback.onOwnerFinished();
                        }
                    } else if (fileTransferInfo.getFile() != null) {
                        // Ids fall in the range 1000 to 9000999 and are drawn per entry, so a
                        // group upload gives the avatar and the image separate ids.
                        int randomId = new Random().nextInt(9000000) + 1000;
                        TransferManager.this.transferNotifiers.put(Integer.valueOf(randomId), new TransferNotifier(TransferManager.this, callback, false, randomId));
                        // Task arguments in order are bucket, HTTP method, key, file name,
                        // absolute path and the owner transfer id. Uploads run on AsyncTask's
                        // shared pool, not this manager's executor.
                        new UploadTask(randomId, TransferManager.this.transferNotifiers.get(Integer.valueOf(randomId)), TransferManager.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{fileTransferInfo.getBucket(), "PUT", fileTransferInfo.getKey(), fileTransferInfo.getFile().getName(), fileTransferInfo.getFile().getAbsolutePath(), String.valueOf(ownerTransferId)});
                    } else {
                        Logger.error(FetchTransferHelper.LOG_TAG, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo id = " + TransferManager.this.getId(item));
                        if (callback != null) {
                            callback.onOwnerFinished();
                        }
                    }
                }
            }

            @Override
            public void onFail() {
                if (callback != null) {
                    callback.onOwnerFinished();
                }
                Logger.error(FetchTransferHelper.LOG_TAG, "upload() Can not fetch Transfer info ");
            }
        });
    }

    /**
     * Null when no callback was registered for the id or it was already removed.
     */
    public SendCallback getCallback(int transferId) {
        return this.transferCallbacks.get(Integer.valueOf(transferId));
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean cancelTransfer(int transferId) {
        // The id is recorded before the maps are cleared. A task error that arrives afterwards is
        // then reported as a finish, not as an error.
        this.cancelledIds.add(Integer.valueOf(transferId));
        this.transferNotifiers.remove(Integer.valueOf(transferId));
        this.transferCallbacks.remove(Integer.valueOf(transferId));
        return true;
    }

    @Override
    public void registerCallbackAsync(int ownerTransferId, SendCallback callback) {
        this.executor.execute(() -> registerCallback(ownerTransferId, callback));
    }

    public void removeTransferListener(int transferId) {
        // Removes the notifier and then the registered callback for the id. An id absent from
        // either map is ignored.
        if (this.transferNotifiers.containsKey(Integer.valueOf(transferId))) {
            if (this.transferNotifiers.get(Integer.valueOf(transferId)) != null) {
                this.transferNotifiers.remove(Integer.valueOf(transferId));
            } else {
                Logger.debug(FetchTransferHelper.LOG_TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + transferId);
            }
        }
        if (this.transferCallbacks.containsKey(Integer.valueOf(transferId))) {
            if (this.transferCallbacks.get(Integer.valueOf(transferId)) != null) {
                this.transferCallbacks.remove(Integer.valueOf(transferId));
            } else {
                Logger.debug(FetchTransferHelper.LOG_TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + transferId);
            }
        }
    }

    @Override
    public void download(T item, SendCallback callback) {
        fetchTransferInfo(item, true, new FetchCallback() {
            @Override
            public void onFetched(List<FileTransferInfo> list) {
                // The subclasses shown never pass null, but a null list would end the owner once.
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        FileTransferInfo fileTransferInfo = list.get(i);
                        if (fileTransferInfo == null) {
                            if (callback != null) {
                                callback.onOwnerFinished();
                            }
                        } else if (fileTransferInfo.getFile() != null) {
                            // Uses the same id scheme as upload, with three differences. The last
                            // task argument is the item's id from getId. The task runs on this
                            // manager's executor. The task also receives the callback directly.
                            int randomId = new Random().nextInt(9000000) + 1000;
                            TransferManager.this.transferNotifiers.put(Integer.valueOf(randomId), new TransferNotifier(TransferManager.this, callback, false, randomId));
                            new DownloadTask(randomId, callback, TransferManager.this.transferNotifiers.get(Integer.valueOf(randomId)), TransferManager.this).executeOnExecutor(TransferManager.this.executor, new String[]{fileTransferInfo.getBucket(), "GET", fileTransferInfo.getKey(), fileTransferInfo.getFile().getName(), fileTransferInfo.getFile().getAbsolutePath(), String.valueOf(TransferManager.this.getId(item))});
                        } else if (callback != null) {
                            callback.onOwnerFinished();
                        }
                    }
                } else if (callback != null) {
                    callback.onOwnerFinished();
                }
            }

            @Override
            public void onFail() {
                Logger.info(FetchTransferHelper.LOG_TAG, "onFail");
                if (callback != null) {
                    callback.onOwnerFinished();
                }
            }
        });
    }

    public void deleteFile(String key, String localPath) {
        // Arguments are the remote key, the "delete" operation and the local path. The task runs
        // on AsyncTask's shared pool.
        new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{key, "delete", localPath});
    }
}
