/*
 * Wraps one call's native signalling operations, each keyed by the inherited session id and routed
 * through ZangiWrapper. Every method returns true whatever the native layer reports; close, hangup
 * and the hangup variants only log that result. The declined flag is atomic so updates are seen
 * across threads, and invite and decline both pass its current value, so setDeclined must run
 * before them to take effect.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.signal.CallSession2.CallState;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class InviteSession extends BaseSession {
	private AtomicBoolean declined = new AtomicBoolean(false);

	public boolean invite(String uriString, String mask ,String sdp) {
		String call_id = getSessionId();
		// Hands the accept to the InviteHandlerThread singleton and returns at once; the outcome
		// of acceptCall2 is not reported back.
		ZangiWrapper.InviteHandlerThread.getInstance().acceptCall2(uriString, mask, call_id, sdp, declined.get());
        return true;
	}
	
	public boolean close() {
		Logger.info("InviteSession", "InviteSession closeCall");
		int ret = ZangiWrapper.closeCall_(getSessionId());
		Logger.info("InviteSession", "InviteSession closeCall return value" + ret);
		return true;
	}

	public boolean closeWithoutUi() {
		Logger.info("InviteSession", "InviteSession closeCallWoUi");
		int ret = ZangiWrapper.closeCallWoUi(getSessionId());
		Logger.info("InviteSession", "InviteSession closeCallWoUi return value" + ret);
		return true;
	}

	public boolean hangup(CallState callState) {
		Logger.info("InviteSession", "InviteSession hangup");
		final int ret = ZangiWrapper.hangupCall_(getSessionId(), callState);
		Logger.info("InviteSession", "InviteSession hangup return value" + ret);
		return true;
	}

	public boolean hangupAnswering(CallState callState) {
		Logger.info("InviteSession", "InviteSession hangupAnswering");
		final int ret = ZangiWrapper.hangupAnsweringCall(getSessionId(), callState);
		Logger.info("InviteSession", "InviteSession hangupAnswering return value" + ret);
		return true;
	}

	public boolean hangupWithResult(CallState callState) {
		Logger.info("InviteSession", "InviteSession hangupCallResult");
		final int ret = ZangiWrapper.hangupCallResult(getSessionId(), callState);
		Logger.info("InviteSession", "InviteSession hangupCallResult return value" + ret);
		return true;
	}

	public boolean hangupFake(CallState callState) {
		Logger.info("InviteSession", "InviteSession hangupFake");
        // Unlike the other hangups, this one does not log the native result either.
        ZangiWrapper.hangupFakeCall(getSessionId(), callState);
		return true;
	}


    public boolean isDeclined() {
		return declined.get();
	}

	public boolean decline() {
		// Passes the flag's current value, so decline() after setDeclined(true) passes true to
		// declineCall_.
		ZangiWrapper.declineCall_(getSessionId(), declined.get());
		return true;
	}

	public void setDeclined(boolean declined) {
		this.declined.set(declined);
	}
}
