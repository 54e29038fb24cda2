/*
 * Holds the state of one call and mirrors each state change into its recent-call record.
 * setState() is the only place that updates the direction and group flags and, through
 * getRecentItem(), the record's contact name, status, and start and end dates. The plain setters
 * and getters just store and return fields, and the hold queries reuse the video and speaker
 * flags.
 */
package com.zalrebex.zangi.core.signal;

import android.os.SystemClock;

import com.zalrebex.zangi.core.calc.CallStats;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.recent.CallStatus;
import com.zalrebex.zangi.core.model.recent.RecentCall;

/**
 * Base call session: setState also updates the RecentCall from getRecentItem(), which must be
 * non-null.
 */
public abstract class CallSession2 extends AvSession implements BaseCallSession, CallSessionBase {

	public enum CallState {
		NONE, INCOMING, IN_PROGRESS, ANSWERING, REMOTE_RINGING, EARLY_MEDIA, IN_CALL, TERMINATED, INCOMING_GROUP_CALL, OUTGOING_GROUP_CALL
	}

	private String callId = "";

    protected CallState state = CallState.NONE;

	private boolean incoming;
	private boolean groupIncoming;

    private boolean groupOutgoing;

	private String remoteAddress;
	private String localAddress;
	protected boolean videoEnabled;

	protected boolean speakerOn;
	private String contactName;
    protected RingState ringState = RingState.NONE;

	private long startTime;

    protected MediaType mediaEngine;

	/**
	 * Set once the call reaches IN_CALL and never cleared here; at TERMINATED it separates a
	 * finished call, which gets an end date, from an unanswered one, which becomes missed.
	 */
	private boolean callTimed;

	public CallSession2() {
		new CallStats();
	}

	public CallState getState() {
		return state;
	}

	public boolean isGroupIncoming() {
		return groupIncoming;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public boolean isSpeakerOn() {
		return speakerOn;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public void setRemoteAddress(String remoteAddress) {
		// An address equal to the contact name is skipped and the previous value kept; a null
		// argument throws NullPointerException.
		if (!remoteAddress.equals(contactName))
			this.remoteAddress = remoteAddress;

	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public void setSpeakerOn(boolean speakerOn) {
		this.speakerOn = speakerOn;
	}

	public void setRingState(RingState ringState) {
		this.ringState = ringState;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setState(CallState state) {
		this.state = state;
		// getRecentItem() must not return null; the contact name is copied before the switch so
		// every state change refreshes it.
		final RecentCall ri = getRecentItem();
		ri.setContactName(getContactName());

		// Example: INCOMING then IN_CALL records INCOMING with a start date, and TERMINATED then
		// adds the end date; INCOMING then TERMINATED records MISSED, while an unanswered outgoing
		// call keeps OUTGOING.
		switch (state) {
		case OUTGOING_GROUP_CALL:
			incoming = false;
            groupOutgoing = true;
            ri.setStatus(CallStatus.OUTGOING);
			break;

			case INCOMING_GROUP_CALL:
				incoming = false;
				groupIncoming = true;
				ri.setStatus(CallStatus.GROUP_INCOMING);
				break;

		case INCOMING:
			incoming = true;
			break;

            case IN_PROGRESS:
			case NONE:
                incoming = false;
                ri.setStatus(CallStatus.OUTGOING);
			break;

		case IN_CALL:
			callTimed = true;
			// elapsedRealtime is monotonic and suits timing the call, while the record's start
			// date uses wall-clock time and is set only for one-to-one calls.
			setStartTime(SystemClock.elapsedRealtime());
                    if (!groupIncoming && !groupOutgoing) {
                        ri.setStartDate(System.currentTimeMillis());
                        ri.setStatus(incoming ? CallStatus.INCOMING : CallStatus.OUTGOING);
                    } else if (groupIncoming) {
                        ri.setStatus(CallStatus.GROUP_INCOMING);
                    } else {
                        ri.setStatus(CallStatus.GROUP_OUTGOING);
                    }
			break;

		case TERMINATED:
			if (callTimed) {
                        // An end date that is already set is kept, so a repeated TERMINATED does
                        // not move it.
                        if (!ri.hasEndDate()) {
                            ri.setEndDate(System.currentTimeMillis());
                        }
		} else {
                    if (incoming) {
                        ri.setStatus(CallStatus.MISSED);
                    } else if (groupIncoming) {
                        ri.setStatus(CallStatus.MISSED_GROUP_CALL);
                    }
                }
			break;

		// ANSWERING, REMOTE_RINGING and EARLY_MEDIA land here and mark the record FAILED.
		default:
                ri.setStatus(CallStatus.FAILED);
			break;
		}
	}

	/**
	 * Held here: holdCall2 marks a local hold with the video-enabled flag.
	 */
	public boolean isLocalHeld() {
		return isVideoEnabled();
	}

	public boolean isOnHold() {
		return isLocalHeld();
	}

	public boolean isLocalHold() {
		return isLocalHeld();
	}

	/**
	 * Held by the other side: remoteHold2 marks it with the speaker flag.
	 */
	public boolean isRemoteHeld() {
		return isSpeakerOn();
	}

	public boolean isRemoteHold() {
		return isRemoteHeld();
	}

	public String getCallId() {
		return callId;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public String getContactName() {
		return contactName;
	}

    public MediaType getMediaEngine() {
        return mediaEngine;
    }

	public RingState getRingState() {
		return ringState;
	}

	public long getStartTime() {
		return startTime;
	}

}
