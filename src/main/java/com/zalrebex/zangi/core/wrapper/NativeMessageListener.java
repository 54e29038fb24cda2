package com.zalrebex.zangi.core.wrapper;

/**
 * Receives the answers to requests sent through the native engine, keyed by the request's key.
 */
public interface NativeMessageListener {
    void onResponse(String typ, String json);
}
