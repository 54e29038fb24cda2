/*
 * Runs on the UI thread after a transfer fails, and shows the holder's failed state only if the
 * listener's message id still equals its holder's media id, ignoring case.
 */
package com.zalrebex.zangi.mediabrowser.fullscreen;

import com.zalrebex.zangi.core.utils.Logger;

class FailedMediaRunnable implements Runnable {
    final MediaProgressListener listener;

    FailedMediaRunnable(MediaProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.message.getMsgId().equalsIgnoreCase(listener.holder.getMediaId())) {
            Logger.info("NEW_ANIM", "failedMedia TR");
            MediaProgressListener.showTransferFailed(listener.message, listener.holder);
        }
    }
}
