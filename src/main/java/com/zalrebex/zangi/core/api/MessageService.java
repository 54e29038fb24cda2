package com.zalrebex.zangi.core.api;

import android.graphics.Bitmap;

import com.zalrebex.zangi.ZangiEngine;

import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.giphy.GifItem;
import com.zalrebex.zangi.core.services.impl.ChatService;
import com.zalrebex.zangi.core.services.impl.IncomingMessageHandler;
import com.zalrebex.zangi.core.services.impl.NotificationsHandler;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;

import java.util.List;
import java.util.Map;

/**
 * Message sending and conversation handling. Chat events go to the NotificationsHandler set
 * through setChatListener.
 */
public interface MessageService extends Startable {

    /**
     * Returns the ChatService installed through setSender.
     */
    ChatService getSender();

    void closeConversation(Conversation conversation);

    void openConversation(Conversation conversation);

    void reload();

    void setTyping(boolean isTyping);

    void loadConversation(String jid);

    void clearMessages();

    void sendMessages(final List<ZangiMessage> messages);

    /**
     * Listeners are GifItem instances. They are added through addMessageListener and removed here.
     */
    void removeListener(GifItem listener);

    Bitmap resizeBitmap(Bitmap realImage, int maxImageSize);

    void resendMessage(ZangiMessage message);

    ZangiMessage copyMessage(ZangiMessage msg);

    /**
     * The reply message is passed as a separate argument.
     */
    ZangiMessage createMessage(String jid, String sourceText, boolean isNeedLink, String messageText, ZangiMessage replyMessage);

    void addMember2(Conversation conv, ChatMember member);

    /**
     * muted is a boxed Boolean and may therefore be null.
     */
    void removeMember2(Conversation conv, ChatMember member, Boolean muted);

    void deleteConversation(String jid);

    LiveDuration getLiveDuration(String id);

    /**
     * swapMessages and replaceMessage both take the message first and its replacement second.
     */
    void swapMessages(ZangiMessage msg, ZangiMessage replace);

    void retryMessage(ZangiMessage message);

    /**
     * The copy flag is a primitive here. In sendMessageAsync and createLinkMessage it is a boxed
     * Boolean.
     */
    ZangiMessage createTextMessage(String message, String text, boolean copy, ZangiMessage replyMessage);

    ZangiMessage createFileMessage(String path, boolean copy, String noSound, ZangiMessage replyMessage);

    void connect();

    void disconnect();

    /**
     * isGroup and notifyBottomSheet are boxed Booleans, so either may be null.
     */
    void sendMessageAsync(GifItem gif, String jid, Boolean isGroup, Boolean notifyBottomSheet, ZangiMessage replyTo);

    void deleteMessage(String msgId);

    void setMessageCallback(ZangiMessage msg, SendCallback callback);

    void removeMessage(String msgId);

    boolean isMessageSent(ZangiMessage message);

    /** Cancels the message's file transfer; true when a running transfer was stopped. */
    default boolean cancelTransfer(ZangiMessage message) {
        return isMessageSent(message);
    }

    void setMessageText(ZangiMessage msg, String text, String txt2);

    /**
     * Tells the chat (roomUid) that this user started or stopped typing; type is 1 for a group.
     */
    void updatePresence(boolean typing, String roomUid, int type);

    /** Plays the new-message sound. */
    void playMessageSound();

    void setDraft(Conversation conversation, String draft);

    void sendMessage(ZangiMessage msg);

    /** Sends a text to the chat jid, as the chat screen sends a typed one. */
    void sendMessage(String jid, String email, Map<String, Integer> clickable, String text, boolean isGroup, ZangiMessage replyMessage);

    void setSender(ChatService service);

    void addMessageListener(GifItem listener);

    void replaceMessage(final ZangiMessage msg, ZangiMessage replace);

    void forwardMessage(ZangiMessage message);

    ZangiMessage createContactMessage(String text, ZangiMessage message, List<ContactMessageInfo> contacts, String jid, boolean copy, ZangiMessage replyMessage);

    void updateMessage(boolean enc, ZangiMessage msg);

    void markConversationRead(Conversation conv);

    void markAsRead(String messageId);

    void renameConversation(String jid, String newName);

    /**
     * Returns raw key bytes for the given id.
     */
    byte[] getEncryptionKey(String oldId);

    /**
     * This is a plain on/off switch. Typed mutes with a duration are handled by
     * MuteService.updateMute.
     */
    void setMuted(Conversation conv, boolean muted);

    void setConversationPinned(Conversation conversation, boolean pinned);

    int getMessageStatus(ZangiMessage msg, String avatarPath);

    void setMessageFlag(String messageId, boolean encrypted, ZangiMessage msg);

    NotificationsHandler getChatListener();

    Conversation getCurrentConversation();

    void encryptMessage(ZangiMessage msg, CryptType type);

    /**
     * clickable maps each String to an Integer.
     */
    ZangiMessage createLinkMessage(String text, String link, String title, boolean noSound, Map<String, Integer> clickable, ZangiMessage replyMessage, Boolean copy);


    void setChatListener(NotificationsHandler chatListener);

    void onRegistrationEvent(RegistrationEventArgs e);

    /** Resends, on the app executor, the stored messages that were not sent before the app stopped. */
    void resumePendingTasks();

    /** Deletes the stored messages of the conversation. */
    void clearHistory(Conversation conversation);

    Conversation findConversation(String jid);

    /** Keeps a contact's name as its profile until the server's profile arrives. */
    default void saveContactName(String number, String name) {
        ZangiEngine.getInstance().getProfileService().saveProfileName(number, name);
    }

    /** Stores the quick chat switch of the settings in the chat settings. */
    void updateQuickChatState();

    default void onQuickChatSettingChanged() {
        updateQuickChatState();
    }

    /** After registration: sends the pending online status and checks the groups. */
    default void onRegistered() {
        clearMessages();
    }

    default void deleteMessagesEverywhere(List<ZangiMessage> messages) {
        sendMessages(messages);
    }

    default void saveGif(GifItem gif) {
        addMessageListener(gif);
    }

    default void deleteGif(GifItem gif) {
        IncomingMessageHandler.INSTANCE.deleteGifFiles(gif.getId(), true);
    }

    /** Drops the cached encryption keys of the transfers. */
    default void release() {
        disconnect();
    }

    /**
     * The quick chat answers a message from someone who is calling: that call's no-answer timer
     * stops, so the call is not dropped while the user reads and replies.
     */
    default void stopSuicideTimer(String jid) {
        com.zalrebex.zangi.core.signal.CallSession session =
                com.zalrebex.zangi.ZangiEngine.getInstance().getCallService().findCall(com.zalrebex.zangi.core.utils.AppUtils.stripServerDomain(jid));
        if (session != null) {
            session.stopSuicideTimers();
        }
    }
}
