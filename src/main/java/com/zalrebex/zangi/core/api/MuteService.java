/*
 * Loads, reads and changes per-chat mute settings, addressed by jid or by Conversation, and
 * returns the stored MuteItem or only its MuteType.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.mute.MuteItem;

public interface MuteService extends Startable {
    void loadMuteItems();

    void clearMuteItems();

    MuteItem.MuteType getMuteTypeByJid(String jid);

    MuteItem getMuteItemByJid(String jid);

    MuteItem.MuteType getMuteType(Conversation conversation);

    MuteItem getMuteItem(Conversation conversation);

    boolean updateMute(Conversation conversation, final MuteItem.MuteType type);

    void removeMute(Conversation conversation);

    /**
     * Returns a primitive boolean, whereas MuteItem.isMuted returns a boxed Boolean.
     */
    boolean isMuted(Conversation conversation);
}
