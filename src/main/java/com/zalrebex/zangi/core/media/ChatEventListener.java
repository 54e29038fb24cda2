package com.zalrebex.zangi.core.media;

/**
 * Told by a Downloader when a file it was asked for is stored locally.
 */
public interface ChatEventListener {
    void onFileDownloaded(String filePath, Object param);
}
