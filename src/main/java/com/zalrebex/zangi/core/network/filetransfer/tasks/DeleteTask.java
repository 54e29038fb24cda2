/*
 * The local copy is removed before the network step, so it is gone even when the remote delete
 * fails. Success means a 2xx answer, and any exception is caught, logged and turned into false.
 */
package com.zalrebex.zangi.core.network.filetransfer.tasks;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Deletes a file on the back end through a signed url, and its local copy. Params: key, method
 * ("delete"), local path. The result is only logged.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = DeleteTask.class.getSimpleName();

    @Override
    protected Boolean doInBackground(String... params) {
        // The path is optional: with only two params, or a null third one, no local file is
        // touched.
        if (params.length > 2 && params[2] != null) {
            new File(params[2]).delete();
        }
        try {
            ServiceResult<String> signed = HttpServiceImpl.getInstance().getSignedUrl("", params[1], params[0], false);
            if (signed == null || signed.getBody() == null) {
                Logger.error(TAG, "no signed url to delete " + params[0]);
                return false;
            }
            HttpURLConnection con = (HttpURLConnection) new URL(signed.getBody()).openConnection();
            con.setRequestMethod("DELETE");
            int code = con.getResponseCode();
            con.disconnect();
            // Integer division keeps the hundreds digit, so 204 gives 2 and counts as success,
            // while 404 gives 4.
            return code / 100 == 2;
        } catch (Exception e) {
            Logger.error(TAG, "delete of " + params[0] + " failed: " + e);
            return false;
        }
    }
}
