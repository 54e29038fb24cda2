package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.api.BadgeManager;
import com.zalrebex.zangi.core.dataaccess.dao.ContactDao;
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberDao;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationDAO;
import com.zalrebex.zangi.core.dataaccess.dao.ChannelDao;
import com.zalrebex.zangi.core.dataaccess.dao.ChatMemberDao;
import com.zalrebex.zangi.core.dataaccess.dao.GiphyDao;
import com.zalrebex.zangi.core.dataaccess.dao.LiveDurationDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageLinkDao;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.dataaccess.dao.MessageStatusDao;
import com.zalrebex.zangi.core.dataaccess.dao.RecentDao;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;
import com.zalrebex.zangi.core.dataaccess.dao.GroupDao;
import com.zalrebex.zangi.core.dataaccess.dao.MuteItemDao;
import com.zalrebex.zangi.core.dataaccess.dao.ProfileDao;
import com.zalrebex.zangi.core.dataaccess.dao.SettingsDao;
import com.zalrebex.zangi.core.dataaccess.dao.VirtualNetworkDao;
import com.zalrebex.zangi.core.database.ContactCache;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.enums.ContentFilter;
import com.zalrebex.zangi.core.enums.ConversationType;
import com.zalrebex.zangi.core.enums.ZangiFilter;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.sms.Channel;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.mute.MuteItem;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * The app's storage as the services and screens reach it: contacts and their numbers,
 * conversations and messages. Contacts and conversations go through their DAOs and caches;
 * messages are rows of the "message" table, keyed by their msgId.
 */
public class ChatDatabase {
    private static final String TAG = ChatDatabase.class.getCanonicalName();
    private static final String MESSAGE_TABLE = "message";
    private static ChatDatabase instance;

    private final Context context;
    private final ConversationDAO conversationDao;
    private final ContactDao contactDao;
    private final GroupDao groupDao;
    private final ProfileDao profileDao;
    private final MuteItemDao muteItemDao;
    private final SettingsDao settingsDao;
    private final VirtualNetworkDao virtualNetworkDao;
    private final GiphyDao giphyDao;
    private final MessageStatusDao messageStatusDao;
    private final ChatMemberDao chatMemberDao;
    private final ChannelDao channelDao;
    private final RecentDao recentDao;
    private final MessageLinkDao messageLinkDao;
    private final LiveDurationDao liveDurationDao;

    private NetworkStateHandler changeListener;
    private NotificationsHandler notificationsHandler;

    private ChatDatabase(Context context) {
        this.context = context;
        this.conversationDao = new ConversationDAO(context);
        this.contactDao = new ContactDao(context);
        this.groupDao = new GroupDao(context);
        this.profileDao = new ProfileDao(context);
        this.muteItemDao = new MuteItemDao(context);
        this.settingsDao = new SettingsDao(context);
        this.virtualNetworkDao = new VirtualNetworkDao(context);
        this.giphyDao = new GiphyDao(context);
        this.messageStatusDao = new MessageStatusDao(context);
        this.chatMemberDao = new ChatMemberDao(context);
        this.channelDao = new ChannelDao();
        this.recentDao = new RecentDao(context);
        this.messageLinkDao = new MessageLinkDao(context);
        this.liveDurationDao = new LiveDurationDao(context);
    }

    public static synchronized ChatDatabase getInstance() {
        if (instance == null) {
            instance = new ChatDatabase(MainApplication.Companion.getContext());
        }
        return instance;
    }

    /**
     * Opens the database at engine start, which creates or upgrades its tables; true when it is
     * open.
     */
    public boolean start() {
        return DatabaseHelper.getWritableDatabase(context).isOpen();
    }

    /**
     * The one listener that hears of conversation changes and shows their notifications.
     */
    public void addChangeListener(NetworkStateHandler listener) {
        changeListener = listener;
    }

    public NetworkStateHandler getChangeListener() {
        return changeListener;
    }

    // Contacts

    public List<Contact> getAllContacts() {
        return ContactCache.INSTANCE.getAllContacts();
    }

    public List<Contact> getZangiContacts() {
        return ContactCache.INSTANCE.getZangiContacts();
    }

    public Contact getContact(String identifier) {
        return ContactCache.INSTANCE.getContactByIdentifier(identifier);
    }

    public Contact getContactByIdentifier(String identifier) {
        return getContact(identifier);
    }

    public Contact getContactByIdentifire(String identifier) {
        return getContact(identifier);
    }

    /**
     * The calls' blocked check: the contact of the number when the number is blocked (a bare one
     * when no contact has it), else null.
     */
    public Contact getContactByFullNumber(String fullNumber) {
        if (BlockNumberService.getInstance().getBlockedNumber(fullNumber) == null) {
            return null;
        }
        ContactNumber number = findContactNumber(fullNumber, null);
        Contact contact = number == null ? null : number.getFirstContact();
        return contact != null ? contact : new Contact();
    }

    public List<Contact> getAllContactsFromDb() {
        return contactDao.getContactsFromDatabase();
    }

    public Contact findContact(String identifier) {
        return getContact(identifier);
    }

    public List<Contact> getContactsList() {
        return getAllContacts();
    }

    public List<Contact> getContactList() {
        return getAllContacts();
    }

    public Contact findContactByNumber(String number) {
        ContactNumber contactNumber = findContactNumber(number, null);
        return contactNumber == null ? null : contactNumber.getFirstContact();
    }

    public Contact getContactByNumber(String number) {
        return findContactByNumber(number);
    }

    public TreeSet<Contact> getFavoriteContacts(ZangiFilter filter) {
        return contactDao.getFavorites(filter);
    }

    public void saveContact(Contact contact) {
        // a stored contact saved anew (an edit builds a new copy of it): the copy takes its place in the cache
        synchronized (ContactCache.INSTANCE) {
            Contact cached = contact != null ? getContact(contact.getIdentifire()) : null;
            contactDao.save(contact);
            if (cached != null && cached != contact) {
                ContactCache.INSTANCE.removeContact(cached);
                ContactCache.INSTANCE.addContact(contact);
            }
        }
    }

    public void updateContact(Contact contact) {
        contactDao.save(contact);
    }

    public void deleteContact(Contact contact) {
        contactDao.delete(contact);
    }

