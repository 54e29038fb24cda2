/*
 * Receives file-transfer callbacks for one message and one page holder, and redraws that holder's
 * progress bar, cancel button, retry row and play button. Failure, progress and finish callbacks
 * are posted through the activity to the UI thread. Each posted runnable first checks that the
 * holder's media id still equals the message id. The static helpers are also called directly by
 * FullscreenMediaAdapter and by the two runnables, so the adapter and these callbacks share one
 * way of drawing transfer state.
 */
package com.zalrebex.zangi.mediabrowser.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;
import com.zalrebex.zangi.core.utils.Logger;

class MediaProgressListener implements SendCallback {
    final Activity activity;
    final ZangiMessage message;
    final FullscreenMediaAdapter.MediaItemHolder holder;
    final FullscreenMediaAdapter adapter;

    MediaProgressListener(final Activity activity, final ZangiMessage message, final FullscreenMediaAdapter.MediaItemHolder holder, final FullscreenMediaAdapter adapter) {
        this.activity = activity;
        this.message = message;
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onFailed(int id) {
        activity.runOnUiThread(new FailedMediaRunnable(MediaProgressListener.this));
    }

    @Override
    public void onStarted(int id) {
        // Only logs; the bar's starting state is drawn by showTransferStarted, called from
        // bindTransferProgress.
        Logger.info("NEW_ANIM", "prepareMediaAnimation TR");

    }

    @Override
    public void onProgress(final int id, final long progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message.getMsgId().equalsIgnoreCase(holder.getMediaId())) {
                    Logger.info("NEW_ANIM", "setMediaProgress TR");
                    updateTransferProgress(holder, progress);
                }
            }
        });
    }

    @Override
    public void onFinished(int id, String fullPath) {
        activity.runOnUiThread(new FinishMediaRunnable(MediaProgressListener.this));
    }

    /**
     * Acts only when the bar has no listeners, so a second finish while the animation runs adds
     * nothing. It sets 100, and when the animation ends the listener removes itself, hides the bar
     * and cancel button, and shows a video page's play button.
     */
    static void showFinishedProgress(final FullscreenMediaAdapter.MediaItemHolder holder, final FullscreenMediaAdapter adapter) {
        if (holder.progressBar.getListeners().size() == 0) {
            holder.progressBar.setProgress(100);
            holder.progressBar.addListener(new com.zalrebex.zangi.extended.circularprogressbar.ProgressAnimationListener() {
                @Override
                public void onAnimationFinished(float percent) {
                    super.onAnimationFinished(percent);
                    holder.progressBar.removeListener(this);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelButton.setVisibility(View.GONE);
                    if (holder instanceof FullscreenMediaAdapter.VideoItemHolder) {
                        ((FullscreenMediaAdapter.VideoItemHolder) holder).playButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Hides the bar and stops its animation before hiding the cancel and play buttons, then lets
     * the holder show its retry row for the message's direction.
     */
    static void showTransferFailed(final ZangiMessage message, final FullscreenMediaAdapter.MediaItemHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressBar.stopAnimation();
        holder.cancelButton.setVisibility(View.GONE);
        if (holder instanceof FullscreenMediaAdapter.VideoItemHolder) {
            ((FullscreenMediaAdapter.VideoItemHolder) holder).playButton.setVisibility(View.GONE);
        }
        holder.showFailedState(message.isIncoming());
    }

    /**
     * Chooses the cast from isVideoMessage rather than the holder type, so a video message must
     * come with a VideoItemHolder. The bar starts at 5.
     */
    static void showTransferStarted(Context context, final ZangiMessage message, final FullscreenMediaAdapter.MediaItemHolder holder) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.infoLayout.getVisibility() != View.GONE) {
            holder.infoLayout.setVisibility(View.GONE);
        }
        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        if (message.isVideoMessage()) {
            FullscreenMediaAdapter.VideoItemHolder videoHolder = (FullscreenMediaAdapter.VideoItemHolder) holder;
            if (videoHolder.playButton.getVisibility() != View.GONE) {
                videoHolder.playButton.setVisibility(View.GONE);
            }
        }
        holder.progressBar.setProgress(5);
    }

    /**
     * Same visibility steps as showTransferStarted, but it checks the holder type instead of the
     * message type. For example, progress 3 shows 5 and progress 42 shows 42.
     */
    static void updateTransferProgress(final FullscreenMediaAdapter.MediaItemHolder holder, long progress) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.infoLayout.getVisibility() != View.GONE) {
            holder.infoLayout.setVisibility(View.GONE);
        }
        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        if (holder instanceof FullscreenMediaAdapter.VideoItemHolder) {
            FullscreenMediaAdapter.VideoItemHolder videoHolder = (FullscreenMediaAdapter.VideoItemHolder) holder;
            if (videoHolder.playButton.getVisibility() != View.GONE) {
                videoHolder.playButton.setVisibility(View.GONE);
            }
        }
        // Progress never shows below 5 so the bar stays visible
        if (progress > 5) {
            holder.progressBar.setProgress(progress);
        }else{
            holder.progressBar.setProgress(5);
        }
    }

}
