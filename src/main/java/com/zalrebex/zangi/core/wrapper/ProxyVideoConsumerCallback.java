package com.zalrebex.zangi.core.wrapper;

/**
 * Handed to the native engine through ZangiWrapper.setVideoHandler. The engine drives the
 * consumer's life cycle through it and delivers decoded frames to videoHandler.
 */
public abstract class ProxyVideoConsumerCallback {
    public abstract int consume();

    public abstract int pause();

    public abstract int prepare(int width, int height, int frameRate);

    public abstract int start();

    public abstract int stop();

    public abstract void videoHandler(byte[] buf, int width, int height);

    public abstract void videoHandler(int stubArg);
}
