package com.zalrebex.zangi.core.api;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.impl.ConversationsCache;
import com.zalrebex.zangi.core.services.impl.PreferencesService;
import com.zalrebex.zangi.core.utils.NotificationCenter;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Keeps the two badge numbers of the app: the missed-call count, stored in the settings so that
 * it outlives the process, and the unread message count, summed from the cached conversations.
 * A change of the unread count is posted as CONVERSATION_BADGES_CHANGED, in an Intent.
 */
public final class BadgeManager {
    public static final BadgeManager INSTANCE = new BadgeManager();
    public static final BadgeManager instance = INSTANCE;

    private static final String BADGE_COUNT_KEY = "com.zalrebex.elloapp.BADGE_COUNT";
    private static int unreadCount = 0;

    private BadgeManager() {
    }

    public static int getBadgeCount() {
        return PreferencesService.getInstance().getInt(BADGE_COUNT_KEY, 0);
    }

    public static void setBadgeCount(int count) {
        PreferencesService.getInstance().setInt(BADGE_COUNT_KEY, count);
    }

    public static int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Recounts the unread messages, tells the observers of the badges and puts the count on the
     * launcher's icon of the app.
     */
    public static void refreshUnreadCount() {
        unreadCount = ConversationsCache.INSTANCE.getTotalUnreadCount();
        ShortcutBadger.applyCount(MainApplication.Companion.getContext(), unreadCount);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONVERSATION_BADGES_CHANGED, new Intent().putExtra("badge_count", unreadCount));
    }

    public static void refresh() {
        refreshUnreadCount();
    }

    /**
     * Where the launcher reads the badge from the notification, the count travels in it.
     */
    public static void updateWithNotification(Notification notification) {
        refreshUnreadCount();
        if (notification != null) {
            notification.number = unreadCount;
        }
    }

    /**
     * Sends the launcher the app's badge: the unread messages, after the conversation jid was read.
     */
    public static void sendBadgeIntent(String jid) {
        refreshUnreadCount();
        Context context = MainApplication.Companion.getContext();
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", unreadCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("jid", jid);
        context.sendBroadcast(intent);
    }

    /**
     * The badge of the chat shown beside a running call.
     */
    public static final class CallNotification {
        private CallNotification() {
        }

        public static void show() {
            refreshUnreadCount();
        }
    }
}
