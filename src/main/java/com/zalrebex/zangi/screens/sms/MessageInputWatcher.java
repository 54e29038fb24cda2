/*
 * Keeps the quick-chat input bar in step with what is typed and tracks bursts of typing for the
 * dialog it is given. On each text change it closes an open voice-recording panel and swaps the
 * send and microphone buttons. It also stamps lastTypingTime and, on first use, starts the
 * dialog's shared typingTimer. That timer's TypingTimeoutTask reads and resets lastTypingTime from
 * the timer thread.
 */
package com.zalrebex.zangi.screens.sms;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.screens.BaseZangiFragment;

class MessageInputWatcher implements TextWatcher {

    MessageInputWatcher(QuickChatDialog quickChatDialog) {
        this.quickChatDialog = quickChatDialog;
        // -1 means no typing burst is open; TypingTimeoutTask sets it back to -1 after 5 s without
        // a keystroke.
        lastTypingTime = -1;
    }

    /**
     * Written here on the UI thread, and read and reset by TypingTimeoutTask on the typing timer's
     * thread.
     */
    long lastTypingTime;
    final QuickChatDialog quickChatDialog;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing closes an open recording panel and puts the plain mic icon back.
        if (quickChatDialog.voiceRecordingLayout.getVisibility() == View.VISIBLE) {
            quickChatDialog.voiceRecordingLayout.setVisibility(View.GONE);
            quickChatDialog.sendVoiceButton.setImageResource(R.drawable.mic_icon);
        }
        // Non-empty text shows the send button. Empty text brings the microphone back only when no
        // call is active; otherwise the buttons stay as they were.
        if (s.length() > 0) {
            quickChatDialog.sendButton.setVisibility(View.VISIBLE);
            quickChatDialog.sendVoiceButton.setVisibility(View.GONE);
        } else {
            if (!CallSession.hasActiveCall()) {
                quickChatDialog.sendButton.setVisibility(View.GONE);
                quickChatDialog.sendVoiceButton.setVisibility(View.VISIBLE);
            }
        }
        // Typing tracking runs only while the SHOW_TYPING setting is on, which it is when the
        // setting is unset.
        if (BaseZangiFragment.getServiceHandler().getBooleanSetting("SHOW_TYPING", true)) {
            if (quickChatDialog.messageInput.getText().toString().length() > 0) {
                // A negative stamp marks the first keystroke of a burst, and only then is the
                // sender's formatted number looked up among contacts.
                if (lastTypingTime < 0) {
                    String phoneNumber = AppUtils.formatNumber(AppUtils.getNumberFromJid(quickChatDialog.currentMessage.getFrom()),
                        AppUtils.getCountryCode(), false);
                    if (NotificationHelper.getInstance().getContactService().getContactByNumber(phoneNumber) == null) {
                        quickChatDialog.conversation.isGroup();
                    }
                }
                lastTypingTime = System.currentTimeMillis();
            }
            // Created once per dialog: it first checks after 5 s and then every 5 s.
            // QuickChatDialog.onDetach cancels it and sets it back to null.
            if (quickChatDialog.typingTimer == null) {
                quickChatDialog.typingTimer = new NamedTimer("Typing timer");
                quickChatDialog.typingTimer.schedule(new TypingTimeoutTask(this), 5000L, 5000L);
            }
        }
    }

}
