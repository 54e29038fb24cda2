package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.RtmpEvent;

/**
 * Receives the call and status events of the native engine and of the wrapper itself.
 */
public interface RtmpCallBack {
    void onRtmpEvent(RtmpEvent event);
}
