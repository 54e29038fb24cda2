package com.zalrebex.zangi.core.api.filetransfer.callbacks;

import com.zalrebex.zangi.core.api.Startable;
import com.zalrebex.zangi.core.filetransfer.FileTransferInfo;

import java.util.List;

/**
 * Moves the files of items of type T, whose ids are of type V, to and from the file store.
 */
public interface FetchTransferHelper<T, V> extends Startable {
    String TAG = "FetchTransferHelper";
    String LOG_TAG = TAG;

    void upload(T item, SendCallback callback, int ownerTransferId);

    void download(T item, SendCallback callback);

    boolean cancelTransfer(int transferId);

    void registerCallbackAsync(int ownerTransferId, SendCallback callback);

    /**
     * Receives the transfer info of an item's files, or the failure to find it.
     */
    interface FetchCallback {
        void onFetched(List<FileTransferInfo> list);

        void onFail();
    }
}
