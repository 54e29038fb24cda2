package com.zalrebex.zangi.core.media;

import java.math.BigInteger;

import com.zalrebex.zangi.core.wrapper.MediaEngine;

public class MediaComponent implements Comparable<MediaComponent>{

	protected boolean initialized;
	protected boolean prepared;
	protected boolean started;
	protected boolean paused;
	
	protected BigInteger streamId;
	protected final MediaEngine wrapper;
	
	/**
	 * A new component starts initialized; VideoConsumer's engine callbacks set prepared, started
	 * and paused later.
	 */
	public MediaComponent(MediaEngine wrapper){
		this.wrapper = wrapper;
		this.initialized = true;
	}
	
	@Override
	public int compareTo(MediaComponent compObj) {
		// Compares by the value of each streamId, so both ids must be set before sorting.
		int res = this.streamId.compareTo(compObj.streamId);
		return res;
	}
	
	public void setLabel(String label){
	}
}
