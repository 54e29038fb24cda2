package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.model.recent.RecentCall;

/**
 * What a call notification reads of a call session.
 */
public interface BaseCallSession {
    String getLocalAddress();

    String getRemoteAddress();

    String getContactName();

    boolean isGroupCall();

    RecentCall getCallRecord();
}
