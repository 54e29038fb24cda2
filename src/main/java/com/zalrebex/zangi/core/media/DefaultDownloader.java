/*
 * Starts a GiphyApi download for each remote path and passes the stored file's absolute path, with
 * the caller's param unchanged, to the listener set at that moment.
 */
package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.giphy.GiphyApi;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;

/**
 * Downloads GIF files through GiphyApi, keyed by their remote path, and reports each stored file
 * to the listener. A failed download is only logged.
 */
public class DefaultDownloader implements Downloader {
    private static final String TAG = DefaultDownloader.class.getSimpleName();

    private ChatEventListener listener;

    @Override
    public void setListener(ChatEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void download(final String remotePath, final Object param) {
        // The id is the path's hashCode in hex, so the same path always gives the same id; a null
        // path throws here.
        String id = Integer.toHexString(remotePath.hashCode());
        GiphyApi.INSTANCE.download(id, remotePath, new GiphyApi.GiphyDownloadListener() {
            @Override
            public void onFileReady(File file, int width, int height) {
                // The listener is read when the file is ready, so one set after download() began
                // still gets the result; with none set the result is dropped.
                ChatEventListener current = listener;
                if (current != null) {
                    current.onFileDownloaded(file.getAbsolutePath(), param);
                }
            }

            @Override
            public void onError(String message) {
                Logger.error(TAG, "download of " + remotePath + " failed: " + message);
            }
        });
    }
}
