/*
 * Builds chat search results and the display text of group, channel and call event messages,
 * resolving people's names from contacts, profiles and the contact cache. searchChats merges
 * stored conversations, a contact search and a message search into one flat list of ListItemType
 * headers and items. getMessageText picks a localized template by message type and fills it with
 * names from getContactName, comparing senders with the user's own id from getIdentityUsername.
 * setMessageText then puts that text on a TextView from any thread.
 */
package com.zalrebex.zangi.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.database.ContactCache;
import com.zalrebex.zangi.core.enums.ListItemType;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.UserAccount;
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.zalrebex.zangi.core.utils.StringUtils;

public class ChatMessageUtils {
    private static final String TAG = "ChatMessageUtils";

    static {
        // Runs once when the class is first used, so MainApplication's context must already be
        // reachable by then.
        MainApplication.Companion.getContext().getString(R.string.member_you_added);
        MainApplication.Companion.getContext().getString(R.string.member_added_you);
        MainApplication.Companion.getContext().getString(R.string.member_added);
        MainApplication.Companion.getContext().getString(R.string.member_you_kicked);
        MainApplication.Companion.getContext().getString(R.string.member_kicked_you);
        MainApplication.Companion.getContext().getString(R.string.member_kicked);
        MainApplication.Companion.getContext().getString(R.string.member_you_left);
        MainApplication.Companion.getContext().getString(R.string.member_left);
        MainApplication.Companion.getContext().getString(R.string.you_changed_name);
        MainApplication.Companion.getContext().getString(R.string.member_changed_name);
        MainApplication.Companion.getContext().getString(R.string.deleted_message);
        MainApplication.Companion.getContext().getString(R.string.you_deleted_dessage);
        MainApplication.Companion.getContext().getString(R.string.you_changed_avatar);
        MainApplication.Companion.getContext().getString(R.string.member_changed_avatar);
        MainApplication.Companion.getContext().getString(R.string.just_joined_to);
        MainApplication.Companion.getContext().getString(R.string.user_create_group);
        MainApplication.Companion.getContext().getString(R.string.you_create_group);
    }

    /**
     * Filled lazily by getIdentityUsername; setting it back to null makes the next call read the
     * configuration again.
     */
    public static String cachedIdentityUsername;

