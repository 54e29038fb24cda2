package com.zalrebex.zangi.core.calc;

import com.zalrebex.zangi.core.managers.CalculationManager;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-message bubble state kept across view rebinding, keyed by message id plus "1" for outgoing
 * or "0" for incoming copies. All access is synchronized on the cache.
 */
public class LockedCache {
    private static final Map<String, LockedCache> CACHE = new HashMap<>();

    private final MessageBubbleState state = new MessageBubbleState();

    public MessageBubbleState getState() {
        return state;
    }

    private static String key(String msgId, ZangiMessage message) {
        return msgId + (message != null && message.isIncoming() ? "0" : "1");
    }

    /**
     * The entry of the message, created when missing; with update it is refreshed from the
     * message.
     */
    public static LockedCache obtain(String msgId, ZangiMessage message, boolean update) {
        LockedCache entry;
        synchronized (CACHE) {
            String k = key(msgId, message);
            entry = CACHE.get(k);
            if (entry == null) {
                entry = new LockedCache();
                CACHE.put(k, entry);
                update = true;
            }
        }
        if (update && message != null) {
            CalculationManager.INSTANCE.getCalculationObject(entry, message);
        }
        return entry;
    }

    /**
     * Stores (or refreshes) the message's entry.
     */
    public static void put(String msgId, ZangiMessage message, boolean update) {
        obtain(msgId, message, update);
    }

    public static void remove(String key) {
        synchronized (CACHE) {
            CACHE.remove(key);
        }
    }

    /**
     * Java access under the names Kotlin callers of a companion object use.
     */
    public static final class Companion {
        private Companion() {
        }

        public static LockedCache obtain(String msgId, ZangiMessage message, boolean update) {
            return LockedCache.obtain(msgId, message, update);
        }

        public static void put(String msgId, ZangiMessage message, boolean update) {
            LockedCache.put(msgId, message, update);
        }

        public static void remove(String key) {
            LockedCache.remove(key);
        }
    }
}
