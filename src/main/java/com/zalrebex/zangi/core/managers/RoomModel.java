package com.zalrebex.zangi.core.managers;

import com.zalrebex.zangi.core.model.sms.Conversation;

/**
 * A screen or view model that shows a group and hears from RoomManager about it. Each event may
 * be left out; by default it changes nothing.
 */
public interface RoomModel {

    default void infoChanged(Conversation conversation) {
    }

    default void rollChanged(String jid) {
    }

    default void requestResponce(GroupCommand command, Conversation conversation, String extra) {
    }

    default void requestFaild(GroupCommand command, String jid, String extra) {
    }

    default void destroy() {
    }

    /** The members of the shown group changed. */
    default void onMembersChanged() {
    }
}
