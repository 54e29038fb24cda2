/*
 * Periodic check run by the dialog's typing timer. It ends a typing burst once 5 s pass without a
 * keystroke by setting the watcher's lastTypingTime back to -1.
 */
package com.zalrebex.zangi.screens.sms;

import java.util.TimerTask;

class TypingTimeoutTask extends TimerTask {
    TypingTimeoutTask(MessageInputWatcher messageInputWatcher) {
        this.messageInputWatcher = messageInputWatcher;
    }

    final MessageInputWatcher messageInputWatcher;

    @Override
    public void run() {
        // Zero or -1 means no burst is open. For a last keystroke at t and a check at t + 6000,
        // 6000 >= 5000, so the burst ends.
        if (messageInputWatcher.lastTypingTime <= 0) {
            return;
        }
        long elsTime = System.currentTimeMillis() - messageInputWatcher.lastTypingTime;
        if (elsTime >= 5000L) {
            messageInputWatcher.quickChatDialog.conversation.isGroup();
            messageInputWatcher.lastTypingTime = -1;
        }
    }
}
