/*
 * Mutable holder for a title, a MuteItem.MuteType and an enabled flag; until set, title and mute
 * status are null and enabled is false, and the setters accept any value without checks.
 */
package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.mute.MuteItem.MuteType;

public class ChatMuteState {
	private String title;
	private MuteType muteStatus;
	private boolean enabled;
	
	public String getTitle() {
		return title;
	}
	
	public MuteType getMuteStatus() {
		return muteStatus;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setMuteStatus(MuteType muteStatus) {
		this.muteStatus = muteStatus;
	}
}