    /**
     * Returns matching chats under TITLE_CHAT_CONTACTS, then contacts that have no matching chat
     * under TITLE_OTHER_CONTACTS, then matching messages under TITLE_MESSAGES, with each header
     * present only when its group is non-empty. A null query is allowed only when onlyOwner is
     * false, since otherwise it reaches toLowerCase.
     */
    public static List<Object> searchChats(String query, boolean onlyOwner) {
        List<Conversation> conversations = NotificationHelper.getInstance().getStorageService().getAllConversations();
        // With no query and no owner filter, every stored conversation is returned as is, without
        // any header entries.
        if (TextUtils.isEmpty(query) && !onlyOwner) return new ArrayList<>(conversations);
        List<Object> objectsList = new ArrayList<>();

        if (onlyOwner) {
            Iterator<Conversation> it = conversations.iterator();
            while (it.hasNext()) {
                Conversation conversation = it.next();
                if (conversation.getZangiMessages() != null && conversation.getZangiMessages().getMsg() != null) {
                    conversation.getZangiMessages().getZangiMessageInfo();
                }
                // A group is kept only when its actual members contain an owner entry for the
                // user's own id. One-to-one chats are never removed here, and when no identity is
                // known nothing is filtered.
                if (onlyOwner && getIdentityUsername() != null) {
                    ChatMember chatMember = new ChatMember(getIdentityUsername(), MemberRole.OWNER);
                    if (conversation.isGroup() && !conversation.getZangiGroup().getActualMembers().contains(chatMember)) {
                        it.remove();
                    }
                }
            }
        }
        String identityZipCode = AppUtils.getIdentityZipCode();
        List<ZangiMessage> zangiMessages = NotificationHelper.getInstance().getStorageService().searchMessages(query);
        Map<String, Conversation> nikNames = new HashMap<>();
        List<String> userWithMessage = new ArrayList<>();

        List<Contact> contactsList = new ArrayList<>();
        List<Conversation> withMessages = new ArrayList<>();
        // A name matches when it starts with the query or has a word starting with it,
        // case-insensitively: "ann" matches "Anna" and "Team Ann" but not "Joanna". With an empty
        // query every name matches.
        String lowerStr = query.toLowerCase();
        String searchString = " " + lowerStr;
        String conversationName;
        for (Conversation conversation : conversations) {
            if (conversation.isGroup()) {
                conversationName = conversation.getName().toLowerCase();
                if (conversationName.startsWith(lowerStr) || conversationName.contains(searchString)) {
                    withMessages.add(conversation);
                }
            } else {
                // One-to-one chats are matched on the profile's display name first, then on the
                // conversation name, where a match anywhere counts, so "ann" does match a
                // conversation named "Joanna". Chats that are still unmatched are kept in nikNames
                // by jid.
                String jid = AppUtils.stripServerDomain(conversation.getConversationJid());
                Profile profile = NotificationHelper.getInstance().getProfileService().getProfile(jid);
                if (profile != null) {
                    if (!TextUtils.isEmpty(profile.getDisplayName())) {
                        conversationName = profile.getDisplayName().toLowerCase();
                        if (conversationName.startsWith(lowerStr) || conversationName.contains(searchString)) {
                            withMessages.add(conversation);
                        } else {
                            conversationName = conversation.getName().toLowerCase();
                            if (conversationName.contains(lowerStr) || conversationName.contains(searchString)) {
                                withMessages.add(conversation);
                            } else {
                                nikNames.put(jid, conversation);
                            }
                        }
                    } else {
                        conversationName = conversation.getName().toLowerCase();
                        if (conversationName.contains(lowerStr) || conversationName.contains(searchString)) {
                            withMessages.add(conversation);
                        } else {
                            nikNames.put(jid, conversation);
                        }
                    }
                } else {
                    nikNames.put(jid, conversation);
                }
            }
        }
        List<String> found = new ArrayList<>();
        // A found contact whose number parses to the jid of an unmatched chat is not listed as a
        // contact. That chat joins the chat results instead, once per jid even when several
        // numbers or contacts point to it.
        List<Contact> contactsSearch = ContactChangeNotifier.INSTANCE.search(query, 1, true);
        for (Contact contact : contactsSearch) {
            boolean add = true;
            for (ContactNumber contactNumber : contact.getContactNumbers()) {
                String jid = AppUtils.parsePhoneNumberWithoutPlus(contactNumber.getNumber(), identityZipCode, false);
                if (nikNames.containsKey(jid)) {
                    add = false;
                    if (!found.contains(jid))
                        found.add(jid);
                    nikNames.put(jid, nikNames.get(jid));
                }
            }
            if (add)
                contactsList.add(contact);
        }
        if (!found.isEmpty()) {
            for (String key : found)
                withMessages.add(nikNames.get(key));
        }

        // Both lists are sorted by their own natural ordering before the headers are added.
        Collections.sort(withMessages);
        Collections.sort(contactsList);
        if (!withMessages.isEmpty()) {
            objectsList.add(ListItemType.TITLE_CHAT_CONTACTS);
            objectsList.addAll(withMessages);
        }
        if (!contactsList.isEmpty()) {
            objectsList.add(ListItemType.TITLE_OTHER_CONTACTS);
            objectsList.addAll(contactsList);
        }
        if (zangiMessages.size() > 0) {
            objectsList.add(ListItemType.TITLE_MESSAGES);
        }
        // Messages from searchMessages go last, in the order the storage returns them.
        objectsList.addAll(zangiMessages);
        return objectsList;
    }

