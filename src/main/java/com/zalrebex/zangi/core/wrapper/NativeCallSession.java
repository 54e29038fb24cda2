/*
 * Represents one call and places, accepts, holds and ends it through ZangiWrapper using the
 * inherited session id. Outgoing calls use callVoip_ when voip is set, otherwise call_, which also
 * carries the user's name and image unless the contact already has a synced profile. Boolean
 * results are true only when the native result is 0, and the int-returning starters map that to 0
 * or -1.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.signal.CallSession2.CallState;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeCallSession extends InviteSession {
	
	/**
	 * When true, both outgoing-call methods go through callVoip_, which receives no sdp, cr or
	 * profile fields.
	 */
	private boolean voip = false;

	private boolean ringing;
	private boolean answered;
	private boolean muted;
	
	public AtomicBoolean calling = new AtomicBoolean(false);
	
	/**
	 * Static, so a call can be hung up by its id without a session object.
	 */
	public static void hangupCallById(String callId) {
		ZangiWrapper.hangupCall(callId);
	}
	
	public boolean callAudio(String uriString, String mask ,String sdp, String token, int port, String cr) {
		int res = 0;
		if (voip) {
			// This path always requests audio, so callAudioOrVideo with isVideo true still places
			// an audio call when voip is set.
			res = ZangiWrapper.callVoip_(uriString, "audio", mask, 2, getSessionId(), token, port);
			return res == 0;
		}
		ContactNumber number = ZangiEngine.getInstance().getContactService().getContactNumber(uriString, null);
		String user_first_name = null;
		String user_last_name = null;
		String user_img = null;
		// the own profile is sent unless the callee already has it synced
		if (number == null || !number.isSyncProfile()) {
			Profile profile = ZangiEngine.getInstance().getProfileService().getCurrentProfile();
			// The current profile is read without a null check, so one must exist whenever this
			// branch runs.
			user_first_name = profile.getFirstName();
			user_last_name = profile.getLastName();
			user_img = profile.getImg();
		}
		res = ZangiWrapper.call_(uriString, "audio", mask, sdp, 2, getSessionId(), token, port, cr,  user_first_name, user_last_name,user_img);
		return res == 0;
	}

    public boolean callAudioOrVideo(String uriString, String mask ,String sdp, String token, int port, String cr, boolean isVideo) {
        int res = 0;
        if (voip) {
            res = ZangiWrapper.callVoip_(uriString, "audio", mask, 2, getSessionId(), token, port);
            return res == 0;
        }
        ContactNumber number = ZangiEngine.getInstance().getContactService().getContactNumber(uriString, null);
        String user_first_name = null;
        String user_last_name = null;
        String user_img = null;
        // the own profile is sent unless the callee already has it synced
        if (number == null || !number.isSyncProfile()) {
            Profile profile = ZangiEngine.getInstance().getProfileService().getCurrentProfile();
            user_first_name = profile.getFirstName();
            user_last_name = profile.getLastName();
            user_img = profile.getImg();
        }
        // Only the media string differs between the two branches; every other argument is the
        // same.
        if (isVideo) {
            res = ZangiWrapper.call_(uriString, "video", mask, sdp, 2, getSessionId(), token, port, cr, user_first_name, user_last_name,user_img);
        } else {
            res = ZangiWrapper.call_(uriString, "audio", mask, sdp, 2, getSessionId(), token, port, cr, user_first_name, user_last_name,user_img);
        }
        return res == 0;
    }
	
	public boolean startFakeCall(String uriString, String mask , int port, int firstNibble) {
		int res = 0;
		// Sends fixed "audio" and "gsm" strings with the port and firstNibble; true only when
		// callFake returns 0.
		res = ZangiWrapper.callFake(uriString, "audio", "gsm", 2, getSessionId(), port, firstNibble);
		return res == 0;
	}
	
	public boolean failCall(CallState callState, boolean accountRegistrationState) {
		int err = ZangiWrapper.failCall(callState, accountRegistrationState, getSessionId());
		return err == 0;
	}

	public boolean hold() {
		// hold and unhold share holdCall_ and differ only in the flag: true holds, false resumes.
		int err = ZangiWrapper.holdCall_(getSessionId(), true);
		return err == 0;
	}
	
	public boolean isRinging() {
		return ringing;
	}

	public boolean isAnswered() {
		return answered;
	}

	public boolean isVoip() {
		return voip;
	}

	public boolean unhold() {
		int err = ZangiWrapper.holdCall_(getSessionId(), false);
		return err == 0;
	}
	
	public void setRinging(boolean ringing) {
		this.ringing = ringing;
	}

	public void setAnswered(boolean answered) {
		this.answered = answered;
	}

	public void setVoip(boolean voip) {
		this.voip = voip;
	}
	
	/**
	 * Starts an outgoing call with the given codec lists; 0 means the wrapper took it.
	 */
	public int startAudioCall(String destination, String audioCodecs, String videoCodecs, String deviceToken, int videoQuality, String stunServerHost) {
		// Arguments map by position: audioCodecs becomes mask, videoCodecs becomes sdp,
		// deviceToken becomes token, videoQuality becomes port and stunServerHost becomes cr.
		return callAudio(destination, audioCodecs, videoCodecs, deviceToken, videoQuality, stunServerHost) ? 0 : -1;
	}

	public int startVideoCall(String destination, String audioCodecs, String videoCodecs, String deviceToken, int videoQuality, String stunServerHost, boolean callback) {
		// Same mapping as startAudioCall, with callback passed as isVideo, so true requests a
		// video call.
		return callAudioOrVideo(destination, audioCodecs, videoCodecs, deviceToken, videoQuality, stunServerHost, callback) ? 0 : -1;
	}

	/**
	 * Accepts the incoming call, offering the given codec lists.
	 */
	public boolean connect(String audioCodecs, String videoCodecs, String deviceToken) {
		// By position, audioCodecs goes to invite as uriString, videoCodecs as mask and
		// deviceToken as sdp.
		return invite(audioCodecs, videoCodecs, deviceToken);
	}

	/**
	 * Accepts the incoming call with the engine's default media.
	 */
	public boolean answer() {
		// All three invite arguments are null; only the session id and the declined flag reach
		// acceptCall2.
		return invite(null, null, null);
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public boolean sendTrying(String call_id, String cr, String msgid) {
		// Sends both this session's id and the given call_id, so the two may differ.
		int rv = ZangiWrapper.trying_(getSessionId(), call_id, cr, msgid);
		return rv == 0;
	}
	
	public NativeCallSession() {
		// An outgoing session gets a fresh random UUID as its id.
		sessionId = UUID.randomUUID().toString();
	}
	
	public NativeCallSession(String callID) {
		sessionId = callID;
	}


}
