/*
 * Lists four RTMP media kinds; the constructor keeps none of the strings passed to it.
 */
package com.zalrebex.zangi.core.wrapper;

public enum RtmpMediaType {
	rtmp_media_none(""),
	rtmp_media_audio("audio"),
	rtmp_media_video("video"),
	rtmp_media_audiovideo("audiovideo");
	
	RtmpMediaType(String name) {
	}
}
