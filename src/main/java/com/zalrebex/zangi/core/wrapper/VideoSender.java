/*
 * Passes raw video frames, with their size and format, to ZangiWrapper.sendVideo; setFrameCallback
 * stores nothing.
 */
package com.zalrebex.zangi.core.wrapper;

public class VideoSender extends MediaEngine {
	
	public final int sendVideo(final byte[] input, long input_pts, int input_ixsize, int input_iysize, int input_Format) {
        // The long timestamp is cast to int, so only its low 32 bits reach the native side.
        return ZangiWrapper.sendVideo(input, (int) input_pts, input_ixsize, input_iysize, input_Format);
	}
	
	public void setFrameCallback(final VideoFrameCallback frameCallback) {
	}
}
