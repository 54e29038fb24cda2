/*
 * Sends and receives chat messages and keeps group chats in step with the server. Outgoing
 * messages are built by the create and send methods, saved through encryptMessage, then passed to
 * getMessageStatus, which either encrypts them first (encryptAndSend) or goes straight to
 * sendMessageToServer, where they become PendingMessage entries in IncomingMessageHandler.
 * Incoming messages enter processIncomingMessage under messageLock: they are deduplicated,
 * decrypted, stored through storeMessageWithCrypt and, for groups, turned into display text by
 * handleGroupMessage, after which file messages may start a download. Group changes made on this
 * device are kept as GroupState flags on the group; GroupCheckThread resends them until the
 * matching remove or clear method drops the flag. UI updates go to the presenter when one has been
 * set through setSender, and to NotificationCenter posts.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.BadMessageBean;
import com.zalrebex.zangi.core.FileWorker.FileTransferBean;
import com.zalrebex.zangi.core.FileWorker.FileTransferManager;
import com.zalrebex.zangi.core.FileWorker.FileWorkerStatic;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.FileWorker.MessagingServiceEncryption;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.Signaling.SignalingGroupInfo;
import com.zalrebex.zangi.core.Signaling.SignalingMessage;
import com.zalrebex.zangi.core.Signaling.SignalingTyping;
import com.zalrebex.zangi.core.api.BadgeManager;
import com.zalrebex.zangi.core.api.MessageService;
import com.zalrebex.zangi.core.filetransfer.FileTransferTask;
import com.zalrebex.zangi.core.filetransfer.GroupTransfer;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.FetchTransferHelper;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;
import com.zalrebex.zangi.core.calc.LockedCache;
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.zangi.core.endpoints.ApiEndpoint;
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.enums.MessageField;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.managers.AvatarManager;
import com.zalrebex.zangi.core.managers.ChannelRoomManager;
import com.zalrebex.zangi.core.managers.ConferenceManager;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.media.ChatEventListener;
import com.zalrebex.zangi.core.media.DefaultDownloader;
import com.zalrebex.zangi.core.media.Downloader;
import com.zalrebex.zangi.core.giphy.GifItem;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestTyping;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MessageConversationType;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.TypingObject;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.pending.PendingMessage;
import com.zalrebex.zangi.core.pending.PendingMessageType;
import com.zalrebex.zangi.core.pending.PendingType;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NetUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.UserAccount;
import com.zalrebex.zangi.core.wrapper.MessageCallBack;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.zalrebex.elloapp.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/**
 * Implements MessageService for the UI and ChatEventListener for downloader and handler callbacks;
 * the constructor registers this instance with both.
 */
public class MessagingService extends ZangiBaseService implements MessageService, ChatEventListener {
    private static final String logTag = "MessagingService";
    /**
     * Set by setChatListener. showNotification, storeGroupNotification and notifyMessage call it
     * without a null check, so it must be set before those paths run.
     */
    NotificationsHandler messageListener;
    private ChatDatabase dataManager;
    /**
     * FileTransferTask built with this service; used to cancel transfers and to register progress
     * callbacks by file transfer id.
     */
    private FetchTransferHelper<ZangiMessage, String> transferManager;
    /**
     * GroupTransfer that uploads (setMuted) and downloads (markConversationRead) group avatar
     * files for a Conversation.
     */
    private FetchTransferHelper<Conversation, Long> avatarUploader;
    /**
     * Held for the whole of processIncomingMessage, so the duplicate check by message id and the
     * store that follows cannot interleave with another incoming message.
     */
    private final Object messageLock = new Object();
    /**
     * Set by start and cleared by stop; checkGroups does nothing while it is false.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Written only by setTyping; while true, processIncomingMessage treats every incoming message
     * as needing a notification.
     */
    private boolean inBackground = false;
    /**
     * Taken by GroupCheckThread around the whole replay, so two check threads started close
     * together run one after the other instead of sending the same group requests in parallel.
     */
    private final Object conversationLock = new Object();
    /**
     * Last typing state actually sent; updatePresence sends a "not typing" update only when this
     * is still true, so repeated stop calls send once.
     */
    private boolean typingSent = false;
    /**
     * Read by getEncryptionKey; disconnect sets it to null, after which every lookup returns null.
     */
    HashMap<String, byte[]> byteDataCache = new HashMap<String, byte[]>();
    /**
     * Keyed by chat jid; the same map instance is attached to every outgoing message in
     * setConversationTypeOnMessage, and markMessageAsDeleted removes an entry when the server
     * acknowledges a message for that chat.
     */
    HashMap<String, String> syncProfileMap = new HashMap<>();
    private Downloader downloader;
    /**
     * Serializes thumbnail decoding and saving in onFileDownloaded across download callbacks.
     */
    private final Object bitmapLock = new Object();
    /**
     * Lenient JSON mapper shared by the incoming media-info parse and the online-status
     * serialization in connect.
     */
    ObjectMapper jsonMapper;
    /**
     * ChatService set through setSender; every UI callback in this class is skipped while it is
     * null.
     */
    ChatService presenter;
    /**
     * Only COMPRESSING, COMPRESSED and COMPRESS_FAILED reach the presenter; onCompressStateChanged
     * ignores the upload and download states.
     */
    public enum CompressState { COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING, UPLOADED, DOWNLOADED, COMPRESS_FAILED, DOWNLOAD_FAILED, UPLOAD_FAILED }

