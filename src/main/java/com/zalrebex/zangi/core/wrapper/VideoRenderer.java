/*
 * setVideoCallback has an empty body, so the callback passed in is not stored.
 */
package com.zalrebex.zangi.core.wrapper;

public class VideoRenderer extends MediaEngine {

	public void setVideoCallback(final ProxyVideoConsumerCallback videoCallback) {
	}
}
