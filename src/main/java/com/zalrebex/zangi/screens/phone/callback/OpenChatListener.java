/*
 * Callback interface whose single method receives a boolean openChat flag.
 */
package com.zalrebex.zangi.screens.phone.callback;

public interface OpenChatListener {
    void setOpenChat(boolean openChat);
}
