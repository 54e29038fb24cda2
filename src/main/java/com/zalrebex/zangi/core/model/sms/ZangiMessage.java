/*
 * Models one message as it moves between the message table, the conversation view and the engine.
 * A row is read through helpers that leave defaults for columns that are missing or NULL, and the
 * setters fill in the rest. Many getters derive values on demand: the wire type from messageType,
 * file and contact info parsed from the JSON in msgInfo, file paths from StoragePaths, and the
 * conversation and contact number from storage. A parent message lists its grouped media in the
 * string groupMessagesIds, parsed again on each read, and thumbnails made from the file end up in
 * byteData and the thumb file. toMap flattens the message for sending, swapping in cipher texts
 * when existKey is 1.
 */
package com.zalrebex.zangi.core.model.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Base64;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.enums.ListItemType;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.GalleryObject;
import com.zalrebex.zangi.core.utils.messagetype.MediaType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * One chat message as stored in the message table and shown in a conversation: who sent it to
 * which chat, its text and info, its file and transfer state, and its place among grouped media.
 */
public class ZangiMessage implements Serializable, Comparable<ZangiMessage>, GalleryObject {

    /** Aspect ratios of an image or video. */
    public static final int HORIZONTAL = 0;
    /**
     * createThumbnails picks HORIZONTAL when the frame is wider than tall, VERTICAL when taller
     * and SQUARE when both sides match; getAspectRatioList uses HORIZONTAL for an entry without a
     * ratio.
     */
    public static final int VERTICAL = 1;
    public static final int SQUARE = 2;

    // View types of getMsgStrictType; ConversationAdapter switches on the same numbers.
    private static final int TYPE_MESSAGE = 100;
    private static final int TYPE_EVENT = 122;
    private static final int TYPE_UNREAD = 126;
    private static final int TYPE_SYSTEM_RECEIVED = 131;
    private static final int TYPE_MY_SYSTEM_INVITE = 133;

    /**
     * The longest side of a thumbnail in pixels, and the lower limit that image sampling in
     * createThumbnails keeps both sides above.
     */
    private static final int THUMB_SIZE = 200;

    /**
     * Java access to the aspect ratio constants under the names Kotlin callers of a companion
     * object use.
     */
    public static final class Companion {
        /**
         * No instances: only the static getters are used.
         */
        private Companion() {
        }

        public static int getHORIZONTAL() {
            return HORIZONTAL;
        }

        public static int getVERTICAL() {
            return VERTICAL;
        }

        public static int getSQUARE() {
            return SQUARE;
        }
    }

    private long id;
    private String msgId;
    private long time;
    private String chat;
    private String from;
    private String to;
    private String alias;
    private String msg;
    private String extra;
    private String msgInfo;
    private String msgType;
    /**
     * Defaults to text with msgType null, so getMsgType derives the wire string from it until
     * setMsgType stores one.
     */
    private MessageType messageType = MessageType.text;
    private boolean edited;
    private long fileSize;
    private int fileDuration;
    private boolean unread;
    private MessageStatus status = MessageStatus.pending;
    private boolean incoming;
    private boolean group;
    private boolean seen;
    private long convId;
    /**
     * -1 also when the cursor lacks the column or holds NULL.
     */
    private int fileTransferId = -1;
    private byte[] byteData;
    /**
     * Filled once by getGifThumb from the thumb file and kept for later calls.
     */
    private byte[] gifThumb;
    private LiveDuration liveDuration;
    private ZangiMessage replyMessage;
    private String repId;
    private String rel;
    private String ext;
    private boolean needToDownload;
    /**
     * One of HORIZONTAL, VERTICAL or SQUARE.
     */
    private int aspectRatio;
    private String imageUrl;
    private boolean outgoingSMS;
    private String email;
    private String firstName;
    private ContactNumber number;
    private String lastName;
    private byte[] encryptThumbnailData;
    private String encryptMessageInfo;
    private String encryptMessage;
    private String fileRemotePath;
    private String encryptFileRemotePath;
    /**
     * toMap compares this with 1 to decide whether to send cipher texts.
     */
    private int existKey;
    private CryptType cryptInfo;
    private boolean reset;
    private boolean verified;
    private String description;
    private String title;
    private String cannonicalUrl;
    private boolean videoUrl;
    private boolean youTubeVideoUrl;
    private long parentId;
    private String groupMessagesIds;
    /**
     * Both start at -1; the cursor constructor reads only partCount, so partNumber stays -1 for
     * rows read from the table.
     */
    private int partCount = -1;
    private int partNumber = -1;
    private int viewCount;
    private MessageTransferStatus transferStatus = MessageTransferStatus.transferNone;
    private boolean myMessageFromOtherDevice;
    private ZangiFileInfo zangiFileInfo;
    private ZangiMessageInfo zangiMessageInfo;
    private List<ContactMessageInfo> contactMessageInfo;
    private SystemMessageInfo systemMessageInfo;
    private List<MessageLink> messageLinks;
    private Conversation conversation;
    private MessageConversationType conversationType = MessageConversationType.SINGLE_CHAT;
    private ZangiGroup zGroup;
    private String filePath;
    private String fileName;
    private String fileDescription;
    private String tmpFilePath;
    private String tmpCompressFilePath;
    private boolean personal;
    private boolean showDate;
    private boolean firstInGroup;
    private HashMap<String, String> sincProfileMaps;
    /**
     * Transient, so Java serialization skips both; a deserialized message has them null and they
     * must be set again.
     */
    private transient CharSequence mSpannedHtml;
    private transient Bitmap cachedThumb;

