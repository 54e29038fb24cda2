/*
 * Runs one download in three AsyncTask phases. onPreExecute tells the callback the transfer has
 * started, doInBackground streams the body into a sibling ".part" file, and onPostExecute reports
 * a cancel, a finish or an error to the notifier on the main thread. Cancellation is read from the
 * manager's shared cancelledIds set, both between chunks and at the end, so a cancel overrides the
 * result. The finished file takes the target name by rename only after the stream closes.
 */
package com.zalrebex.zangi.core.network.filetransfer.tasks;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;
import com.zalrebex.zangi.core.filetransfer.TransferManager;
import com.zalrebex.zangi.core.filetransfer.TransferNotifier;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads one file: asks the back end for a signed url of (bucket, method, key) and stores
 * what it answers at the absolute path, reporting progress, the end or the error to the
 * notifier. A cancelled or failed download leaves no partial file. Params: bucket, method, key,
 * file name, absolute path, item id.
 */
public class DownloadTask extends AsyncTask<String, Long, Boolean> {
    private static final String TAG = DownloadTask.class.getSimpleName();

    private final int transferId;
    private final SendCallback callback;
    private final TransferNotifier notifier;
    private final TransferManager manager;
    /**
     * Written on the background thread and read in onPostExecute; it stays null when the download
     * succeeds or is cancelled mid-stream.
     */
    private String error;

    public DownloadTask(int transferId, SendCallback callback, TransferNotifier notifier, TransferManager manager) {
        this.transferId = transferId;
        this.callback = callback;
        this.notifier = notifier;
        this.manager = manager;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onStart(transferId);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        File target = new File(params[4]);
        // Writing to a ".part" sibling keeps a half-written file from ever sitting at the target
        // path.
        File part = new File(params[4] + ".part");
        HttpURLConnection con = null;
        try {
            ServiceResult<String> signed = HttpServiceImpl.getInstance().getSignedUrl(params[0], params[1], params[2], false);
            if (signed == null || signed.getBody() == null) {
                error = "no signed url for " + params[2];
                return false;
            }
            con = (HttpURLConnection) new URL(signed.getBody()).openConnection();
            // The method param doubles as the HTTP verb. It is upper-cased with a fixed locale, so
            // "get" becomes "GET" in every locale.
            con.setRequestMethod(params[1].toUpperCase(Locale.ROOT));
            if (con.getResponseCode() / 100 != 2) {
                error = "download of " + params[2] + " answered " + con.getResponseCode();
                con.disconnect();
                return false;
            }
            long received = 0;
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel stops within one 16 KB chunk and the
                    // part file is dropped.
                    if (manager.cancelledIds.contains(transferId)) {
                        con.disconnect();
                        part.delete();
                        return false;
                    }
                    out.write(buffer, 0, read);
                    received += read;
                    // Publishes the running byte total, not a percent; after three full chunks it
                    // is 49152.
                    publishProgress(received);
                }
            }
            con.disconnect();
            // Any older file at the target is removed first, since renameTo may not replace an
            // existing file; the task's result is whether the rename worked.
            target.delete();
            return part.renameTo(target);
        } catch (Exception e) {
            if (con != null) {
                con.disconnect();
            }
            part.delete();
            error = e.toString();
            Logger.error(TAG, error);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        notifier.onProgress(transferId, values[0]);
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (manager.cancelledIds.contains(transferId)) {
            notifier.onCancel(transferId);
        } else if (ok) {
            notifier.onFinished(transferId);
        } else {
            notifier.onError(transferId, error);
        }
    }
}