    /**
     * dataManager is read from the engine here, so the engine's database must exist before this
     * service is constructed.
     */
    public MessagingService() {
        downloader = new DefaultDownloader();
        jsonMapper = new ObjectMapper();
        // Unknown JSON properties are ignored and backslash escapes or raw control characters
        // inside strings are accepted, so media-info JSON from other clients parses instead of
        // throwing.
        jsonMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        dataManager = ZangiEngine.getInstance().getDBManager();
        // Native message events arrive through this callback and are forwarded to
        // IncomingMessageHandler.onSignalingEvent.
        ZangiWrapper.setMsgCallBack(new MessageCallback());
        transferManager = new FileTransferTask(this);
        avatarUploader = new GroupTransfer();
        downloader.setListener(this);
        // The handler is a singleton; it gets this service as listener, the storage and
        // configuration services, and a weak reference to the application context so it does not
        // keep the context reachable.
        IncomingMessageHandler instance = IncomingMessageHandler.INSTANCE;
        instance.setEventListener(this);
        instance.setDataService(getStorageService());
        instance.setConfigService(getConfigurationService());
        instance.setContextRef(new WeakReference<Context>(MainApplication.Companion.getMainContext()));
    }
    /**
     * Builds an incoming, already-seen group system message of the given type with empty msgInfo,
     * addressed to the current user, and stores it without decryption before refreshing the UI.
     */
    private void storeGroupSystemMessage(String roomUid, String from, String email, MessageType messageType, Long date) {
        ZangiMessage tempMessage = new ZangiMessage();
        tempMessage.setTo(getUsername());
        tempMessage.setChat(roomUid);
        tempMessage.setFrom(from);
        tempMessage.setEmail(email);
        tempMessage.setMsgInfo("");
        tempMessage.setIncoming(true);
        tempMessage.setGroup(true);
        tempMessage.setStatus(MessageStatus.seen);
        // A null date means now. A given date is later shifted by the server time delta in
        // storeMessageWithCrypt (except for group_create), while the id below is built from the
        // unshifted value: date 1000 with delta 50 gives id "msgId1000" and stored time 1050.
        long currentDate = date != null ? date : System.currentTimeMillis();
        tempMessage.setMessageType(messageType);
        tempMessage.setTime(currentDate);
        tempMessage.setMsgId("msgId" + tempMessage.getTime());
        storeMessageWithCrypt(tempMessage, CryptType.DO_NOT_DECRYPT);
        retryMessage(tempMessage);
    }
    /**
     * True when storage already holds a contact number keyed by the room uid; handleGroupCreated
     * adds the group_create system message only when this is false.
     */
    private boolean isGroupCreatePending(String roomUid) {
        return getStorageService().hasContactNumber(roomUid);
    }
    /**
     * Builds a seen, unread, incoming group_create message with the current time and hands it to
     * storeGroupNotification, which copies the fields into the message that is actually stored and
     * may notify.
     */
    private void createGroupCreateMessage(String roomUid, String from, String email) {
        ZangiMessage tempMessage = new ZangiMessage();
        long currentDate = System.currentTimeMillis();
        tempMessage.setMsgId("msgId" + (currentDate));
        tempMessage.setTime(currentDate);
        tempMessage.setEmail(email);
        tempMessage.setMessageType(MessageType.group_create);
        tempMessage.setIncoming(true);
        tempMessage.setUnread(true);
        tempMessage.setGroup(true);
        tempMessage.setSeen(true);
        tempMessage.setFrom(from);
        tempMessage.setChat(roomUid);
        storeGroupNotification(tempMessage, roomUid, MessageType.group_create);
    }
    /**
     * File length minus available internal memory must leave more than 10 MiB (10,485,760 bytes).
     * Example: 50,000,000 bytes free and a 45,000,000-byte file leave 5,000,000, so the result is
     * false. A missing file has length 0 under File.length.
     */
    private boolean hasEnoughStorageFor(Context context, ZangiMessage message) {
        long lenght = new File(message.getFilePath()).length();
        long freeSpace = FileUtils.getAvailableInternalMemory() - lenght;
        return freeSpace > 10 * 1024 * 1024;
    }
    /**
     * Starts a new one-element list for the message, keyed by a notification built from that same
     * message.
     */
    private void addNotificationGroup(ZangiMessage message, Map<MsgNotification, List<ZangiMessage>> values) {
        List<ZangiMessage> lst = new ArrayList<ZangiMessage>();
        lst.add(message);
        values.put(buildNotification(message), lst);
    }
    /**
     * Posts jid, msgId, the numeric status value and the seen flag under both the single-message
     * and list status ids, then tells the presenter the message was sent.
     */
    private void notifyStatusChanged(ZangiMessage message) {
        Map<String, Object> hm = new HashMap<String, Object>();
        hm.put("jid", message.getChat());
        hm.put("msgId", message.getMsgId());
        hm.put("status", message.getStatus().getValue());
        hm.put("seen", message.isSeen());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MESSAGE_STATUS_CHANGED, hm);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MESSAGE_STATUS_CHANGED_LIST, hm);
        if (presenter != null) {
            presenter.onMessageSent(message);
        }
    }
    /**
     * Only GROUP_CHAT messages are changed; others pass through untouched. The conversation for
     * the chat must already exist, which processIncomingMessage checks before calling.
     */
    private ZangiMessage handleGroupMessage(ZangiMessage message) {
        if(message.getConversationType().equals(MessageConversationType.GROUP_CHAT)) {
            message.getFrom();
            String roomUid = message.getChat();
            // Substring test against the current username. getUsername returns "" when no username
            // is configured, and every string contains "", so then every sender counts as the
            // current user.
            boolean isMe = message.getFrom().contains(getUsername());
            Conversation conversation = dataManager.getConversation(roomUid);
            String name = conversation.getZangiGroup().getFiledName();
            // A group with no name has not received its info yet: it is flagged INFO_NEEDED so
            // GroupCheckThread keeps asking, info is requested now (channels through
            // ChannelRoomManager), and the avatar download is started.
            if (name == null || name.equals("")) {
                ZangiGroup grInfo = conversation.getZangiGroup();
                Logger.info(logTag, "Group INFO needed gr_name=" + grInfo.getFiledUid());
                grInfo.addToStateSet(ZangiGroup.GroupState.INFO_NEEDED);
                dataManager.isGroupActive(grInfo);
                if (message.isChannel()) {
                    ChannelRoomManager.INSTANCE.sendGetRoomInfo(message.getChat());
                } else {
                    sendGroupInfo(conversation);
                }
                markConversationRead(conversation);
                ConferenceManager.INSTANCE.checkGroupExist(message, grInfo);
            }
            // Own leave: the leave broadcast goes out first; when the group has at most one member
            // left, no leave text is produced and the message is returned as is.
            if (isMe && message.getMessageType() == MessageType.leave) {
                broadcastGroupRoom(roomUid, "com.zalrebex.elloapp.GROUP_CHAT_LEAVE_ROOM");
                Conversation leftConversation = dataManager.getConversation(roomUid);
                if (presenter != null) {
                    presenter.setConversationText(leftConversation, "com.zalrebex.elloapp.GROUP_CHAT_LEAVE_ROOM");
                }
                if (leftConversation.getZangiGroup().getAllMembers().size() <= 1)
                    return message;
            } else if (isMe && message.getMessageType() == MessageType.text) {
                return message;
            }
            // Sender name, in order: first contact's display name; profile first and last name
            // when both exist; first name alone; else the email; else "+" and the sender number
            // with the endpoint prefix removed. Example: profile first "Ann", last empty gives
            // "Ann"; first empty, no email, gives "+" plus the number.
            ContactNumber contactNumber = ZangiEngine.getInstance().getDBManager().findContactNumber(message.getFrom(),message.getEmail());
            Contact mainContact = null;
            if (contactNumber != null) {
                mainContact = contactNumber.getFirstContact();
            }
            String contactName;
            if(mainContact !=null){
                contactName = mainContact.getDisplayName();
            }else{
                Profile profile = ZangiEngine.getInstance().getEngineDataManager().getProfile(message.getFrom());
                if(profile != null){
                    if(StringUtils.isNullOrEmpty(profile.getFirstName()) || StringUtils.isNullOrEmpty(profile.getLastName())) {
                        if (!StringUtils.isNullOrEmpty(profile.getFirstName())) {
                            contactName = profile.getFirstName();
                        } else {
                            if(TextUtils.isEmpty(message.getEmail())){
                                contactName = "+" + message.getFrom().replace(ZangiWrapper.getUrlByType(ApiEndpoint.PREFIX.ordinal()), "");
                            }else{
                                contactName = message.getEmail();
                            }
                        }
                    }else{
                        contactName = profile.getFirstName() + " " +profile.getLastName();
                    }
                }else{
                    if(TextUtils.isEmpty(message.getEmail())){
                        contactName = "+" + message.getFrom().replace(ZangiWrapper.getUrlByType(ApiEndpoint.PREFIX.ordinal()), "");
                    }else{
                        contactName = message.getEmail();
                    }
                }
            }
            String memberName="";
            boolean isSelf = false;
            // Join msgInfo is "number" or "number|email" (see sendAddMemberMessage). With an email
            // part the contact is looked up by email, otherwise by number.
            if(message.getMessageType() == MessageType.join) {
                Contact joinedContact = null;
                String[] arr = message.getMsgInfo().split("\\|");
                if(arr.length > 1){
                    ContactNumber memberNumber = ZangiEngine.getInstance().getDBManager().findContactNumber(null,arr[1]);
                    if (memberNumber != null) {
                        joinedContact = memberNumber.getFirstContact();
                    }
                }else{
                    ContactNumber memberNumber = ZangiEngine.getInstance().getDBManager().findContactNumber(arr[0],null);
                    if (memberNumber != null) {
                        joinedContact = memberNumber.getFirstContact();
                    }
                }
                // A found contact must have at least one number. Its email is preferred over its
                // display name for the member name.
                if (joinedContact != null) {
                    ContactNumber number = joinedContact.getContactNumbers().get(0);
                    if (TextUtils.isEmpty(number.getEmail())) {
                        memberName = joinedContact.getDisplayName();
                    } else {
                        memberName = String.valueOf(number.getEmail());
                    }
                } else {
                    String[] infoArr = message.getMsgInfo().split("\\|");
                    if (infoArr.length > 1) {
                        memberName = infoArr[1];
                        if (infoArr[0].contains(getUsername())) {
                            isSelf = true;
                        }
                    } else {
                        memberName = "+" + infoArr[0];
                        if (memberName.contains(getUsername())) {
                            isSelf = true;
                        }
                    }
                }
            }
            // Each group system type goes to its handler, which writes the display text into the
            // message and stores it; any other message in a group this user was kicked from clears
            // the kicked state.
            if (message.getMessageType() == MessageType.leave) {
                handleMemberLeave(isMe, message, conversation, contactName);
            } else if (message.getMessageType() == MessageType.join) {
                handleMemberJoin(conversation, message, isMe, memberName, contactName, isSelf);
            } else if (message.getMessageType() == MessageType.changename) {
                handleGroupRename(isMe, conversation,  message);
            }else if (message.getMessageType() == MessageType.change_avatar) {
                handleGroupAvatarChange(conversation, isMe, contactName, message);
            }else if (message.getMessageType() == MessageType.kick) {
                handleMemberKick(isMe, conversation, message,  mainContact, isSelf, contactName);
            } else {
                if (conversation.isKicked()) {
                    clearKickedState(conversation);
                }
            }
        }
        return message;
    }
    /**
     * Same shape as createGroupCreateMessage but of type group_delete; unlike group_create, its
     * time is shifted by the server delta when stored.
     */
    private void createGroupDeleteMessage(String roomUid, String from, String email) {
        ZangiMessage tempMessage = new ZangiMessage();
        long currentDate = System.currentTimeMillis();
        tempMessage.setMsgId("msgId" + (currentDate));
        tempMessage.setTime(currentDate);
        tempMessage.setEmail(email);
        tempMessage.setMessageType(MessageType.group_delete);
        tempMessage.setIncoming(true);
        tempMessage.setUnread(true);
        tempMessage.setGroup(true);
        tempMessage.setSeen(true);
        tempMessage.setFrom(from);
        tempMessage.setChat(roomUid);
        storeGroupNotification(tempMessage, roomUid, MessageType.group_delete);
    }
    /**
     * Posts CONVERSATION_CHANGED asking the list to move the chat to its new position, then tells
     * the presenter the message was delivered.
     */
    private void broadcastConversationChanged(ZangiMessage message) {
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.elloapp.c_jid", message.getChat());
        intent.putExtra("com.zalrebex.elloapp.c_update_position", true);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONVERSATION_CHANGED, intent);
        if (presenter != null) {
            presenter.onMessageDelivered(message);
        }
    }
    /**
     * GIFs bypass the size limit and use the plain downloader. Other files are checked against the
     * per-network size setting before FileTransferManager takes them.
     */
    private void startDownload(ZangiMessage message) {
        if (message.isGif()) {
            requestFileDownload(message);
            return;
        }
        int size = 0;
        // network type 1 is Wi-Fi, 0 is cellular
        if (ZangiEngine.getInstance().getConnectivityService().getNetworkType() == 1) {
            size = ZangiEngine.getInstance().getConfigService().getInt("DOWNLOAD_FROM_WI_FI_MAX_SIZE", 4);
        } else if (ZangiEngine.getInstance().getConnectivityService().getNetworkType() == 0) {
            size = ZangiEngine.getInstance().getConfigService().getInt("DOWNLOAD_FROM_CELLULAR_MAX_SIZE", 4);
        }
        // Setting codes map to decimal megabytes: 0 is 10,000,000 bytes, 1 is 50,000,000, 2 is
        // 100,000,000, 3 is 250,000,000; 4 and any unknown code mean no limit.
        switch (size) {
            case 0:
                size = 10 * 1000000;
                break;
            case 1:
                size = 50 * 1000000;
                break;
            case 2:
                size = 100 * 1000000;
                break;
            case 3:
                size = 250 * 1000000;
                break;
            case 4:
            default:
                size = 0;
        }
        // Example: cellular setting 1 and a 60,000,000-byte file mark the message
        // transferFaildByLowDataUsage, save it, tell the presenter and stop. A message already
        // failed for either reason skips this check and downloads, so retrying a failed file
        // ignores the limit.
        if (size != 0 && size < message.getFileSize()) {
            if (message.getTransferStatus() != MessageTransferStatus.transferFaildByLowDataUsage && message.getTransferStatus() != MessageTransferStatus.transferFailed) {
                message.changeTransferStatus(MessageTransferStatus.transferFaildByLowDataUsage);
                IncomingMessageHandler.INSTANCE.saveMessage(message);
                if (presenter != null) {
                    presenter.deleteMessage(message);
                }
                return;
            }
        }
        // The status is set to downloading before FileTransferManager takes the message, so the UI
        // shows progress from the start.
        message.changeTransferStatus(MessageTransferStatus.transferDownloading);
        FileTransferManager.INSTANCE.downloadFile(message);
    }
    /**
     * The downloader reports back through onFileDownloaded with this message as its parameter.
     * Without a remote path there is nothing to fetch, so the message is marked failed with
     * transfer id 0 and the chat refreshed.
     */
    private void requestFileDownload(ZangiMessage message) {
        if (message.getFileRemotePath() != null) {
            downloader.download(message.getFileRemotePath(), message);
        } else {
            message.setTransferStatus(MessageTransferStatus.transferFailed);
            message.setFileTransferId(0);
            getStorageService().removeMessage(message);
            updateChat(message, message.getChat());
        }
    }

    /**
     * Rebuilds the group from server info while keeping the local sync profile, pending state
     * flags and row id, then drops INFO_NEEDED because the info has now arrived. Returns the
     * stored conversation, which is null for an unknown room uid.
     */
    private Conversation updateGroupFromInfo(SignalingGroupInfo groupInfo, Boolean firstTime) {
        Conversation conversation = dataManager.getConversation(groupInfo.getRoomUid());
        if (conversation != null && conversation.getConversationJid() != null) {
            String oldName = conversation.getConversationGroupName();
            ZangiGroup grInfo = new ZangiGroup(groupInfo);
            grInfo.setSyncProfile(conversation.getConversationSyncProfile());
            grInfo.setStateInt(conversation.getZangiGroup().getStateSet());
            grInfo.removeFromStateSet(ZangiGroup.GroupState.INFO_NEEDED);
            grInfo.setFiledId(conversation.getGroupId());
            MemberConfigurationDao memberConfigurationDao = MemberConfigurationDao.INSTANCE;
            // The member configuration row is keyed by conversation jid; a missing row is inserted
            // empty first so the update after the permission fields are filled has a row to write.
            MemberConfiguration memberConfiguration = memberConfigurationDao.getByGroupId(conversation.getConversationJid());
            if (memberConfiguration == null) {
                memberConfiguration = new MemberConfiguration();
                memberConfigurationDao.insert(memberConfiguration, conversation.getConversationJid());
            }

            AdminState adminState = AdminState.Companion.valueOf(groupInfo.getAllAdmins());
            memberConfiguration.setAdminState(adminState);
            MemberConfigeState memberAddMember = MemberConfigeState.Companion.valueOf(groupInfo.getMemberAddMember());
            memberConfiguration.setAddMember(memberAddMember);
            MemberConfigeState editName = MemberConfigeState.Companion.valueOf(groupInfo.getMemberEditName());
            memberConfiguration.setEditName(editName);
            MemberConfigeState editPhoto = MemberConfigeState.Companion.valueOf(groupInfo.getMemberEditAvatar());
            memberConfiguration.setEditPhoto(editPhoto);
            memberConfiguration.setConversationId(conversation.getConversationJid());
            grInfo.setConfiguration(memberConfiguration);
            memberConfigurationDao.update(memberConfiguration);

            Logger.info(logTag, "Group INFO RECEIVED needed gr_name=" + grInfo.getFiledName());
            // No "me" entry in the member list means this user is no longer in the group: a
            // nameless group is marked DELETED, a named one LEAVED.
            if (grInfo.getMe() == null) {
                if (grInfo.getFiledName() == null || grInfo.getFiledName().equals("")) {
                    conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
                } else {
                    conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
                }
                dataManager.isGroupActive(conversation.getZangiGroup());
            } else {
                ConferenceManager.INSTANCE.checkRecentUpdate(grInfo);
                // The new group object replaces the conversation's only when isGroupActive returns
                // true for it.
                if (dataManager.isGroupActive(grInfo)) {
                    conversation.setZangiGroup(grInfo);
                    if (firstTime) {
                        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation);
                    }
                    // getConversationGroupName is read after setZangiGroup, so this compares the
                    // new name with the name captured before the update; the avatar is refreshed
                    // only when there is no stored avatar.
                    if (firstTime && !conversation.isGroupAvatarExist() && !conversation.getConversationGroupName().equals(oldName)) {
                        notifyGroupAvatarChanged(conversation);
                    }
                }
            }
        }
        return conversation;
    }
    /**
     * Tells the presenter to swap the thumbnail message's id for the full message's id in the chat
     * view.
     */
    private void notifyMessageReplaced(ZangiMessage message, ZangiMessage message2) {
        if (presenter != null) {
            presenter.onGroupUpdate(message.getChat(), message.getMsgId(), message2.getMsgId());
        }
    }
    /**
     * The thumbnail passed to encryption is the GIF thumbnail for GIFs and the byte data
     * otherwise. Messages flagged DO_NOT_ENCRYPT or DO_NOT_DECRYPT go out without encryption.
     */
    private void encryptAndSend(ZangiMessage message) {
        if (message == null) {
            return;
        }
        byte[] thumb = message.getByteData();
        if (message.isGif()) {
            thumb = message.getGifThumb();
        }
        if (message.getCryptInfo() == CryptType.DO_NOT_ENCRYPT ||
                message.getCryptInfo() == CryptType.DO_NOT_DECRYPT) {
            sendMessageToServer(message);
        } else {
            // Encryption runs through IncomingMessageHandler; its callback sends the original
            // message object, not the object passed to the callback.
            IncomingMessageHandler.INSTANCE.encryptMessage(message, null, message.getMsg(), message.getMsgInfo(), message.getFileRemotePath(), thumb, m -> encryptCallback(message, m));
        }
    }
    /**
     * Announces an added member to the group. The sender is the user's email when one is
     * configured, else the username.
     */
    private void sendAddMemberMessage(Conversation conversation, ChatMember member) {
        ZangiMessage result = new ZangiMessage();
        result.setTo(conversation.getZangiGroup().getFiledUid());
        result.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            result.setFrom(getUsername());
        } else {
            result.setFrom(getUserEmail());
        }
        String msgInfo = AppUtils.stripJid(member.getMemberJid());
        if (!TextUtils.isEmpty(member.getMemberEmail())) {
            msgInfo = msgInfo + "|" + member.getMemberEmail();
        }
        result.setMsgInfo(msgInfo);
        result.setIncoming(false);
        result.setGroup(true);
        result.setMessageType(MessageType.join);
        long currentDate = System.currentTimeMillis();
        result.setTime(currentDate);
        result.setMsgId("msgId" + String.valueOf(currentDate));
        // Saved unencrypted, sent through getMessageStatus, then the UI is refreshed; the same
        // three steps end every group system message built here.
        encryptMessage(result, CryptType.DO_NOT_ENCRYPT);
        getMessageStatus(result, result.getTo());
        retryMessage(result);
        Logger.infoJoined("GROUP_SENDING ", "sendAddMember, msg ", result.toString());
    }
    /**
     * msgInfo carries the new group name; handleGroupRename on receivers copies msgInfo into the
     * group name.
     */
    private void sendChangeGroupNameMessage(Conversation conversation, ZangiGroup zGroup) {
        ZangiMessage result = new ZangiMessage();
        result.setTo(conversation.getZangiGroup().getFiledUid());
        result.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            result.setFrom(getUsername());
        } else {
            result.setFrom(getUserEmail());
        }
        result.setMsgInfo(zGroup.getFiledName());
        result.setIncoming(false);
        result.setGroup(true);
        result.setMessageType(MessageType.changename);
        long currentDate = System.currentTimeMillis();
        result.setTime(currentDate);
        result.setMsgId("msgId" + String.valueOf(currentDate));
        encryptMessage(result, CryptType.DO_NOT_ENCRYPT);
        getMessageStatus(result, result.getTo());
        retryMessage(result);
        Logger.infoJoined("GROUP_SENDING ", "sendChangeGroup, msg ", result.toString());
    }
    /**
     * Returns the stored message named by rel only when it is a thumbnail message; null input, a
     * missing message or a full message give null.
     */
    private ZangiMessage findThumbnailMessage(ZangiMessage message) {
        if (message == null) {
            return null;
        }

        ZangiMessage tmp = getStorageService().getMessage(message.getRel());
        if (tmp == null || !tmp.isThumbnailMessage()) {
            return null;
        }
        return tmp;
    }
    /**
     * msgInfo is the current user's stripped username; receivers build the "changed avatar" text
     * from the sender instead.
     */
    private void sendChangeGroupAvatarMessage(Conversation conversation, ZangiGroup zGroup) {
        ZangiMessage result = new ZangiMessage();
        result.setTo(conversation.getZangiGroup().getFiledUid());
        result.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            result.setFrom(getUsername());
        } else {
            result.setFrom(getUserEmail());
        }
        String msgInfo = AppUtils.stripJid(getUsername());
        result.setMsgInfo(msgInfo);
        result.setIncoming(false);
        result.setGroup(true);
        result.setMessageType(MessageType.change_avatar);
        long currentDate = System.currentTimeMillis();
        result.setTime(currentDate);
        result.setMsgId("msgId" + String.valueOf(currentDate));
        encryptMessage(result, CryptType.DO_NOT_ENCRYPT);
        getMessageStatus(result, result.getTo());
        retryMessage(result);
        Logger.infoJoined("GROUP_SENDING ", "sendChangeGroupAvatar, msg ", result.toString());
    }
    /**
     * Static builder; nothing is stored or sent. The id argument becomes the message body, and the
     * message id is "msgId" plus the current time in milliseconds.
     */
    public static ZangiMessage buildTextMessage(String filePath, String id, String tojid, boolean isGroup, String msgInfo) {
        ZangiMessage msg = new ZangiMessage();
        long msgTime = System.currentTimeMillis();
        msg.setTo(tojid);
        msg.setChat(tojid);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setFilePath(filePath);
        msg.setTime(msgTime);
        msg.setMsg(id);
        msg.setMsgInfo(msgInfo);
        msg.setMsgId("msgId" + String.valueOf(msgTime));
        msg.setMessageType(MessageType.text);
        return msg;
    }
    /**
     * Sends the room uid and current group name; GroupCheckThread calls this while NAME_CHANGED
     * stays set.
     */
    private void sendGroupNameChange(Conversation conversation) {
        ZangiGroupChatJson msg = new ZangiGroupChatJson();
        msg.setRoomUid(conversation.getZangiGroup().getFiledUid());
        msg.setTitle(conversation.getZangiGroup().getFiledName());
        ZangiWrapper.sendChangeGroupName(ZangiGroupChatJson.toJsonString(msg));
    }
    /**
     * Copies the given message into a new incoming, seen group message of the given type and keeps
     * its time, so a group_create notice is not shifted by the server delta.
     */
    private void storeGroupNotification(ZangiMessage message, String roomUid, MessageType messageType) {
        ZangiMessage newMessage = new ZangiMessage();
        newMessage.setTo(getUsername());
        newMessage.setChat(roomUid);
        newMessage.setFrom(message.getFrom());
        newMessage.setEmail(message.getEmail());
        newMessage.setMsgInfo(message.getMsgInfo());
        newMessage.setIncoming(true);
        newMessage.setGroup(true);
        newMessage.setStatus(MessageStatus.seen);
        newMessage.setConvId(message.getConvId());
        newMessage.setConversation(message.getConversation());
        long currentDate = message.getTime();
        newMessage.setMessageType(messageType);
        newMessage.setTime(currentDate);
        newMessage.setMsgId("msgId" + newMessage.getTime());
        Conversation conversation = storeMessageWithCrypt(newMessage, CryptType.DO_NOT_DECRYPT);
        retryMessage(newMessage);
        // Notification display name and jid come from the conversation, or are empty strings when
        // none was stored.
        MsgNotification notification = new MsgNotification();
        notification.setGroup(true);
        if (conversation != null) {
            if (conversation.getZangiGroup() != null) {
                notification.setDisplayName(conversation.getZangiGroup().getFiledName());
            }
            notification.setJid(conversation.getConversationJid());
        } else {
            notification.setDisplayName("");
            notification.setJid("");
        }
        notification.setDisplayEmail(newMessage.getEmail());
        notification.setDisplayNumber(AppUtils.formatDisplayNumber(newMessage.getFrom()));
        notification.setMessage(newMessage.getMsg());
        // The group owner gets no notification for these notices; everyone else does through
        // messageListener.
        if(conversation.getMemberType(UserAccount.INSTANCE.getUsername()) != MemberRole.OWNER) {
            messageListener.addNotification(notification, newMessage);
        }
    }
    /**
     * Null conversation or group does nothing; the info request is sent only when serialization
     * gives a string.
     */
    private void sendGroupInfo(Conversation conversation) {
        if (conversation == null || conversation.getZangiGroup() == null) return;
        ZangiGroupChatJson json = ZangiGroup.toGroupInfoJsonObj(conversation.getZangiGroup());
        String jsonString = json.toJsonString();
        if (jsonString != null) {
            Logger.infoJoined("GROUP_SENDING ", "sendChatGroupINFOJson, json ", jsonString);
            ZangiWrapper.sendChatGroupINFO(jsonString);
        }
    }
    /**
     * Static builder for an outgoing image with a caption; its id is "msgId" plus the current
     * time. Nothing is stored or sent here.
     */
    public static ZangiMessage createImageMessage(String tojid, String messageId, String filePath, String fileDescription, boolean isGroup) {
        ZangiMessage msg = new ZangiMessage();
        long msgTime = System.currentTimeMillis();
        msg.setTo(tojid);
        msg.setChat(tojid);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setFilePath(filePath);
        msg.setTime(msgTime);
        msg.setMsgId("msgId" + msgTime);
        msg.setMessageType(MessageType.image);
        msg.setFileDescription(fileDescription);
        return msg;
    }
    /**
     * Sends the create-group JSON built from the group; GroupCheckThread calls this while
     * GROUP_CREATED stays set.
     */
    private void sendGroupCreate(Conversation zangiConversation) {
        ZangiGroupChatJson json = ZangiGroup.toJsonObjForCreateGroup(zangiConversation.getZangiGroup());
        String jsonString = json.toJsonString();
        Logger.infoJoined("GROUP ", "sendGroupCreateJson : ", jsonString, ", zangiConversation: " + zangiConversation);
        ZangiWrapper.sendCreateGroup(jsonString);
    }
    /**
     * Rebuilds an outgoing message from a transfer bean, with the current username as sender.
     */
    public static ZangiMessage createMessageFromTransfer(FileTransferBean bean) {
        ZangiMessage dataMessage = new ZangiMessage();
        dataMessage.setMsgId(bean.getMsgId());
        dataMessage.setMessageType(bean.getMessageType());
        dataMessage.setEmail(bean.getEmail());
        dataMessage.setExt(bean.getFileExtension());
        dataMessage.setIncoming(false);
        dataMessage.setStatus(bean.getStatus());
        dataMessage.changeTransferStatus(bean.getTransferStatus());
        dataMessage.setFileSize(bean.getLenght());
        dataMessage.setFileRemotePath(bean.getFileRemotePath());
        dataMessage.setMsgInfo(bean.getMsgInfo());
        dataMessage.setMsg(bean.getMsg());
        dataMessage.setTo(bean.getTo());
        dataMessage.setFrom(UserAccount.INSTANCE.getUsername());
        dataMessage.setGroup(bean.isGroup());
        dataMessage.setByteData(bean.getByteData());
        // The forward id becomes rel, and the file URL is kept in extra, which setMessageText
        // reads back as the file path when the message has no valid file.
        if (bean.getForwardId() != null) {
            dataMessage.setRel(bean.getForwardId());
        }
        if (bean.getFileUrl() != null) {
            dataMessage.setExtra(bean.getFileUrl());
        }
        // A message to oneself never goes through the server, so it is set seen and transfer-done
        // at once.
        if (bean.isPersonal()) {
            dataMessage.setStatus(MessageStatus.seen);
            dataMessage.changeTransferStatus(MessageTransferStatus.transferDone);
        }
        ZangiEngine.getInstance().getDBManager().updateMessageDate(dataMessage);
        return dataMessage;
    }

    /**
     * Sends the invite JSON for the group's members; GroupCheckThread calls this while
     * MEMBER_ADDED stays set.
     */
    private void sendGroupInvite(ZangiGroup zGroup) {
        ZangiGroupChatJson msg = ZangiGroup.toJsonObj(zGroup);
        ZangiWrapper.sendInviteMembersToJoinGroup(ZangiGroupChatJson.toJsonString(msg));
    }
    /**
     * Static builder for an outgoing video with a caption, same shape as createImageMessage.
     */
    public static ZangiMessage createVideoMessage(String tojid, String messageId, String filePath, String fileDescription, boolean isGroup) {
        ZangiMessage msg = new ZangiMessage();
        long msgTime = System.currentTimeMillis();
        msg.setTo(tojid);
        msg.setChat(tojid);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setFilePath(filePath);
        msg.setTime(msgTime);
        msg.setMsgId("msgId" + String.valueOf(msgTime));
        msg.setMessageType(MessageType.video);
        msg.setFileDescription(fileDescription);
        return msg;
    }
    /**
     * Announces a removed member using the same "number" or "number|email" msgInfo format as
     * joins.
     */
    private void sendKickMessage(Conversation conversation, ChatMember chatMember) {
        ZangiMessage result = new ZangiMessage();
        result.setTo(conversation.getZangiGroup().getFiledUid());
        result.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            result.setFrom(getUsername());
        } else {
            result.setFrom(getUserEmail());
        }
        String msgInfo = AppUtils.stripJid(chatMember.getMemberJid());
        if (!TextUtils.isEmpty(chatMember.getMemberEmail())) {
            msgInfo = msgInfo + "|" + chatMember.getMemberEmail();
        }
        result.setMsgInfo(msgInfo);
        result.setIncoming(false);
        result.setGroup(true);
        result.setMessageType(MessageType.kick);
        long currentDate = System.currentTimeMillis();
        result.setTime(currentDate);
        result.setMsgId("msgId" + String.valueOf(currentDate));
        encryptMessage(result, CryptType.DO_NOT_ENCRYPT);
        getMessageStatus(result, result.getTo());
        retryMessage(result);
        Logger.infoJoined("GROUP_SENDING ", "sendKickMember, msg ", result.toString());
    }
    /**
     * Finds the conversation by the message's conversation id. When none exists and the message
     * has no parent (parentId below 1), the stored message is deleted by id, since it cannot be
     * sent anywhere.
     */
    private Conversation findConversationForMessage(ZangiMessage message) {
        long convId = message.getConvId();
        Conversation conversation = dataManager.getConversationById(convId);
        if (conversation == null && message.getParentId() < 1) {
            Logger.error(logTag, "NO SUCH CONVERSATION id=" + convId);
            ZangiEngine.getInstance().getDBManager().deleteChannel(message.getMsgId());
        }
        return conversation;
    }
    /**
     * Announces that the current user left; msgInfo is the stripped username plus "|email" when an
     * email is configured.
     */
    private void sendLeaveMessage(Conversation conversation) {
        ZangiMessage result = new ZangiMessage();
        result.setTo(conversation.getZangiGroup().getFiledUid());
        result.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            result.setFrom(getUsername());
        } else {
            result.setFrom(getUserEmail());
        }
        String msgInfo = AppUtils.stripJid(getUsername());
        if (!TextUtils.isEmpty(getUserEmail())) {
            msgInfo = msgInfo + "|" + getUserEmail();
        }
        result.setMsgInfo(msgInfo);
        result.setIncoming(false);
        result.setGroup(true);
        result.setMessageType(MessageType.leave);
        long currentDate = System.currentTimeMillis();
        result.setTime(currentDate);
        result.setMsgId("msgId" + String.valueOf(currentDate));
        encryptMessage(result, CryptType.DO_NOT_ENCRYPT);
        getMessageStatus(result, result.getTo());
        retryMessage(result);
        Logger.infoJoined("GROUP_SENDING ", "sendLeaveGroup, msg ", result.toString());
    }
    /**
     * Null when there is no presenter or it has no open conversation.
     */
    private String getCurrentConversationJid() {
        if (presenter == null) {
            return null;
        }

        Conversation conversation = presenter.getCurrentConversation();
        if (conversation != null) {
            return conversation.getConversationJid();
        }

        return null;
    }
    /**
     * Sends only the room uid; GroupCheckThread calls this while MEMBER_REMOVED stays set.
     */
    private void sendLeaveGroup(Conversation zangiConversation) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(zangiConversation.getZangiGroup().getFiledUid());
        String jsonString = ZangiGroupChatJson.toJsonString(json);
        Logger.infoJoined("GROUP ", "sendLeaveGroup Json : ", jsonString, ", conversation: " + zangiConversation);
        ZangiWrapper.sendLeaveFromGroup(jsonString);
    }
    /**
     * Builds a notification. jid is "Support Team" for that fixed sender id, the first name for
     * msgInfo "NOTIFICATION", otherwise the formatted sender number.
     */
    private MsgNotification buildNotification(ZangiMessage message) {
        String jid;
        String msgInfoString = message.getMsgInfo();
        if (message.getFrom().equalsIgnoreCase("0000000009")) {
            jid = "Support Team";
        } else if (msgInfoString != null && msgInfoString.equals("NOTIFICATION")) {
            jid = message.getFirstName();
        } else {
            jid = AppUtils.formatDisplayNumber(message.getFrom());
        }
        MsgNotification note = new MsgNotification();
        note.setTimesTamp(message.getTime());
        note.setRealMessage(message);
        // Group notifications take name, jid and number from the stored conversation, or empty
        // strings when none is stored.
        if (message.getConversationType() == MessageConversationType.GROUP_CHAT) {
            Conversation conversation = getStorageService().getConversation(message.getChat());
            note.setGroup(true);
            if (conversation != null) {
                note.setDisplayName(conversation.getName());
                note.setJid(conversation.getConversationJid());
                note.setDisplayNumber(conversation.getDisplayNumber());
            } else {
                note.setDisplayName("");
                note.setJid("");
                note.setDisplayNumber("");
            }
        } else {
            note.setGroup(false);
            note.setJid(message.getFrom());
            // A jid that does not parse as a number (e.g. "Support Team") is shown as is. A
            // numeric jid is resolved to an email when allowed; if that is still numeric, the
            // conversation name is used when it has one.
            long toLong = StringUtils.parseLongOrDefault(jid, -1L);
            if (toLong == -1) {
                note.setDisplayName(jid);
            } else {
                String resultS = resolveDisplayName(jid, message.getEmail());
                if (isNumeric(resultS)) {
                    Conversation conversation = getStorageService().getConversation(message.getChat());
                    if(conversation != null && !TextUtils.isEmpty(conversation.getName())) {
                        note.setDisplayName(conversation.getName());
                    }
                } else {
                    note.setDisplayName(resultS);
                }
                note.setDisplayEmail(message.getEmail());
            }
            note.setDisplayNumber(jid);
        }
        // These two lines run for every message, so the email and number set in either branch
        // above are replaced by the message email and jid.
        note.setDisplayEmail(message.getEmail());
        note.setDisplayNumber(jid);
        note.setMessage(message.getMsg());
        // Media types replace the body with a localized label, e.g. voice uses send_audio_message,
        // and a GIF image uses send_gif_message instead of send_image_message.
        switch (message.getMessageType()) {
            case voice:
                note.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_audio_message));
                break;
            case contact:
                note.setMessage(MainApplication.Companion.getMainContext().getString(R.string.contact_message));
                break;
            case file:
                note.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_file_message));
                break;
            case location:
                note.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_location_message));
                break;
            case thumb_video:
            case video:
                note.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_video_message));
                break;
            case thumb_image:
            case image:
                if (message.isGif()) {
                    note.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_gif_message));
                } else {
                    note.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_image_message));
                }

                break;
            case sticker:
                note.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_sticker));
                break;
            default:
                break;
        }
        return note;
    }
    /**
     * Any exception is caught and logged, so a message that fails here is dropped without an error
     * reaching the caller.
     */
    private void sendMessageToServer(ZangiMessage m) {
        try {
            Conversation conversation = findConversationForMessage(m);
            if (conversation == null) {
                return;
            }
            setConversationTypeOnMessage(m,conversation);
            setContactNumber(m, conversation);
            // The recipient is always the stripped conversation jid, and the email is read from
            // configuration with "" as default, whatever was on the message before.
            String toJid = AppUtils.stripJid(conversation.getConversationJid());
            m.setTo(toJid);
            m.setEmail(getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));
            // Messages with an id are cached in LockedCache before queuing.
            if (m.getMsgId() != null) {
                LockedCache.Companion.put(m.getMsgId(), m, true);
            }
            // A group whose creation has not been confirmed gets nothing queued;
            // resendPendingGroupMessages sends such messages once isGroupCreated is true.
            if (!isConversationCreated(m)) {
                return;
            }
            // The pending entry carries the message as a map, the enqueue time, its id and the
            // outgoing SMS flag; IncomingMessageHandler sends it from its queue.
            PendingMessage pendingMessage = new PendingMessage(m.toMap(), System.currentTimeMillis(), m.getMsgId(), m.isOutgoingSMS(), PendingMessageType.message, PendingType.none);
            IncomingMessageHandler.INSTANCE.enqueuePending(pendingMessage);
        } catch (Exception ex) {
            Logger.error(logTag, "CANT SENT MESSAGE" + ex.getMessage() + "  " + ex.toString());
        }
    }
    /**
     * Linear search by notification jid against the chat, so grouping n messages into k chats
     * costs about n times k comparisons.
     */
    private List<ZangiMessage> findNotificationMessages(Map<MsgNotification, List<ZangiMessage>> values, String in) {
        for (Map.Entry<MsgNotification, List<ZangiMessage>> items : values.entrySet()) {
            if (items.getKey().getJid().equals(in)) return items.getValue();
        }
        return null;
    }
    /**
     * Returns the email when one is given and email display is enabled, otherwise the jid
     * unchanged.
     */
    private String resolveDisplayName(String jid, String email) {
        ContactNumber number = ZangiEngine.getInstance().getDBManager().findContactNumber(jid, email);
        if(number != null) {
            number.getFirstContact();
        }
        if (TextUtils.isEmpty(email) || !AppConstants.isEmailDisplayEnabled) {
            return jid;
        } else {
            return email;
        }
    }
    /**
     * GIF downloads are marked with transfer id 1 after the download starts, then the message is
     * handed to storage.
     */
    private void queueDownload(ZangiMessage message) {
        startDownload(message);
        if (message.isGif()) {
            message.setFileTransferId(1);
        }
        getStorageService().removeMessage(message);
    }
    /**
     * Null when no email is configured, unlike getUsername, which returns "".
     */
    private String getUserEmail() {
        return getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", null);
    }
    /**
     * The same syncProfileMap instance is attached to every message, group or single; groups also
     * get their group object.
     */
    private void setConversationTypeOnMessage(ZangiMessage message, Conversation conversation) {
        if(conversation == null) {
            return;
        }
        if (conversation.isGroup()) {
            message.setZGroup(conversation.getZangiGroup());
            message.setSincProfileMaps(syncProfileMap);
            message.setConversationType(MessageConversationType.GROUP_CHAT);
        } else {
            message.setSincProfileMaps(syncProfileMap);
            message.setConversationType(MessageConversationType.SINGLE_CHAT);
        }
    }
    /**
     * Never null: an unset username becomes "".
     */
    private String getUsername() {
        String username = getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        return username == null ? "" : username;
    }

    /**
     * Builds the notification for the message and hands it to messageListener.
     */
    private void showNotification(ZangiMessage message) {
        MsgNotification note = buildNotification(message);
        messageListener.addNotification(note, message);
    }
    /**
     * Another member's change drops the cached avatar and downloads the new one; the current
     * user's own change is already local. Either way the localized text is set and the message
     * stored.
     */
    private void handleGroupAvatarChange(Conversation conversation, boolean isMe, String contactName, ZangiMessage message) {
        if (conversation.isKicked()) {
            clearKickedState(conversation);
        }
        if (!isMe) {
            conversation.removeGroupAvatar();
            notifyGroupAvatarChanged(conversation);
            markConversationRead(conversation);
        }
        Logger.info(logTag, "Group change_avatar gr_name=" + conversation.getZangiGroup().getFiledName());
        message.setMsg(isMe ? MainApplication.Companion.getMainContext().getString(R.string.you_changed_avatar) : String.format(MainApplication.Companion.getMainContext().getString(R.string.member_changed_avatar), contactName));
        dataManager.removeMessage(message);
    }
    /**
     * Groups messages per chat, keyed by the notification of each chat's first message. Example:
     * A1, B1, A2 gives note(A1) to [A1, A2] and note(B1) to [B1].
     */
    private HashMap<MsgNotification, List<ZangiMessage>> groupMessagesByChat(List<ZangiMessage> messages) {
        HashMap<MsgNotification, List<ZangiMessage>> result = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            ZangiMessage message = messages.get(i);
            List<ZangiMessage> ms;
            ms = findNotificationMessages(result, message.getChat());
            if (ms != null) {
                ms.add(message);
            } else {
                addNotificationGroup(message, result);
            }
        }
        return result;
    }
    /**
     * Another member's rename copies msgInfo into the group name; the current user's own rename
     * was already applied by setDraft. GROUP_CHANGED is posted either way.
     */
    private void handleGroupRename(boolean isMe, Conversation conversation, ZangiMessage message) {
        if (!isMe) {
            conversation.getZangiGroup().setFiledName(message.getMsgInfo());
            dataManager.isGroupActive(conversation.getZangiGroup());
        }
        Logger.info(logTag, "Group change_room grid=" + conversation.getZangiGroup().getFiledUid());
        if (conversation.isKicked()) {
            conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
            conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
        }
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation);
        if (!conversation.isGroupAvatarExist()) {
            notifyGroupAvatarChanged(conversation);
        }
    }
    /**
     * Does nothing during an active call. If connect earlier stored DELIVERED_ONLINE_STATUS as
     * true because the user was not logged in, the online status is sent now.
     */
    private void sendOnlineStatusIfNeeded() {
        if(CallSession.hasActiveCall()) {
            return;
        }
        ChatDatabase chatDatabase = getStorageService();
        boolean onLine = chatDatabase.getBooleanValue("DELIVERED_ONLINE_STATUS", false);
        if (onLine) {
            connect();
        }

        IncomingMessageHandler.INSTANCE.clearPendingQueue();
    }
    /**
     * Runs at start. Messages with an empty chat are deleted, and every file message whose
     * transfer was still in progress (compressing, sending or downloading) is marked failed.
     */
    private void resetFailedTransfers() {
        for (ZangiMessage message : getStorageService().getAllMessages()) {
            if (message.getChat().equals("")) {
                ZangiEngine.getInstance().getDBManager().deleteChannel(message.getMsgId());
            } else {
                if (message.isFileMessage() && (message.isInSendingProcess() || message.getTransferStatus() == MessageTransferStatus.transferDownloading)) {
                        message.setTransferStatus(MessageTransferStatus.transferFailed);
                        getStorageService().removeMessage(message);
                        Logger.error(logTag, "faild -> 3");
                }
            }
        }
    }
    /**
     * If msgInfo names the current user and storage has no contact number for the group jid, a
     * group_create notice is stored first, so a user added to a group sees its creation.
     */
    private void handleMemberJoin(Conversation conversation, ZangiMessage message, boolean isMe, String contactNumber, String contactName, boolean isSelf) {
        if (message.getMsgInfo().contains(getUsername()) && !getStorageService().hasContactNumber(conversation.getConversationJid())) {
            storeGroupNotification(message, conversation.getConversationJid(), MessageType.group_create);
        }
        if (!isMe) {
            if (conversation.isKicked()) {
                conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, false);
                conversation.removeGroupState(ZangiGroup.GroupState.DELETED, false);
            }

            // A new member is ADMIN only when the group's admin state is ALL_ADMIN, otherwise
            // MEMBER.
            MemberRole role = MemberRole.ADMIN;
            AdminState adminState = conversation.getAdminState();
            if (adminState != AdminState.ALL_ADMIN) {
                role = MemberRole.MEMBER;
            }
            // Exact match only: a "number|email" msgInfo never equals the username, so the avatar
            // download here runs only for the plain number form.
            if (message.getMsgInfo().equals(getUsername())) {
                markConversationRead(conversation);
            }
            // The member is added with the raw msgInfo as jid, which includes "|email" when
            // present.
            conversation.getZangiGroup().addMember(new ChatMember(message.getMsgInfo(), role));
            dataManager.isGroupActive(conversation.getZangiGroup());
            if (presenter != null) {
                presenter.setConversationText(conversation, "com.zalrebex.elloapp.GROUP_CHAT_JOIN_ROOM");
            }
            broadcastGroupAction(conversation, "com.zalrebex.elloapp.GROUP_CHAT_JOIN_ROOM");
            RoomManager.INSTANCE.membersChanged(conversation);
        }
        Logger.info(logTag, "Group JOIN room needed gr_name=" + conversation.getZangiGroup().getFiledName());
        String msgString = "";
        // The current user sees "you added X" with the member name; an added user sees "X added
        // you" and asks for group info; others see "A added B".
        if (isMe) {
            msgString = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_you_added), contactNumber);
        } else if (isSelf) {
            msgString = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_added_you), contactName);
            sendGroupInfo(conversation);
        } else {
            msgString = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_added), contactName, contactNumber);
        }
        message.setMsg(msgString);
        dataManager.removeMessage(message);
    }
    /**
     * Removes both LEAVED and DELETED, the states a kick or leave sets.
     */
    private void clearKickedState(Conversation conversation) {
        conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
        conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
    }
    /**
     * Replaces the conversation's cached last message only when its id matches, so a status change
     * on the latest message shows in the conversation list.
     */
    void updateLastMessage(ZangiMessage message) {
        Conversation conversation = ZangiEngine.getInstance().getDBManager().getConversation(message.getChat());
        if (conversation != null) {
            if (conversation.getZangiMessages() != null && conversation.getZangiMessages().getMsgId() != null && conversation.getZangiMessages().getMsgId().equals(message.getMsgId())) {
                conversation.setZangiMessages(message);
            }
        }
    }
    /**
     * Another member's kick removes that member; a kick naming the current user marks the group
     * LEAVED.
     */
    private void handleMemberKick(boolean isMe, Conversation conversation, ZangiMessage message, Contact mainContact, boolean isSelf, String contactName) {
        if (!isMe) {
            conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
            if (message.getMsgInfo().contains(UserAccount.INSTANCE.getUsername())) {
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            }
            dataManager.isGroupActive(conversation.getZangiGroup());
            if (presenter != null) {
                presenter.setConversationText(conversation, "com.zalrebex.elloapp.GROUP_CHAT_KICK_USER");
            }
            broadcastGroupAction(conversation, "com.zalrebex.elloapp.GROUP_CHAT_KICK_USER");
        }
        Logger.info(logTag, "Group LEAVE room needed gr_name=" + conversation.getZangiGroup().getFiledName());
        String memberName = "";
        // The kicked member is looked up like a join: by email when msgInfo has "|email", else by
        // number; without a contact the name is the email part or "+" plus the number.
        String[] infoArr = message.getMsgInfo().split("\\|");
        if (infoArr.length > 1) {
            ContactNumber memberNumber = ZangiEngine.getInstance().getDBManager().findContactNumber(null,infoArr[1]);
            if (memberNumber != null) {
                mainContact = memberNumber.getFirstContact();
            }
        }else{
            ContactNumber memberNumber = ZangiEngine.getInstance().getDBManager().findContactNumber(infoArr[0],null);
            if (memberNumber != null) {
                mainContact = memberNumber.getFirstContact();
            }
        }
        if (mainContact != null) {
            memberName = mainContact.getName();
        } else {
            if (infoArr.length > 1) {
                memberName = infoArr[1];
                if (infoArr[0].contains(getUsername())) {
                    isSelf = true;
                }
            } else {
                memberName = "+" + infoArr[0];
                if (memberName.contains(getUsername())) {
                    isSelf = true;
                }
            }
        }
        String msgString = "";

        // The kicker sees "you kicked X", the kicked user sees "X kicked you", others see "A
        // kicked B".
        if (isMe) {
            msgString = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_you_kicked), memberName);
        } else if (isSelf) {
            msgString = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_kicked_you), contactName);
        } else {
            msgString = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_kicked), contactName, memberName);
        }

        message.setMsg(msgString);
        dataManager.removeMessage(message);
        RoomManager.INSTANCE.membersChanged(conversation);
    }
    /**
     * Raises the unread count for the message's conversation, then writes the conversation back
     * through openConversation.
     */
    private void updateConversation(ZangiMessage message) {
        Conversation conversation = dataManager.getConversation(message.getChat());
        IncomingMessageHandler.INSTANCE.incrementUnread(message, conversation);
        openConversation(conversation);
    }
    /**
     * Another member's leave removes that member, and a leave naming the current user marks the
     * group LEAVED. The text is "you left" for the current user and "X left" for others.
     */
    private void handleMemberLeave(boolean isMe, ZangiMessage message, Conversation conversation, String contactName) {
        if (!isMe) {
            conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
            if (message.getMsgInfo().contains(UserAccount.INSTANCE.getUsername())) {
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            }
            dataManager.isGroupActive(conversation.getZangiGroup());
        }
        Logger.info(logTag, "Group LEAVE room needed gr_name=" + conversation.getZangiGroup().getFiledName());
        String msgString = isMe ? MainApplication.Companion.getMainContext().getString(R.string.member_you_left) : String.format(MainApplication.Companion.getMainContext().getString(R.string.member_left), contactName);
        message.setMsg(msgString);
        dataManager.removeMessage(message);
        if (presenter != null) {
            presenter.setConversationText(conversation, "com.zalrebex.elloapp.GROUP_CHAT_LEAVE_ROOM");
        }
        broadcastGroupAction(conversation, "com.zalrebex.elloapp.GROUP_CHAT_LEAVE_ROOM");
        RoomManager.INSTANCE.membersChanged(conversation);
    }
    /**
     * Only single chats get a contact number on the message; groups are left untouched.
     */
    private void setContactNumber(ZangiMessage message, Conversation conversation) {
        if(!conversation.isGroup()) {
            ContactNumber number = conversation.getContactNumber();
            if (number == null) {
                dataManager.insertContactNumber(conversation.getContactNumber());
                message.setNumber(conversation.getContactNumber());
            } else {
                message.setNumber(number);
            }
        }
    }
    /**
     * Static; runs after a file's upload step. Returns null when no message with the bean's id is
     * stored.
     */
    public static ZangiMessage updateMessageFromTransfer(FileTransferBean transBean) {
        ZangiMessage message = ZangiEngine.getInstance().getDBManager().getMessage(transBean.getMsgId());
        if (message == null) {
            return null;
        }

        message.setChat(transBean.getTo());
        // The bean's remote path must be non-null; an empty one keeps the stored path.
        if (!transBean.getFileRemotePath().equals("")) {
            message.setFileRemotePath(transBean.getFileRemotePath());
        }
        String fileUrl = transBean.getFileUrl();
        if (fileUrl != null) {
            message.setExtra(fileUrl);
        }
        message.setPersonal(transBean.isPersonal());
        // The time is reset to now and thumbnails rebuilt, so the message sorts as just sent.
        message.setTime(System.currentTimeMillis());
        message.createThumbnails();
        message.setMsg(transBean.getMsg());
        // A message to oneself is saved and shown without encryption or a send.
        if (message.isPersonal()) {
            ZangiEngine.getInstance().getDBManager().saveMessage(message);
            ZangiEngine.getInstance().getMessagingService().retryMessage(message);
            return message;
        } else {
            // Other messages are flagged for encryption and shown as sending unless still
            // compressing; images and videos get a fresh live-duration record.
            message.setCryptInfo(CryptType.NEED_TO_ENCRYPT);
            if (message.getTransferStatus() != MessageTransferStatus.transferCompress) {
                message.changeTransferStatus(MessageTransferStatus.transferSending);
            }
            switch (message.getMessageType()) {
                case video:
                case image:
                    message.setLiveDuration(ZangiEngine.getInstance().getMessagingService().getLiveDuration(message.getMsgId()));
                    break;
                default:
                    break;
            }
            // The reply target is the bean's reply id, or else the chat listener's getName(). A
            // found target is attached as a copy from copyMessage.
            String replyId = transBean.getReplyId();
            if (replyId == null) {
                replyId = ZangiEngine.getInstance().getMessagingService().getChatListener().getName();
            }
            if (replyId != null) {
                ZangiMessage rem = ZangiEngine.getInstance().getDBManager().getMessage(replyId);
                if (rem != null) {
                    ZangiMessage rel = ZangiEngine.getInstance().getMessagingService().copyMessage(rem);
                    ZangiEngine.getInstance().getDBManager().removeMessageFromCache(rel);
                    message.setRepId(rel.getRepId());
                    message.setReplyMessage(rel);
                }
            }
            ZangiEngine.getInstance().getDBManager().storeMessage(message);
            ZangiEngine.getInstance().getMessagingService().retryMessage(message);
            return message;
        }
    }
    /**
     * The cached avatar is dropped only when an avatar loader exists; the change is posted with
     * the room uid and conversation jid.
     */
    private void notifyGroupAvatarChanged(Conversation conversation) {
        if (ZangiEngine.getInstance().getAvatarLoader() != null) {
            AvatarManager.INSTANCE.removeProfileImageCache(conversation.getConversationJid(), conversation.getDisplayEmail());
        }
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.elloapp.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.zalrebex.elloapp.c_jid", conversation.getConversationJid());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_AVATAR_CHANGED, intent);
    }
    /**
     * System-wide broadcast carrying the group room uid and conversation jid under the given
     * action.
     */
    private void broadcastGroupAction(Conversation conversation, String action) {
        Intent addIntent = new Intent(action);
        addIntent.putExtra("com.zalrebex.elloapp.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        addIntent.putExtra("com.zalrebex.elloapp.c_jid", conversation.getConversationJid());
        MainApplication.Companion.getMainContext().sendBroadcast(addIntent);
    }
    private Boolean isSingleMessage(List<ZangiMessage> listMessage) {
        return listMessage.size() == 1;
    }
    /**
     * Puts the room uid in both the room id and jid extras.
     */
    private void broadcastGroupRoom(String roomUid, String broadcastId) {
        Intent intent = new Intent(broadcastId);
        intent.putExtra("com.zalrebex.elloapp.GROUP_CHAT_ROOMID", roomUid);
        intent.putExtra("com.zalrebex.elloapp.c_jid", roomUid);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }
    /**
     * Returns Unit because it is passed as a Kotlin function; the object handed to the callback is
     * ignored.
     */
    private Unit encryptCallback(ZangiMessage message, ZangiMessage message2) {
        sendMessageToServer(message);
        return Unit.INSTANCE;
    }
    /**
     * Posts GROUP_IMAGE_CHANGED with room uid and jid; markConversationRead calls this for
     * downloaded "image" files.
     */
    private void notifyGroupImageChanged(Conversation conversation) {
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.elloapp.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.zalrebex.elloapp.c_jid", conversation.getConversationJid());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_IMAGE_CHANGED, intent);
    }
    private void checkPendingOnline() {
        sendOnlineStatusIfNeeded();
    }
    /**
     * False only for a group message whose attached conversation is not yet created; a group
     * message without an attached conversation counts as created.
     */
    private Boolean isConversationCreated(ZangiMessage message) {

        if (message.isGroup()) {
            Conversation conv =  message.getConversation();
            if (conv != null) {
                return conv.isGroupCreated();
            }

            return true;
        }
        return true;
    }
    /**
     * Ignored until start has run; each call starts a new GroupCheckThread.
     */
    public void checkGroups() {
        if (!started.get()) {
            return;
        }

        new GroupCheckThread().start();
    }
    /**
     * Resends stored unsent messages, skipping failed transfers, chats that are unknown, not yet
     * created or inactive, and ids IncomingMessageHandler already has pending, so nothing is
     * queued twice.
     */
    private void resendPendingGroupMessages() {
        List<ZangiMessage> pendingMessages = getStorageService().getMessagesToSend();

        for (ZangiMessage message : pendingMessages) {
            if (message.isMessageTransferStatusFaild()) {
                continue;
            }

            Conversation conversation = getStorageService().getConversation(message.getChat());
            if (conversation == null) {
                continue;
            }

            if (!conversation.isGroupCreated()) {
                continue;
            }

            if (!conversation.isActive()) {
                continue;
            }

            if (message.getMsgId() != null && !IncomingMessageHandler.INSTANCE.hasPending(message.getMsgId())) {
                getMessageStatus(message, message.getTo());
            }
        }
    }
    /**
     * For each related message, removes the first message whose id equals its rel. The break stops
     * the for-each right after remove, which would otherwise throw
     * ConcurrentModificationException. Example: related [r with rel "m2"] and messages [m1, m2]
     * leave [m1].
     */
    private void removeDuplicateRelations(List<ZangiMessage> messages, List<ZangiMessage> related) {
        for (ZangiMessage r : related) {
            for (ZangiMessage c : messages) {
                if (r.getRel() != null && r.getRel().equals(c.getMsgId())) {
                    messages.remove(c);
                    break;
                }
            }
        }
    }

    /**
     * Replays each pending group change to the server. The flags stay set until a server response
     * clears them, so every run resends whatever is still pending.
     */
    private class GroupCheckThread extends Thread {
        @Override
        public void run() {
            // Sending needs both a login and a network; otherwise the run ends at once and the
            // flags stay for a later check.
            if (!getSignallingService().isLoggedIn() || !SystemServiceManager.INSTANCE.isNetworkConnected()) {
                Logger.info(logTag, "GroupCheckThread NOT REGISTERED, SKIPPING");
                return;
            }

            synchronized (conversationLock) {
                List<Conversation> active = dataManager.getActiveConversations();

                if (active == null) {
                    return;
                }

                for (Conversation conversation : active) {
                    // Kicked groups are skipped: nothing is resent for a group this user is no
                    // longer in.
                    if (conversation.isKicked()) {
                        continue;
                    }
                    for (ZangiGroup.GroupState state : conversation.getZangiGroup().getStateSet()) {
                        synchronized (this) {
                        }
                        switch (state) {
                            case GROUP_CREATED:
                                Logger.debug(logTag, "GroupCheckThread group CREATE needed g_name=" + conversation.getZangiGroup().getFiledName());
                                sendGroupCreate(conversation);
                                break;
                            case MEMBER_ADDED:
                                Logger.debug(logTag, "GroupCheckThread group JOIN needed g_name=" + conversation.getZangiGroup().getFiledName());
                                sendGroupInvite(conversation.getZangiGroup());
                                break;
                            case MEMBER_REMOVED:
                                Logger.debug(logTag, "GroupCheckThread group LEAVE needed g_name=" + conversation.getZangiGroup().getFiledName());
                                sendLeaveGroup(conversation);
                                break;
                            case NAME_CHANGED:
                                Logger.debug(logTag, "GroupCheckThread group NAME_CHANGED needed g_name=" + conversation.getZangiGroup().getFiledName());
                                sendGroupNameChange(conversation);
                                break;
                            // AVATAR_CHANGED uploads the avatar and, on success, clears the flag
                            // and sends a change_avatar message; AVATAR_CHANGED_FIRST_TIME uploads
                            // it and only sets the avatar size.
                            case AVATAR_CHANGED:
                                Logger.debug(logTag, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + conversation.getZangiGroup().getFiledName());
                                setMuted(conversation, false);
                                break;
                            case AVATAR_CHANGED_FIRST_TIME:
                                Logger.debug(logTag, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + conversation.getZangiGroup().getFiledName());
                                setMuted(conversation, true);
                                break;
                            case INFO_NEEDED:
                                Logger.debug(logTag, "GroupCheckThread group INFO needed g_name=" + conversation.getZangiGroup().getFiledName());
                                sendGroupInfo(conversation);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
    /**
     * Applies edits inside one fetched batch: each "EDITE_MSG" entry with a rel copies its text
     * and info into the first other entry whose id equals that rel and marks it edited. The edit
     * entries stay in the list. Null or empty input is returned as is.
     */
    public ArrayList<SignalingMessage> fixEditedMessages(ArrayList<SignalingMessage> result) {
        if (result == null || result.size() == 0) {
            return result;
        }
        for (int i = 0; i < result.size(); i++) {
            SignalingMessage sm = result.get(i);
            if (sm.getRel() != null && sm.getMsgType() != null && sm.getMsgType().equals("EDITE_MSG")) {
                for (int j = 0; j < result.size(); j++) {
                    if (i == j) {
                        continue;
                    }

                    SignalingMessage sm2 = result.get(j);
                    if (sm.getRel().equals(sm2.getMsgId())) {
                        sm2.setEdit(true);
                        sm2.setMsg(sm.getMsg());
                        sm2.setMsgInfo(sm.getMsgInfo());
                        break;
                    }
                }
            }
        }
        return result;
    }
    /**
     * Sends a group-info request for the conversation with this jid; a null jid does nothing, and
     * an unknown jid gives a null conversation that sendGroupInfo ignores.
     */
    @Override
    public void deleteMessage(String chatJid) {
        if (chatJid == null) {
            return;
        }
        sendGroupInfo(getStorageService().getConversation(chatJid));
    }
    @Override
    public void addMessageListener(GifItem gifItem) {
        IncomingMessageHandler.INSTANCE.handleGiphySelected(gifItem);
    }
    /**
     * Without a presenter nothing is forwarded and no MEDIA_FILE_COMPRESS post is made.
     */
    public void onCompressProgress(CompressState state, int progress, String msgId, long size) {
        if (presenter != null) {
            presenter.onCallEvent(state, progress, msgId, size);
            Intent intent = new Intent();
            intent.putExtra("progress", progress);
            intent.putExtra("msgId", msgId);
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MEDIA_FILE_COMPRESS, intent);
        }
    }
    /**
     * Drops GROUP_CREATED so GroupCheckThread stops resending the create request, then reload
     * resends messages held back while the group was uncreated. The conversation must exist.
     */
    void clearGroupCreatedState(SignalingGroupInfo groupInfo) {
        Conversation c = dataManager.getConversation(groupInfo.getRoomUid());
        ZangiGroup grInfo = c.getZangiGroup();
        if (grInfo == null) {
            return;
        }
        grInfo.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
        dataManager.isGroupDeleted(grInfo);
        reload();
    }
    /**
     * Records whether the text has emoji (1 or 0) and sets link and widths to -1, the same values
     * editMessage resets them to; the info row is saved and attached.
     */
    void computeMessageInfo(ZangiMessage message) {
        ZangiMessageInfo zangiMessageInfo = new ZangiMessageInfo();
        StringBuilder smileArray = new StringBuilder();
        Boolean isParsed = SmileGetterItem.Companion.parseEmojisResult(message.getMsg(), smileArray);
        zangiMessageInfo.setMsgId(message.getMsgId());
        if (isParsed) {
            zangiMessageInfo.setHasSmile(1);
        } else {
            zangiMessageInfo.setHasSmile(0);
        }
        zangiMessageInfo.setHasLink(-1);
        zangiMessageInfo.setlWidth(-1);
        zangiMessageInfo.setWidth(-1);
        getStorageService().saveMessageInfo(zangiMessageInfo);
        message.setZangiMessageInfo(zangiMessageInfo);
    }
    /**
     * Handles one incoming message and returns true when the user should be notified; duplicates,
     * dropped messages and messages that act on others return false.
     */
    boolean processIncomingMessage(ZangiMessage message) {
        synchronized (messageLock) {
            // A message without a type is shown as a text placeholder instead of being dropped.
            if (message.getMsgType() == null) {
                message.setMsgInfo("");
                message.setMsgType(MessageType.text.toString());
                message.setMsg("This message not supported :(");
            }

            Boolean isGroupChat = MessageConversationType.GROUP_CHAT.equals(message.getConversationType());

            // A known id is a duplicate. A stored copy whose transfer failed, other than a delete,
            // may be decrypted and downloaded again from the new copy; nothing else happens.
            ZangiMessage existingMessage = getStorageService().findMessage(message.getMsgId(), true);
            if (existingMessage != null) {
                if (existingMessage.isMessageTransferStatusFaild() && existingMessage.getMessageType() != MessageType.delete) {
                    decryptAndDownloadIfNeeded(existingMessage, message);
                }

                return false;
            }
            // Notify when the screen is off, the app or this service is in the background, a call
            // is active, or isChatOpen is false; otherwise a non-channel message still notifies
            // when it is not from the open conversation's jid.
            boolean isNotification = !SystemServiceManager.INSTANCE.isDeviceScreenOn() || ZangiEngine.getInstance().isAppInBackground() || inBackground || CallSession.hasActiveCall() || !isChatOpen(message);
            if (!isNotification) {
                if (!message.isChannel()) {
                    isNotification = !TextUtils.equals(message.getFrom(), getCurrentConversationJid());
                }
            }

            if (message.isChannel() && isChatOpen(message)) {
                message.setStatus(MessageStatus.seen);
            }
            Logger.info(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);
            // Messages this user sent from another device keep their outgoing direction.
            if (!message.isMyMessageFromOtherDevice()) {
                message.setIncoming(true);
            }

            // A message that cannot be decrypted is dropped here; one marked
            // transferFaildByEncryption passes and is stored for a later retry.
            if (!decryptMessage(message)) {
                return false;
            }
            Logger.info(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE = " + message.getMsgId());
            String roomUid = "";
            if (isGroupChat) {
                roomUid = message.getChat();
                // The server echoes this user's own group messages: non-channel echoes are
                // dropped, channel ones are kept as outgoing.
                if ((message.getFrom() == null || message.getFrom().contains(getUsername())) && !message.isChannel()) {
                    return false;
                }

                if ((message.getFrom() == null || message.getFrom().contains(getUsername())) && message.isChannel()) {
                    message.setIncoming(false);
                    message.setOutgoingSMS(true);
                }

                Conversation c = dataManager.getConversation(roomUid);
                // A leave for a group with no stored conversation is ignored rather than creating
                // one.
                if (message.getMessageType() == MessageType.leave && c == null) {
                    return false;
                }
            }
            message.setGroup(isGroupChat);
            // A delete or an edit acts on the message its rel names and is not stored itself.
            if (message.getMessageType() == MessageType.delete || message.getMessageType() == MessageType.edit) {
                // The delete or edit is applied to its target by IncomingMessageHandler; nothing
                // is stored for the event itself.
                IncomingMessageHandler.INSTANCE.applyToRelatedMessage(message);
                return false;
            }
            // A pin names the pinned message in its msgInfo; the chat shows it in its pinned bar.
            if (message.getMessageType() == MessageType.pin) {
                IncomingMessageHandler.INSTANCE.applyPin(message);
                return false;
            }
            // The reply target is attached as a copy from copyMessage; repId becomes the copy's
            // new id, while the copy's rel keeps the original id.
            if (message.getRepId() != null && !message.getRepId().isEmpty()) {
                ZangiMessage rem = getStorageService().getMessage(message.getRepId());
                if (rem != null) {
                    ZangiMessage rel = copyMessage(rem);
                    getStorageService().removeMessageFromCache(rel);
                    message.setReplyMessage(rel);
                    message.setRepId(rel.getMsgId());
                }
            }
            switch (message.getMessageType()) {
                case voice:
                    // A msgInfo shorter than 2 bytes has no waveform, so an empty waveform is used
                    // instead of decoding.
                    if (message.getMsgInfo().getBytes().length < 2) {
                        message.setByteData(AppUtils.getEmptyWaveform());
                    } else {
                        message.setByteData(AppUtils.decodeWaveform(message.getMsgInfo()));
                    }
                    break;
                // A sticker whose image is not on this device yet is flagged, so its bubble downloads it.
                case sticker: {
                    // The sticker is looked up by msgInfo; no file reference means no download
                    // flag.
                    StickerManager.StickerFileRef ref = ZangiEngine.getInstance().getStickerService().getStickerSet(message.getMsgInfo());
                    File stickerFile = ref == null ? null : ZangiEngine.getInstance().getStickerService().getStickerFile(ref.getFileName(true), MainApplication.Companion.getMainContext());
                    message.setNeedToDownload(stickerFile != null && !stickerFile.exists());
                    break;
                }
                // Number choice: the full number of the first entry with getZangi() true, else its
                // plain number, else the first entry's full number, else its plain number.
                case contact:
                    if (message.getContactMessageInfo() != null && message.getContactMessageInfo().size() > 0) {
                        String contactFullNumber = "";
                        for (int j = 0; j < message.getContactMessageInfo().size(); j++) {
                            if (message.getContactMessageInfo().get(j).getZangi()) {
                                contactFullNumber = message.getContactMessageInfo().get(j).getFullNumber();
                                if (contactFullNumber == null || contactFullNumber.equals("")) {
                                    contactFullNumber = message.getContactMessageInfo().get(j).getNumber();
                                }
                                break;
                            }
                        }
                        if (contactFullNumber == null || contactFullNumber.equals("")) {
                            contactFullNumber = message.getContactMessageInfo().get(0).getFullNumber();
                        }
                        if (contactFullNumber == null || contactFullNumber.equals("")) {
                            contactFullNumber = message.getContactMessageInfo().get(0).getNumber();
                        }
                        // The body is taken as the contact name unless it contains the number,
                        // e.g. body "+3741" with number "3741" gives no name. The body must not be
                        // null here.
                        String name = message.getMsg();
                        if (contactFullNumber != null && name.contains(contactFullNumber)) {
                            name = null;
                        }
                        // A contact without a stored profile gets the name saved and a profile
                        // sync requested.
                        if (ZangiEngine.getInstance().getDBManager().getProfile(contactFullNumber) == null && contactFullNumber != null && name != null && !name.equals("")) {
                            ZangiEngine.getInstance().getEngineDataManager().saveProfileName(contactFullNumber, name);
                            ZangiEngine.getInstance().getEngineDataManager().requestProfileSync(contactFullNumber);
                        }
                    }
                    break;
                case file:
                    // An empty file body falls back to the file name from the file info.
                    if (message.getMsg() == null || message.getMsg().equals("")) {
                        if (message.getZangiFileInfo() != null) {
                            message.setMsg(message.getZangiFileInfo().getFileName());
                        }
                    }
                    break;
                default:
                    break;
            }

            setLiveDurationIfNeeded(message);

            computeMessageInfo(message);

            // Messages that failed by encryption are stored as NEED_TO_DECRYPT so a later copy can
            // retry; all others as DO_NOT_DECRYPT. Storing also shifts the time by the server
            // delta.
            Conversation conversationNew = message.getTransferStatus() == MessageTransferStatus.transferFaildByEncryption ? storeMessageWithCrypt(message, CryptType.NEED_TO_DECRYPT) : storeMessageWithCrypt(message, CryptType.DO_NOT_DECRYPT);

            if (conversationNew == null) {
                Logger.error(logTag, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" + Thread.currentThread().getStackTrace()[0].getLineNumber());
            }

            // The conversation is read again by chat id after storing; without one the message is
            // not shown and nothing notifies.
            Conversation conversation = dataManager.getConversation(message.getChat());
            if (conversation == null) {
                return false;
            }

            handleGroupMessage(message);
            // Location messages are inserted on the main executor before the chat is refreshed.
            if (message.getMessageType() == MessageType.location) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        getStorageService().insertLocationMessage(message);
                        broadcastConversationChanged(message);
                    }
                };
                MainApplication.Companion.getMainExecutor().execute(task);
            } else if (message.isThumbnailMessage()) {
                ZangiMessage temp = getStorageService().getMessage(message.getRel());

                if (temp != null) {
                    getStorageService().deleteChannel(message.getMsgId());
                    return false;
                }
                if (!StringUtils.isNullOrEmpty(message.getMsgInfo())) {
                    message.createThumbnailFromBase64(message.getMsgInfo(), message);
                } else {
                    message.createThumbnailFromByteData(message.getByteData(), message);
                }
                broadcastConversationChanged(message);
            } else if (message.isFileMessage()) {
                // A separate copy carries the fields storage and the download need; transfer
                // status is then copied back onto the original.
                ZangiMessage dataMessage = new ZangiMessage();
                dataMessage.setFrom(message.getFrom());
                dataMessage.setTo(message.getTo());
                dataMessage.setEmail(message.getEmail());
                dataMessage.setMsgId(message.getMsgId());
                dataMessage.setRel(message.getRel());
                dataMessage.setChat(message.getChat());
                dataMessage.setIncoming(message.isIncoming());
                dataMessage.setTime(message.getTime());
                dataMessage.setMsg(message.getMsg());
                dataMessage.setByteData(message.getByteData());
                dataMessage.setMessageType(message.getMessageType());
                dataMessage.setMsgInfo(message.getMsgInfo());
                dataMessage.setFileSize(message.getFileSize());
                dataMessage.setStatus(message.getStatus());

                // A channel file that is already on disk with content needs no download and is
                // marked done; videos get their duration measured again.
                if (message.isIncoming() && message.isChannel() && message.getFilePath() != null && StoragePaths.FileStorageHelper.hasNonEmptyFile(message.getFilePath())) {

                    if (message.isVideoMessage()) {
                        dataMessage.setFileDuration(message.recalculateMediaDuration());
                    }

                    dataMessage.setTransferStatus(MessageTransferStatus.transferDone);
                } else {
                    dataMessage.setTransferStatus(message.getTransferStatus());
                }

                message.setTransferStatus(dataMessage.getTransferStatus());
                dataMessage.setUnread(message.isUnread());
                dataMessage.setExtra(message.getExtra());
                dataMessage.setReplyMessage(message.getReplyMessage());
                dataMessage.setIsExistKey(message.getIsExistKey());
                dataMessage.setPartCount(message.getPartCount());
                dataMessage.setGroup(message.isGroup());
                dataMessage.setMyMessageFromOtherDevice(message.isMyMessageFromOtherDevice());

                if (message.getExt() != null) {
                    dataMessage.setExt(message.getExt());
                    dataMessage.setFileRemotePath(message.getFileRemotePath());
                }
                dataMessage.setLiveDuration(message.getLiveDuration());
                dataMessage.setZangiMessageInfo(message.getZangiMessageInfo());
                dataMessage.setCryptInfo(message.getCryptInfo());

                // an earlier thumbnail message for this file is replaced by the full one
                ZangiMessage temp = null;
                Boolean isTotal = false;
                temp = findThumbnailMessage(dataMessage);
                if (temp != null) {
                    isTotal = true;
                    getStorageService().deleteChannel(temp.getMsgId());
                }
                switch (dataMessage.getMessageType()) {
                    case video:
                    case image:
                        if (!isTotal) {
                            if (!StringUtils.isNullOrEmpty(message.getMsgInfo())) {
                                Boolean createThumb = true;
                                try {
                                    // msgInfo is JSON such as
                                    // {"width":"1080.0","height":"1920.0"}; values are parsed as
                                    // floats and truncated, giving 1080 and 1920 for
                                    // getAspectRatio. -1 means no ratio. A failed parse or missing
                                    // key builds the thumbnail from base64 msgInfo instead.
                                    HashMap<String, String> map = jsonMapper.readValue(dataMessage.getMsgInfo(), new TypeReference<HashMap<String, String>>() {
                                    });
                                    if (map != null && map.get("width") != null && map.get("height") != null) {
                                        createThumb = false;
                                        int width = (int) Float.parseFloat(map.get("width"));
                                        int height = (int) Float.parseFloat(map.get("height"));
                                        int aspectRatio = FileUtils.getAspectRatio(width, height);
                                        if (aspectRatio != -1) {
                                            dataMessage.setAspectRatio(aspectRatio);
                                            message.setAspectRatio(aspectRatio);
                                            getStorageService().updateAspectRatio(message);
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (createThumb) {
                                    dataMessage.createThumbnailFromBase64(message.getMsgInfo(), message);
                                    dataMessage.setAspectRatio(message.getAspectRatio());
                                }
                            } else {
                                dataMessage.createThumbnailFromByteData(message.getByteData(), message);
                                dataMessage.setAspectRatio(message.getAspectRatio());
                            }
                        }
                        break;
                    default:
                        break;
                }

                getStorageService().removeMessage(dataMessage);

                if (!isTotal) {
                    broadcastConversationChanged(dataMessage);
                } else {
                    notifyMessageReplaced(temp, dataMessage);
                }
                Logger.info(logTag, "!!!!!Network type" + ZangiEngine.getInstance().getConnectivityService().getNetworkType());
                // Low data usage stops all but voice downloads; too little storage shows an alert
                // and fails the download; otherwise a file not yet done and not failed by
                // encryption starts downloading through resendMessage.
                if (NetUtils.isLowDataUsageEnabled() && dataMessage.getMessageType() != MessageType.voice) {
                    markLowDataFailed(dataMessage);
                    Logger.error(logTag, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                } else if (!hasEnoughStorageFor(MainApplication.Companion.getMainContext(), message)) {
                    if (getSender() != null) {
                        getSender().showNotEnoughSpaceAlert();
                    }
                    markDownloadFailed(message);
                    Logger.error(logTag, "faild -> 11");
                    Logger.error(logTag, "!!!!!Memory issue, NOT DOWNLOADING");
                } else {
                    if (message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                        if (message.getTransferStatus() != MessageTransferStatus.transferDone) {
                            resendMessage(dataMessage);
                            message.changeTransferStatus(dataMessage.getTransferStatus());
                        }
                    }
                }
            } else {
                broadcastConversationChanged(message);
            }
            // Messages from this user's other devices do not raise the unread count or the badge.
            if (!message.isMyMessageFromOtherDevice()) {
                updateConversation(message);
            }
            // Silent messages also skip the badge refresh.
            if (!message.isSilent() && !message.isMyMessageFromOtherDevice()) {
                BadgeManager.INSTANCE.refreshUnreadCount();
            }

            return isNotification;
        }
    }
    /**
     * Saves a live-duration record stamped with the current time in whole seconds, truncated:
     * 5,250 ms gives 5.
     */
    @Override
    public LiveDuration getLiveDuration(String msgId) {
        LiveDuration lD = new LiveDuration(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), msgId);
        getStorageService().saveLiveDuration(lD);
        return lD;
    }
    /**
     * Only asks the server to change roles and leave the room; nothing local changes here.
     */
    @Override
    public void removeMessage(String roomUid) {
        ZangiWrapper.sendChangeRoleAndLeave(roomUid);
    }
    /**
     * Builds an outgoing location message: filePath is stored as msgInfo and msg as the body, with
     * a horizontal aspect ratio. A message to oneself is saved but never sent.
     */
    @Override
    public ZangiMessage createMessage(String tojid, String filePath, boolean isGroup, String msg, ZangiMessage repr) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(tojid);
        message.setChat(tojid);
        message.setFrom(getUsername());
        message.setPersonal(tojid.equals((getUsername())));
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMsg(msg);
        message.setMsgInfo(filePath);
        message.setMessageType(MessageType.location);
        long msgTime = System.currentTimeMillis();
        message.setTime(msgTime);
        message.setMsgId("msgId" + String.valueOf(msgTime));
        message.setAspectRatio(ZangiMessage.Companion.getHORIZONTAL());

        if (repr != null) {
            ZangiMessage rel = copyMessage(repr);
            getStorageService().removeMessageFromCache(rel);
            message.setRepId(rel.getMsgId());
            message.setReplyMessage(rel);
        }
        encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
        if (!message.isPersonal()) {
            getMessageStatus(message, message.getTo());
        }
        // Storage insert and UI refresh run later on the main executor, so the returned message
        // may not be stored yet.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                getStorageService().insertLocationMessage(message);
                retryMessage(message);
            }
        };

        MainApplication.Companion.getMainExecutor().execute(task);
        return message;
    }
    /**
     * Snapshot used as a reply preview: a new id "msgId" plus now plus 1, conversation id -1 and
     * no chat, so it is not bound to any chat; rel keeps the original id and status is seen.
     */
    @Override
    public ZangiMessage copyMessage(ZangiMessage message) {
        ZangiMessage rel = new ZangiMessage();
        rel.setMsg(message.getMsg());
        rel.setMsgId("msgId" + String.valueOf(System.currentTimeMillis() + 1));
        rel.setConvId(-1L);
        rel.setIncoming(message.isIncoming());
        rel.setChat(null);
        rel.setRel(message.getMsgId());
        rel.setMsgInfo(message.getMsgInfo());
        rel.setReplyMessage(message.getReplyMessage());
        rel.setAspectRatio(message.getAspectRatio());
        rel.setByteData(message.getByteData());
        rel.setExt(message.getExt());
        rel.setFileDescription(message.getFileDescription());
        // Non-GIF images keep the local file path in extra so the preview can show it; other types
        // copy extra as is.
        if (message.getMessageType() == MessageType.image) {
            if (message.isGif()) {
                rel.setExtra(message.getExtra());
            } else {
                rel.setExtra(message.getFilePath());
            }
        } else {
            rel.setExtra(message.getExtra());
        }
        rel.setStatus(MessageStatus.seen);
        rel.setFilePath(message.getFilePath());
        rel.setEdited(message.isEdited());
        rel.setImageUrl(message.getImageUrl());
        rel.setFileRemotePath(message.getFileRemotePath());
        rel.setZangiMessageInfo(message.getZangiMessageInfo());
        rel.setZangiFileInfo(message.getZangiFileInfo());
        rel.setTime(message.getTime());
        rel.setFrom(message.getFrom());
        rel.setMessageType(message.getMessageType());
        return rel;
    }
    /**
     * The server confirmed a group creation. An unknown room gets a new group conversation filled
     * from the info and its avatar downloaded; a known one drops GROUP_CREATED, reloads pending
     * messages and checks conference calls on a separate thread.
     */
    void handleGroupCreated(SignalingGroupInfo grInfo) {
        Logger.error(logTag, "createdGroup event.getRoomUid() == " + grInfo.getRoomUid());
        Conversation conversation = dataManager.getConversation(grInfo.getRoomUid());
        if (conversation == null) {
            getStorageService().createGroupConversation(grInfo.getRoomUid(), false);
            conversation = updateGroupFromInfo(grInfo, false);
            markConversationRead(conversation);
        } else {
            ZangiGroup grInfo2 = conversation.getZangiGroup();
            if (grInfo2 != null) {
                grInfo2.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
                Logger.info(logTag, "Group CREATE ZLChatGroup_CREATE_INFO needed gr_name=" + grInfo2.getFiledName());
                conversation.setZangiGroup(grInfo2);
                dataManager.isConversationEmpty(conversation);
                dataManager.isGroupActive(grInfo2);
                reload();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConferenceManager.INSTANCE.checkConferenceCallId(grInfo2);
                    }
                }).start();
            }
        }
        // The group_create notice, from the group owner's number and email, is added only when
        // storage has no contact number for the group jid; setConversationType(1) is applied when
        // the chat listener is not active.
        if(!isGroupCreatePending(conversation.getConversationJid())) {
            String from = conversation.getOwner().getNumber();
            String email = conversation.getOwner().getMemberEmail();
            createGroupCreateMessage(grInfo.getRoomUid(), from, email);
            if(!getChatListener().isActive()) {
                ChatDatabase storage = getStorageService();
                storage.setConversationType(1, conversation);
            }
        }
        Logger.error(logTag, "createdGroup Invalidate ->inProgressCreatedConversationForGroupJid");
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation);
    }
    /**
     * Returns false for an empty room uid or an unknown conversation. A message arriving for a
     * group not yet marked created shows the group exists, so GROUP_CREATED is dropped and pending
     * messages reloaded.
     */
    public Boolean storeGroupMessage(ZangiMessage message, int pType) {
        String roomUid = message.getChat();
        if (roomUid == null || roomUid.isEmpty()) {
            return false;
        }
        Conversation conversation = dataManager.getConversation(roomUid);

        if (conversation == null) {
            return false;
        }

        ZangiGroup grInfo = conversation.getZangiGroup();

        if (grInfo != null && !conversation.isGroupCreated()) {
            grInfo.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
            conversation.setZangiGroup(grInfo);
            dataManager.isConversationEmpty(conversation);
            dataManager.isGroupActive(grInfo);
            reload();
        }

        ChatDatabase storege = ZangiEngine.getInstance().getDBManager();
        // The sender's email comes from the stored chat member, "" when none; the system message
        // keeps the incoming type and time.
        ChatMember member = storege.getChatMember(message.getFrom());
        String memberEmaiil = "";
        if(member != null){
            memberEmaiil = member.getMemberEmail();
        }
        storeGroupSystemMessage(roomUid, message.getFrom(), memberEmaiil, message.getMessageType(), message.getTime());

        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation);
        return true;
    }
    /**
     * Retries a stored media message (image, video, file or voice) whose transfer failed, using a
     * newly arrived copy. Outgoing copies and group copies, when both have a conversation, are
     * ignored.
     */
    void decryptAndDownloadIfNeeded(ZangiMessage existingMessage, ZangiMessage message) {
        if (!message.isIncoming()) {
            return;
        }

        if (existingMessage.getConversation() != null && message.getConversation() != null && message.getConversation().isGroup()) {
            return;
        }
        switch (message.getMessageType()) {
            case image:
            case video:
            case file:
            case voice:
                break;
            default:
                return;
        }
        // Only when the stored copy was not marked DO_NOT_DECRYPT, it failed, and the new copy did
        // not: the new copy's decrypted text, info, remote path and thumbnail replace the stored
        // ones.
        if (existingMessage.getCryptInfo() != CryptType.DO_NOT_DECRYPT && existingMessage.isMessageTransferStatusFaild() && !message.isMessageTransferStatusFaild()) {
            Boolean result = decryptMessage(message);
            if (result) {
                if (message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                    existingMessage.setMsgInfo(message.getMsgInfo());
                    existingMessage.setMsg(message.getMsg());
                    existingMessage.setFileRemotePath(message.getFileRemotePath());
                    existingMessage.setByteData(message.getByteData());
                    if (existingMessage.getFileSize() == 0) {
                        existingMessage.setFileSize(message.getFileSize());
                    }
                    // A stored low-data failure keeps its status; the user must start that
                    // download.
                    if (existingMessage.getTransferStatus() != MessageTransferStatus.transferFaildByLowDataUsage) {
                        existingMessage.changeTransferStatus(MessageTransferStatus.transferDownloading);
                    }
                    Logger.info(logTag, "decryptMessageAndDownloadFileIfNeeded newMessage.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption " + message.getMsgId() + " transferStatus " + message.getTransferStatus());
                } else {
                    Logger.info(logTag, "decryptMessageAndDownloadFileIfNeeded message cant decrypt continue true" + message.getMsgId() + " transferStatus " + message.getTransferStatus());
                }
                Logger.info(logTag, "decryptMessageAndDownloadFileIfNeeded message all ok" + message.getMsgId() + " transferStatus " + message.getTransferStatus());
                IncomingMessageHandler.INSTANCE.updateMessage(existingMessage);
            } else {
                Logger.info(logTag, "decryptMessageAndDownloadFileIfNeeded message cant decrypt continue false" + message.getMsgId() + " transferStatus " + message.getTransferStatus());
            }
            return;
        }
        Logger.info(logTag, "decryptMessageAndDownloadFileIfNeeded return message " + existingMessage.getMsgId() + " transferStatus " + existingMessage.getTransferStatus());
    }
    /**
     * Stores the message with DO_NOT_DECRYPT and nothing else; no send happens here.
     */
    @Override
    public void sendMessage(ZangiMessage message) {
        storeMessageWithCrypt(message, CryptType.DO_NOT_DECRYPT);
    }
    /**
     * Sends a plain text message through createLinkMessage with the email as its email field and
     * the SMS flag off.
     */
    @Override
    public void sendMessage(String jid, String email, Map<String, Integer> clickable, String text, boolean isGroup, ZangiMessage replyMessage) {
        createLinkMessage(jid, text, email, isGroup, clickable, replyMessage, false);
    }

    /**
     * requestPermissions returning true starts the download at once; false marks the message
     * failed, and the callback, when it fires, downloads or fails by its result.
     */
    @Override
    public void resendMessage(final ZangiMessage message) {
        if (PermissionUtils.requestPermissions(ZangiEngine.getInstance().getCurrentActivity(), 1007, true, new PermissionUtils.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> result, boolean permGranted) {
                if (permGranted) {
                    queueDownload(message);
                } else {
                    markDownloadFailed(message);
                    Logger.error(logTag, "faild -> 1");
                }
            }
        })) {
            queueDownload(message);
        } else {
            markDownloadFailed(message);
            Logger.error(logTag, "faild -> 2");
        }
    }
    /**
     * Removes the given member and sends a kick message. Without a member or group only the UI
     * text and broadcast are updated.
     */
    @Override
    public void addMember2(Conversation conversation, ChatMember member) {
        if (conversation != null) {
            ZangiGroup grInfo = conversation.getZangiGroup();
            if(member != null && grInfo != null) {
                grInfo.removeMember(member);
                dataManager.isGroupActive(grInfo);
                if (presenter != null) {
                    presenter.setConversationText(conversation, "com.zalrebex.elloapp.GROUP_CHAT_KICK_USER");
                }
                broadcastGroupAction(conversation, "com.zalrebex.elloapp.GROUP_CHAT_KICK_USER");
                sendKickMessage(conversation, member);
            }else{
                if (presenter != null) {
                    presenter.setConversationText(conversation, "com.zalrebex.elloapp.GROUP_CHAT_KICK_USER");
                }
                broadcastGroupAction(conversation, "com.zalrebex.elloapp.GROUP_CHAT_KICK_USER");
            }
        }
    }

    @Override
    public void sendMessageAsync(GifItem gif, String jid, Boolean isGroup, Boolean notifyBottomSheet, ZangiMessage replyTo) {
        IncomingMessageHandler.INSTANCE.sendGiphyMessage(gif, jid, isGroup, notifyBottomSheet, replyTo);
    }

    /**
     * Delivery receipt for a packet. Stored crypt control messages are deleted, and thumbnail
     * messages are ignored without ending the packet's processing.
     */
    public void handleDeliveryStatus(final String packetId, String from, Boolean crypted) {
        ChatDatabase database = getStorageService();

        ZangiMessage message = database.findMessage(packetId, true);
        if (message != null) {
            if(message.getMessageType() == MessageType.crypt) {
                getStorageService().deleteChannel(message.getMsgId());
                ZangiWrapper.messageProcessEnd(message.getMsgId());
                return;
            }
            if(message.isThumbnailMessage()) {
                return;
            }
            // Single chats: the receipt's crypted flag switches the peer's encryption subscription
            // on or off, and the message becomes delivered.
            if (!message.isGroup()) {
                String toJid = AppUtils.stripJid(message.getTo());
                if(crypted) {
                    CryptManager.INSTANCE.setCryptSubscription(toJid, CryptSubscriptionStatus.ON);
                } else  {
                    CryptManager.INSTANCE.setCryptSubscription(toJid, CryptSubscriptionStatus.OFF);
                }
                message.setStatus(MessageStatus.delivery);
                notifyStatusChanged(message);
                message.setUnread(false);
                getStorageService().removeMessage(message);
                updateLastMessage(message);
            } else {
                // Group receipts from this user, or without a sender, only end the packet.
                if (from == null || from.equals(getUsername())) {
                    ZangiWrapper.messageProcessEnd(packetId);
                    return;
                }

                MessageStatusInfo messageStatusInfo = database.getMessageStatus(packetId, from);

                if (messageStatusInfo != null) {
                    // A member's status row moves to delivery only when it is not already delivery
                    // or seen, so a late receipt never lowers seen.
                    boolean needChange = !(messageStatusInfo.getMsgStatus() == MessageStatus.delivery.getValue()
                            || messageStatusInfo.getMsgStatus() == (MessageStatus.seen.getValue()));
                    if (needChange) {
                        database.updateMessageStatusInfo(new MessageStatusInfo(packetId, message.getChat(), from, MessageStatus.delivery.getValue(), System.currentTimeMillis()));
                    }
                } else {
                    database.insertMessageStatusInfo(new MessageStatusInfo(packetId, message.getChat(), from, MessageStatus.delivery.getValue(), System.currentTimeMillis()));
                }

                message.setUnread(false);
                if (!message.isIncoming()) {
                    // An outgoing message's own status only moves up to delivery; incoming
                    // messages just refresh the chat.
                    if (message.getStatus().getValue() < MessageStatus.delivery.getValue()) {
                        message.setStatus(MessageStatus.delivery);
                        notifyStatusChanged(message);
                    }
                } else {
                    updateChat(message, message.getChat());
                }
                getStorageService().removeMessage(message);
                updateLastMessage(message);
            }
        }
        ZangiWrapper.messageProcessEnd(packetId);
    }
    /**
     * A null event only logs. For an unknown room, its uid is added to the "DELETED_GROUP_SET"
     * preference set; editor.clear removes everything else in that preference file before the set
     * is written back.
     */
    public void deleteGroup(SignalingGroupInfo grInfo) {
        if(grInfo == null) {
            Logger.error(logTag, "can't delete group event is null");
            return;
        }
        Conversation conversation = dataManager.getConversation(grInfo.getRoomUid());
        if(conversation == null || conversation.getConversationJid() == null) {
            Logger.error(logTag, "can't delete group conversation allready deleted is null");
            SharedPreferences sharedPref = MainApplication.Companion.getMainContext().getSharedPreferences("DELETED_GROUP", Context.MODE_PRIVATE);
            Set<String> idSet = sharedPref.getStringSet("DELETED_GROUP_SET", null);
            if(idSet == null) {
                idSet = new HashSet<String>();
            }
            idSet.add(grInfo.getRoomUid());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.clear();
            editor.putStringSet("DELETED_GROUP_SET", idSet).apply();
            return;
        }
        // A known group is marked DELETED, its unread count raised by one, and a group_delete
        // notice from the owner stored.
        conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
        dataManager.isGroupActive(conversation.getZangiGroup());
        ChatDatabase storage = getStorageService();
        storage.setConversationType(conversation.getUnreadMsgCount() + 1, conversation);
        String from = conversation.getOwner().getNumber();
        String email = conversation.getOwner().getMemberEmail();
        createGroupDeleteMessage(conversation.getConversationJid(), from, email);
        if (presenter != null) {
            presenter.setConversationText(conversation, "com.zalrebex.elloapp.GROUP_CHAT_KICK_USER");
        }
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation);
        RoomManager.INSTANCE.membersChanged(conversation);
    }
    /**
     * Blurs the bitmap in place through the native wrapper, with a stride of one row's bytes, and
     * returns the same object.
     */
    @Override
    public Bitmap resizeBitmap(Bitmap imageBitmap, int RADIUS) {
        ZangiWrapper.blurBitmap(imageBitmap, RADIUS, 1, imageBitmap.getWidth(), imageBitmap.getHeight(), imageBitmap.getRowBytes());
        Logger.info(logTag, "ejrgkhegij");
        return imageBitmap;
    }
    /**
     * Server pre-ack: crypt and edit messages and thumbnails are ignored; the status is raised to
     * preAckServer only from that value or below, so later states stay.
     */
    public void markPreAcked(String packetId) {
        ZangiMessage m = getStorageService().findMessage(packetId, true);

        if (m == null || m.getMessageType() == MessageType.edit || m.getMessageType() == MessageType.crypt) {
            return;
        }
        if(m.isThumbnailMessage())  {
            return;
        }
        if (m.getStatus().getValue() <= MessageStatus.preAckServer.getValue()) {
            m.setStatus(MessageStatus.preAckServer);
            notifyStatusChanged(m);
            getStorageService().removeMessage(m);
            updateChat(m, m.getChat());
            updateLastMessage(m);
        }
    }
    /**
     * Downloader callback; param is the message given to downloader.download. A stored copy
     * already marked failed means the download was abandoned, so its GIF files are deleted and
     * nothing else happens.
     */
    @Override
    public void onFileDownloaded(String filePath, Object param) {
        ZangiMessage dataMessage = (ZangiMessage) param;

        ZangiMessage message = getStorageService().getMessage(dataMessage.getMsgId());
        if (message != null && message.getTransferStatus() == MessageTransferStatus.transferFailed) {
            IncomingMessageHandler.INSTANCE.deleteGifFiles(message.getExtra(), false);
            return;
        }
        dataMessage.setFilePath(filePath);
        try {
            // Decodes the downloaded thumbnail at thumbnail size, stores its aspect ratio when
            // known and saves it under the thumbnails directory by file name.
            synchronized (bitmapLock) {
                Bitmap bitmap = FileUtils.decodeBitmap(dataMessage.getThumbPath(), FileUtils.getThumbnailSize());
                int aspectRatio = FileUtils.getBitmapAspectRatio(bitmap);
                if (aspectRatio != -1) {
                    dataMessage.setAspectRatio(aspectRatio);
                }
                getStorageService().updateAspectRatio(dataMessage);
                String resultAdd = StoragePaths.FileStorageHelper.getThumbnailsDir() + dataMessage.getFileName();
                FileUtils.saveBitmap(resultAdd, bitmap);
            }
        } catch (IOException e) {
            Logger.error(logTag, "IOException = " + e.toString());
        }
        dataMessage.setFileDuration(0);
        if (messageListener != null) {
            messageListener.cancelNotification(dataMessage.getMsgId());
        }
        ConversationSize.recalculate(dataMessage, true);
        // A valid file ends as done with transfer id 0, and outgoing ones become server-received;
        // otherwise the download is marked failed.
        if (dataMessage.isValidFile()) {
            dataMessage.setTransferStatus(MessageTransferStatus.transferDone);
            if (!dataMessage.isIncoming()) {
                dataMessage.setStatus(MessageStatus.serverRecived);
            }
            dataMessage.setFileTransferId(0);
        } else {
            Logger.error(logTag, "file NOT YET DOWNLOADED, CANT delete");
            dataMessage.setTransferStatus(MessageTransferStatus.transferFailed);
        }
        getStorageService().removeMessage(dataMessage);
        updateChat(dataMessage, dataMessage.getChat());
    }
    /**
     * Renames a group on this device, posts GROUP_CHANGED and sends a changename message; a null
     * conversation or group does nothing.
     */
    @Override
    public void setDraft(Conversation conv, String name) {
        if (conv != null) {
            ZangiGroup g = conv.getZangiGroup();
            if (g != null) {
                g.setFiledName(name);
                Logger.info(logTag, "Group change_room grid=" + g.getFiledUid());
                dataManager.isGroupActive(g);
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conv);
                sendChangeGroupNameMessage(conv, g);
            }
        }
    }
    /**
     * Sets the background flag that makes processIncomingMessage notify for every message.
     */
    @Override
    public void setTyping(boolean typing) {
        inBackground = typing;
    }
    /**
     * Asks the server to change roles in the room and deletes its stored members.
     */
    @Override
    public void markAsRead(String roomUid) {
        ZangiWrapper.changeRoles(roomUid);
        getStorageService().deleteGroupMembers(roomUid);
    }
    /**
     * Text edit: the link preview (extra, image URL and stored preview row) is cleared, and
     * message info is reset to -1 for a fresh computation.
     */
    public void editMessage(ZangiMessage message, String newValue) {
        message.setEdited(true);
        message.setMsg(newValue);
        message.setExtra("");
        message.setImageUrl(null);

        getStorageService().deleteLinkPreview(message.getMsgId());
        if (message.getZangiMessageInfo() != null) {
            message.getZangiMessageInfo().setWidth(-1);
            message.getZangiMessageInfo().setlWidth(-1);
            message.getZangiMessageInfo().setHasLink(-1);
            message.getZangiMessageInfo().setHasSmile(-1);
            getStorageService().updateMessageInfo(message.getZangiMessageInfo());
        }

        getStorageService().markMessageSent(message);
        if (presenter != null) {
            presenter.onMessageFailed(message);
        }

        getStorageService().updateEditedMessage(message);
        // Only when the edited message is the chat's latest is the chat refreshed and the message
        // reinserted into the conversation, with the update date set one millisecond before the
        // message time.
        ZangiMessage m = getStorageService().getMessageByPacketId(message.getChat());

        if (m != null && (m.getMsgId().equals(message.getMsgId()))) {
            updateChat(m, m.getChat());
            Conversation conversation = getStorageService().getConversation(message.getChat());
            conversation.setLastUpdateDate(m.getTime() - 1);
            getStorageService().insertMessageInConversation(conversation, m, null);
        }
    }
    /**
     * Seen receipt. display has the form "user/resource"; the part before "/" names who saw it,
     * e.g. "3741/x" gives "3741". Status-changed posts with an empty map go out first.
     */
    void handleSeenStatus(String packetId, String display, Boolean crypted) {
        String fromBare = "";
        HashMap<String, Object> info = new HashMap<String, Object>();
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MESSAGE_STATUS_CHANGED, info);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MESSAGE_STATUS_CHANGED_LIST, info);
        ZangiMessage message = getStorageService().findMessage(packetId, true);
        if (display != null) {
            fromBare = display.split("/")[0];
        }

        if (message != null) {
            Logger.info(logTag, "seen -> update start " + packetId);
            // A seen receipt from someone else also proves delivery, so a status below delivery is
            // raised first.
            if (!TextUtils.isEmpty(fromBare) && !getUsername().equals(fromBare)) {
                if (message.getStatus().getValue() < MessageStatus.delivery.getValue()) {
                    message.setStatus(MessageStatus.delivery);
                    getStorageService().removeMessage(message);
                }
            }
            // With the seen setting off, only that delivery update happens.
            if (!getStorageService().getBooleanValue("SHOW_SEEN", true)) {
                Logger.info(logTag, "seen -> seen is off return " + packetId);
                return;
            }

            // Group seen receipts are stored per member, except from this user; an existing seen
            // row is left alone.
            if (message.isGroup() && display != null && !TextUtils.isEmpty(fromBare)) {
                String targetPart = getUsername();

                if (targetPart.equals(fromBare)) {
                    Logger.info(logTag, "seen -> return " + packetId);
                    return;
                }
                MessageStatusInfo messageStatusInfo = getStorageService().getMessageStatus(message.getMsgId(), fromBare);
                Boolean needChange = true;

                if (messageStatusInfo != null) {
                    needChange = messageStatusInfo.getMsgStatus() == MessageStatus.seen.getValue() ? false : true;
                    if (needChange) {
                        Logger.info(logTag, "seen -> update in storage 1 " + packetId);
                        getStorageService().updateMessageStatusInfo(new MessageStatusInfo(message.getMsgId(), message.getChat(), fromBare, MessageStatus.seen.getValue(), System.currentTimeMillis()));
                    }
                } else {
                    Logger.info(logTag, "seen -> update in storage 2 " + packetId);
                    getStorageService().insertMessageStatusInfo(new MessageStatusInfo(message.getMsgId(), message.getChat(), fromBare, MessageStatus.seen.getValue(), System.currentTimeMillis()));
                }
            }

            // An already seen message stops here; otherwise storage marks messages seen by the
            // sender id up to this message, and the UI updates.
            if (message.getStatus() == MessageStatus.seen) {
                Logger.info(logTag, "seen -> message already seen return " + packetId);
                return;
            }
            Logger.info(logTag, "seen -> update in storage 3 " + packetId);
            getStorageService().markMessagesSeen(message.getFrom(), message.getMsgId());
            updateLastMessage(message);

            message.setStatus(MessageStatus.seen);
            message.setSeen(true);
            if (presenter != null) {
                Logger.info(logTag, "notifyMessageStatusChanged with id -> " + message.getMsgId());
                presenter.onMessageSent(message);
            }
            Logger.info(logTag, "seen -> update chat " + packetId);
            updateChat(message, message.getChat());
        } else {
            Logger.info(logTag, "seen -> message is null " + packetId);
        }
    }
    /**
     * Marks the message failed by low data usage, stores it and refreshes the chat.
     */
    public void markLowDataFailed(ZangiMessage message) {
        Logger.error(logTag, "File loading fail " + message.getMsgId());
        message.setTransferStatus(MessageTransferStatus.transferFaildByLowDataUsage);
        getStorageService().removeMessage(message);
        updateChat(message, message.getChat());
    }
    /**
     * Downloads the group avatar. A completed path ending in "avatar" or "avatar.png" posts an
     * avatar change, one ending in "image" or "image.png" an image change; other paths and
     * failures do nothing.
     */
    @Override
    public void markConversationRead(Conversation conversation) {
        avatarUploader.download(conversation, new SendCallback() {
            @Override
            public void onCompleted(int progress, String fullPath) {
                if (!fullPath.endsWith("avatar.png") && !fullPath.endsWith("avatar")) {
                    if (fullPath.endsWith("image.png") || fullPath.endsWith("image")) {
                        notifyGroupImageChanged(conversation);
                    }
                } else {
                    notifyGroupAvatarChanged(conversation);
                }
            }

            @Override
            public void onStarted(int progress) {
            }

            @Override
            public void onFailed(int progress) {
            }

            @Override
            public void onProgress(int uploadedSize, long ts) {
            }

            @Override
            public void onCancelled() {
            }
        });
    }
    /**
     * Already failed messages are left unchanged, so repeated failures do not store or refresh
     * again.
     */
    public void markDownloadFailed(ZangiMessage message) {
        if (message.isMessageTransferStatusFaild()) {
            return;
        }

        Logger.error(logTag, "File loading fail " + message.getMsgId());
        message.setTransferStatus(MessageTransferStatus.transferFailed);
        getStorageService().removeMessage(message);
        updateChat(message, message.getChat());
    }
    /**
     * When not logged in, DELIVERED_ONLINE_STATUS is stored as true so sendOnlineStatusIfNeeded
     * sends it later. When logged in, the status is built on the main executor: the stored
     * visibility setting, defaulting to the configured one, which defaults to true.
     */
    @Override
    public void connect() {
        if (!getSignallingService().isLoggedIn()) {
            ChatDatabase storage = getStorageService();
            storage.putValue("DELIVERED_ONLINE_STATUS", String.valueOf(true), true);
        } else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    String jsonStatus = null;
                    try {
                        jsonStatus = jsonMapper.writeValueAsString(new OnlineStatus(getStorageService().getBooleanValue("SHOW_ONLINE_STATUS", getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true))));
                        ChatDatabase storage = getStorageService();
                        storage.putValue("DELIVERED_ONLINE_STATUS", String.valueOf(false), true);
                    } catch (Exception e) {
                        Logger.errorWithThrowable(logTag, e.getMessage(), e);
                    }

                    ZangiWrapper.sendUserStatus(jsonStatus);
                }
            };
            MainApplication.Companion.getMainExecutor().execute(task);
        }
    }
    /**
     * Drops the key cache; getEncryptionKey returns null afterwards.
     */
    @Override
    public void disconnect() {
        byteDataCache = null;
    }
    /**
     * Reloads the group by the conversation's stored id, adds the member and sends the add-member
     * message; only when isSelf are the UI and broadcast updated.
     */
    @Override
    public void removeMember2(Conversation conversation, ChatMember member, Boolean isSelf) {
        if (conversation != null) {
            ZangiGroup grInfo = dataManager.getConversationById(conversation.getConversationFildId()).getZangiGroup();
            grInfo.addMember(member);
            conversation.setZangiGroup(grInfo);
            if(isSelf) {
                dataManager.isGroupActive(grInfo);
                if (presenter != null) {
                    presenter.setConversationText(conversation, "com.zalrebex.elloapp.GROUP_CHAT_JOIN_ROOM");
                }
                broadcastGroupAction(conversation, "com.zalrebex.elloapp.GROUP_CHAT_JOIN_ROOM");
            }
            sendAddMemberMessage(conversation, member);
        }
    }
    @Override
    public void resumePendingTasks() {
        MainApplication.Companion.getMainExecutor().execute(this::resendPendingGroupMessages);
    }

    /**
     * Does nothing unless the "continue" setting is true; otherwise pending messages are resent on
     * the main executor.
     */
    @Override
    public void reload() {
        if (!ZangiEngine.getInstance().getConfigService().getBoolean("continue", false)) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                resendPendingGroupMessages();
            }
        };
        MainApplication.Companion.getMainExecutor().execute(task);
    }
    /**
     * Builds a sticker message: msg is stored as msgInfo, which processIncomingMessage on
     * receivers reads as the sticker key. Saved for encryption, sent unless personal, then shown.
     */
    @Override
    public ZangiMessage createTextMessage(String tojid, String msg, boolean isGroup, ZangiMessage repr) {
        ZangiMessage message = new ZangiMessage();

        message.setTo(tojid);
        message.setChat(tojid);
        message.setFrom(getUsername());
        message.setPersonal(tojid.equals(getUsername()));
        message.setMsgInfo(msg);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMessageType(MessageType.sticker);
        long msgTime = System.currentTimeMillis();
        message.setTime(msgTime);
        message.setMsgId("msgId" + String.valueOf(msgTime));

        if (repr != null) {
            ZangiMessage rel = copyMessage(repr);
            getStorageService().removeMessageFromCache(rel);
            message.setRepId(rel.getRepId());
            message.setReplyMessage(rel);
        }

        encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
        if (!message.isPersonal()) {
            getMessageStatus(message, message.getTo());
        }
        retryMessage(message);
        return message;
    }
    /**
     * Deletes messages from the open conversation; without a presenter or open conversation
     * nothing happens.
     */
    @Override
    public void sendMessages(List<ZangiMessage> messages) {
        if (presenter == null) {
            return;
        }

        Conversation conversation = presenter.getCurrentConversation();
        if (conversation == null) {
            return;
        }

        ZangiMessage last = getStorageService().getMessageByPacketId(conversation.getConversationJid());

        for (ZangiMessage message : messages) {
            // An upload or download in progress is cancelled first; if it cannot be cancelled,
            // that message is skipped.
            if (message.isFileMessage() && (message.getTransferStatus() == MessageTransferStatus.transferDownloading || message.getTransferStatus() == MessageTransferStatus.transferSending)) {
                if(!isMessageSent(message)) {
                    continue;
                }
            }
            switch (message.getMessageType()) {
                case file:
                case image:
                case video:
                case voice:
                    ConversationSize.recalculate(message, Boolean.FALSE);
                    break;
                default:
                    break;
            }
            // The delete event for the server names the target in rel and the deleter in msgInfo,
            // keeping the target's time and conversation id.
            ZangiMessage m = new ZangiMessage();
            m.setTo(message.getChat());
            m.setChat(message.getChat());
            m.setFrom(message.getFrom());
            m.setIncoming(false);
            m.setGroup(message.isGroup());
            m.setMessageType(MessageType.delete);
            m.setMsgInfo(getUsername());
            m.setMsg("");
            m.setRel(message.getMsgId());
            m.setMsgId("msgId" + System.currentTimeMillis());
            m.setTime(message.getTime());
            m.setConvId(message.getConvId());

            getMessageStatus(m, m.getTo());

            // A grouped parent removes its grouped children from storage.
            if (message.getMessagesIdsList() != null && !message.getMessagesIdsList().isEmpty()) {
                getStorageService().deleteGroupedMessages(message, message.getMessagesIdsList());
            }
            // drop the deleted item from its parent's grouped-message list
            if (message.getParentId() > 0) {
                ZangiMessage rmesg = getStorageService().getMessageById(message.getParentId());
                if (rmesg != null && rmesg.getMessagesIdsList() != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < rmesg.getMessagesIdsList().size(); i++) {
                        if (rmesg.getMessagesIdsList().get(i).longValue() != message.getId()) {
                            sb.append(rmesg.getMessagesIdsList().get(i).toString());
                            sb.append("/");
                            sb.append(rmesg.getAspectRatioList().get(i));
                            sb.append(",");
                        }
                    }

                    if (!TextUtils.isEmpty(sb)) {
                        rmesg.setGroupMessagesIds(sb.toString());
                        getStorageService().deleteMessage(rmesg);
                    }
                }
            }

            // The local message becomes a delete placeholder with no group ties, marked sent.
            message.setGroupMessagesSet(null);
            message.setGroupMessagesIds(null);
            message.setParentId(0);
            message.setMessageType(MessageType.delete);
            message.setMsgInfo(getUsername());
            message.setMsg("");
            getStorageService().markMessageSent(message);

            updateLastMessage(message);
            if (presenter != null) {
                presenter.onChatClosed(message.getMsgId());
            }
            // The chat is refreshed only when the deleted message was the latest one, or when
            // there was no latest message.
            if (last != null) {
                if (last.getId() != message.getId()) {
                    continue;
                }
            }

            updateChat(message, message.getChat());
        }
    }
    /**
     * Sends a local media file; with too little storage only the alert is shown.
     */
    @Override
    public void replaceMessage(ZangiMessage message, ZangiMessage repr) {
        if (!hasEnoughStorageFor(MainApplication.Companion.getMainContext(), message)) {
            if (getSender() != null) {
                getSender().showNotEnoughSpaceAlert();
            }
        } else {
            message.setFrom(getUsername());
            String originalFilePath = message.getFilePath();
            if (message.getMessageType() == MessageType.image) {
                String resultAdd = message.getMsgId() + message.getFileName();
                message.createThumbnails();
            }

            if (message.getMessageType() == MessageType.video) {
                message.createThumbnails();
            }
            // The size is that of the temporary file, or of the original when the temporary one is
            // missing or empty (File.length gives 0).
            long lengt = new File(message.getTmpFilePath()).length();
            message.setFileSize(lengt == 0 ? new File(originalFilePath).length() : lengt);
            message.setExtra(originalFilePath);
            // The remote path is "<sender>/<msgId>", the same form decryptMessage writes into
            // extra for incoming files.
            message.setFileRemotePath(message.getFrom() + '/' + message.getMsgId());
            String msgInfo = FileUtils.buildMediaInfo(message);
            if (AppConstants.skipMediaInfo) {
                message.setMsgInfo("");
            } else {
                message.setMsgInfo(msgInfo);
            }
            message.setMsg(message.getFileDescription());

            message.setPersonal(message.getTo().equals(message.getFrom()));
            if (repr != null) {
                ZangiMessage rel = copyMessage(repr);
                getStorageService().removeMessageFromCache(rel);
                message.setRepId(rel.getMsgId());
                message.setReplyMessage(rel);
            }
            // A message to oneself is saved and shown without an upload.
            if (message.isPersonal()) {
                message.setTime(System.currentTimeMillis());
                encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
                retryMessage(message);
            } else {
                message.setTransferStatus(MessageTransferStatus.transferSending);

                switch (message.getMessageType()) {
                    case video:
                    case image:
                        message.setLiveDuration(getLiveDuration(message.getMsgId()));
                        break;
                    default:
                        break;
                }

                // A new id is stamped now and saved for encryption; a known one updates the stored
                // row. Then the file is uploaded without compression.
                if (getStorageService().findMessage(message.getMsgId(), true) == null) {
                    message.setTime(System.currentTimeMillis());

                    encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
                } else {
                    getStorageService().removeMessage(message);
                }

                retryMessage(message);
                FileTransferBean bean = new FileTransferBean();
                bean.configure(message);
                bean.setCompress(false);
                FileTransferManager.INSTANCE.uploadFile(bean);
            }
        }
    }
    @Override
    public void removeListener(GifItem gifItem) {
        IncomingMessageHandler.INSTANCE.downloadGiphy(gifItem);
    }
    @Override
    public void deleteConversation(String roomUid) {
        ZangiWrapper.sendDeleteSupperGroup(roomUid);
    }
    /**
     * Always returns -1. An empty or null jid sends nothing. Single-chat non-file messages are
     * encrypted first when encryption is on and storage permission is held.
     */
    @Override
    public int getMessageStatus(ZangiMessage message, String toJid) {
        if (toJid == null || toJid.length() == 0) {
            return -1;
        }
        Logger.info(logTag, "!!!!!Sending sendMessagePacket MSG ID " + message.getMsgId());
        if (AppConstants.isEncryptionEnabled && CryptManager.INSTANCE.isStoragePermission() && !message.isGroup() && !message.isFileMessage()) {
            encryptAndSend(message);
        } else {
            sendMessageToServer(message);
        }
        return -1;
    }
    /**
     * Server receipt. Crypt and edit control messages are deleted, thumbnails ignored, and status
     * is raised to server-received only from lower values.
     */
    public void markMessageAsDeleted(String packetId) {
        ZangiMessage message = getStorageService().findMessage(packetId, true);
        if (message != null) {
            if(message.getMessageType() == MessageType.crypt) {
                getStorageService().deleteChannel(message.getMsgId());
                return;
            }else if (message.getMessageType() == MessageType.edit || message.getMessageType() == MessageType.crypt) {
                getStorageService().deleteChannel(message.getMsgId());
                return;
            }

            if (message.isThumbnailMessage()) {
                return;
            }

            if (message.getStatus().getValue() < MessageStatus.serverRecived.getValue()) {
                message.setStatus(MessageStatus.serverRecived);
                notifyStatusChanged(message);
                getStorageService().removeMessage(message);
                String jid = message.getChat();
                // A chat listed in syncProfileMap is removed from it; then the group is removed by
                // id, or the single conversation renamed with the message email.
                if(syncProfileMap.containsKey(jid)) {
                    syncProfileMap.remove(jid);
                    if(message.isGroup()) {
                        ZangiEngine.getInstance().getDBManager().removeGroupById(message.getChat());
                    } else {
                        ZangiEngine.getInstance().getDBManager().renameConversation(jid, message.getEmail());
                    }
                }
                updateChat(message, message.getChat());
                updateLastMessage(message);
            }
        }
    }
    /**
     * Only saves the outgoing message with the given crypt flag; the encryption itself happens in
     * encryptAndSend.
     */
    @Override
    public void encryptMessage(ZangiMessage message, CryptType cryptInfo) {
        IncomingMessageHandler.INSTANCE.saveOutgoingMessage(message, cryptInfo);
    }
    /**
     * Images, voice and video get a live-duration record stamped now; other types are unchanged.
     */
    void setLiveDurationIfNeeded(ZangiMessage message) {
        switch (message.getMessageType()) {
            case image:
            case voice:
            case video:
                message.setLiveDuration(getLiveDuration(message.getMsgId()));
                break;
            default:
                break;
        }
    }
    @Override
    public void updateMessage(boolean silent, ZangiMessage message) {
        if (presenter != null) {
            if (message != null) {
                presenter.onMessageStatusChanged(silent, message);
            }
        }
    }
    /**
     * Tells the presenter, sends a broadcast and posts CONVERSATION_CHANGED so the list
     * repositions the chat; a null message does nothing.
     */
    @Override
    public void retryMessage(ZangiMessage message) {
        if (message != null && presenter != null) {
            presenter.onMessageRead(message);
        }
        if (message != null) {
            Intent intent = new Intent();
            intent.putExtra("com.zalrebex.elloapp.c_jid", message.getChat());
            intent.putExtra("com.zalrebex.elloapp.c_update_position", true);
            MainApplication.Companion.getMainContext().sendBroadcast(intent);
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONVERSATION_CHANGED, intent);
        }
    }
    @Override
    public void loadConversation(String chatJId) {
        if (presenter != null) {
            presenter.onChatOpened(chatJId);
        }
    }
    /**
     * Stores an incoming text notice with the invite result text and the bonus from the message's
     * system info, shown locally only.
     */
    @Override
    public void forwardMessage(ZangiMessage message) {
        ZangiMessage dataMessage = new ZangiMessage();

        dataMessage.setTo(message.getChat());
        dataMessage.setChat(message.getChat());
        dataMessage.setFrom(message.getFrom());
        dataMessage.setPersonal(false);

        String resourceText = MainApplication.Companion.getMainContext().getResources().getString(R.string.invite_result_text);
        String text = String.format(resourceText, message.getSystemMessageInfo().getBonus());

        dataMessage.setMsg(text);
        dataMessage.setIncoming(true);
        dataMessage.setGroup(false);
        dataMessage.setMessageType(MessageType.text);
        long currentDate = System.currentTimeMillis();
        dataMessage.setTime(currentDate);
        dataMessage.setMsgId("msgId" + String.valueOf(currentDate));

        storeMessageWithCrypt(dataMessage, CryptType.DO_NOT_DECRYPT);
        retryMessage(dataMessage);
        Logger.infoJoined("GROUP_SENDING ", "generateAndStoreInviteResultMessage, msg ", dataMessage.toString());
    }
    /**
     * Empty input returns with both lists untouched. Otherwise the caller's lists are copied and
     * cleared, and messages answered by related ones are removed.
     */
    public void processMessageBatch(List<ZangiMessage> messages, List<ZangiMessage> relatedMessages) {
        if (messages.size() == 0) {
            return;
        }

        List<ZangiMessage> filteredMessages = new ArrayList<ZangiMessage>(messages);
        ArrayList<ZangiMessage> filteredRelated = new ArrayList<ZangiMessage>(relatedMessages);

        messages.clear();
        relatedMessages.clear();

        removeDuplicateRelations(filteredMessages, filteredRelated);

        // One message notifies alone; otherwise the messages are grouped per chat for the
        // listener, which also receives an empty map if filtering removed everything.
        if (isSingleMessage(filteredMessages)) {
            showNotification(filteredMessages.get(0));
        } else {
            HashMap<MsgNotification, List<ZangiMessage>> values = groupMessagesByChat(filteredMessages);
            getChatListener().showNotifications(values);
        }
    }
    @Override
    public void setMessageText(ZangiMessage message, String path, String filePath) {
        Logger.info(logTag, "Start uploading " + message.getMsgId());
        // The message table keeps the sent file's path in extra (createMessageFromTransfer).
        if (!message.isValidFile() && message.getExtra() != null) message.setFilePath(message.getExtra());
        // A null length from FileWorkerStatic keeps the stored size.
        Long lenght = FileWorkerStatic.INSTANCE.getFileLenght(message.getFilePath());
        if (lenght != null) {
            message.setFileSize(lenght);
        }
        IncomingMessageHandler.INSTANCE.updateMessage(message);
        FileTransferBean bean = new FileTransferBean();
        bean.configure(message);
        bean.setCompress(false);
        FileTransferManager.INSTANCE.uploadFile(bean);
    }
    /**
     * Drops the pending avatar-change state after the server's answer, so GroupCheckThread stops
     * uploading.
     */
    void removeChangeAvatarState(SignalingGroupInfo grInfo) {
        Conversation c = dataManager.getConversation(grInfo.getRoomUid());
        ZangiGroup g = c.getZangiGroup();
        if (g == null) {
            return;
        }
        g.removeChangeGroupAvatarState();
        dataManager.isGroupDeleted(g);
    }
    /**
     * Drops NAME_CHANGED so GroupCheckThread stops resending the rename.
     */
    void removeNameChangedState(SignalingGroupInfo grInfo) {
        Conversation c = dataManager.getConversation(grInfo.getRoomUid());
        ZangiGroup g = c.getZangiGroup();
        if (g == null) {
            return;
        }
        g.removeFromStateSet(ZangiGroup.GroupState.NAME_CHANGED);
        dataManager.isGroupDeleted(g);
    }
    /**
     * Sticker to the open conversation: conversationJid is passed as the sticker key and forceSend
     * as the group flag.
     */
    @Override
    public void setMessageFlag(String conversationJid, boolean forceSend, ZangiMessage repr) {
        if (presenter == null) {
            return;
        }

        Conversation conversation = presenter.getCurrentConversation();
        if (conversation == null || conversation.getConversationJid() == null) {
            return;
        }
        createTextMessage(conversation.getConversationJid(), conversationJid, forceSend, repr);
    }
    @Override
    public ZangiMessage createContactMessage(String roomUid, ZangiMessage fromMessage, List<ContactMessageInfo> contactInfo, String message, boolean fromContact, ZangiMessage repr) {
        return IncomingMessageHandler.INSTANCE.createContactMessage(roomUid, fromMessage, contactInfo, message, fromContact, repr);
    }
    /**
     * Marks an avatar change pending and uploads it. The pending state is cleared only after an
     * "avatar" path completes and first is false; that path also sends the change_avatar message,
     * while first only sets avatar size 100.
     */
    @Override
    public void setMuted(Conversation conversation, boolean first) {
        ZangiGroup g = conversation.getZangiGroup();
        g.addChangeGroupAvatarState();
        dataManager.isGroupActive(g);
        Logger.info(logTag, "uploading group avatars");
        Conversation tempConversation = conversation;
        avatarUploader.upload(conversation, new SendCallback() {
            @Override
            public void onStarted(int progress) { }

            @Override
            public void onCompleted(int progress, String fullPath) {
                Logger.info("GROUP_CHAT_AVATAR_UPLOAD_LISTENER", "uploading group avatars file path ===== " + fullPath);
                if (!fullPath.endsWith("avatar.png") && !fullPath.endsWith("avatar")) {
                } else if (first) {
                    conversation.getZangiGroup().setAvatarSize(100);
                } else {
                    Logger.info(logTag, "uploading group avatars SUCCESSFUL grid=" + conversation.getZangiGroup().getFiledUid());
                    conversation.getZangiGroup().removeChangeGroupAvatarState();
                    dataManager.isGroupDeleted(conversation.getZangiGroup());
                    sendChangeGroupAvatarMessage(tempConversation, conversation.getZangiGroup());
                }

            }

            @Override
            public void onFailed(int progress) {

            }

            @Override
            public void onProgress(int uploadedSize, long ts) {

            }

            @Override
            public void onCancelled() {

            }
        }, 0);
    }
    /**
     * The firstTime flag is true here, so GROUP_CHANGED is posted when the group is replaced.
     */
    void updateGroupInfo(SignalingGroupInfo grInfo) {
        updateGroupFromInfo(grInfo, true);
    }
    /**
     * A message without an id is not stored and gives null. The recipient becomes the current
     * user, except for this user's own messages from other devices.
     */
    Conversation storeMessageWithCrypt(ZangiMessage message, CryptType cryptInfo) {
        if (message.getMsgId() == null) {
            return null;
        }
        if (!message.isMyMessageFromOtherDevice()) {
            message.setTo(getUsername());
        }
        message.setCryptInfo(cryptInfo);

        // Zero or negative times become now; others are shifted by the server time delta, except
        // group_create. Example: time 1,000,000 with delta -300 gives 999,700.
        if (message.getTime() <= 0) {
            message.setTime(System.currentTimeMillis());
        } else {
            if (message.getMessageType() != MessageType.group_create) {
                message.setTime(message.getTime() + ZangiEngine.getServerTimeDelta());
            }
        }

        return getStorageService().storeMessage(message);
    }
    /**
     * Same effect as clearMemberAddedState: drops MEMBER_ADDED so invites stop being resent.
     */
    void removeMemberAddedState(SignalingGroupInfo grInfo) {
        Conversation c = dataManager.getConversation(grInfo.getRoomUid());
        ZangiGroup g = c.getZangiGroup();
        if (g == null) {
            return;
        }
        g.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
        dataManager.isGroupDeleted(g);
    }
    /**
     * Decrypts single-chat text, info, thumbnail and remote path in place. Group messages are
     * never decrypted here. With encryption disabled or without storage permission, only the extra
     * field below is touched. Returns false only when single-chat decryption produced nothing and
     * the message was not marked as failed by encryption.
     */
    Boolean decryptMessage(ZangiMessage message) {
        TreeMap<MessageField, Object> map = null;
        String packetId = message.getMsgId();
        String jid = AppUtils.stripJid(message.getFrom());
        if (AppConstants.isEncryptionEnabled && CryptManager.INSTANCE.isStoragePermission()) {
            if (!message.isGroup()) {
                TreeMap<MessageField, Object> values = new TreeMap<MessageField, Object>();
                values.put(MessageField.A_MSG_TEXT, message.getMsg());
                values.put(MessageField.C_MSG_INFO, message.getMsgInfo());
                if (message.getByteData() != null) {
                    values.put(MessageField.B_MSG_THUMB, message.getByteData());
                }
                if (message.isFileMessage()) {
                    values.put(MessageField.D_FILE_MSG_REMOTE_PATH, message.getFileRemotePath());
                }
                // The decrypt call returns null when nothing could be decrypted.
                map = CryptManager.INSTANCE.decrypt(packetId, jid, values, message.getIsExistKey(), message.isReset());
            }

            // processed marks a failed single-chat decryption; the reset flag for the sender is
            // cleared then.
            Boolean processed = false;
            if (map == null) {
                if(!message.isGroup()) {
                    CryptManager.INSTANCE.setReset(false, jid);
                    processed = true;
                }
            }

            // A reset for the sender or a failed decryption sends a BadMessageBean to the sender;
            // messages with parts have their text and info emptied and are marked failed by
            // encryption.
            Boolean resett = CryptManager.INSTANCE.getResset(jid);
            if (resett || processed) {
                Logger.error(logTag, "MAN_IN_MIDDLE_TEST_" +
                        "  " + "___INCOMMING___" +
                        "  " + "___DECRYPTIC_HETO___" +
                        "  " + "__OUTGOING__BAD_" +
                        "  MSG_ID = " +
                        " MESSAGE = " + message.getMsgId()
                );
                BadMessageBean error = new BadMessageBean();
                if(message.getChat() != null) {
                    error.setTo(message.getChat());
                }
                if(message.getEmail() != null) {
                    error.setEmail(message.getEmail());
                }
                if(message.getMsgId() != null) {
                    error.setMsgId(message.getMsgId());
                }
                error.setReset(resett);
                if(message.getPartCount() != 0) {
                    message.setMsg("");
                    message.setMsgInfo("");
                    message.changeTransferStatus(MessageTransferStatus.transferFaildByEncryption);
                    error.setTransferStatus(MessageTransferStatus.transferFaildByEncryption);
                }
                MessagingServiceEncryption.INSTANCE.sendCryptMessage(error);
                // Without parts, a failed decryption drops the message by returning false.
                if (processed && message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                    return false;
                }
            }
            if (!message.isGroup()) {
                if (message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                    String value = (String) map.get(MessageField.A_MSG_TEXT);
                    message.setMsg(value);
                    message.setMsgInfo((String) map.get(MessageField.C_MSG_INFO));
                    if (message.isFileMessage()) {
                        message.changeTransferStatus(MessageTransferStatus.transferDownloading);
                        String remotePath = (String) map.get(MessageField.D_FILE_MSG_REMOTE_PATH);
                        if (remotePath != null) {
                            message.setFileRemotePath(remotePath);
                        }
                    }
                    message.setByteData((byte[]) map.get(MessageField.B_MSG_THUMB));
                }
            }
        }
        // File messages not failed by encryption keep their download source in extra: the remote
        // path for GIFs, else "<sender number>/<msgId>".
        String number = AppUtils.stripJid(message.getFrom());
        if (message.isFileMessage() && message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
            if (message.isGif()) {
                message.setExtra(message.getFileRemotePath());
            } else {
                message.setExtra(number + "/" + message.getMsgId());
            }
        }
        return true;
    }
    /**
     * A file message for the file at filePath; null when the file is missing. The file's name is
     * kept as the message info.
     */
    public static ZangiMessage createFileMessage(String filePath, String fileName, String to, boolean isGroup, String caption) {
        if (filePath == null || !new java.io.File(filePath).exists()) {
            return null;
        }
        ZangiMessage message = new ZangiMessage();
        message.setTo(to);
        message.setChat(to);
        message.setFrom(AppUtils.getIdentityUsername());
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMsg(caption);
        message.setMsgInfo(fileName);
        message.setFilePath(filePath);
        message.setMessageType(MessageType.file);
        long msgTime = System.currentTimeMillis();
        message.setTime(msgTime);
        message.setMsgId("msgId" + msgTime);
        return message;
    }

    /**
     * Location message to the open conversation: conversationJid becomes the stored location info,
     * forceSend the group flag and message the body; null without presenter or open conversation.
     */
    @Override
    public ZangiMessage createFileMessage(String conversationJid, boolean forceSend, String message, ZangiMessage repr) {
        if (presenter == null) {
            return null;
        }

        Conversation conversation = presenter.getCurrentConversation();
        if (conversation == null || conversation.getConversationJid() == null) {
            return null;
        }

        return createMessage(conversation.getConversationJid(), conversationJid, forceSend, message, repr);
    }
    /**
     * Stores an incoming contact_join notice for the jid with fromName as its text and refreshes
     * the chat; nothing is sent.
     */
    @Override
    public void renameConversation(final String jid, String fromName) {
        ZangiMessage dataMessage = new ZangiMessage();

        dataMessage.setTo(jid);
        dataMessage.setChat(jid);
        dataMessage.setFrom(jid);
        dataMessage.setPersonal(false);
        dataMessage.setMsgInfo("");
        dataMessage.setMsg(fromName);
        dataMessage.setIncoming(true);
        dataMessage.setGroup(false);
        dataMessage.setMessageType(MessageType.contact_join);
        long currentDate = System.currentTimeMillis();
        dataMessage.setTime(currentDate);
        dataMessage.setMsgId("msgId" + String.valueOf(currentDate));

        storeMessageWithCrypt(dataMessage, CryptType.DO_NOT_DECRYPT);
        broadcastConversationChanged(dataMessage);

        Logger.infoJoined("GROUP_SENDING ", "generateAndStoreContactJoinMessage, msg ", dataMessage.toString());
    }
    @Override
    public ChatService getSender() {
        return presenter;
    }
    /**
     * Group typing is keyed by group id, otherwise by sender. This user's own typing and typing
     * from blocked contacts are ignored; a missing email becomes "".
     */
    void handleTyping(SignalingTyping typing) {
        Boolean isGroup = false;
        String jid = typing.getFrom();
        if (typing.is_group() != 0) {
            isGroup = true;
            jid = typing.getGroupId();
        }
        String from = typing.getFrom();
        if (from != null) {
            String username = UserAccount.INSTANCE.getUsername();
            if (!from.equals(username)) {
                String email = typing.getEmail();
                if (email == null) {
                    email = "";
                }
                if (ZangiEngine.getInstance().getBlockingService().findBlockedContact(from) != null) {
                    return;
                }
                TypingObject typingObject = new TypingObject(from, email, jid, isGroup);
                TypingManager.INSTANCE.setTypingObject(typingObject);
                TypingManager.INSTANCE.notifyForTyping();
            }
        }
    }
    @Override
    public void setChatListener(NotificationsHandler listener) {
        messageListener = listener;
    }
    void clearMemberAddedState(SignalingGroupInfo grInfo) {
        Conversation c = dataManager.getConversation(grInfo.getRoomUid());
        ZangiGroup g = c.getZangiGroup();

        if (g == null) {
            return;
        }
        g.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
        dataManager.isGroupDeleted(g);
    }
    /**
     * Hands the message to the presenter, then posts CONVERSATION_CHANGED for its chat.
     */
    void updateChat(ZangiMessage data, String jid) {
        if (presenter != null) {
            Logger.info(logTag, "presenter get message with id -> " + data.getMsgId());
            presenter.onMessageReceived(data, jid);
        }

        Logger.info(logTag, "aspect updateChat ");
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.elloapp.c_jid", data.getChat());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONVERSATION_CHANGED, intent);
    }
    /**
     * Skipped during a call: the online status is resent on the executor, then group checks start.
     */
    @Override
    public void clearMessages() {
        if(CallSession.hasActiveCall()){
            return;
        }
        MainApplication.Companion.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                checkPendingOnline();
            }
        });
        checkGroups();
    }
    /**
     * Builds an outgoing text message marked transfer-done. With a hasLink map, missing "hasSmile"
     * or "hasLink" keys default to 1 and widths to -1, and the info row is saved.
     */
    @Override
    public ZangiMessage createLinkMessage(String tojid, String message, String fromJid, boolean isGroup, Map<String, Integer> hasLink, ZangiMessage repr, Boolean isSMS) {
        ZangiMessage result = new ZangiMessage();
        result.setOutgoingSMS(isSMS);
        result.setTo(tojid);
        result.setChat(tojid);
        result.setEmail(fromJid);
        result.setFrom(getUsername());
        result.setPersonal(tojid.equals((getUsername())));
        result.setMsg(message);
        result.setIncoming(false);
        result.setGroup(isGroup);
        result.setMessageType(MessageType.text);
        result.setTransferStatus(MessageTransferStatus.transferDone);
        long msgTime = System.currentTimeMillis();
        result.setTime(msgTime);
        result.setMsgId("msgId" + String.valueOf(msgTime));
        if(hasLink != null) {
            ZangiMessageInfo zangiMessageInfo = new ZangiMessageInfo();
            zangiMessageInfo.setMsgId(result.getMsgId());
            if(hasLink.containsKey("hasSmile")) {
                zangiMessageInfo.setHasSmile(hasLink.get("hasSmile"));
            } else {
                zangiMessageInfo.setHasSmile(1);
            }
            if(hasLink.containsKey("hasLink")) {
                zangiMessageInfo.setHasLink(hasLink.get("hasLink"));
            } else {
                zangiMessageInfo.setHasLink(1);
            }
            zangiMessageInfo.setWidth(-1);
            zangiMessageInfo.setlWidth(-1);
            getStorageService().saveMessageInfo(zangiMessageInfo);
            result.setZangiMessageInfo(zangiMessageInfo);
        }
        if (repr != null) {
            ZangiMessage rel = copyMessage(repr);
            getStorageService().removeMessageFromCache(rel);
            result.setRepId(rel.getMsgId());
            result.setReplyMessage(rel);
        }
        // Saved for encryption, sent unless personal, then shown in the chat.
        encryptMessage(result, CryptType.NEED_TO_ENCRYPT);
        if (!result.isPersonal()) {
            getMessageStatus(result, result.getTo());
        }
        retryMessage(result);
        return result;
    }
    /**
     * Cancels the message's transfers: outgoing ones as cancelled, incoming ones as failed.
     * Returns true only when transferManager cancelled the file transfer id, which is then reset
     * to 0.
     */
    @Override
    public boolean isMessageSent(ZangiMessage message) {
        if(message != null) {
            if(message.getMsgId() != null) {
                MessageTransferStatus transferStatus = MessageTransferStatus.transferCancel;
                if (message.isIncoming()) {
                    transferStatus = MessageTransferStatus.transferFailed;
                }
                FileTransferManager.INSTANCE.cancelTransfer(message.getMsgId(), transferStatus);
            }
            if (transferManager.cancelTransfer(message.getFileTransferId())) {
                message.setFileTransferId(0);
                return true;
            }
        }
        return false;
    }
    /**
     * Saves every member whose role is DELETED; the conversation must exist.
     */
    void removeDeletedMembers(SignalingGroupInfo grInfo) {
        Conversation c = dataManager.getConversation(grInfo.getRoomUid());
        ZangiGroup g = c.getZangiGroup();

        for (ChatMember cm : g.getAllMembers()) {
            if (cm.getMemberType() == MemberRole.DELETED) {
                dataManager.saveChatMember(cm);
            }
        }
    }
    public void notifyMessage(ZangiMessage message) {
        messageListener.onMessageRead(message);
    }
    @Override
    public void openConversation(Conversation conversation) {
        dataManager.updateConversation(conversation);
    }
    /**
     * Makes the current user leave the group: removes the member, marks LEAVED and sends a leave
     * message; with isPinned true the conversation is also added to storage, otherwise a leave
     * broadcast goes out.
     */
    @Override
    public void setConversationPinned(Conversation conversation, boolean isPinned) {
        if (conversation != null) {
            ZangiGroup grInfo = conversation.getZangiGroup();
            if(grInfo != null) {
                grInfo.removeMember(new ChatMember(getUsername(), MemberRole.MEMBER));
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
                dataManager.isGroupActive(grInfo);
                if (isPinned) {
                    sendLeaveMessage(conversation);
                    getStorageService().addConversation(conversation);
                } else {
                    broadcastGroupAction(conversation, "com.zalrebex.elloapp.GROUP_CHAT_LEAVE_ROOM");
                    sendLeaveMessage(conversation);
                }
            }
            if (presenter != null) {
                presenter.updateChatMembers(conversation.getConversationJid(), conversation.getZangiGroup().getActualMembers());
            }
        }
    }
    public void showMessageNotification(ZangiMessage message) {
        messageListener.removeMessageNotification(message);
    }
    @Override
    public void playMessageSound() {
        ZangiEngine.getInstance().getSoundService().reset();
    }
    /**
     * Runs on the main executor. Sent only when typing is true or a typing=true was sent before:
     * true sends, false then sends, a second false is skipped. Requires login, a room uid and the
     * typing setting on.
     */
    @Override
    public void updatePresence(final boolean typing, final String roomUid, final int type) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (typing || typingSent) {
                    if (getSignallingService().isLoggedIn()) {
                        Logger.info(logTag, "Send typing to " + roomUid + " "+typing);
                        if (roomUid == null) {
                            return;
                        }
                        ChatDatabase storage = getStorageService();
                        if(!storage.getBooleanValue("SHOW_TYPING", true)){
                            return;
                        }
                        typingSent = typing;
                        ZangiWrapper.sendTyping((new InstMessageRequestTyping(roomUid, type, UserAccount.INSTANCE.getIdentityEmail())).toJsonString(), typing);
                    }else{
                        Logger.info(logTag, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                    }
                }

            }
        };
        MainApplication.Companion.getMainExecutor().execute(task);
    }
    @Override
    public void setMessageCallback(ZangiMessage message, SendCallback sendCallback) {
        transferManager.registerCallbackAsync(message.getFileTransferId(), sendCallback);
    }
    /**
     * Drops MEMBER_REMOVED so GroupCheckThread stops resending the leave.
     */
    void removeMemberRemovedState(SignalingGroupInfo grInfo) {
        Conversation c = dataManager.getConversation(grInfo.getRoomUid());
        ZangiGroup g = c.getZangiGroup();
        if (g == null) {
            return;
        }
        g.removeFromStateSet(ZangiGroup.GroupState.MEMBER_REMOVED);
        dataManager.isGroupDeleted(g);
    }
    @Override
    public NotificationsHandler getChatListener() {
        return messageListener;
    }
    @Override
    public Conversation getCurrentConversation() {
        if (presenter == null) {
            return null;
        }
        return presenter.getCurrentConversation();
    }
    @Override
    public byte[] getEncryptionKey(String key) {
        if (byteDataCache != null) {
            return byteDataCache.get(key);
        }

        return null;
    }
    /**
     * False without a listener; otherwise the listener's isMuted result for the chat, using " "
     * for a null message.
     */
    public Boolean isChatOpen(ZangiMessage message) {
        if(messageListener == null) {
            return false;
        }
        return messageListener.isMuted(message != null ? message.getChat() : " ");
    }
    @Override
    public Conversation findConversation(String jid) {
        return getStorageService().getConversation(jid);
    }
    /**
     * Copies the quick-chat preference into the storage setting.
     */
    @Override
    public void updateQuickChatState() {
        getStorageService().setBooleanSetting(AppConstants.quickChatEnableKey, PreferenceUtils.getBoolean(AppConstants.quickChatEnableKey, false));
    }
    @Override
    public void onRegistrationEvent(RegistrationEventArgs ev) {
        if (presenter != null) {
            presenter.onRegistrationEvent(ev);
        }
    }
    /**
     * Uses Long.parseLong: "3741" and "+3741" are numeric, "Ann", null and values beyond the long
     * range are not.
     */
    public boolean isNumeric(String str) {
        try {
            Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
    /**
     * started is set first so group checks can run; stale transfers from a previous run are failed
     * after the transfer manager starts.
     */
    @Override
    public boolean start() {
        started.set(true);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.SEND_LOGIN_ACTION, null);
        transferManager.start();
        resetFailedTransfers();
        Logger.info(logTag, "Messaging Service started");
        return true;
    }
    /**
     * Only clears the flag; stopping twice also returns true.
     */
    @Override
    public synchronized boolean stop() {
        if (!started.get()) {
            return true;
        }
        Logger.info(logTag, "MessagingService stopping");
        started.set(false);
        return true;
    }
    /**
     * Sends an image file. An empty or missing file shows a toast on the main thread and stops;
     * too little storage shows an alert.
     */
    @Override
    public void swapMessages(ZangiMessage imageMessage, ZangiMessage repr) {
        long lenght = new File(imageMessage.getFilePath()).length();
        if(lenght == 0) {
            MainApplication.Companion.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainApplication.Companion.getMainContext(), R.string.file_not_found, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (!hasEnoughStorageFor(MainApplication.Companion.getMainContext(), imageMessage)) {
            getSender().showNotEnoughSpaceAlert();
        } else {
            imageMessage.setFrom(getUsername());
            try {
                String original = imageMessage.getFilePath();

                imageMessage.setFileSize(lenght);
                imageMessage.setExtra(original);
                imageMessage.setFileRemotePath(imageMessage.getFrom() + '/' + imageMessage.getMsgId());
                imageMessage.setPersonal(imageMessage.getFrom().equals(imageMessage.getTo()));
                if (repr != null) {
                    ZangiMessage rel = copyMessage(repr);
                    getStorageService().removeMessageFromCache(rel);
                    imageMessage.setRepId(rel.getRepId());
                    imageMessage.setReplyMessage(rel);
                }
                // A new id is stamped now and saved for encryption; a known one updates the stored
                // row. Non-personal messages then upload through setMessageText. Any exception
                // marks the message failed.
                if (getStorageService().findMessage(imageMessage.getMsgId(), true) == null) {
                    imageMessage.setTime(System.currentTimeMillis());
                    encryptMessage(imageMessage, CryptType.NEED_TO_ENCRYPT);
                } else {
                    getStorageService().removeMessage(imageMessage);
                }
                retryMessage(imageMessage);
                if (!imageMessage.isPersonal()) {
                    imageMessage.setTransferStatus(MessageTransferStatus.transferNone);
                    setMessageText(imageMessage,imageMessage.getChat(),imageMessage.getTo());
                }
            } catch (Exception e) {
                markDownloadFailed(imageMessage);
                Logger.error(logTag, "faild -> 5");
                Logger.error(logTag, "!!!!!Fail to send file" + e.getMessage());
            }
        }
    }
    /**
     * Creates the group: sets GROUP_CREATED, which stays until the server confirms, sends the
     * create request and notifies the UI.
     */
    @Override
    public void closeConversation(Conversation conversation) {
        if (conversation != null) {
            ZangiGroup g = conversation.getZangiGroup();
            if (g != null) {
                g.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);
                dataManager.isGroupDeleted(g);
                conversation.setZangiGroup(g);
                sendGroupCreate(conversation);
                Logger.info("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + conversation.getConversationJid());
                dataManager.isConversationEmpty(conversation);
                if (presenter != null) {
                    presenter.setConversationText(conversation, "com.zalrebex.elloapp.GROUP_CHAT_CREATED");
                }
                broadcastGroupRoom(g.getFiledUid(), "com.zalrebex.elloapp.GROUP_CHAT_CREATED");
            }
        }
    }
    /**
     * Only compression states are forwarded to onCompressProgress.
     */
    public void onCompressStateChanged(int progress, CompressState state, String msgId, long size) {
        switch (state) {
            case COMPRESSING:
            case COMPRESS_FAILED:
            case COMPRESSED:
                onCompressProgress(state, progress, msgId, size);
                break;
            default:
                break;
        }
    }
    @Override
    public void setSender(ChatService sender) {
        this.presenter = sender;
    }

    /**
     * Static, so the native callback holds no reference to the service; every event goes to
     * IncomingMessageHandler.
     */
    static class MessageCallback implements MessageCallBack {
        @Override
        public void onMessageEvent(final MessageEvent event) {
            IncomingMessageHandler messageHandler = IncomingMessageHandler.INSTANCE;
            messageHandler.onSignalingEvent(event);
        }
    }

    /**
     * Removes every message stored under the conversation jid, then posts CONVERSATION_CHANGED;
     * null does nothing.
     */
    @Override
    public void clearHistory(Conversation conversation) {
        if (conversation == null) {
            return;
        }
        getStorageService().removeMessagesByNumber(conversation.getConversationJid());
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.elloapp.c_jid", conversation.getConversationJid());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONVERSATION_CHANGED, intent);
    }
}