    public ZangiMessage() {
    }

    /**
     * Reads a row of the message table; columns the cursor lacks keep their defaults.
     */
    public ZangiMessage(Cursor c) {
        id = getLong(c, "message_id", 0);
        msgId = getString(c, "msgId");
        time = getLong(c, "date", 0);
        chat = getString(c, "chatWith");
        from = getString(c, "msgFrom");
        to = getString(c, "msgTo");
        msg = getString(c, "message_msg");
        extra = getString(c, "extra");
        msgInfo = getString(c, "info");
        // The type is stored as an int and mapped back through MessageType's fromInt.
        messageType = MessageType.Companion.fromInt((int) getLong(c, "type", 0));
        edited = getLong(c, "message_edit", 0) == 1;
        fileSize = getLong(c, "file_size", 0);
        fileDuration = (int) getLong(c, "file_duration", 0);
        unread = getLong(c, "isUnread", 0) == 1;
        status = MessageStatus.Companion.fromInt((int) getLong(c, "status", 0));
        incoming = getLong(c, "isIncoming", 0) == 1;
        group = getLong(c, "isGroup", 0) == 1;
        seen = getLong(c, "seen", 0) == 1;
        convId = getLong(c, "conv_id", 0);
        fileTransferId = (int) getLong(c, "msg_file_transfer_id", -1);
        byteData = getBlob(c, "msg_byte_data");
        ext = getString(c, "ext");
        needToDownload = getLong(c, "need_to_download", 0) == 1;
        aspectRatio = (int) getLong(c, "table_message_aspect_ratio", 0);
        imageUrl = getString(c, "table_message_image_url");
        outgoingSMS = getLong(c, "table_message_is_outgoing_sms", 0) == 1;
        email = getString(c, "table_message_email");
        encryptThumbnailData = getBlob(c, "table_message_encrypt_thumb");
        encryptMessageInfo = getString(c, "table_message_encrypt_info");
        fileRemotePath = getString(c, "table_message_remote_path");
        encryptMessage = getString(c, "table_message_encrypt_message");
        existKey = (int) getLong(c, "table_message_exist_key", 0);
        // -1 is the default for a missing or NULL column, and any index outside the enum's range
        // gives null instead of an ArrayIndexOutOfBoundsException.
        int crypt = (int) getLong(c, "e2e_encrypt_info", -1);
        cryptInfo = crypt >= 0 && crypt < CryptType.values().length ? CryptType.values()[crypt] : null;
        verified = getLong(c, "TABLE_MESSAGE_VERIFIED", 0) == 1;
        description = getString(c, "TABLE_MESSAGE_DESCRIPTION");
        title = getString(c, "TABLE_MESSAGE_TITLE");
        cannonicalUrl = getString(c, "TABLE_MESSAGE_CANNONICAL_URL");
        videoUrl = getLong(c, "TABLE_MESSAGE_IS_VIDEO_URL", 0) == 1;
        youTubeVideoUrl = getLong(c, "TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL", 0) == 1;
        parentId = getLong(c, "TABLE_MESSAGE_FIELD_PARENT_ID", 0);
        groupMessagesIds = getString(c, "TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID");
        partCount = (int) getLong(c, "TABLE_MESSAGE_PART_COUNT", -1);
        viewCount = (int) getLong(c, "TABLE_MESSAGE_VIEW_COUNT", 0);
        transferStatus = MessageTransferStatus.Companion.fromInt((int) getLong(c, "TABLE_MESSAGE_TRANSFER_STATUS", 0));
        myMessageFromOtherDevice = getLong(c, "TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE", 0) == 1;
        // Derived from the isGroup flag alone, so a channel message read here is GROUP_CHAT.
        conversationType = group ? MessageConversationType.GROUP_CHAT : MessageConversationType.SINGLE_CHAT;
    }

