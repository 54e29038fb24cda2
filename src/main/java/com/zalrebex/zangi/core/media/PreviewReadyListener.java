/*
 * Notified after a preview view has opened the camera and started preview.
 */
package com.zalrebex.zangi.core.media;

public interface PreviewReadyListener {
    void onPreviewReady();
}
