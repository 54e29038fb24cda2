package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.model.recent.RecentItem2;
import com.zalrebex.zangi.core.model.recent.RecentItem3;

import java.util.List;

/**
 * Recents are added as RecentItem2 but returned as RecentItem3.
 */
public interface RecentService extends Startable {

    List<RecentItem3> getRecents(boolean incoming);

    boolean addRecent(RecentItem2 item, boolean flag, String avatarPath);

    void clearRecents();

    void removeRecent(String jid);
}
