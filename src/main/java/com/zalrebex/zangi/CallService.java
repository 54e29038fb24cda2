package com.zalrebex.zangi;

import android.content.Intent;

import com.zalrebex.zangi.core.events.CallUiEventType;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.NotificationCenter;

/**
 * The engine's call service (ZangiEngine.getCallService()): whether a call holds the service, the
 * ringing state, the lookup of a running call by number, and mute changes sent to the call screens.
 */
public class CallService {

    private volatile boolean running;
    private volatile boolean ringing;

    /** An outgoing call is being set up. */
    public void startCallService() {
        running = true;
    }

    /** The call has started; it no longer rings. */
    public void startCall() {
        running = true;
        setRinging(false);
    }

    public void stopCallService() {
        running = false;
        setRinging(false);
    }

    /** True while a call holds the service. */
    public boolean getCallStateManager() {
        return running;
    }

    /** Turning ringing off stops the ringtone and vibration. */
    public void setRinging(boolean ringing) {
        this.ringing = ringing;
        if (!ringing) {
            ZangiEngine.getInstance().getAudioController().initialize();
        }
    }

    /** The running call with this number, or null. */
    public CallSession findCall(final String number) {
        if (number == null) {
            return null;
        }
        return CallSession.findSession(session -> number.equals(session.getCallNumber()) || number.equals(session.getCallerNumber()));
    }

    /** Tells the call screens that the current call's mute state changed. */
    public void notifyMuteChanged() {
        CallSession session = CallSession.getCurrentSession();
        if (session == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(ZangiUIEventArgs.EXTRA_UI_ARGS, new ZangiUIEventArgs(session.getSessionId(), CallUiEventType.MEDIA_UPDATED, null, session.getCallNumber(), null));
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.ACTION_UI_EVENT, intent);
    }

    /** The video call screen pauses its outgoing video while the chat covers it, and resumes it after. */
    public void setVideoStreamEnabled(boolean enabled) {
        com.zalrebex.zangi.core.wrapper.ZangiWrapper.onVideoPause(!enabled);
    }
}