    /**
     * phoneNumber may carry a fallback name after a '|', e.g. "<number>|Bob"; only the part before
     * it is looked up, so phoneNumber must be non-null. The lookup order is the contact's name,
     * then the profile's display name, then the cached number's nickname, then its email, then the
     * text after '|', and finally the number itself with a plus added.
     */
    public static String getContactName(String phoneNumber, String email) {
        Logger.infoJoined("getContactNameAsync ", "getContactNameAsync ----------------------------------------------------------------------------start");
        String phone = phoneNumber;
        String email_ = email;
        String[] split = phone.split("\\|");
        phone = AppUtils.toPhoneWithPlus(split[0]);

        Contact contact = ContactChangeNotifier.INSTANCE.getContact(phone.replace("+", ""), email_);
        if (contact != null) {
            return contact.getName();
        }
        Profile userInfo = null;
        userInfo = ZangiEngine.getInstance().getProfileService().getProfile(phone.replace("+", ""));
        if (userInfo == null) {
            userInfo = ZangiEngine.getInstance().getProfileService().getProfile(phone.replace("+", ""));
        }

        // When no profile exists, a null profile is stored for the number before falling back to
        // the contact cache.
        if (userInfo == null) {
            ZangiEngine.getInstance().getProfileService().putProfile(phone.replace("+", ""), null);
            ContactNumber c = ContactCache.INSTANCE.findNumber(phone.replace("+", ""), email);
            if (null != c && null != c.getNickName() && !c.getNickName().isEmpty()) {
                return c.getNickName();
            } else if (null != c && null != c.getEmail() && !c.getEmail().isEmpty()) {
                return c.getEmail();
            }
            // Without a '|' part, the email argument is returned when it is non-empty and
            // AppConstants.isFlagW is set; otherwise the number with a plus is the name.
            if (split.length > 1) {
                email_ = split[1];
            } else if (!TextUtils.isEmpty(email) && AppConstants.isFlagW) {
                email_ = email;
            } else {
                email_ = phone;
            }
        } else {
            // A found profile is put back under the same key. In this branch the email argument
            // only feeds the cache lookup and never becomes the result.
            ZangiEngine.getInstance().getProfileService().putProfile(phone.replace("+", ""), userInfo);
            if (!TextUtils.isEmpty(userInfo.getDisplayName())) {
                email_ = userInfo.getDisplayName();
            } else {
                ContactNumber c = ContactCache.INSTANCE.findNumber(phone.replace("+", ""), email);
                if (null != c && null != c.getNickName() && !c.getNickName().isEmpty()) {
                    email_ = c.getNickName();
                } else if (null != c && null != c.getEmail() && !c.getEmail().isEmpty()) {
                    email_ = c.getEmail();
                } else if (split.length > 1) {
                    email_ = split[1];
                } else {
                    email_ = phone;
                }
            }
        }
        return email_;
    }

