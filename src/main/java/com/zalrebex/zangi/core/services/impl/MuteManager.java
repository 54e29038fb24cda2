/*
 * Keeps each group conversation's mute in storage, expires timed mutes and posts each change
 * through NotificationCenter as an intent. updateMute stores a mute and starts a two-second
 * polling timer that runs every stored item for that conversation through applyMute. applyMute
 * deletes lifted or expired items and posts an unmuted change. getMuteItemByJid runs the same
 * check when an item is read. isMuted builds an unmuted item and deletes the stored mute. The
 * timer, shared with loadMuteItems, stops when storage holds no mutes.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;

import com.zalrebex.zangi.core.api.MuteService;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.mute.MuteItem;
import com.zalrebex.zangi.core.mute.MuteItem.MuteType;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.StringUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MuteManager extends ZangiBaseService implements MuteService {

    private final String TAG = MuteManager.class.getCanonicalName();

    /**
     * One timer is shared by removeMute and loadMuteItems, created by whichever runs first;
     * clearMuteItems cancels it and sets it to null.
     */
    Timer muteTimer = null;

    private static class InstanceHolder {
        /**
         * Built when the holder class is first loaded, which happens on the first getInstance
         * call.
         */
        private static final MuteManager instance;
        static {
            instance = new MuteManager();            
        }
    }
    
    @Override
    public boolean updateMute(Conversation conversation, MuteType muteType) {

        // Personal conversations are never muted, and an item that cannot be built also gives
        // false.
        if (conversation.isPersonal()) {
            return false;
        }

        MuteItem muteItem = MuteItem.fromConversation(conversation, muteType, now());

        if (muteItem == null) {
            return false;
        }

        boolean result = getStorageService().addMuteItem(muteItem);
        if (result) {
            conversation.setCurrentMute(muteItem);
            postMuteChange(muteItem, conversation.getConversationFildId(), muteType);
        }

        // Polling starts even when storage did not accept the item.
        removeMute(conversation);
        return result;
    }

    @Override
    public MuteItem getMuteItemByJid(String jid) {
        if (StringUtils.isEmpty(jid)) {
            return null;
        }

        // The jid is normalized before lookup, and applyMute may delete an expired item and return
        // null.
        String jidString = AppUtils.normalizeNumber(jid);
        MuteItem muteItem = getStorageService().getMuteItemByJid(jidString);
        muteItem = applyMute(muteItem);

        return muteItem;
    }

    @Override
    public MuteItem getMuteItem(Conversation conversation) {
        if (conversation == null) return null;
        return getMuteItemByJid(conversation.getConversationJid());
    }

    @Override
    public synchronized void clearMuteItems() {
        // Only the polling timer is stopped; stored mute items are kept.
        if (muteTimer != null) {
            Logger.info(TAG, "mute timer destroy");
            muteTimer.cancel();
            muteTimer = null;
        }
    }

    @Override
    public synchronized void removeMute(final Conversation conversation) {
        // If a timer is already running, even one from loadMuteItems, no task is added for this
        // conversation. The first tick comes after 2000 ms, then every 2000 ms.
        if (muteTimer == null) {
            muteTimer = new Timer();
            Logger.info(TAG, "mute timer create");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Logger.info(TAG, "mute timer tick");
                    List<MuteItem> muteItems = getStorageService().getAllMuteItems();
                    for (MuteItem muteItem : muteItems) {
                        if (conversation != null && muteItem != null && muteItem.getConversationId() == conversation.getConversationFildId()) applyMute(muteItem);
                    }
                    // Ticks keep going while any conversation has a stored mute, even when none
                    // belongs to this conversation.
                    if (muteItems.size() <= 0) clearMuteItems();
                }
            };
            muteTimer.schedule(task, 2000, 2000);
        }
    }

    @Override
    public synchronized void loadMuteItems() {
        if (muteTimer == null) {
            muteTimer = new Timer();
            Logger.info(TAG, "mute timer create");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Logger.info(TAG, "mute timer tick");
                    List<MuteItem> muteItems = getStorageService().getAllMuteItems();
                    for (MuteItem muteItem : muteItems) {
                        // Each stored item is checked, so expired mutes of every conversation are
                        // removed.
                        if (muteItem != null) applyMute(muteItem);
                    }
                    if (muteItems.size() <= 0) clearMuteItems();
                }
            };
            muteTimer.schedule(task, 2000, 2000);
        }
    }

    @Override
    public MuteType getMuteTypeByJid(String jid) {
        if (StringUtils.isEmpty(jid)) {
            return null;
        }

        String jidString = AppUtils.normalizeNumber(jid);
        // Unlike getMuteItemByJid, there is no expiry check, so an expired item still reports its
        // stored type.
        MuteItem muteItem = getStorageService().getMuteItemByJid(jidString);
        if (muteItem == null) return null;

        return muteItem.getType();
    }

    @Override
    public boolean isMuted(Conversation conversation) {

        if (conversation.isPersonal()) {
            return false;
        }

        MuteType muteType = MuteType.NOT_MUTED;
        // Builds an unmuted item to delete the stored mute; true only when storage deleted it.
        MuteItem muteItem = MuteItem.fromConversation(conversation, muteType, now());

        if (muteItem == null) {
            return false;
        }

        boolean result = getStorageService().deleteMuteItem(muteItem);
        if (result) {
            conversation.setCurrentMute(null);
            postMuteChange(muteItem, conversation.getConversationFildId(), muteType);
        }

        return result;
    }

    @Override
    public MuteItem.MuteType getMuteType(Conversation conversation) {
        if (conversation == null) return null;
        return getMuteTypeByJid(conversation.getConversationJid());
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    private void postMuteChange(MuteItem muteItem, Long convId, MuteType muteType) {
        final Intent intent = new Intent("com.zalrebex.elloapp.MUTE_CHANGED");
        intent.putExtra("com.zalrebex.elloapp.MUTE_CHANGED_TYPE", muteType);
        intent.putExtra("com.zalrebex.elloapp.MUTE_CHANGED_CONVID", convId);

        // muteUntil is 0 when there is no item, and a null convId skips the conversation lookup.
        long muteUntil = muteItem != null ? muteItem.getMuteUntil() : 0L;

        intent.putExtra("com.zalrebex.elloapp.MUTE_CHANGED_TILL_WHEN", muteUntil);
        Conversation conversation = convId == null ? null : getStorageService().getConversationById(convId);
        if (muteType == MuteType.NOT_MUTED && conversation != null) {
            // an expired or lifted mute no longer holds the conversation muted
            conversation.setCurrentMute(null);
        }
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MUTE_CHANGED, intent);
    }

    // Removes cleared or expired mutes; returns the item only while it is still active
    private MuteItem applyMute(MuteItem muteItem) {
        if (muteItem == null) {
            return null;
        }

        // For example, with time 1000 and delta 3000 the mute holds while now is 3999 and is
        // removed at 4000, since the check is strictly greater.
        long time = muteItem.getTime();
        long delta = muteItem.getDelta();
        long now = now();

        switch (muteItem.getType()) {
            case NOT_MUTED:
                postMuteChange(muteItem, muteItem.getConversationId(), MuteType.NOT_MUTED);
                getStorageService().deleteMuteItem(muteItem);
                return null;
            case MUTED_8_HRS:
            case MUTED_24_HRS:
            case MUTED_60_MIN:
            case MUTED_15_MIN:
                if (time + delta > now) return muteItem;
                postMuteChange(muteItem, muteItem.getConversationId(), MuteType.NOT_MUTED);
                getStorageService().deleteMuteItem(muteItem);
                return null;
            // Permanent mutes never expire here; any type not listed is removed as unmuted.
            case MUTED_FOREVER:
                return muteItem;
            default:
                postMuteChange(muteItem, muteItem.getConversationId(), MuteType.NOT_MUTED);
                getStorageService().deleteMuteItem(muteItem);
                return null;
        }
    }

    private long now() {
        return System.currentTimeMillis();
    }

    public static MuteManager getInstance() {
        return InstanceHolder.instance;
    }
}
