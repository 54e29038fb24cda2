/*
 * Holds one session id, null until set, that subclasses pass to native calls.
 */
package com.zalrebex.zangi.core.wrapper;

public class BaseSession {
	protected String sessionId = null;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
