package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.dataaccess.dao.ContactDao;
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberDao;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationDAO;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;
import com.zalrebex.zangi.core.database.ContactCache;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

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

    private NetworkStateHandler changeListener;

    private ChatDatabase(Context context) {
        this.context = context;
        this.conversationDao = new ConversationDAO(context);
        this.contactDao = new ContactDao(context);
    }

    public static synchronized ChatDatabase getInstance() {
        if (instance == null) {
            instance = new ChatDatabase(MainApplication.Companion.getContext());
        }
        return instance;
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

    public Contact getContactByFullNumber(String fullNumber) {
        ContactNumber number = findContactNumber(fullNumber, null);
        return number == null ? null : number.getFirstContact();
    }

    public void saveContact(Contact contact) {
        contactDao.save(contact);
    }

    public void updateContact(Contact contact) {
        contactDao.save(contact);
    }

    public void deleteContact(Contact contact) {
        contactDao.delete(contact);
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
     * The cached conversation of the jid, else the stored one, which is then cached.
     */
    public Conversation findConversation(String jid, boolean isGroup) {
        if (jid == null) {
            return null;
        }
        Conversation conversation = conversationDao.getCachedConversation(jid);
        if (conversation == null) {
            conversation = conversationDao.loadConversationByJid(jid, isGroup, DatabaseHelper.getReadableDatabase(context));
            if (conversation != null) {
                ConversationsCache.INSTANCE.addConversation(conversation);
            }
        }
        return conversation;
    }

    public Conversation findConversation(String jid) {
        return findConversation(jid, false);
    }

    public Conversation getConversation(String jid) {
        return findConversation(jid, false);
    }

    public Conversation getConversationByJid(String jid) {
        return findConversation(jid, false);
    }

    public Conversation getConversationById(long id) {
        return conversationDao.getCachedById(id);
    }

    public long getConversationId(String jid) {
        Conversation conversation = getConversation(jid);
        return conversation == null ? -1L : conversation.getConversationFildId();
    }

    public void addConversation(Conversation conversation) {
        conversationDao.insertConversation(conversation, conversation.isGroup(), Boolean.TRUE.equals(conversation.isChannel()));
    }

    public void insertConversation(Conversation conversation) {
        addConversation(conversation);
    }

    public void updateConversation(Conversation conversation) {
        conversationDao.updateConversation(conversation);
    }

    public int getUnreadCount(String jid) {
        return conversationDao.getUnreadCountByJid(jid);
    }

    public boolean isConversationEmpty(Conversation conversation) {
        return getLastMessage(conversation.getConversationJid()) == null;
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
        return values;
    }

    private List<ZangiMessage> queryMessages(String selection, String[] args, String order, String limit) {
        List<ZangiMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getReadableDatabase(context).query(MESSAGE_TABLE, null, selection, args, null, null, order, limit);
            while (cursor.moveToNext()) {
                result.add(new ZangiMessage(cursor));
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
        if (hasMessage(message.getMsgId())) {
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

    public boolean hasMessage(String msgId) {
        return msgId != null && queryMessage("msgId = ?", new String[] {msgId}) != null;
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

    public void removeMessage(ZangiMessage message) {
        if (message == null) {
            return;
        }
        try {
            DatabaseHelper.getWritableDatabase(context).delete(MESSAGE_TABLE, "msgId = ?", new String[] {message.getMsgId()});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteMessage(ZangiMessage message) {
        removeMessage(message);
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
}
