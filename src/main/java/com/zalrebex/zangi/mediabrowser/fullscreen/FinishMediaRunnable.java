/*
 * Runs on the UI thread after a transfer finishes. When the listener's message id still equals its
 * holder's media id, ignoring case, it animates the progress bar to completion and then tells the
 * adapter its data changed, which makes the pager rebuild its pages.
 */
package com.zalrebex.zangi.mediabrowser.fullscreen;

import com.zalrebex.zangi.core.utils.Logger;

class FinishMediaRunnable implements Runnable {
    final MediaProgressListener listener;

    FinishMediaRunnable(MediaProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.message.getMsgId().equalsIgnoreCase(listener.holder.getMediaId())) {
            Logger.info("NEW_ANIM", "finishMediaProgress TR");
            MediaProgressListener.showFinishedProgress(listener.holder, listener.adapter);
            listener.adapter.notifyDataSetChanged();
        }
    }
}
