package com.zalrebex.zangi.core.wrapper;

/**
 * Base of the wrapper objects through which the media components reach the native engine. Once
 * deleted, an object is not used again.
 */
public class MediaEngine {
    private boolean deleted = false;

    public synchronized void delete() {
        deleted = true;
    }
}
