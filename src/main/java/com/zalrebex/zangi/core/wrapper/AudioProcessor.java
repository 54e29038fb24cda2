/*
 * Feeds audio to the native engine: init sets channels and sample rate, writeAudio sends each
 * frame, and release destroys the processor; finalize does nothing, so only release tears it down.
 */
package com.zalrebex.zangi.core.wrapper;

public class AudioProcessor extends MediaEngine {
	
	public int release() {
		return ZangiWrapper.destroyAudioProcess();
	}

	public int getAudioRate() {
		return ZangiWrapper.getAudioRate();
	}

	public int init(int _nchannels, int samplerate) {
		return ZangiWrapper.initAudioProcess(_nchannels, samplerate);
	}

	public final void writeAudio(final byte[] frame, int userData) {
		ZangiWrapper.sendAudio(frame, userData);
	}
	
	@Override
	protected void finalize() {}
}