    /**
     * Returns null for a null message or context and for types outside the switch, so
     * setMessageText then leaves the view as it was. Both names are resolved up front through
     * getContactName, whether or not the chosen template uses them.
     */
    public static String getMessageText(Context context, ZangiMessage message) {
        if (message == null || context == null) return null;
        String messageText = null;
        // The user counts as the sender for any outgoing message or when the from field contains
        // their id. They count as the target when the info field contains it; that same field
        // supplies toName.
        boolean isMe = !message.isIncoming() || (message.getFrom() != null && getIdentityUsername() != null && message.getFrom().contains(getIdentityUsername()));
        boolean isToMe = message.getMsgInfo() != null && getIdentityUsername() != null && message.getMsgInfo().contains(getIdentityUsername());

        String fromKey = AppUtils.toPhoneWithPlus(message.getFrom());
        String infoKey = AppUtils.toPhoneWithPlus(message.getMsgInfo());

        // For group creation and deletion the actor comes from the chat id via
        // StringUtils.getSuffixAfterDash, with the sender key as its second argument, instead of
        // from the from field.
        if (message.getMessageType() == MessageType.group_create || message.getMessageType() == MessageType.group_delete) {
            fromKey = StringUtils.getSuffixAfterDash(message.getChat(), fromKey);
        }

        String fromName = getContactName(fromKey, message.getEmail());
        String toName = getContactName(infoKey, "");
        switch (message.getMessageType()) {
            case start_group_call:
                messageText = isMe ? context.getString(R.string.you_started_group_call) :
                        String.format(context.getString(R.string.member_started_group_call), fromName);
                break;
            case join_group_call:
                messageText = isMe ? context.getString(R.string.you_joined_group_call) :
                        String.format(context.getString(R.string.member_joined_group_call), fromName);
                break;
            case end_group_call:
                messageText = context.getString(R.string.end_group_call);
                break;
            case decline_group_call:
            case leave_group_call:
                messageText = isMe ? context.getString(R.string.you_leave_group_call) :
                        String.format(context.getString(R.string.member_leave_group_call), fromName);
                break;
            case changename:
                messageText = isMe ? message.isChannel() ? context.getString(R.string.changed_name_channel) : context.getString(R.string.you_changed_name) :
                        message.isChannel() ? context.getString(R.string.changed_name_channel) : String.format(context.getString(R.string.member_changed_name), fromName);
                break;
            case change_avatar:
                messageText = isMe ? message.isChannel() ? context.getString(R.string.you_changed_avatar_channel) : context.getString(R.string.you_changed_avatar) :
                        message.isChannel() ? context.getString(R.string.admin_change_avatar) : String.format(context.getString(R.string.member_changed_avatar), fromName);
                break;
            // Three cases: the user added toName, fromName added the user, or fromName added
            // toName.
            case join:
                messageText = isMe ? String.format(context.getString(R.string.member_you_added), toName) :
                        isToMe ? String.format(context.getString(R.string.member_added_you), fromName) :
                                String.format(context.getString(R.string.member_added), fromName, toName);
                break;
            // Unlike the other member events, a leave names the member from the info field
            // (toName), not the sender.
            case leave:
                messageText = isMe ? message.isChannel() ? context.getString(R.string.member_you_left_channel) : context.getString(R.string.member_you_left) : String.format(message.isChannel() ? context.getString(R.string.member_left_channel) : context.getString(R.string.member_left), toName);
                break;
            case delete:
                messageText = message.isChannel() ?
                        context.getString(R.string.channel_deleted_dessage) :
                        isMe ? context.getString(R.string.you_deleted_dessage) :
                                String.format(context.getString(R.string.deleted_message), fromName);
                break;
            case kick:
                // If a template fails to format, the error is only logged and the message text
                // stays null.
                try {
                    messageText = isMe ? String.format(context.getString(R.string.member_you_kicked), toName) :
                            isToMe ? String.format(context.getString(R.string.member_kicked_you), fromName) :
                                    String.format(context.getString(R.string.member_kicked), fromName, toName);
                } catch (Exception e) {
                    Logger.error(TAG, "kick_room: " + e);
                }
                break;
            case contact_join:
                messageText = message.getMsg() + " " + context.getString(R.string.just_joined_to);
                break;
            // The own-text choice here is an exact match of fromKey with UserAccount's username,
            // not isMe.
            case group_create:
                UserAccount userAccount = UserAccount.INSTANCE;
                if (!TextUtils.isEmpty(userAccount.getUsername()) && fromKey.equals(userAccount.getUsername())) {
                    messageText = String.format(context.getString(R.string.you_create_group), fromName);
                } else {
                    messageText = String.format(context.getString(R.string.user_create_group), fromName);
                }
                break;
            case group_delete:
                userAccount = UserAccount.INSTANCE;
                if (!TextUtils.isEmpty(userAccount.getUsername()) && fromKey.equals(userAccount.getUsername())) {
                    messageText = String.format(context.getString(R.string.you_delete_group), fromName);
                } else {
                    messageText = String.format(context.getString(R.string.user_delete_group), fromName);
                }
                break;
            case channel_create:
                messageText = context.getString(R.string.created_channel_text);
                break;
            case sensitiveContent:
                messageText = context.getString(R.string.channel_content_is_sensitive);
                break;
            // In a channel this works like join; outside a channel the text is always the
            // added-you template with the sender's name.
            case invite_room:
                messageText = message.isChannel() ? isMe ? String.format(context.getString(R.string.member_you_added), toName) :
                        isToMe ? String.format(context.getString(R.string.member_added_you), fromName) :
                                String.format(context.getString(R.string.member_added), fromName, toName) : String.format(context.getString(R.string.member_added_you), fromName);
                break;
            default:
                Logger.debug(TAG, "Zangi message type ______________________________________" + message.getMessageType().toString());
                break;
        }
        return messageText;
    }

    /**
     * Reads the identity from configuration on first use and caches it. A null result is not
     * cached, so the read repeats on later calls until a value exists.
     */
    public static String getIdentityUsername() {
        if (cachedIdentityUsername == null) {
            String userName = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
            cachedIdentityUsername = userName;
        }
        return cachedIdentityUsername;
    }

    /**
     * Gives the same result as getContactName; getGroupActionText and setGroupActionText below
     * likewise pass straight through.
     */
    public static String getSenderName(String phoneNumber, String email) {
        return getContactName(phoneNumber, email);
    }

    public static String getGroupActionText(Context context, ZangiMessage message) {
        return getMessageText(context, message);
    }

    public static void setGroupActionText(Context context, TextView messageText, ZangiMessage message) {
        setMessageText(context, messageText, message);
    }

    /**
     * Does nothing for a null view or when getMessageText gives null. Off the main thread the text
     * is posted to the main handler, so the view changes later, after this method has returned.
     */
    public static void setMessageText(Context context, TextView messageText, ZangiMessage message) {
        if (messageText == null) return;
        String text = getMessageText(context, message);
        if (text == null) return;

        boolean isUiThread = Thread.currentThread().equals(Looper.getMainLooper().getThread());

        if (isUiThread) {
            messageText.setText(text);
        } else {
            MainApplication.Companion.getMainHandler().post(() -> messageText.setText(text));
        }
    }
}