    /** Deletes the contact that holds the number, if there is one. */
    public void removeContact(String number) {
        Contact contact = findContactByNumber(number);
        if (contact != null) {
            deleteContact(contact);
        }
    }

    public ContactNumber findContactNumber(String number, String email) {
        return ContactNumberDao.INSTANCE.findNumber(number, email);
    }

    public ContactNumber findContactNumber(String number) {
        return findContactNumber(number, null);
    }

    public ContactNumber getContactNumber(String number, String email) {
        return findContactNumber(number, email);
    }

    public ContactNumber getContactNumber(String number) {
        return findContactNumber(number, null);
    }

    public boolean hasContactNumber(String number) {
        return findContactNumber(number, null) != null;
    }

    public void insertContactNumber(ContactNumber contactNumber) {
        ContactNumberDao.INSTANCE.save(contactNumber);
    }

    public void saveContactNumber(ContactNumber contactNumber) {
        ContactNumberDao.INSTANCE.save(contactNumber);
    }

    public void updateContactNumber(ContactNumber contactNumber) {
        ContactNumberDao.INSTANCE.save(contactNumber);
    }

    // Conversations

    public List<Conversation> getAllConversations() {
        List<Conversation> result = new ArrayList<>();
        for (Conversation conversation : conversationDao.getCachedConversations()) {
            if (conversation != null) {
                result.add(conversation);
            }
        }
        return result;
    }

    /**
     * The cached or stored conversation of the jid. Callers pass true for a channel, which is made
     * (conversation, group and channel) when none is stored yet; with false this only looks up.
     */
    public Conversation findConversation(String jid, boolean isGroup) {
        Conversation conversation = lookUpConversation(jid, isGroup);
        return conversation != null || jid == null || !isGroup ? conversation : createGroupConversation(jid, true);
    }

    /**
     * The cached conversation of the jid, else the stored one, which is then cached; null when
     * none is stored.
     */
    private Conversation lookUpConversation(String jid, boolean isGroup) {
        if (jid == null) {
            return null;
        }
        Conversation conversation = conversationDao.getCachedConversation(jid);
        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
        if (conversation == null && !conversationDao.getIdsByJid(jid, db).isEmpty()) {
            conversation = conversationDao.loadConversationByJid(jid, isGroup, db);
            if (conversation != null) {
                ConversationsCache.INSTANCE.addConversation(conversation);
            }
        }
        return conversation;
    }

    public Conversation findConversation(String jid) {
        return lookUpConversation(jid, false);
    }

    public Conversation getConversation(String jid) {
        return lookUpConversation(jid, false);
    }

    public Conversation getConversationByJid(String jid) {
        return lookUpConversation(jid, false);
    }

    public Conversation getConversationById(long id) {
        return conversationDao.getCachedById(id);
    }

    public long getConversationId(String jid) {
        Conversation conversation = getConversation(jid);
        return conversation == null ? -1L : conversation.getConversationFildId();
    }

    /**
     * Deletes the chat with its messages: its callers (delete dialogs, leaving a channel or group,
     * clearing the cache) call it to take a conversation off the list.
     */
    public void addConversation(Conversation conversation) {
        deleteConversation(conversation);
    }

    public void insertConversation(Conversation conversation) {
        conversationDao.insertConversation(conversation, conversation.isGroup(), Boolean.TRUE.equals(conversation.isChannel()));
    }

    /**
     * Writes the conversation through a database that is already open, as the upgrade steps do.
     */
    public void insertConversation(Conversation conversation, SQLiteDatabase db) {
        conversationDao.insertConversationWithDb(conversation, conversation.isGroup(), db);
    }

    public void updateConversation(Conversation conversation) {
        conversationDao.updateConversation(conversation);
    }

    public int getUnreadCount(String jid) {
        return conversationDao.getUnreadCountByJid(jid);
    }

    /**
     * Writes the changed conversation, as its callers do after changing it; true when it was
     * written.
     */
    public boolean isConversationEmpty(Conversation conversation) {
        return conversation != null && conversationDao.updateConversation(conversation);
    }

    // Groups

    /**
     * Stores the group with its members; true when it was written.
     */
    public boolean isGroupActive(ZangiGroup group) {
        return groupDao.updateGroup(group);
    }

    /**
     * Stores the group's own fields and leaves its members as they are.
     */
    public boolean isGroupDeleted(ZangiGroup group) {
        return groupDao.updateGroupFields(group);
    }

    // Profiles

    public Profile getProfile(String number) {
        return profileDao.getProfile(number);
    }

    /** Profiles are kept one a number: the list holds that number's profile, or nothing. */
    public List<Profile> getProfilesByNumber(String number) {
        Profile profile = number == null ? null : profileDao.getProfile(number);
        return profile == null ? Collections.<Profile>emptyList() : Collections.singletonList(profile);
    }

    public void insertProfile(Profile profile, String number) {
        profileDao.insertProfile(profile, number);
    }

    public void updateProfile(Profile profile, String number) {
        profileDao.updateProfile(profile, number);
    }

    public void saveProfile(Profile profile, String number) {
        if (profileDao.getProfile(number) == null) {
            profileDao.insertProfile(profile, number);
        } else {
            profileDao.updateProfile(profile, number);
        }
    }

    // Mute items

    public MuteItem getMuteItemByJid(String jid) {
        return muteItemDao.findByStrId(jid);
    }

    public List<MuteItem> getAllMuteItems() {
        return muteItemDao.getAll();
    }

    public boolean addMuteItem(MuteItem item) {
        return muteItemDao.save(item);
    }

    public boolean deleteMuteItem(MuteItem item) {
        return muteItemDao.delete(item);
    }

    // Virtual networks

    public List<VirtualNetwork> getVirtualNetworks() {
        return virtualNetworkDao.listAll();
    }

    public void saveVirtualNetworks(Collection<VirtualNetwork> networks) {
        virtualNetworkDao.insertAll(networks);
    }

    // Stored values of the settings table, kept as text; booleans as "true" or "false"

    private void writeSetting(String key, String value) {
        if (value == null) {
            settingsDao.deleteSettingByKey(key);
        } else if (settingsDao.getSetting(key) == null) {
            settingsDao.insertSetting(key, value);
        } else {
            settingsDao.updateSetting(key, value);
        }
    }

