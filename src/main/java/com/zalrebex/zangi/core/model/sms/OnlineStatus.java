package com.zalrebex.zangi.core.model.sms;

/**
 * Whether others may see that I am online; sent to the engine as JSON.
 */
public class OnlineStatus {
    private final boolean showOnlineStatus;

    public OnlineStatus(boolean showOnlineStatus) {
        this.showOnlineStatus = showOnlineStatus;
    }

    public boolean isShowOnlineStatus() {
        return showOnlineStatus;
    }
}
