/*
 * Streams a local file to a signed url in 16 KB chunks, then reports through the notifier on the
 * main thread. The key param is kept in a field so onPostExecute can pass it with the finished
 * call. As in the download, cancellation is read from the manager's cancelledIds set between
 * chunks and again at the end, so a cancel overrides success or error.
 */
package com.zalrebex.zangi.core.network.filetransfer.tasks;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.filetransfer.TransferManager;
import com.zalrebex.zangi.core.filetransfer.TransferNotifier;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one file: asks the back end for a signed url of (bucket, method, key) and sends the
 * file there, reporting progress, the end (with the key) or the error to the notifier. Params: bucket, method,
 * key, file name, absolute path, owner transfer id.
 */
public class UploadTask extends AsyncTask<String, Long, Boolean> {
    private static final String TAG = UploadTask.class.getSimpleName();

    private final int transferId;
    private final TransferNotifier notifier;
    private final TransferManager manager;
    private String error;
    /**
     * Set from params[2] at the start of doInBackground, before any network step, so it is present
     * even when the upload fails.
     */
    private String key;

    public UploadTask(int transferId, TransferNotifier notifier, TransferManager manager) {
        this.transferId = transferId;
        this.notifier = notifier;
        this.manager = manager;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        key = params[2];
        HttpURLConnection con = null;
        try {
            ServiceResult<String> signed = HttpServiceImpl.getInstance().getSignedUrl(params[0], params[1], params[2], false);
            if (signed == null || signed.getBody() == null) {
                error = "no signed url for " + params[2];
                return false;
            }
            con = (HttpURLConnection) new URL(signed.getBody()).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod(params[1]);
            // Chunked streaming sends the body as it is written, instead of buffering the whole
            // file to learn its length.
            con.setChunkedStreamingMode(16384);
            long sent = 0;
            try (InputStream in = new FileInputStream(params[4]); OutputStream out = con.getOutputStream()) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // A cancel stops the loop before the next write; the partly sent body is
                    // abandoned, and no response code is read.
                    if (manager.cancelledIds.contains(transferId)) {
                        con.disconnect();
                        return false;
                    }
                    out.write(buffer, 0, read);
                    sent += read;
                    publishProgress(sent);
                }
            }
            // Read only after the try block has closed both streams; an answer outside 2xx, such
            // as 403, becomes an error that names the key and the code.
            int code = con.getResponseCode();
            con.disconnect();
            if (code / 100 != 2) {
                error = "upload of " + params[2] + " answered " + code;
                return false;
            }
            return true;
        } catch (Exception e) {
            if (con != null) {
                con.disconnect();
            }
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
            notifier.onFinished(transferId, key);
        } else {
            notifier.onError(transferId, error);
        }
    }
}