    public String getString(String key, String defaultValue) {
        String value = settingsDao.getSetting(key);
        return value == null ? defaultValue : value;
    }

    public String getGroupName(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = settingsDao.getSetting(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public boolean getBooleanSetting(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        String value = settingsDao.getSetting(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void putString(String key, String value) {
        writeSetting(key, value);
    }

    /**
     * The table is written at once, so the commit flag asks for nothing more.
     */
    public void putString(String key, String value, boolean commit) {
        writeSetting(key, value);
    }

    public void setKeyValue(String key, String value) {
        writeSetting(key, value);
    }

    public void setGroupAvatar(String key, String value) {
        writeSetting(key, value);
    }

    public void setBooleanSetting(String key, boolean value) {
        writeSetting(key, String.valueOf(value));
    }

    /**
     * A null value removes the key.
     */
    public void putValue(String key, Object value, boolean commit) {
        writeSetting(key, value == null ? null : value.toString());
    }

    public void saveObject(String key, Object value, boolean commit) {
        putValue(key, value, commit);
    }

    // End-to-end keys

    /**
     * Forgets the session key kept for the peer.
     */
    public void deleteSecurityKey(String packetId) {
        try {
            DatabaseHelper.getWritableDatabase(context).delete("security_key", "security_key_id = ?", new String[] {packetId});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    // Messages

    private ContentValues toValues(ZangiMessage message) {
        ContentValues values = new ContentValues();
        values.put("msgId", message.getMsgId());
        values.put("date", message.getTime());
        values.put("chatWith", message.getChat());
        values.put("msgFrom", message.getFrom());
        values.put("msgTo", message.getTo());
        values.put("message_msg", message.getMsg());
        values.put("extra", message.getExtra());
        values.put("info", message.getMsgInfo());
        values.put("type", message.getMessageType() == null ? 0 : message.getMessageType().getValue());
        values.put("message_edit", message.isEdited() ? 1 : 0);
        values.put("file_size", message.getFileSize());
        values.put("file_duration", message.getFileDuration());
        values.put("isUnread", message.isUnread() ? 1 : 0);
        values.put("status", message.getStatus() == null ? 0 : message.getStatus().getValue());
        values.put("isIncoming", message.isIncoming() ? 1 : 0);
        values.put("isGroup", message.isGroup() ? 1 : 0);
        values.put("seen", message.isSeen() ? 1 : 0);
        values.put("conv_id", message.getConvId());
        values.put("msg_file_transfer_id", message.getFileTransferId());
        values.put("msg_byte_data", message.getByteData());
        values.put("ext", message.getExt());
        values.put("need_to_download", message.isNeedToDownload() ? 1 : 0);
        values.put("table_message_aspect_ratio", message.getAspectRatio());
        values.put("table_message_image_url", message.getImageUrl());
        values.put("table_message_is_outgoing_sms", message.isOutgoingSMS() ? 1 : 0);
        values.put("table_message_email", message.getEmail());
        values.put("table_message_encrypt_thumb", message.getEncryptThumbnailData());
        values.put("table_message_encrypt_info", message.getEncryptMessageInfo());
        values.put("table_message_remote_path", message.getFileRemotePath());
        values.put("table_message_encrypt_message", message.getEncryptMessage());
        values.put("table_message_exist_key", message.getExistKey());
        values.put("e2e_encrypt_info", message.getCryptInfo() == null ? -1 : message.getCryptInfo().ordinal());
        values.put("TABLE_MESSAGE_VERIFIED", message.getVerified() ? 1 : 0);
        values.put("TABLE_MESSAGE_DESCRIPTION", message.getDescription());
        values.put("TABLE_MESSAGE_TITLE", message.getTitle());
        values.put("TABLE_MESSAGE_CANNONICAL_URL", message.getCannonicalUrl());
        values.put("TABLE_MESSAGE_IS_VIDEO_URL", message.isVideoUrl() ? 1 : 0);
        values.put("TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL", message.isYouTubeVideoUrl() ? 1 : 0);
        values.put("TABLE_MESSAGE_FIELD_PARENT_ID", message.getParentId());
        values.put("TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", message.getGroupMessagesIds());
        values.put("TABLE_MESSAGE_PART_COUNT", message.getPartCount());
        values.put("TABLE_MESSAGE_VIEW_COUNT", message.getViewCount());
        values.put("TABLE_MESSAGE_TRANSFER_STATUS", message.getTransferStatus() == null ? 0 : message.getTransferStatus().getValue());
        values.put("TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE", message.isMyMessageFromOtherDevice() ? 1 : 0);
        if (message.getReplyMessage() != null) {
            // the quoted message's stored copy (removeMessageFromCache), by its row id
            values.put("reply_message_id", message.getReplyMessage().getId());
        }
        return values;
    }

    private List<ZangiMessage> queryMessages(String selection, String[] args, String order, String limit) {
        List<ZangiMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getReadableDatabase(context).query(MESSAGE_TABLE, null, selection, args, null, null, order, limit);
            int reply = cursor.getColumnIndex("reply_message_id");
            while (cursor.moveToNext()) {
                ZangiMessage message = new ZangiMessage(cursor);
                if (reply >= 0 && cursor.getLong(reply) > 0) {
                    message.setReplyMessage(getMessageById(cursor.getLong(reply)));
                }
                result.add(message);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private ZangiMessage queryMessage(String selection, String[] args) {
        List<ZangiMessage> list = queryMessages(selection, args, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Stores a new message, or rewrites the stored one with the same msgId.
     */
    public void saveMessage(ZangiMessage message) {
        if (messageExists(message.getMsgId())) {
            message.setId(getMessage(message.getMsgId()).getId());
            updateMessage(message);
            return;
        }
        try {
            long id = DatabaseHelper.getWritableDatabase(context).insert(MESSAGE_TABLE, null, toValues(message));
            if (id >= 0) {
                message.setId(id);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateMessage(ZangiMessage message) {
        try {
            DatabaseHelper.getWritableDatabase(context).update(MESSAGE_TABLE, toValues(message), "msgId = ?", new String[] {message.getMsgId()});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void markMessageSent(ZangiMessage message) {
        updateMessage(message);
    }

    private boolean messageExists(String msgId) {
        return msgId != null && queryMessage("msgId = ?", new String[] {msgId}) != null;
    }

    /**
     * Whether a conversation with the jid is stored, as the channel list asks before it stores one.
     */
    public boolean hasMessage(String jid) {
        return conversationExists(jid);
    }

    public ZangiMessage getMessage(String msgId) {
        return msgId == null ? null : queryMessage("msgId = ?", new String[] {msgId});
    }

    public ZangiMessage getMessageByPacketId(String msgId) {
        return getMessage(msgId);
    }

    public ZangiMessage getMessageById(String msgId) {
        return getMessage(msgId);
    }

    public ZangiMessage getMessageById(long id) {
        return queryMessage("message_id = ?", new String[] {String.valueOf(id)});
    }

    /**
     * With includeHidden false, messages of kinds that are not shown in a chat are left out.
     */
    public ZangiMessage findMessage(String msgId, boolean includeHidden) {
        ZangiMessage message = getMessage(msgId);
        if (message != null && !includeHidden && message.isThumbnailMessage()) {
            return null;
        }
        return message;
    }

    /**
     * Writes the changed message, as the messaging service does after each change of its status.
     */
    public void removeMessage(ZangiMessage message) {
        if (message != null) {
            saveMessage(message);
        }
    }

    /**
     * Deletes the stored message with this msgId, such as a spent control message.
     */
    public void deleteChannel(String msgId) {
        try {
            DatabaseHelper.getWritableDatabase(context).delete(MESSAGE_TABLE, "msgId = ?", new String[] {msgId});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public List<ZangiMessage> getMessages(String jid) {
        return getMessagesForConversation(jid, false);
    }

    public void deleteMessage(ZangiMessage message) {
        if (message == null) {
            return;
        }
        deleteMessageByMsgId(message.getMsgId());
        if (notificationsHandler != null) {
            notificationsHandler.onMessageDeleted(message);
        }
    }

    public List<ZangiMessage> getMessagesForConversation(String jid, boolean desc) {
        return queryMessages("chatWith = ?", new String[] {jid}, "date " + (desc ? "DESC" : "ASC"), null);
    }

    public ZangiMessage getLastMessage(String jid) {
        if (jid == null) {
            return null;
        }
        List<ZangiMessage> list = queryMessages("chatWith = ?", new String[] {jid}, "date DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    // Transactions of bulk contact writes

    /**
     * Opens a transaction on the app database; commitTransaction ends it with its writes kept.
     */
    public void beginTransaction() {
        DatabaseHelper.getWritableDatabase(context).beginTransaction();
    }

    public void commitTransaction() {
        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    // More of contacts and numbers

    public List<Contact> getContacts() {
        return getAllContacts();
    }

    public Contact findContactById(String identifier) {
        return getContact(identifier);
    }

    /** Read from the table, so a contact just flagged as deleted (and dropped from the cache) is still found. */
    public Contact findContactByIdentifier(String identifier) {
        return contactDao.getContactByIdentifier(identifier);
    }

    /**
     * The stored block of the number, or null when it is not blocked.
     */
    public ZangiBlockNumber getBlockedContact(String number) {
        return BlockNumberService.getInstance().getBlockedNumber(number);
    }

    /**
     * Called from the blocked-contact dialog's unblock button: lifts the block of the numbers.
     */
    public void blockNumbers(List<String> numbers, String zipCode) {
        BlockNumberService.getInstance().unblockNumbers(numbers, zipCode);
    }

    /**
     * The stored number, made and stored when it is new.
     */
    public ContactNumber createContactNumber(String number, String email) {
        return ContactNumberDao.INSTANCE.getOrCreateNumber(number, email);
    }

    /**
     * The number of an app user: made when it is new, and marked as the app's own user.
     */
    public ContactNumber createInternalNumber(String number, String email) {
        return ContactNumberDao.INSTANCE.resolveZangiNumber(number, email);
    }

    public ContactNumber createInternalNumberIfNeeded(String number) {
        return createInternalNumber(number, null);
    }

    /**
     * Rewrites the number with the contacts it still has, after one was taken from it.
     */
    public void deleteContactNumber(ContactNumber contactNumber) {
        ContactNumberDao.INSTANCE.save(contactNumber);
    }

    /**
     * Puts the stored number back in the contact cache under its current state.
     */
    public void refreshContactNumber(ContactNumber contactNumber) {
        ContactCache.INSTANCE.addContactNumber(contactNumber);
    }

    /**
     * Links the number and the contact both ways and stores the number with its contact ids.
     */
    public void linkContactNumber(ContactNumber contactNumber, Contact contact) {
        contactNumber.addContactObject(contact);
        contact.addContactNumberObject(contactNumber);
        ContactNumberDao.INSTANCE.save(contactNumber);
    }

    public void updateContactInfo(String engineVersion, String number, String email) {
        ContactNumberDao.INSTANCE.updateEngineVersion(engineVersion, number, email);
    }

    // More of profiles

    public Profile getMyProfile() {
        return getProfile(AppUtils.getIdentityUsername());
    }

    public Profile loadProfile(String number) {
        return getProfile(number);
    }

    public Profile getProfileFromCursor(Cursor cursor) {
        return profileDao.profileFromCursor(cursor);
    }

    /**
     * Stores the profile of the number; the field names what changed, and the whole row is
     * written.
     */
    public void saveProfileField(Profile profile, String number, String field) {
        if (profile != null) {
            saveProfile(profile, number);
        }
    }

    public void updateProfileField(Profile profile, String number, String field) {
        saveProfileField(profile, number, field);
    }

    // Listeners

    /**
     * The handler of message notifications, told when a message is read or deleted here.
     */
    public void setConversationListener(NotificationsHandler handler) {
        notificationsHandler = handler;
    }

    /**
     * The listener that shows the notifications of conversation changes.
     */
    public NetworkStateHandler getNotificationsHandler() {
        return changeListener;
    }

    // More of conversations

    public Conversation conversationForJid(String jid) {
        return lookUpConversation(jid, false);
    }

    public Conversation getConversationByChat(String jid) {
        return lookUpConversation(jid, jid != null && jid.contains("gid"));
    }

    public boolean conversationExists(String jid) {
        return lookUpConversation(jid, false) != null;
    }

    public Conversation getOrCreateConversation(String jid, String email, boolean isGroup, boolean fromServer) {
        Conversation conversation = lookUpConversation(jid, isGroup);
        return conversation != null ? conversation : conversationDao.getOrCreateConversation(jid, email, isGroup, fromServer, false);
    }

    public void saveConversation(Conversation conversation) {
        if (conversation.getConversationFildId() <= 0) {
            insertConversation(conversation);
        } else {
            updateConversation(conversation);
        }
    }

    public void onConversationAdded(Conversation conversation) {
        if (conversation != null) {
            ConversationsCache.INSTANCE.addConversation(conversation);
        }
    }

    /**
     * Stores the new conversation with its group and channel and returns it with their row ids.
     */
    public Conversation cloneConversation(Conversation conversation) {
        if (conversation == null) {
            return null;
        }
        insertConversation(conversation);
        return conversation;
    }

    public List<Conversation> getActiveConversations() {
        List<Conversation> result = new ArrayList<>();
        for (Conversation conversation : getAllConversations()) {
            if (conversation.isGroup()) {
                result.add(conversation);
            }
        }
        return result;
    }

    public List<Object> getAllConversationsForSearch() {
        return new ArrayList<Object>(getAllConversations());
    }

    /**
     * Deletes the conversation with its messages and message statuses; the chat list is told.
     */
    public void deleteConversation(Conversation conversation) {
        String jid = conversation.getConversationJid();
        try {
            DatabaseHelper.getWritableDatabase(context).delete(MESSAGE_TABLE, "chatWith = ?", new String[] {jid});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        messageStatusDao.deleteByConversationJid(jid);
        conversationDao.deleteByJid(jid);
        ConversationsCache.INSTANCE.removeByJid(jid);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONVERSATION_DELETED, jid);
    }

    /**
     * Renames the one-to-one conversation after the email of its user.
     */
    public void renameConversation(String jid, String email) {
        Conversation conversation = lookUpConversation(jid, false);
        if (conversation != null) {
            conversation.setDisplayEmail(email);
            updateConversation(conversation);
        }
    }

    /**
     * Stores the conversation's unread count.
     */
    public void setConversationType(int unreadCount, Conversation conversation) {
        conversation.setUnreadMsgCount(unreadCount);
        conversationDao.updateUnreadCount(conversation);
    }

    public int getUnreadCountFor(String jid) {
        return getUnreadCount(jid);
    }

    /**
     * Makes the message the conversation's last one; with a date, the conversation's date too.
     */
    public void updateConversationLastMessage(Conversation conversation, ZangiMessage message, Long date) {
        conversation.setLastMessageId(message == null ? null : message.getId());
        conversation.setZangiMessages(message);
        if (date != null) {
            conversation.setLastUpdateDate(date);
        }
        conversationDao.updateLastMessage(conversation);
    }

    // Groups, members and channels

    public ZangiGroup getGroup(String groupUid) {
        return groupDao.findGroupByUid(groupUid);
    }

    public ZangiGroup getFiledById(long groupId) {
        return groupDao.getGroupById(groupId);
    }

    public void saveGroup(ZangiGroup group) {
        if (group != null) {
            groupDao.updateGroup(group);
        }
    }

    /**
     * Deletes the group of the uid from the group table.
     */
    public void removeGroupById(String groupUid) {
        ZangiGroup group = groupDao.findGroupByUid(groupUid);
        if (group != null) {
            groupDao.deleteGroup(group.getFiledId());
        }
    }

    /**
     * The chat is on screen as a message arrives: its messages count as read.
     */
    public void deleteGroupMembers(String jid) {
        ContentValues values = new ContentValues();
        values.put("isUnread", 0);
        try {
            DatabaseHelper.getWritableDatabase(context).update(MESSAGE_TABLE, values, "chatWith = ? AND isIncoming = 1", new String[] {jid});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        Conversation conversation = lookUpConversation(jid, false);
        if (conversation != null) {
            setConversationType(0, conversation);
            BadgeManager.refreshUnreadCount();
        }
    }

    public ChatMember getChatMember(String jid) {
        return chatMemberDao.getMemberByJid(jid);
    }

    public void saveChatMember(ChatMember member) {
        chatMemberDao.insertMember(member);
    }

    public Channel getChannel(String nickName) {
        return channelDao.getByLink(nickName);
    }

    public void saveChannel(Channel channel) {
        if (channel == null) {
            return;
        }
        if (channelDao.getByUid(channel.getFiledUid()) == null) {
            channelDao.insert(channel);
        } else {
            channelDao.update(channel);
        }
    }

    /**
     * Stores the user's status in the channel.
     */
    public void setUnreadCount(String channelUid, Integer userStatus) {
        channelDao.updateUserStatus(channelUid, userStatus);
    }

    // Settings, recents and emoji names

    /**
     * The stored boolean of the key, else the given one.
     */
    public boolean setLocked(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    /**
     * Names the recents of the virtual network after its call name.
     */
    public void setRecentName(Long networkId, String callName) {
        recentDao.updateNetworkCallNameInBackground(networkId, callName);
    }

    /**
     * One row of the emoji table: a name and its emoji.
     */
    public void setDisplayName(String name, String code) {
        ContentValues values = new ContentValues();
        values.put("emoji_name", name);
        values.put("emoji_code", code);
        try {
            DatabaseHelper.getWritableDatabase(context).insert("emoji_us", null, values);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    // Giphy

    public Giphy getGiphy(String id) {
        return giphyDao.findGiphyById(id);
    }

    public Giphy getGiphyByUrl(String id) {
        return getGiphy(id);
    }

    public void saveGiphy(Giphy giphy) {
        giphyDao.saveGiphy(giphy);
    }

    /**
     * Rewrites the stored gif, such as its time after it was used again.
     */
    public void removeGiphy(Giphy giphy) {
        giphyDao.updateGiphy(giphy, false);
    }

    // Message statuses of group members

    public List<MessageStatusInfo> getMessageStatuses(String msgId, int status) {
        return messageStatusDao.findByMsgIdAndStatus(msgId, status);
    }

    public MessageStatusInfo getMessageStatus(String msgId, String userId) {
        return messageStatusDao.findByMsgIdAndUserId(msgId, userId);
    }

    public void insertMessageStatusInfo(MessageStatusInfo info) {
        messageStatusDao.insert(info);
    }

    public void updateMessageStatusInfo(MessageStatusInfo info) {
        messageStatusDao.update(info);
    }

    // More of messages

    public void update(ZangiMessage message) {
        updateMessage(message);
    }

    /** Stores the message that a transfer starts, or rewrites it when stored. */
    public void updateMessageDate(ZangiMessage message) {
        saveMessage(message);
    }

    public ZangiMessage findMessageById(String msgId) {
        return getMessage(msgId);
    }

    public ZangiMessage getMessageByMsgId(String msgId) {
        return getMessage(msgId);
    }

    public ZangiMessage getMsgById(String msgId) {
        return getMessage(msgId);
    }

    public void markAsSeen(ZangiMessage message) {
        message.setUnread(false);
        message.setSeen(true);
        updateMessage(message);
        if (notificationsHandler != null) {
            notificationsHandler.onMessageRead(message);
        }
    }

    /**
     * Stores the copy of a replied message under its own msgId, so the reply finds it again.
     */
    public void removeMessageFromCache(ZangiMessage message) {
        saveMessage(message);
    }

    public void deleteMessageByMsgId(String msgId) {
        deleteChannel(msgId);
        messageStatusDao.deleteByMsgId(msgId);
    }

    /**
     * Deletes the message; with its file, the file is removed too.
     */
    public void deleteMessage(String msgId, boolean withFile) {
        ZangiMessage message = getMessage(msgId);
        if (message == null) {
            return;
        }
        if (withFile && message.getFilePath() != null) {
            new File(message.getFilePath()).delete();
        }
        deleteMessageByMsgId(msgId);
    }

    /**
     * Deletes the messages of a grouped message by their row ids.
     */
    public void deleteMessagesByIds(ZangiMessage message, List<Long> ids) {
        for (Long id : ids) {
            try {
                DatabaseHelper.getWritableDatabase(context).delete(MESSAGE_TABLE, "message_id = ?", new String[] {String.valueOf(id)});
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    public void removeMessagesByNumber(String jid) {
        try {
            DatabaseHelper.getWritableDatabase(context).delete(MESSAGE_TABLE, "chatWith = ?", new String[] {jid});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Stores the view count of the channel message.
     */
    public void updateUnreadCount(String msgId, Integer viewCount) {
        ContentValues values = new ContentValues();
        values.put("TABLE_MESSAGE_VIEW_COUNT", viewCount);
        try {
            DatabaseHelper.getWritableDatabase(context).update(MESSAGE_TABLE, values, "msgId = ?", new String[] {msgId});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * The messages of the app's own that the server has not taken yet.
     */
    public List<ZangiMessage> getUnsentMessages() {
        return queryMessages("isIncoming = 0 AND status = ?", new String[] {String.valueOf(MessageStatus.pending.getValue())}, "date ASC", null);
    }

    /**
     * The incoming messages of the conversation that are not seen yet.
     */
    public List<ZangiMessage> getPendingMessages(String jid) {
        return queryMessages("chatWith = ? AND isIncoming = 1 AND seen = 0", new String[] {jid}, "date ASC", null);
    }

    private static final String FILE_TYPES = "(" + MessageType.image.getValue() + "," + MessageType.video.getValue() + ","
            + MessageType.voice.getValue() + "," + MessageType.file.getValue() + ")";
    private static final String MEDIA_TYPES = "(" + MessageType.image.getValue() + "," + MessageType.video.getValue() + ")";

    public List<ZangiMessage> getFileMessages() {
        return queryMessages("type IN " + FILE_TYPES, null, "date ASC", null);
    }

    /**
     * The images and videos of the conversation, oldest first unless desc.
     */
    public List<ZangiMessage> getMediaMessages(String jid, boolean desc) {
        return queryMessages("chatWith = ? AND type IN " + MEDIA_TYPES, new String[] {jid}, "date " + (desc ? "DESC" : "ASC"), null);
    }

    public int getSharedMediaCount(String jid) {
        return getMediaMessages(jid, false).size();
    }

    /**
     * The messages of the chat of one media type, newest first.
     */
    public List<ZangiMessage> getSharedMessages(String jid, String conversationJid, int mediaType) {
        return queryMessages("chatWith = ? AND type = ?", new String[] {jid, String.valueOf(mediaType)}, "date DESC", null);
    }

    /**
     * The messages of the chat of one media type whose text holds the search text.
     */
    public List<ZangiMessage> getMessagesByFilter(String jid, String searchText, int mediaType) {
        String like = "%" + (searchText == null ? "" : searchText) + "%";
        return queryMessages("chatWith = ? AND type = ? AND (message_msg LIKE ? OR extra LIKE ?)", new String[] {jid, String.valueOf(mediaType), like, like}, "date DESC", null);
    }

    /** The where clause of the messages one shared-media tab shows. */
    private static String filterSelection(ContentFilter filter) {
        switch (filter) {
            case MEDIA: return "type IN " + MEDIA_TYPES;
            case FILE: return "type = " + MessageType.file.getValue();
            case LINK: return "(type = " + MessageType.url.getValue()
                    + " OR msgId IN (SELECT zangiMessage_id FROM message_info WHERE zangiMessageInfo_hasLink = 1)"
                    + " OR msgId IN (SELECT table_links_msg_id FROM table_links))";
            default: return "type IN " + FILE_TYPES;
        }
    }

    /** The messages of the chat that the shared-media tab of the filter shows, newest first. */
    public List<ZangiMessage> getSharedMessages(String jid, String conversationJid, ContentFilter filter) {
        return queryMessages("chatWith = ? AND " + filterSelection(filter), new String[] {jid}, "date DESC", null);
    }

    /** As getSharedMessages, only those whose text or file name holds the search text. */
    public List<ZangiMessage> getMessagesByFilter(String jid, String searchText, ContentFilter filter) {
        String like = "%" + (searchText == null ? "" : searchText) + "%";
        List<ZangiMessage> messages = queryMessages("chatWith = ? AND " + filterSelection(filter) + " AND (message_msg LIKE ? OR extra LIKE ?)", new String[] {jid, like, like}, "date DESC", null);
        if (filter != ContentFilter.LINK) {
            return messages;
        }
        // The links tab shows a message by its stored link, so one whose link is not stored is left out.
        List<ZangiMessage> linked = new ArrayList<>();
        for (ZangiMessage message : messages) {
            MessageLink link = getMessageLink(message.getMsgId());
            if (link != null) {
                message.setMessageLinks(Collections.singletonList(link));
                linked.add(message);
            }
        }
        return linked;
    }

    public List<String> getMessageIdsByType(int type) {
        List<String> ids = new ArrayList<>();
        for (ZangiMessage message : queryMessages("type = ?", new String[] {String.valueOf(type)}, null, null)) {
            ids.add(message.getMsgId());
        }
        return ids;
    }

    public List<String> getConversationMessageIdsByType(String jid, int type) {
        List<String> ids = new ArrayList<>();
        for (ZangiMessage message : queryMessages("chatWith = ? AND type = ?", new String[] {jid, String.valueOf(type)}, null, null)) {
            ids.add(message.getMsgId());
        }
        return ids;
    }

    /**
     * Text messages holding the search text, newest first.
     */
    public List<ZangiMessage> searchMessages(String text) {
        return queryMessages("type = ? AND message_msg LIKE ?", new String[] {String.valueOf(MessageType.text.getValue()), "%" + text + "%"}, "date DESC", null);
    }

    public List<ZangiMessage> getChatMessagesBySearch(String text) {
        return searchMessages(text);
    }

    /**
     * The hits of the chat for the search mode: a day (key as milliseconds) in DATE mode, else the
     * text; null when nothing matched.
     */
    public List<ZangiMessage> getMessagesByCategory(String key, String jid, ConversationType searchBy) {
        List<ZangiMessage> result;
        if (searchBy == ConversationType.DATE) {
            long start = Long.parseLong(key);
            result = queryMessages("chatWith = ? AND date >= ? AND date < ?", new String[] {jid, String.valueOf(start), String.valueOf(start + 24L * 60 * 60 * 1000)}, "date ASC", null);
        } else {
            result = queryMessages("chatWith = ? AND message_msg LIKE ?", new String[] {jid, "%" + key + "%"}, "date ASC", null);
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Up to count messages of the chat from the row lastId on, after skipping offset of them.
     */
    public List<ZangiMessage> getMessagesPage(String jid, int count, int offset, long lastId) {
        return queryMessages("chatWith = ? AND message_id >= ?", new String[] {jid, String.valueOf(lastId)}, "message_id ASC", offset + "," + count);
    }

    /**
     * The newest count messages of the chat after skipping offset of them, oldest first.
     */
    public List<ZangiMessage> getMessages(String jid, int count, int offset) {
        List<ZangiMessage> messages = queryMessages("chatWith = ?", new String[] {jid}, "message_id DESC", offset + "," + count);
        Collections.reverse(messages);
        return messages;
    }

    /**
     * The page of count messages that comes before the row firstMessageId, oldest first.
     */
    public List<ZangiMessage> getMessagesBefore(String jid, int count, int offset, long firstMessageId) {
        List<ZangiMessage> messages = queryMessages("chatWith = ? AND message_id < ?", new String[] {jid, String.valueOf(firstMessageId)}, "message_id DESC", offset + "," + count);
        Collections.reverse(messages);
        return messages;
    }

    // The upgrade steps, through the database being upgraded

    public List<Conversation> readConversations(SQLiteDatabase db) {
        return conversationDao.loadAllConversations(db);
    }

    public List<ZangiMessage> readMessages(SQLiteDatabase db) {
        return readMessageRows(db, null, null);
    }

    public List<ZangiMessage> getMessagesSince(Long conversationId, SQLiteDatabase db) {
        return readMessageRows(db, "conv_id = ?", new String[] {String.valueOf(conversationId)});
    }

    public List<String> getMessageIdsFor(String jid, SQLiteDatabase db) {
        List<String> ids = new ArrayList<>();
        for (ZangiMessage message : readMessageRows(db, "chatWith = ?", new String[] {jid})) {
            ids.add(message.getMsgId());
        }
        return ids;
    }

    public void insertMessageRow(ZangiMessage message, SQLiteDatabase db) {
        db.insert(MESSAGE_TABLE, null, toValues(message));
    }

    public void updateMessageStatusDb(ZangiMessage message, SQLiteDatabase db) {
        db.update(MESSAGE_TABLE, toValues(message), "msgId = ?", new String[] {message.getMsgId()});
    }

    private List<ZangiMessage> readMessageRows(SQLiteDatabase db, String selection, String[] args) {
        List<ZangiMessage> result = new ArrayList<>();
        try (Cursor cursor = db.query(MESSAGE_TABLE, null, selection, args, null, null, "date ASC")) {
            while (cursor.moveToNext()) {
                result.add(new ZangiMessage(cursor));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return result;
    }

    // Recents

    public boolean addRecent(RecentCall item) {
        return recentDao.insertRecent(item);
    }

    public boolean containsRecent(long id) {
        try (Cursor cursor = DatabaseHelper.getReadableDatabase(context).query("recents", new String[] {"id"}, "id = ?", new String[] {String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    public List<RecentCall> getRecents() {
        return recentDao.getRecentsLastMonth();
    }

    public List<RecentCall> getCallLogRecents() {
        return recentDao.getRecentsLastMonth();
    }

    public RecentCall getRecentItem(String number) {
        return recentDao.getRecentByE164Number(number);
    }

    public void removeRecent(String id) {
        recentDao.deleteRecent(id);
    }

    public void clearRecents() {
        recentDao.deleteAllRecents();
    }

    // Profiles of the user after an edit

    public List<Profile> getProfiles() {
        return profileDao.getAllProfiles();
    }

    /**
     * The numbers are marked to get the user's changed profile again.
     */
    public void markProfileEdited() {
        ContactNumberDao.INSTANCE.clearSyncProfiles();
    }

    /**
     * The groups are marked to get the user's changed profile again.
     */
    public void notifyProfileChanged() {
        groupDao.resetSyncProfiles();
    }

    // Mute items, as the channel screen reaches them here

    public void removeMute(Conversation conversation) {
        MuteManager.getInstance().removeMute(conversation);
    }

    public void clearMuteItems() {
        MuteManager.getInstance().clearMuteItems();
    }

    public List<ContactNumber> getContactNumbers(String number, int limit, int offset) {
        List<ContactNumber> result = new ArrayList<>();
        ContactNumber contactNumber = findContactNumber(number, null);
        if (contactNumber != null && offset == 0 && limit > 0) {
            result.add(contactNumber);
        }
        return result;
    }

    public Conversation createGroupConversation(String roomUid, boolean isChannel) {
        return conversationDao.getOrCreateConversation(roomUid, null, true, false, isChannel);
    }

    // More of messages

    public List<ZangiMessage> getAllMessages() {
        return queryMessages(null, null, "date ASC", null);
    }

    public List<ZangiMessage> getMessagesByJid(String jid) {
        return getMessages(jid);
    }

    public List<ZangiMessage> getMessagesToSend() {
        return getUnsentMessages();
    }

    public List<String> getUnreadMessageTexts(String jid) {
        List<String> texts = new ArrayList<>();
        for (ZangiMessage message : queryMessages("chatWith = ? AND isIncoming = 1 AND isUnread = 1", new String[] {jid}, "date ASC", null)) {
            texts.add(message.getMsg());
        }
        return texts;
    }

    /**
     * Stores the message and makes it its conversation's last one; the conversation is made when
     * it is new. Null when the message has no msgId.
     */
    public Conversation storeMessage(ZangiMessage message) {
        if (message.getMsgId() == null) {
            return null;
        }
        Conversation conversation = getOrCreateConversation(message.getChat(), message.getEmail(), message.isGroup(), false);
        message.setConvId(conversation.getConversationFildId());
        saveMessage(message);
        updateConversationLastMessage(conversation, message, message.getTime());
        return conversation;
    }

    public void insertLocationMessage(ZangiMessage message) {
        saveMessage(message);
    }

    public void insertMessageInConversation(Conversation conversation, ZangiMessage message, Long date) {
        updateConversationLastMessage(conversation, message, date);
    }

    public void updateAspectRatio(ZangiMessage message) {
        updateMessage(message);
    }

    public void updateEditedMessage(ZangiMessage message) {
        updateMessage(message);
    }

    public void deleteGroupedMessages(ZangiMessage message, List<Long> ids) {
        deleteMessagesByIds(message, ids);
    }

    public void deleteLinkPreview(String msgId) {
        messageLinkDao.deleteByMsgId(msgId);
    }

    /** Keeps the message's link for the chat's links tab; a later preview of the message replaces it. */
    public void saveMessageLink(MessageLink link) {
        messageLinkDao.deleteByMsgId(link.getMsgId());
        messageLinkDao.insert(link);
    }

    public MessageLink getMessageLink(String msgId) {
        try (Cursor c = DatabaseHelper.getReadableDatabase(context).query("table_links", messageLinkDao.columns, "table_links_msg_id = ?", new String[] {msgId}, null, null, null)) {
            return c.moveToFirst() ? new MessageLink(c) : null;
        }
    }

    /**
     * The peer has seen the message: it and the user's earlier messages to that chat are marked
     * seen.
     */
    public void markMessagesSeen(String jid, String msgId) {
        ZangiMessage message = getMessage(msgId);
        if (message == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("status", MessageStatus.seen.getValue());
        values.put("seen", 1);
        try {
            DatabaseHelper.getWritableDatabase(context).update(MESSAGE_TABLE, values, "chatWith = ? AND isIncoming = 0 AND date <= ?",
                    new String[] {message.getChat(), String.valueOf(message.getTime())});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void saveLiveDuration(LiveDuration duration) {
        liveDurationDao.insert(duration);
    }

    private ContentValues toValues(ZangiMessageInfo info) {
        ContentValues values = new ContentValues();
        values.put("zangiMessage_id", info.getMsgId());
        values.put("zangiMessageInfo_hasLink", info.getHasLink());
        values.put("zangiMessageInfo_hasSmile", info.getHasSmile());
        values.put("zangiMessageInfo_width", info.getWidth());
        values.put("zangimessageInfo_lWidth", info.getlWidth());
        return values;
    }

    public void saveMessageInfo(ZangiMessageInfo info) {
        try {
            DatabaseHelper.getWritableDatabase(context).insert("message_info", null, toValues(info));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateMessageInfo(ZangiMessageInfo info) {
        try {
            DatabaseHelper.getWritableDatabase(context).update("message_info", toValues(info), "zangiMessage_id = ?", new String[] {info.getMsgId()});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /** Pins or unpins a chat in the list: pinned chats sort first, by the time they were pinned. */
    public void updateConversationArchived(Conversation conversation, boolean pinned) {
        conversation.setPinned(pinned);
        conversation.setPinnedDate(pinned ? System.currentTimeMillis() : 0);
        updateConversation(conversation);
    }

    /**
     * Saves a location message's map image as tempDirCopy/&lt;msgId&gt;.png, fetched from the map
     * service for the message's "latitude*longitude"; true once the file is there.
     */
    public boolean getMuteStatusText(ZangiMessage message) {
        java.io.File file = new java.io.File(StoragePaths.Instance.getTempDirCopy() + message.getMsgId() + ".png");
        String info = message.getMsgInfo();
        if (file.exists()) return true;
        if (info == null || !info.contains("*")) return false;
        String at = info.replace('*', ',');
        String url = "https://maps.googleapis.com/maps/api/staticmap?zoom=15&size=480x320&center=" + at + "&markers=" + at
                + "&key=" + com.zalrebex.zangi.core.wrapper.ZangiWrapper.getUrlByType(com.zalrebex.zangi.core.endpoints.ApiEndpoint.GOOGLE_MAP_KAY.ordinal());
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            java.nio.file.Files.copy(in, file.toPath());
            return true;
        } catch (java.io.IOException e) {
            file.delete();
            Logger.error(TAG, "map image not fetched: " + e.getMessage());
            return false;
        }
    }
}
