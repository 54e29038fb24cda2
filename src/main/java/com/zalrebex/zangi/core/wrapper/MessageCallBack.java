package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

/**
 * Receives the chat events that the native engine hands to ZangiWrapper.chatHandler.
 */
public interface MessageCallBack {
    void onMessageEvent(MessageEvent event);
}
