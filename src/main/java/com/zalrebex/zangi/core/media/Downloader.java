package com.zalrebex.zangi.core.media;

/**
 * Fetches a remote file and hands its local path, with the caller's param, to the listener.
 */
public interface Downloader {
    void setListener(ChatEventListener listener);

    void download(String remotePath, Object param);
}
