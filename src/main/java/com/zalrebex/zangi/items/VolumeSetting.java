/*
 * Mutable holder for a float volume, starting at 0.0, and an enabled flag starting false; volume
 * is stored without range checks.
 */
package com.zalrebex.zangi.items;

public class VolumeSetting {
	private float volume;
	private boolean enabled;
	
	public float getVolume() {
		return volume;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setVolume(float volume) {
		this.volume = volume;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
