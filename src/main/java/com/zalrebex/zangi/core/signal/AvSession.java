package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.utils.UserAccount;
import com.zalrebex.zangi.core.wrapper.InviteSession;

import java.util.Observable;

/**
 * Base of a call session: the native session it drives, the user it talks to, its direction
 * and connection state. Observers are told each state change.
 */
public abstract class AvSession extends Observable implements Comparable<AvSession>, SignalSession {

    public enum ConnectionState {
        NONE, TERMINATED
    }

    protected ConnectionState connectionState = ConnectionState.NONE;
    private boolean outgoing;
    private String userName;
    private String remoteNumber;
    private int callTag;

    protected abstract InviteSession getNativeSession();

    public abstract RecentCall getCallRecord();

    public abstract MediaType getMediaEngine();

    public static int getSessionsCount() {
        return CallSession.getSessionCount();
    }

    public static CallSession getCurrentAvSession() {
        return CallSession.getCurrentSession();
    }

    public String getSessionId() {
        return getNativeSession().getSessionId();
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    protected RecentCall getRecentItem() {
        return getCallRecord();
    }

    protected void notifyStateChanged(AvSession session) {
        setChanged();
        notifyObservers(session);
    }

    /**
     * Ends the session's connection and drops its observers.
     */
    public void release() {
        connectionState = ConnectionState.TERMINATED;
        deleteObservers();
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The number or user the call goes to or comes from.
     */
    public String getRemoteUser() {
        return userName;
    }

    /**
     * The number dialled, as set when the call was made; else the remote user.
     */
    public String getRemoteNumber() {
        return remoteNumber != null ? remoteNumber : userName;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    protected String getDestination() {
        return userName;
    }

    public String getLocalUser() {
        return UserAccount.INSTANCE.getUsername();
    }

    /**
     * The tag the call was started or received with ("1" for a tagged call).
     */
    public String getCallTag() {
        return String.valueOf(callTag);
    }

    protected void setCallTag(int callTag) {
        this.callTag = callTag;
    }

    public boolean isAudioOnly() {
        return getMediaEngine() == MediaType.Audio;
    }
}