    private static int column(Cursor c, String name) {
        return c.getColumnIndex(name);
    }

    private static String getString(Cursor c, String name) {
        int i = column(c, name);
        // A missing column and a NULL value both give null, so callers cannot tell them apart.
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    private static long getLong(Cursor c, String name, long def) {
        int i = column(c, name);
        // The default is used both when the column is missing and when it holds NULL.
        return i < 0 || c.isNull(i) ? def : c.getLong(i);
    }

    private static byte[] getBlob(Cursor c, String name) {
        int i = column(c, name);
        return i < 0 || c.isNull(i) ? null : c.getBlob(i);
    }

    // region plain fields

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    /**
     * The type as it travels on the wire, e.g. "IMAGE"; for a message built here it follows the
     * message type.
     */
    public String getMsgType() {
        // When no wire string was stored, it is derived from messageType on each call and not
        // cached.
        if (msgType == null && messageType != null) {
            return MessageType.Companion.fromType(messageType);
        }
        return msgType;
    }

    /**
     * Sets the wire type and the message type decoded from it.
     */
    public void setMsgType(String msgType) {
        this.msgType = msgType;
        // A null wire string leaves messageType as it was; a non-null one replaces it with the
        // decoded type.
        if (msgType != null) {
            this.messageType = MessageType.Companion.fromString(msgType);
        }
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
        // Cleared so getMsgType follows the new type; an old wire string would otherwise keep
        // winning over it.
        this.msgType = null;
    }

    /** A message found by the chat list search is a row of its own kind. */
    @Override
    public ListItemType getType() {
        return ListItemType.ZANGI_MESSAGE;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileSize(Long fileSize) {
        // A null size becomes 0.
        this.fileSize = fileSize == null ? 0 : fileSize;
    }

    /**
     * Media duration in seconds.
     */
    public int getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(int fileDuration) {
        this.fileDuration = fileDuration;
    }

    public boolean isUnread() {
        return unread;
    }

    /** Kotlin callers read and write this flag as the property "unread". */
    public boolean getUnread() {
        // The same value as isUnread.
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setGroup(Boolean group) {
        // A null flag counts as false.
        this.group = group != null && group;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public long getConvId() {
        return convId;
    }

    public void setConvId(long convId) {
        this.convId = convId;
    }

    public int getFileTransferId() {
        return fileTransferId;
    }

    public void setFileTransferId(int fileTransferId) {
        this.fileTransferId = fileTransferId;
    }

    /**
     * The thumbnail's JPEG bytes.
     */
    public byte[] getByteData() {
        return byteData;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }

    /**
     * A GIF's still thumbnail: the JPEG of its preview file when there is one, else the byte data.
     */
    public byte[] getGifThumb() {
        // The thumb file is tried until it has been read once; while it is missing or unreadable,
        // each call falls back to byteData.
        if (gifThumb == null) {
            // For a GIF the thumb file is named by extra, as getThumbPath shows.
            File thumb = new File(getThumbPath());
            if (thumb.exists()) {
                gifThumb = readFile(thumb);
            }
        }
        return gifThumb != null ? gifThumb : byteData;
    }

    public LiveDuration getLiveDuration() {
        return liveDuration;
    }

    public void setLiveDuration(LiveDuration liveDuration) {
        this.liveDuration = liveDuration;
    }

    public ZangiMessage getReplyMessage() {
        return replyMessage;
    }

    /**
     * Also records the replied message's id as repId.
     */
    public void setReplyMessage(ZangiMessage replyMessage) {
        this.replyMessage = replyMessage;
        // Setting null keeps the old repId.
        if (replyMessage != null) {
            this.repId = replyMessage.getMsgId();
        }
    }

    public String getRepId() {
        return repId;
    }

    public void setRepId(String repId) {
        this.repId = repId;
    }

    /**
     * The msgId of the message this one relates to, e.g. the full file of a thumbnail.
     */
    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public boolean isNeedToDownload() {
        return needToDownload;
    }

    public void setNeedToDownload(boolean needToDownload) {
        this.needToDownload = needToDownload;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isOutgoingSMS() {
        return outgoingSMS;
    }

    public void setOutgoingSMS(boolean outgoingSMS) {
        this.outgoingSMS = outgoingSMS;
    }

    public void setOutgoingSMS(Boolean outgoingSMS) {
        this.outgoingSMS = outgoingSMS != null && outgoingSMS;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * The contact number of the chat: the one set on the message, else the stored one of the
     * sender and email.
     */
    public ContactNumber getNumber() {
        if (number != null) {
            return number;
        }
        // Not cached: when no number was set, storage is searched with the sender and email on
        // each call.
        return ZangiEngine.getServices().getContactStorage().findContactNumber(from, email);
    }

    public void setNumber(ContactNumber number) {
        this.number = number;
    }

    public byte[] getEncryptThumbnailData() {
        return encryptThumbnailData;
    }

    public void setEncryptThumbnailData(byte[] encryptThumbnailData) {
        this.encryptThumbnailData = encryptThumbnailData;
    }

    public String getEncryptMessageInfo() {
        return encryptMessageInfo;
    }

    public void setEncryptMessageInfo(String encryptMessageInfo) {
        this.encryptMessageInfo = encryptMessageInfo;
    }

    public String getEncryptMessage() {
        return encryptMessage;
    }

    public void setEncryptMessage(String encryptMessage) {
        this.encryptMessage = encryptMessage;
    }

    public String getFileRemotePath() {
        return fileRemotePath;
    }

    public void setFileRemotePath(String fileRemotePath) {
        this.fileRemotePath = fileRemotePath;
    }

    public String getEncryptFileRemotePath() {
        return encryptFileRemotePath;
    }

    public void setEncryptFileRemotePath(String encryptFileRemotePath) {
        this.encryptFileRemotePath = encryptFileRemotePath;
    }

    /**
     * 1 when the peer's encryption key is known, else 0.
     */
    public int isExistKey() {
        // isExistKey, getExistKey and getIsExistKey return the same field, and setExistKey and
        // setIsExistKey both write it.
        return existKey;
    }

    public int getExistKey() {
        return existKey;
    }

    public void setExistKey(int existKey) {
        this.existKey = existKey;
    }

    public int getIsExistKey() {
        return existKey;
    }

    public void setIsExistKey(int existKey) {
        this.existKey = existKey;
    }

    public CryptType getCryptInfo() {
        return cryptInfo;
    }

    public void setCryptInfo(CryptType cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    /**
     * Whether decryption must restart its session for this message.
     */
    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    /**
     * The same value as isVerified.
     */
    public boolean getVerified() {
        return verified;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCannonicalUrl() {
        return cannonicalUrl;
    }

    public void setCannonicalUrl(String cannonicalUrl) {
        this.cannonicalUrl = cannonicalUrl;
    }

    public boolean isVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(boolean videoUrl) {
        this.videoUrl = videoUrl;
    }

    public boolean isYouTubeVideoUrl() {
        return youTubeVideoUrl;
    }

    public void setYouTubeVideoUrl(boolean youTubeVideoUrl) {
        this.youTubeVideoUrl = youTubeVideoUrl;
    }

    /**
     * Id of the message that groups this one with other media; 0 when it stands alone.
     */
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getPartCount() {
        return partCount;
    }

    public void setPartCount(int partCount) {
        this.partCount = partCount;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public MessageTransferStatus getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(MessageTransferStatus transferStatus) {
        this.transferStatus = transferStatus;
    }

    /**
     * The same effect as setTransferStatus.
     */
    public void changeTransferStatus(MessageTransferStatus transferStatus) {
        this.transferStatus = transferStatus;
    }

    public boolean isMyMessageFromOtherDevice() {
        return myMessageFromOtherDevice;
    }

    public void setMyMessageFromOtherDevice(boolean myMessageFromOtherDevice) {
        this.myMessageFromOtherDevice = myMessageFromOtherDevice;
    }

    /**
     * The file a file message carries; for a received one it is read from the JSON in msgInfo.
     */
    public ZangiFileInfo getZangiFileInfo() {
        // Parsed lazily, only for file messages whose msgInfo starts with "{". A parse error
        // leaves the field null so the next call tries again. Once set, the field is not re-read
        // even if msgInfo changes later.
        if (zangiFileInfo == null && messageType == MessageType.file && msgInfo != null && msgInfo.startsWith("{")) {
            try {
                zangiFileInfo = new ObjectMapper().readValue(msgInfo, ZangiFileInfo.class);
            } catch (IOException ignored) {
            }
        }
        return zangiFileInfo;
    }

    public void setZangiFileInfo(ZangiFileInfo zangiFileInfo) {
        this.zangiFileInfo = zangiFileInfo;
    }

    public ZangiMessageInfo getZangiMessageInfo() {
        return zangiMessageInfo;
    }

    public void setZangiMessageInfo(ZangiMessageInfo zangiMessageInfo) {
        this.zangiMessageInfo = zangiMessageInfo;
    }

    /**
     * The numbers and emails of a contact message, read from its msgInfo (a JSON list) on first use.
     */
    public List<ContactMessageInfo> getContactMessageInfo() {
        if (contactMessageInfo == null && messageType == MessageType.contact && msgInfo != null && msgInfo.startsWith("[")) {
            try {
                // The JSON array is read into an array and copied into an ArrayList, so callers
                // can add to or remove from the result.
                contactMessageInfo = new ArrayList<>(Arrays.asList(new ObjectMapper().readValue(msgInfo, ContactMessageInfo[].class)));
            } catch (IOException ignored) {
            }
        }
        return contactMessageInfo;
    }

    public void setContactMessageInfo(List<ContactMessageInfo> contactMessageInfo) {
        this.contactMessageInfo = contactMessageInfo;
    }

    public SystemMessageInfo getSystemMessageInfo() {
        return systemMessageInfo;
    }

    public void setSystemMessageInfo(SystemMessageInfo systemMessageInfo) {
        this.systemMessageInfo = systemMessageInfo;
    }

    public List<MessageLink> getMessageLinks() {
        return messageLinks;
    }

    public void setMessageLinks(List<MessageLink> messageLinks) {
        this.messageLinks = messageLinks;
    }

    /** The attached conversation, else the stored one of the message's chat. */
    public Conversation getConversation() {
        // Without an attached conversation it is looked up by chat on every call and not stored;
        // with a null chat the result is null.
        if (conversation == null && chat != null) {
            return ZangiEngine.getInstance().getDBManager().getConversation(chat);
        }
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public MessageConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(MessageConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public ZangiGroup getZGroup() {
        return zGroup;
    }

    public void setZGroup(ZangiGroup zGroup) {
        this.zGroup = zGroup;
    }

    /**
     * The group the message belongs to: the one set on it, else its conversation's.
     */
    public ZangiGroup getZangiGroup() {
        if (zGroup == null && conversation != null) {
            // Uses the attached conversation field only; it does not look a conversation up in
            // storage as getConversation does.
            return conversation.getZangiGroup();
        }
        return zGroup;
    }

    /**
     * The local file: the path set on the message, else where storage keeps files of its type
     * (empty for a message without a file, as the message menu reads it).
     */
    public String getFilePath() {
        if (TextUtils.isEmpty(filePath)) {
            // A null or empty path is replaced by the one StoragePaths derives from this message.
            return StoragePaths.INSTANCE.getMessagePath(this);
        }
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        if (fileName == null && getZangiFileInfo() != null) {
            // getZangiFileInfo has just filled the field, so the name comes from the file info and
            // has no extension.
            return zangiFileInfo.getFileName();
        }
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    /**
     * Where a download is written before it is complete.
     */
    public String getTmpFilePath() {
        if (tmpFilePath == null) {
            // Built from msgId, e.g. msgId "abc" gives TEMP_DIR + "abc.tmp".
            return StoragePaths.INSTANCE.getTEMP_DIR() + msgId + ".tmp";
        }
        return tmpFilePath;
    }

    public void setTmpFilePath(String tmpFilePath) {
        this.tmpFilePath = tmpFilePath;
    }

    /**
     * Where the compressed copy of an outgoing image or video is written.
     */
    public String getTmpCompressFilePath() {
        if (tmpCompressFilePath == null) {
            // ".mp4" for video and thumb_video messages, ".jpg" for everything else.
            return StoragePaths.INSTANCE.getTEMP_DIR() + msgId + (isVideoMessage() ? ".mp4" : ".jpg");
        }
        return tmpCompressFilePath;
    }

    public void setTmpCompressFilePath(String tmpCompressFilePath) {
        this.tmpCompressFilePath = tmpCompressFilePath;
    }

    public String getThumbPath() {
        // Thumbnail messages name the file by rel, GIFs by extra and all others by msgId; since a
        // GIF is an image, the thumbnail test cannot also match it.
        return StoragePaths.INSTANCE.getPathByType(isThumbnailMessage() ? rel : (isGif() ? extra : msgId), MediaType.thumbnail);
    }

    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public boolean isFirstInGroup() {
        return firstInGroup;
    }

    public void setFirstInGroup(boolean firstInGroup) {
        this.firstInGroup = firstInGroup;
    }

    public void setSincProfileMaps(HashMap<String, String> sincProfileMaps) {
        this.sincProfileMaps = sincProfileMaps;
    }

    /**
     * The thumbnail last shown for the message, kept while it is replaced.
     */
    public Bitmap getCachedThumb() {
        return cachedThumb;
    }

    public void setCachedThumb(Bitmap cachedThumb) {
        this.cachedThumb = cachedThumb;
    }

    public CharSequence getmSpannedHtml() {
        return mSpannedHtml;
    }

    public void setmSpannedHtml(CharSequence mSpannedHtml) {
        this.mSpannedHtml = mSpannedHtml;
    }

    // endregion

    // region grouped media

    /**
     * The grouped media as "id/aspectRatio," entries.
     */
    public String getGroupMessagesIds() {
        return groupMessagesIds;
    }

    public void setGroupMessagesIds(String groupMessagesIds) {
        this.groupMessagesIds = groupMessagesIds;
    }

    /**
     * Rebuilds the grouped media entries from the given messages; null clears them.
     */
    public void setGroupMessagesSet(Collection<ZangiMessage> messages) {
        // Null clears the entries; an empty collection gives "", which groupEntries also reads as
        // no entries.
        if (messages == null) {
            groupMessagesIds = null;
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (ZangiMessage m : messages) {
            // Each message adds "id/ratio,", e.g. ids 5 and 7 with ratios 0 and 1 give "5/0,7/1,",
            // trailing comma included.
            sb.append(m.getId()).append('/').append(m.getAspectRatio()).append(',');
        }
        groupMessagesIds = sb.toString();
    }

    private List<String[]> groupEntries() {
        List<String[]> entries = new ArrayList<>();
        if (TextUtils.isEmpty(groupMessagesIds)) {
            return entries;
        }
        // Parsed again on each call; the trailing comma's empty piece is dropped by split, blank
        // entries are skipped, and each entry is split on "/" into id and ratio.
        for (String entry : groupMessagesIds.split(",")) {
            if (!entry.trim().isEmpty()) {
                entries.add(entry.trim().split("/"));
            }
        }
        return entries;
    }

    /**
     * Adds the message to the media grouped under this one.
     */
    public void addGroupMessageItem(ZangiMessage message) {
        // Duplicates are not checked, so adding the same message twice lists it twice.
        String entry = message.getId() + "/" + message.getAspectRatio() + ",";
        groupMessagesIds = groupMessagesIds == null ? entry : groupMessagesIds + entry;
        // The child takes this message's current id, so the id must be assigned first; with id 0
        // the child reads as standing alone.
        message.setParentId(id);
    }

    public List<Long> getMessagesIdsList() {
        List<Long> ids = new ArrayList<>();
        for (String[] entry : groupEntries()) {
            // An entry whose id is not a number throws NumberFormatException here.
            ids.add(Long.valueOf(entry[0]));
        }
        return ids;
    }

    public List<Integer> getAspectRatioList() {
        List<Integer> ratios = new ArrayList<>();
        for (String[] entry : groupEntries()) {
            // An entry without a ratio part, e.g. "5,", gives HORIZONTAL.
            ratios.add(entry.length > 1 ? Integer.valueOf(entry[1]) : HORIZONTAL);
        }
        return ratios;
    }

    public int getGroupMessagesCount() {
        // Parses the string on each call; the count equals the number of non-blank entries.
        return groupEntries().size();
    }

    // endregion

    // region kinds

    public boolean isChannel() {
        ZangiGroup g = getZangiGroup();
        // A message counts as a channel message when its group has a Channel attached.
        return g != null && g.getChannel() != null;
    }

    public boolean isGif() {
        // An image whose extension is "gif" in any letter case; a null extension gives false.
        return messageType == MessageType.image && "gif".equalsIgnoreCase(ext);
    }

    public boolean isThumbnailMessage() {
        return messageType == MessageType.thumb_image || messageType == MessageType.thumb_video;
    }

    public boolean isVideoMessage() {
        return messageType == MessageType.video || messageType == MessageType.thumb_video;
    }

    public boolean isImageOrVideoMessage() {
        return messageType == MessageType.image || isVideoMessage() || messageType == MessageType.thumb_image;
    }

    /**
     * Messages that carry a file to transfer.
     */
    public boolean isFileMessage() {
        return messageType == MessageType.image || messageType == MessageType.video
                || messageType == MessageType.voice || messageType == MessageType.file;
    }

    public boolean isMedia() {
        return isFileMessage() || isThumbnailMessage();
    }

    /**
     * Group, network and call events shown as a line of text rather than a bubble.
     */
    public boolean isInfoMessage() {
        if (messageType == null) {
            return false;
        }
        int v = messageType.getValue();
        // Relies on MessageType's numbering: values strictly between group_begin and group_end
        // (the markers themselves excluded), network_join through remove_service inclusive, plus
        // channel_create, pin and delete_pin.
        return (v > MessageType.group_begin.getValue() && v < MessageType.group_end.getValue())
                || (v >= MessageType.network_join.getValue() && v <= MessageType.remove_service.getValue())
                || messageType == MessageType.channel_create || messageType == MessageType.pin
                || messageType == MessageType.delete_pin;
    }

    public boolean isMessageTransferStatusFaild() {
        // Five distinct transfer states count as failed, cancel and the low data, encryption and
        // premium failures included.
        return transferStatus == MessageTransferStatus.transferFailed
                || transferStatus == MessageTransferStatus.transferCancel
                || transferStatus == MessageTransferStatus.transferFaildByLowDataUsage
                || transferStatus == MessageTransferStatus.transferFaildByEncryption
                || transferStatus == MessageTransferStatus.transferFaildByPremium;
    }

    /**
     * An outgoing message whose file is still being compressed or sent.
     */
    public boolean isInSendingProcess() {
        // Only outgoing messages can be in sending.
        return !incoming && (transferStatus == MessageTransferStatus.transferCompress
                || transferStatus == MessageTransferStatus.transferSending);
    }

    /**
     * A message that raises no alert: info lines and my own messages.
     */
    public boolean isSilent() {
        // Every outgoing message is silent, as is any info message.
        return isInfoMessage() || !incoming;
    }

    public boolean isValidFile() {
        // Goes through getFilePath, so a derived storage path is checked too; an empty file counts
        // as invalid.
        String path = getFilePath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File f = new File(path);
        return f.exists() && f.length() > 0;
    }

    public boolean isValidGif() {
        return isGif() && isValidFile();
    }

    /**
     * The view type a conversation shows this message with.
     */
    public int getMsgStrictType(boolean ignoreInfo) {
        // Checked in order: unread markers first, then room invites by direction, then info lines
        // unless ignoreInfo is set; e.g. an incoming invite_room gives 131 whatever ignoreInfo is.
        if (messageType == MessageType.unread) {
            return TYPE_UNREAD;
        }
        if (messageType == MessageType.invite_room) {
            return incoming ? TYPE_SYSTEM_RECEIVED : TYPE_MY_SYSTEM_INVITE;
        }
        if (!ignoreInfo && isInfoMessage()) {
            return TYPE_EVENT;
        }
        return TYPE_MESSAGE;
    }

    /**
     * The storage bucket of the message's file; group files are kept apart.
     */
    public String getPictureBucket(boolean forGroup) {
        // Chosen only by the flag, not by the message's own group field.
        return forGroup ? "ellogroupmessages" : "ellomessages";
    }

    // endregion

    // region thumbnails and media

    public Bitmap getThumbnail(Context context) {
        // In-memory thumbnail bytes win over the thumb file; with neither the result is null.
        if (byteData != null && byteData.length > 0) {
            return BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
        }
        File thumb = new File(getThumbPath());
        return thumb.exists() ? BitmapFactory.decodeFile(thumb.getAbsolutePath()) : null;
    }

    /**
     * Makes the thumbnail of an image or video from its file: the byte data and the thumb file.
     */
    public void createThumbnails() {
        String path = getFilePath();
        // Without a readable file nothing changes and byteData keeps its old value.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return;
        }
        Bitmap source;
        if (isVideoMessage()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A failure to open the file or grab a frame gives a null source, and the method
                // returns below.
                retriever.setDataSource(path);
                source = retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                source = null;
            } finally {
                // release can throw a checked IOException on newer platform versions, so any
                // exception is swallowed here.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the size without loading pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // Doubles the sample while both sides would still be at least THUMB_SIZE after
            // halving: 1600x1200 moves through 2 to 4 and stops at 8, as 1200 / 8 = 150, so it
            // decodes at 400x300.
            while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // An unreadable image decodes to null here and ends the method below.
            source = BitmapFactory.decodeFile(path, options);
        }
        if (source == null) {
            return;
        }
        if (source.getWidth() != source.getHeight()) {
            aspectRatio = source.getWidth() > source.getHeight() ? HORIZONTAL : VERTICAL;
        } else {
            aspectRatio = SQUARE;
        }
        // Shrinks so the longer side is at most THUMB_SIZE and never enlarges: 400x300 scales by
        // 0.5 to 200x150, and each side is kept at least 1 pixel.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(source.getWidth(), source.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written as JPEG at quality 70.
        thumb.compress(Bitmap.CompressFormat.JPEG, 70, out);
        byteData = out.toByteArray();
        // The bytes replace byteData and go to the thumb path, which depends on the message kind
        // as in getThumbPath.
        writeFile(getThumbPath(), byteData);
    }

    public void createThumbnailFromBase64(String base64, ZangiMessage message) {
        // android.util.Base64 throws IllegalArgumentException on malformed input, and that reaches
        // the caller.
        createThumbnailFromByteData(Base64.decode(base64, Base64.DEFAULT), message);
    }

    /**
     * Keeps the bytes as the message's thumbnail and writes them to its thumb file.
     */
    public void createThumbnailFromByteData(byte[] data, ZangiMessage message) {
        if (data == null || message == null) {
            return;
        }
        // The bytes and thumb file go to the given message, not to this one, using that message's
        // thumb path.
        message.setByteData(data);
        writeFile(message.getThumbPath(), data);
    }

    /**
     * The duration of the message's audio or video file in seconds, 0 when it cannot be read.
     */
    public int recalculateMediaDuration() {
        String path = getFilePath();
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Milliseconds are truncated to whole seconds, e.g. "2999" gives 2; fileDuration is
            // not updated, so the caller must store the result.
            return ms == null ? 0 : (int) (Long.parseLong(ms) / 1000);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Missing parent folders are created, an existing file is overwritten, and write errors are
     * ignored.
     */
    private static void writeFile(String path, byte[] data) {
        if (TextUtils.isEmpty(path) || data == null) {
            return;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (Exception ignored) {
        }
    }

    private static byte[] readFile(File file) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads the whole file into memory; any error makes the result null.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // endregion

    /**
     * The message as it is handed to the engine for sending; the thumbnail travels as base64.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("msgId", msgId);
        // Uses the getter so a message built from messageType alone still sends its wire string.
        map.put("msgType", getMsgType());
        // an encrypted message carries the cipher texts that encryption set in place of the clear ones
        map.put("msg", existKey == 1 && encryptMessage != null ? encryptMessage : msg);
        // Cipher info when the key exists and it was set, else the clear msgInfo, else the JSON of
        // the file info held in the field.
        map.put("msgInfo", existKey == 1 && encryptMessageInfo != null ? encryptMessageInfo : msgInfo != null ? msgInfo : fileInfoJson());
        map.put("from", from);
        map.put("to", to);
        map.put("chat", chat);
        map.put("email", email);
        map.put("time", time);
        map.put("isGroup", group);
        // The conversation type travels by its name, or null when unset.
        map.put("conversationType", conversationType == null ? null : conversationType.getName());
        map.put("rel", rel);
        // here repId names the stored snapshot of the quoted message; the other side knows the quoted message by its own id
        map.put("repId", replyMessage != null && replyMessage.getRel() != null ? replyMessage.getRel() : repId);
        map.put("extra", extra);
        map.put("ext", ext);
        map.put("fileSize", fileSize);
        map.put("fileDuration", fileDuration);
        map.put("fileRemotePath", fileRemotePath);
        map.put("aspectRatio", aspectRatio);
        map.put("partCount", partCount);
        map.put("existKey", existKey);
        // The encrypted thumbnail is sent when the key exists and it was set; the bytes go as
        // one-line base64 (NO_WRAP), and the byteData key is left out when there is no thumbnail.
        byte[] thumbData = existKey == 1 && encryptThumbnailData != null ? encryptThumbnailData : byteData;
        if (thumbData != null) {
            map.put("byteData", Base64.encodeToString(thumbData, Base64.NO_WRAP));
        }
        return map;
    }

    private String fileInfoJson() {
        // Uses only the field, not the lazy parse of getZangiFileInfo; getFullFileName is marked
        // ignored, so only name, type, size and path are written.
        if (zangiFileInfo == null) {
            return null;
        }
        try {
            return new ObjectMapper().writeValueAsString(zangiFileInfo);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Orders by time, oldest first.
     */
    @Override
    public int compareTo(ZangiMessage other) {
        // Long.compare avoids the overflow a subtraction of times could cause; equal times compare
        // as 0 with no second key, so a stable sort keeps their order.
        return Long.compare(time, other.time);
    }

    @Override
    public String toString() {
        // Only id, type and chat are shown, which keeps the message text out of the string.
        return "ZangiMessage{msgId=" + msgId + ", type=" + messageType + ", chat=" + chat + "}";
    }
}
