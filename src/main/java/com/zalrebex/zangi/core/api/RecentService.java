/*
 * Keeps the call history: addRecent stores one RecentCall with a push flag and session id and
 * reports a boolean, and entries can be cleared or removed by jid.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.GroupedRecentCall;

import java.util.List;

/**
 * Recents are added as RecentCall but returned as GroupedRecentCall.
 */
public interface RecentService extends Startable {

    List<GroupedRecentCall> getRecents(boolean incoming);

    boolean addRecent(RecentCall item, boolean pushNotify, String sessionId);

    void clearRecents();

    void removeRecent(String jid);
}
