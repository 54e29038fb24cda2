package com.zalrebex.zangi.screens.phone;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zalrebex.elloapp.R;

/**
 * The call screens' status line: the call state or the running duration. While the connection is
 * lost it shows the waiting-for-network text instead, and the last call text comes back once the
 * connection returns.
 */
public class CallTimer extends AppCompatTextView {

    private CharSequence callText = "";
    private boolean waitingNetwork;

    public CallTimer(Context context) {
        super(context);
    }

    public CallTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallText(String text) {
        callText = text == null ? "" : text;
        if (!waitingNetwork) {
            setText(callText);
        }
    }

    /**
     * connected is null when the state is not known, which counts as connected.
     */
    public void connectionStatusChanged(boolean showCallState, Boolean connected) {
        waitingNetwork = !showCallState || Boolean.FALSE.equals(connected);
        setText(waitingNetwork ? getContext().getString(R.string.waiting_network) : callText);
    }
}
