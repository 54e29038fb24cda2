/*
 * Holds the read, delivered and edited flags, the timestamp and the delivery status of one message
 * bubble, and reports status changes to a listener. Only setStatus notifies, and only when the new
 * status differs from the old one; the other setters just store their value. The listener is held
 * through a WeakReference, so a collected or unset listener is skipped. The callback runs on the
 * main thread, either directly or posted through a Handler that all instances share.
 */
package com.zalrebex.zangi.core.calc;

import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.core.FileWorker.MessageStatus;

import java.lang.ref.WeakReference;

/**
 * The delivery state shown on a message bubble. A change of status tells the registered listener
 * (held weakly) on the main thread.
 */
public class MessageBubbleState {
    /**
     * Bound to the main looper, so updateStatus calls posted from worker threads run on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private boolean read;
    private boolean delivered;
    private boolean edited;
    private long timestamp;
    private MessageStatus status = MessageStatus.pending;
    private WeakReference<StatusListener> listener;

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    /**
     * Records whether the message was edited.
     */
    public void touch(boolean edited) {
        this.edited = edited;
    }

    public boolean isEdited() {
        return edited;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        // Setting the same status again, for example pending to pending, sends no notification.
        boolean changed = this.status != status;
        this.status = status;
        if (changed) {
            notifyListener();
        }
    }

    public void setListener(WeakReference<StatusListener> listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        // When the listener has been collected, get() returns null and the change is dropped with
        // no retry.
        final StatusListener l = listener == null ? null : listener.get();
        if (l == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            l.updateStatus();
        } else {
            MAIN.post(l::updateStatus);
        }
    }
}
