/*
 * Wraps one transfer's callbacks so each event is queued on a private single-thread executor
 * rather than run on the task's thread. TransferManager creates one per task, keyed by the task's
 * random id, and this class looks up the registered callback through getCallback. An error ends
 * the transfer's registrations through removeTransferListener. An error on an id the manager has
 * cancelled becomes a finish with an empty path.
 */
package com.zalrebex.zangi.core.filetransfer;

import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Relays transfer events to two receivers: the listener given here and the callback the manager
 * holds under the transfer id. The executor's one thread delivers them in arrival order, off the
 * caller's thread, and ends after a second without events, so finished transfers leave none behind.
 */
public class TransferNotifier implements SendCallback {
    private ExecutorService executor;
    private SendCallback listener;
    private TransferManager manager;
    private int transferId;

    TransferNotifier(TransferManager manager, SendCallback listener, boolean synchronous, int transferId) {
        // Core size 0 with an unbounded queue means one thread starts when work arrives, and tasks
        // run one at a time in submit order.
        this.executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        this.transferId = 0;
        this.listener = listener;
        this.manager = manager;
        this.transferId = transferId;
        onCancel(transferId);
    }

    /**
     * Tells the listener first, then the callback captured by onError; each one that is non-null
     * is informed.
     */
    private void notifyError(SendCallback mListener, int transferId, String error) {
        if (this.listener != null) {
            this.listener.onError(transferId, error);
        }
        if (mListener != null) {
            mListener.onError(transferId, error);
        }
    }

    private void notifyCancel(int transferId) {
        if (this.listener != null) {
            this.listener.onCancel(transferId);
        }
    }

    private void notifyFinished(int transferId, String path) {
        // The registered callback is looked up when this runs on the executor, not when the event
        // arrived.
        SendCallback callback = this.manager.getCallback(transferId);
        if (callback != null) {
            callback.onFinished(transferId, path);
        }
        if (this.listener != null) {
            this.listener.onFinished(transferId, path);
        }
    }

    private void notifyOwnerFinished() {
        if (this.listener != null) {
            this.listener.onOwnerFinished();
        }
    }

    private void notifyCallbackProgress(int transferId, long transferred) {
        SendCallback callback = this.manager.getCallback(transferId);
        if (callback != null) {
            callback.onProgress(transferId, transferred);
        }
    }

    private void notifyProgress(int transferId, long transferred) {
        if (this.listener != null) {
            this.listener.onProgress(transferId, transferred);
        }
    }

    @Override
    public void onFinished(int transferId) {
        // An empty path marks a finish that has no stored key.
        onFinished(transferId, "");
    }

    /** The end of a transfer with the remote key it stored, which listeners tell the files apart by. */
    @Override
    public void onFinished(int transferId, String path) {
        this.executor.execute(() -> notifyFinished(transferId, path));
    }

    @Override
    public void onCancel(int transferId) {
        this.executor.execute(() -> notifyCancel(transferId));
    }

    @Override
    public void onProgress(int transferId, long transferred) {
        // Queued as two tasks so the registered callback gets progress before the listener. The
        // single thread keeps that order for every event.
        this.executor.execute(() -> notifyCallbackProgress(transferId, transferred));
        this.executor.execute(() -> notifyProgress(transferId, transferred));
    }

    @Override
    public void onOwnerFinished() {
        this.executor.execute(() -> notifyOwnerFinished());
    }

    @Override
    public void onError(int transferId, String error) {
        // A cancelled transfer's failure is reported as finished with an empty path, and then its
        // registrations are dropped. notifyFinished looks up the callback later, after that
        // removal may have run, so the listener is the receiver sure to get the finish.
        if (this.manager.cancelledIds.contains(Integer.valueOf(transferId))) {
            onFinished(transferId);
            this.manager.removeTransferListener(transferId);
            return;
        }
        // Read before removeTransferListener runs, so the error still reaches the registered
        // callback after its map entry is gone.
        SendCallback callback = this.manager.getCallback(transferId);
        this.executor.execute(() -> notifyError(callback, transferId, error));
        this.manager.removeTransferListener(transferId);
    }
}
