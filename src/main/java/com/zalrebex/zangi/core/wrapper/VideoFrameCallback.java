package com.zalrebex.zangi.core.wrapper;

/**
 * Base of the callback a video producer hands to its VideoSender.
 */
public abstract class VideoFrameCallback {
}
