/*
 * Reads audio from the native engine into the caller's buffer via ZangiWrapper.getAudio, and calls
 * delete() when finalized.
 */
package com.zalrebex.zangi.core.wrapper;

public class AudioCapture extends MediaEngine {
	
	public int getAudioRate() {
		return ZangiWrapper.getAudioRate();
	}

	public final int readAudio(final byte[] frame, final int userData) {
		return ZangiWrapper.getAudio(frame, userData);
	}
	
	@Override
	protected void finalize() {
		delete();
	}
}
