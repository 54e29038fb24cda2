/*
 * Stand-in for the native engine libzangicore, test scope only. The engine can't be
 * had: ShadowZangiWrapper hands each native call of ZangiWrapper here. This class keeps what the
 * engine's signalling server would keep for the app's account and for the accounts a run plays on
 * this machine in place of second phones (messages, calls, groups and channels, keys), and answers
 * the app through ZangiWrapper's static callbacks from its own thread, as the engine does.
 * The static methods under "The other account" are how a run plays those accounts.
 */
package com.zalrebex.zangi.host.engine;

import com.google.gson.Gson;
import com.zalrebex.zangi.core.ConversationEventType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.SignalingEventType;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.host.backend.BackendServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class EngineStandIn {
    private static final Gson GSON = new Gson();

    /** One account known to the stand-in's server: the app's own, or one a run plays. */
    static final class Account {
        final String number;
        boolean online;
        /** In a call with someone off this machine: the app's calls to it are answered busy. */
        boolean busyElsewhere;
        String status;
        long lastActivity;
        final List<Map<String, Object>> inbox = new ArrayList<>();

        Account(String number) {
            this.number = number;
        }
    }

    /** A group or channel as the server holds it; groups made with sendCreateGroup land here too. */
    static final class Room {
        final String uid;
        boolean channel;
        String title = "";
        String description = "";
        String nickname = "";
        final Map<String, Object> settings = new HashMap<>();
        final Map<String, Integer> members = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final List<Map<String, Object>> messages = new ArrayList<>();

        Room(String uid) {
            this.uid = uid;
        }
    }

    /** One call between the app's account and a played one. */
    static final class Call {
        final String id;
        final String from;
        final String to;
        final String media;
        String state;
        boolean held;
        long audioBytes;
        boolean sendsVideo;

        Call(String id, String from, String to, String media, String state) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.media = media;
            this.state = state;
        }
    }

    // MemberRole ordinals as the app sends them
    static final int OWNER = 1;
    static final int ADMIN = 2;
    static final int MEMBER = 3;

    private static final Object LOCK = new Object();
    private static ExecutorService engineThread = newEngineThread();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Room> rooms = new HashMap<>();
    private static final Map<String, Call> calls = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> unacked = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> sentByApp = new HashMap<>();
    /** Calls to the app's account while it was not registered: rung, or told missed, when it registers again. */
    private static final List<String> heldCalls = new ArrayList<>();

    static String dataPath;
    static String appNumber;
    static String appPassword;
    static boolean started;
    static boolean connected;
    static long lastPacketTime;
    static long lastMessageTime;
    static int networkType;
    static boolean speakerOn;
    static int sampleRate;
    static int videoWidth;
    static int videoBitrate;
    static boolean videoRunning;
    static boolean videoPaused;
    static Object videoHandler;

    private EngineStandIn() {
    }

    private static ExecutorService newEngineThread() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "zangicore-standin");
            t.setDaemon(true);
            return t;
        });
    }

    /** Forgets all state; Robolectric keeps statics across tests of one sandbox, so a test calls it first. */
    public static void reset() {
        synchronized (LOCK) {
            engineThread.shutdownNow();
            engineThread = newEngineThread();
            accounts.clear();
            rooms.clear();
            calls.clear();
            unacked.clear();
            sentByApp.clear();
            heldCalls.clear();
            dataPath = appNumber = appPassword = null;
            started = connected = serverDown = speakerOn = videoRunning = videoPaused = false;
            lastPacketTime = lastMessageTime = 0;
            networkType = sampleRate = videoWidth = videoBitrate = 0;
            videoHandler = null;
        }
    }

    // region engine thread and callbacks

    private static void later(Runnable task) {
        engineThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    private static boolean callbackSet(String field) {
        return ReflectionHelpers.getStaticField(ZangiWrapper.class, field) != null;
    }

    private static void event(SignalingEventType type, String from, String to, String id, String media) {
        later(() -> {
            if (callbackSet("rtmpCallBack")) {
                ZangiWrapper.eventHandler(new RtmpEvent(from, to, id, media, null, type));
            } else {
                System.err.println("zangicore stand-in: no RtmpCallBack set, " + type + " dropped");
            }
        });
    }

    private static void chat(SignalingEventType type, ConversationEventType subType, Object body) {
        byte[] data = (body instanceof String ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        later(() -> ZangiWrapper.chatHandler(new MessageEvent(type, subType, data, data, null)));
    }

    // endregion

    /** Signs the transfer's urls at the back end and answers with them, as the engine does for media files. */
    static int transferFilePaths(String id, String bucket, int method, String[] urls) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("msgId", id);
        answer.put("bucket", bucket);
        answer.put("method", method);
        answer.put("urls", Arrays.asList(BackendServer.signedUrls(bucket, method, urls == null ? new String[0] : urls)));
        chat(SignalingEventType.chat_event_transfer_file_paths, null, answer);
        return 0;
    }

    /**
     * The played account sends the app's account a media message (msgType as the app writes it:
     * IMAGE, VIDEO, VOICE, FILE): its client first puts the file in the back end's message bucket
     * under from/msgId, then the message names that path, size and the file's name. Returns the id.
     */
    public static String sendFile(String from, String msgType, String fileName, byte[] data) {
        long time;
        synchronized (LOCK) {
            time = lastMessageTime = Math.max(System.currentTimeMillis(), lastMessageTime + 1);
        }
        String msgId = "msgId" + time;
        String remotePath = from + "/" + msgId;
        BackendServer.putFile("ellofiletransfer", remotePath, data);
        int dot = fileName.lastIndexOf('.');
        Map<String, Object> info = new HashMap<>();
        java.awt.image.BufferedImage image = null;
        try {
            image = "IMAGE".equals(msgType) ? javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data)) : null;
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("not an image", e);
        }
        if (image != null) {
            // an image message tells its size, as the app's own media info does
            info.put("width", String.valueOf(image.getWidth()));
            info.put("height", String.valueOf(image.getHeight()));
        } else {
            info.put("fileName", dot > 0 ? fileName.substring(0, dot) : fileName);
            info.put("fileSize", data.length);
        }
        info.put("fileType", dot > 0 ? fileName.substring(dot + 1) : "");
        Map<String, Object> message = new HashMap<>();
        message.put("msgId", msgId);
        message.put("msgType", msgType);
        message.put("msg", "");
        message.put("msgInfo", GSON.toJson(info));
        message.put("ext", info.get("fileType"));
        message.put("from", from);
        message.put("to", appNumber);
        message.put("chat", from);
        message.put("isGroup", false);
        message.put("time", time);
        message.put("fileRemotePath", remotePath);
        message.put("fileSize", data.length);
        message.put("partCount", 1);
        synchronized (LOCK) {
            account(from).lastActivity = time;
            unacked.put(msgId, message);
        }
        if (connected) {
            chat(SignalingEventType.chat_event_type_txt_message, null, message);
        }
        return msgId;
    }

    /** The played account sends the app's account a sticker: the message names it in msgInfo. Returns the id. */
    public static String sendSticker(String from, String stickerName) {
        return send(from, appNumber, "STICKER", "", stickerName, null);
    }

    /** The played account sends the app's account a GIF found by the GIF search: an IMAGE with ext gif that names the GIF's id, as the app sends one. Returns the id. */
    public static String sendGif(String from, String gifId) {
        Map<String, Object> gif = new HashMap<>();
        gif.put("ext", "gif");
        gif.put("fileRemotePath", gifId);
        gif.put("extra", gifId);
        return send(from, appNumber, "IMAGE", "", null, null, null, gif);
    }

    // region registration

    /** While true the engine's server is out of reach: the app's connection fails. */
    static boolean serverDown;

    /** The engine's server goes away (the app's connection drops) or is back (the app's next try registers). */
    public static void serverDown(boolean down) {
        synchronized (LOCK) {
            serverDown = down;
            if (!down || !connected) {
                return;
            }
            connected = false;
            account(appNumber).online = false;
        }
        event(SignalingEventType.status_event_tcpdisconnected, null, null, null, null);
    }

    static void init(String path) {
        dataPath = path;
    }

    /** The wrapper hands the app's number in the fifth place and its password in the sixth. */
    static int start(String number, String password) {
        try {
            BackendServer.ensureStarted();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("back-end stand-in did not start", e);
        }
        synchronized (LOCK) {
            started = true;
            appNumber = number;
            appPassword = password;
        }
        register();
        return 0;
    }

    private static void register() {
        if (serverDown) {
            event(SignalingEventType.status_event_tcpdisconnected, null, null, null, null);
            return;
        }
        event(SignalingEventType.status_event_tcpconnected, null, null, null, null);
        if (appNumber == null || appNumber.isEmpty()) {
            event(SignalingEventType.reg_event_type_registration_failure, null, null, null, null);
            return;
        }
        synchronized (LOCK) {
            connected = true;
            account(appNumber).online = true;
        }
        event(SignalingEventType.reg_event_type_registration_success, appNumber, null, null, null);
        event(SignalingEventType.event_connected, appNumber, null, null, null);
        redeliver();
        ringHeldCalls();
    }

    /** A held call still on rings the app now; one its caller ended meanwhile is told as missed. */
    private static void ringHeldCalls() {
        List<Call> held = new ArrayList<>();
        synchronized (LOCK) {
            for (String id : heldCalls) {
                held.add(calls.get(id));
            }
            heldCalls.clear();
        }
        for (Call call : held) {
            event(LIVE.contains(call.state) ? SignalingEventType.call_event_type_incoming : SignalingEventType.call_event_type_missedcall,
                    call.from, appNumber, call.id, call.media);
        }
    }

    static int reconnect() {
        if (!started) {
            return 0;
        }
        register();
        return 1;
    }

    static int isConnected() {
        return connected ? 1 : 0;
    }

    static int unRegister() {
        synchronized (LOCK) {
            if (!connected) {
                return -1;
            }
            connected = false;
            lastPacketTime = System.currentTimeMillis();
            account(appNumber).online = false;
            account(appNumber).lastActivity = System.currentTimeMillis();
        }
        event(SignalingEventType.reg_event_type_unregistration_success, appNumber, null, null, null);
        return 0;
    }

    static int stop() {
        boolean was = started;
        if (connected) {
            unRegister();
        }
        started = false;
        event(SignalingEventType.status_event_tcpdisconnected, null, null, null, null);
        return was ? 0 : -1;
    }

    static void onNetChange(int type) {
        networkType = type;
        if (started) {
            register();
        }
    }

    /** The network type the app last reported (2 stands for 2G, which low data usage reports). */
    public static int networkType() {
        return networkType;
    }

    /** The loopback server answers every keep-alive at once, so while connected the last packet is now. */
    static long getLastPacketTime() {
        return connected ? System.currentTimeMillis() : lastPacketTime;
    }

    // endregion

    // region messages from the app

    private static Account account(String number) {
        return accounts.computeIfAbsent(number, Account::new);
    }

    static Map<String, Object> parse(String json) {
        if (json == null || json.isEmpty()) {
            return new HashMap<>();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = GSON.fromJson(json, Map.class);
        return map == null ? new HashMap<>() : map;
    }

    static String str(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? "" : value.toString();
    }

    private static Map<String, Object> status(String msgId, String from, String to) {
        Map<String, Object> status = new HashMap<>();
        status.put("msgId", msgId);
        status.put("from", from);
        status.put("to", to);
        status.put("time", System.currentTimeMillis());
        return status;
    }

    /** A message the app sends: acked as taken by the server, then as delivered once a member has it. */
    static int sendMessage(String json) {
        Map<String, Object> message = parse(json);
        String msgId = str(message, "msgId");
        if (msgId.isEmpty()) {
            return -1;
        }
        chat(SignalingEventType.chat_event_type_txt_msg_server_recieved, null, status(msgId, appNumber, str(message, "to")));
        route(message);
        return 0;
    }

    /** A batch: its messages go out one by one, its statuses reach the accounts they are for. */
    @SuppressWarnings("unchecked")
    static int sendMessageBatch(Map<?, ?> batch) {
        String batchId = str((Map<String, ?>) batch, "msgId");
        Object info = batch.get("msgInfo");
        Map<String, Object> content = info instanceof Map ? (Map<String, Object>) info : parse(info == null ? null : info.toString());
        chat(SignalingEventType.chat_event_type_txt_msg_server_recieved, null, status(batchId, appNumber, str((Map<String, ?>) batch, "to")));
        Object messages = content.get("messages");
        if (messages instanceof List) {
            for (Object m : (List<Object>) messages) {
                if (m instanceof Map) {
                    Map<String, Object> message = (Map<String, Object>) m;
                    chat(SignalingEventType.chat_event_type_txt_msg_server_recieved, null, status(str(message, "msgId"), appNumber, str(message, "to")));
                    route(message);
                }
            }
        }
        Object statuses = content.get("statuses");
        if (statuses instanceof List) {
            for (Object s : (List<Object>) statuses) {
                if (s instanceof Map) {
                    statusFromApp("status", (Map<String, Object>) s);
                }
            }
        }
        return 0;
    }

    private static void route(Map<String, Object> message) {
        String to = str(message, "to");
        String msgId = str(message, "msgId");
        List<String> targets = new ArrayList<>();
        synchronized (LOCK) {
            sentByApp.put(msgId, message);
            Room room = rooms.get(to);
            // the app's join and kick messages add or take out the member msgInfo names (number|email)
            String member = str(message, "msgInfo").split("\\|")[0];
            if (room != null && "JOIN_ROOM".equals(str(message, "msgType"))) {
                room.members.putIfAbsent(member, MEMBER);
            }
            if (room != null) {
                room.messages.add(message);
                targets.addAll(room.members.keySet());
                targets.remove(appNumber);
            } else if (!to.isEmpty()) {
                targets.add(to);
            }
            if (room != null && "KICK_ROOM".equals(str(message, "msgType"))) {
                room.members.remove(member);
            }
        }
        for (String target : targets) {
            Map<String, Object> item = new HashMap<>(message);
            item.put("kind", "message");
            deliverToPlayed(target, item);
        }
        // The app's own leave message to a room takes it out of the room.
        if ("LEAVE_ROOM".equals(str(message, "msgType"))) {
            leave(to, appNumber, ConversationEventType.group_leave);
        }
    }

    /** Puts an item in a played account's inbox; a message to an online account is acked as delivered. */
    private static void deliverToPlayed(String number, Map<String, Object> item) {
        boolean delivered;
        synchronized (LOCK) {
            Account account = account(number);
            account.inbox.add(item);
            delivered = account.online && "message".equals(item.get("kind"));
            if (delivered) {
                item.put("delivered", true);
            }
        }
        if (delivered) {
            chat(SignalingEventType.chat_event_type_txt_msg_delivered, null, status(str(item, "msgId"), number, appNumber));
        }
    }

    /** A delivery or seen mark the app sends for a message a played account wrote. */
    static int statusFromApp(String kind, Map<String, Object> status) {
        String msgId = str(status, "msgId");
        Map<String, Object> original;
        synchronized (LOCK) {
            original = unacked.get(msgId);
        }
        String to = str(status, "to");
        if (to.isEmpty() || to.equals(appNumber)) {
            to = original != null ? str(original, "from") : str(status, "from");
        }
        if (to.isEmpty()) {
            return -1;
        }
        Map<String, Object> item = new HashMap<>(status);
        item.put("kind", kind);
        deliverToPlayed(to, item);
        return 0;
    }

    /** The app has stored an incoming message: the server stops offering it again. */
    static int messageProcessEnd(String msgId) {
        Map<String, Object> message;
        synchronized (LOCK) {
            message = unacked.remove(msgId);
        }
        if (message == null) {
            return -1;
        }
        Map<String, Object> item = status(msgId, appNumber, str(message, "from"));
        item.put("kind", "processed");
        deliverToPlayed(str(message, "from"), item);
        return 0;
    }

    static int messageSeenAck(String msgId) {
        synchronized (LOCK) {
            return sentByApp.containsKey(msgId) ? 0 : -1;
        }
    }

    /** A part of a file the app sends in parts is on the server: the message's recipients are told. */
    static int sendPartMessage(String json) {
        Map<String, Object> part = parse(json);
        Map<String, Object> message;
        synchronized (LOCK) {
            message = sentByApp.get(str(part, "msgId"));
        }
        String to = message != null ? str(message, "to") : str(part, "convId");
        if (to.isEmpty() || to.equals(appNumber)) {
            return -1;
        }
        part.put("kind", "part");
        for (String member : recipients(to)) {
            deliverToPlayed(member, part);
        }
        return 0;
    }

    static int sendTyping(String json, boolean typing) {
        Map<String, Object> detail = parse(json);
        String to = str(detail, "to").isEmpty() ? str(detail, "roomUid") : str(detail, "to");
        detail.put("kind", typing ? "composing" : "paused");
        for (String member : recipients(to)) {
            deliverToPlayed(member, detail);
        }
        return 0;
    }

    static int sendUserStatus(String json) {
        synchronized (LOCK) {
            if (appNumber == null) {
                return -1;
            }
            account(appNumber).status = json;
        }
        return 0;
    }

    /** Answers the status list for the numbers asked (a JSON list or comma separated) from who is online here. */
    static int sendStatusNumberList(String numbers) {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (LOCK) {
            for (String number : numbers(numbers)) {
                if (!accounts.containsKey(number)) {
                    continue;
                }
                Map<String, Object> info = new HashMap<>();
                info.put("activity", presence(number));
                info.put("engineVersion", "4.5.4"); // major.minor.build, as the app compares them; no sending in parts
                list.add(info);
            }
        }
        chat(SignalingEventType.chat_event_type_status_list, null, list);
        return 0;
    }

    /**
     * What the other accounts see of [number]: status available or unavailable, and its last
     * activity; one whose user status hides it online (showOnlineStatus false) shows neither.
     */
    public static Map<String, Object> presence(String number) {
        synchronized (LOCK) {
            Account account = account(number);
            boolean hidden = Boolean.FALSE.equals(parse(account.status).get("showOnlineStatus"));
            Map<String, Object> activity = new HashMap<>();
            activity.put("number", account.number);
            activity.put("status", account.online && !hidden ? "available" : "unavailable");
            activity.put("lastActivity", hidden ? 0L : account.lastActivity);
            return activity;
        }
    }

    /** The app has read a chat: its other members learn it. */
    static void markRead(String roomUid) {
        Map<String, Object> read = new HashMap<>();
        read.put("kind", "read");
        read.put("roomUid", roomUid);
        read.put("from", appNumber);
        for (String member : recipients(roomUid)) {
            deliverToPlayed(member, read);
        }
    }

    private static List<String> recipients(String to) {
        synchronized (LOCK) {
            Room room = rooms.get(to);
            List<String> list = new ArrayList<>();
            if (room == null) {
                list.add(to);
            } else {
                list.addAll(room.members.keySet());
                list.remove(appNumber);
            }
            return list;
        }
    }

    /** Offers the app again every message it has not yet stored (after it registers). */
    private static void redeliver() {
        List<Map<String, Object>> pending;
        synchronized (LOCK) {
            pending = new ArrayList<>(unacked.values());
        }
        for (Map<String, Object> message : pending) {
            chat(SignalingEventType.chat_event_type_txt_message, null, message);
        }
    }

    // endregion

    // region groups (sendCreateGroup and the group natives)

    static Map<String, Object> groupInfo(Room room) {
        Map<String, Object> info = new HashMap<>();
        info.put("roomUid", room.uid);
        info.put("roomName", room.title);
        List<Map<String, Object>> members = new ArrayList<>();
        for (Map.Entry<String, Integer> member : room.members.entrySet()) {
            Map<String, Object> m = new HashMap<>();
            m.put("memberJid", member.getKey());
            m.put("memberType", roleName(member.getValue()));
            members.add(m);
        }
        info.put("members", members);
        for (String key : new String[]{"allAdmins", "memberAddMember", "memberEditName", "memberEditAvatar"}) {
            Object value = room.settings.get(key);
            info.put(key, value instanceof Number ? ((Number) value).intValue() : 0);
        }
        return info;
    }

    private static String roleName(int role) {
        return role == OWNER ? "OWNER" : role == ADMIN ? "ADMIN" : "MEMBER";
    }

    /** Tells the app (as the answer to its request) and every other member what became of the group. */
    /** The back end lists the rooms an account is in ("my groups and channels") from what the engine holds. */
    private static void publish(Room room) {
        boolean held;
        synchronized (LOCK) {
            held = rooms.get(room.uid) == room;
        }
        if (!held) {
            BackendServer.removeRoom(room.uid);
            return;
        }
        String owner = "";
        for (Map.Entry<String, Integer> m : room.members.entrySet()) {
            if (m.getValue() == OWNER) owner = m.getKey();
        }
        BackendServer.putRoom(room.uid, room.title, room.channel, false, owner, new ArrayList<>(room.members.keySet()));
    }

    private static void groupChanged(Room room, ConversationEventType change, boolean fromApp, Iterable<String> extra) {
        publish(room);
        Map<String, Object> info = groupInfo(room);
        Set<String> tell = new LinkedHashSet<>(room.members.keySet());
        for (String number : extra) {
            tell.add(number);
        }
        for (String member : tell) {
            if (!member.equals(appNumber)) {
                Map<String, Object> item = new HashMap<>(info);
                item.put("kind", change.name());
                deliverToPlayed(member, item);
            }
        }
        if (fromApp || tell.contains(appNumber)) {
            chat(fromApp ? SignalingEventType.chat_event_type_inst_result_message : SignalingEventType.chat_event_type_inst_message, change, info);
        }
    }

    @SuppressWarnings("unchecked")
    static int sendCreateGroup(String json) {
        Map<String, Object> detail = parse(json);
        String uid = str(detail, "roomUid");
        if (uid.isEmpty() || appNumber == null) {
            return -1;
        }
        Room room;
        synchronized (LOCK) {
            if (rooms.containsKey(uid)) {
                return -1;
            }
            room = new Room(uid);
            room.title = str(detail, "title");
            room.members.put(appNumber, OWNER);
            Object members = detail.get("members");
            if (members instanceof List) {
                for (Object m : (List<Object>) members) {
                    room.members.putIfAbsent(m.toString(), MEMBER);
                }
            }
            Object admins = detail.get("admins");
            if (admins instanceof List) {
                // the app names itself among the admins; its maker stays the owner
                for (Object m : (List<Object>) admins) {
                    room.members.merge(m.toString(), ADMIN, Math::min);
                }
            }
            rooms.put(uid, room);
        }
        groupChanged(room, ConversationEventType.group_create, true, new ArrayList<>());
        return 0;
    }

    static int sendChatGroupINFO(String json) {
        Room room = room(str(parse(json), "roomUid"));
        if (room == null) {
            chat(SignalingEventType.chat_event_type_reject, null, parse(json));
            return -1;
        }
        chat(SignalingEventType.chat_event_type_inst_result_message, ConversationEventType.group_info, groupInfo(room));
        return 0;
    }

    @SuppressWarnings("unchecked")
    static int sendInviteMembersToJoinGroup(String json) {
        Map<String, Object> detail = parse(json);
        Room room = room(str(detail, "roomUid"));
        if (room == null) {
            return -1;
        }
        synchronized (LOCK) {
            Object members = detail.get("members");
            if (members instanceof List) {
                for (Object m : (List<Object>) members) {
                    room.members.putIfAbsent(m.toString(), MEMBER);
                }
            }
        }
        groupChanged(room, ConversationEventType.group_invite, true, new ArrayList<>());
        return 0;
    }

    static int sendChangeGroupName(String json) {
        Map<String, Object> detail = parse(json);
        Room room = room(str(detail, "roomUid"));
        if (room == null || !room.members.containsKey(appNumber)) {
            return -1;
        }
        room.title = str(detail, "title");
        groupChanged(room, ConversationEventType.group_changename, true, new ArrayList<>());
        return 0;
    }

    static int sendLeaveFromGroup(String json) {
        return leave(str(parse(json), "roomUid"), appNumber, ConversationEventType.group_leave);
    }

    private static int leave(String uid, String number, ConversationEventType change) {
        Room room = room(uid);
        if (room == null || room.members.remove(number) == null) {
            return -1;
        }
        List<String> left = new ArrayList<>();
        left.add(number);
        groupChanged(room, change, number.equals(appNumber), left);
        return 0;
    }

    /**
     * The app leaves the group; an owner first hands it to the first admin (else member), unless a
     * change of role has already made someone else owner.
     */
    static void sendChangeRoleAndLeave(String uid) {
        Room room = room(uid);
        if (room == null || !room.members.containsKey(appNumber)) {
            return;
        }
        synchronized (LOCK) {
            String heir = null;
            for (Map.Entry<String, Integer> m : room.members.entrySet()) {
                if (!m.getKey().equals(appNumber) && (heir == null || m.getValue() < room.members.get(heir))) {
                    heir = m.getKey();
                }
            }
            if (heir != null && Integer.valueOf(OWNER).equals(room.members.get(appNumber))) {
                room.members.put(heir, OWNER);
            }
        }
        leave(uid, appNumber, ConversationEventType.group_change_role_leave);
    }

    static void sendDeleteSupperGroup(String uid) {
        Room room = room(uid);
        if (room == null) {
            return;
        }
        if (!Integer.valueOf(OWNER).equals(room.members.get(appNumber))) {
            chat(SignalingEventType.chat_event_type_inst_result_message, ConversationEventType.group_delete_reject, groupInfo(room));
            return;
        }
        synchronized (LOCK) {
            rooms.remove(uid);
        }
        groupChanged(room, ConversationEventType.group_delete_room, true, new ArrayList<>());
    }

    private static Room room(String uid) {
        synchronized (LOCK) {
            return uid == null ? null : rooms.get(uid);
        }
    }

    // endregion

    // region channels and rooms (the Map<String, Object> natives)

    static Map<String, Object> channelInfo(Room room, String msgId) {
        Map<String, Object> info = new HashMap<>();
        info.put("msgId", msgId);
        info.put("roomName", room.uid);
        info.put("from", appNumber);
        info.put("subject", room.title);
        info.put("description", room.description);
        info.put("nickname", room.nickname);
        List<String> owners = new ArrayList<>();
        List<String> admins = new ArrayList<>();
        List<String> members = new ArrayList<>();
        for (Map.Entry<String, Integer> m : room.members.entrySet()) {
            (m.getValue() == OWNER ? owners : m.getValue() == ADMIN ? admins : members).add(m.getKey());
        }
        info.put("owners", owners);
        info.put("admins", admins);
        info.put("members", members);
        info.put("memberCount", room.members.size());
        info.put("blockList", new ArrayList<>(room.blocked));
        info.put("userStatus", userStatus(room, appNumber));
        info.put("deepLink", room.nickname);
        info.put("error", 0);
        for (String key : new String[]{"isPaid", "isSensitiveContent", "isPrivate", "amount", "currency", "availability"}) {
            if (room.settings.containsKey(key)) {
                info.put(key, room.settings.get(key));
            }
        }
        return info;
    }

    /** The number's UserStatus ordinal in the room: NO_MEMBER, MEMBER, ADMIN, OWNER, BLOCKED. */
    private static int userStatus(Room room, String number) {
        Integer role = room.members.get(number);
        return room.blocked.contains(number) ? 4 : role == null ? 0 : role == OWNER ? 3 : role == ADMIN ? 2 : 1;
    }

    private static void channelError(SignalingEventType request, String msgId, String roomName, int errorType) {
        Map<String, Object> error = new HashMap<>();
        error.put("msgId", msgId);
        error.put("roomName", roomName);
        error.put("errorType", errorType);
        error.put("request", request.ordinal());
        chat(SignalingEventType.channel_event_error, null, error);
    }

    private static List<String> numbers(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                list.add(o.toString());
            }
        } else if (value != null && value.toString().trim().startsWith("[")) {
            return numbers(GSON.fromJson(value.toString(), List.class));
        } else if (value != null) {
            for (String s : value.toString().split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    private static Room byNickname(String nickname) {
        for (Room room : rooms.values()) {
            if (!nickname.isEmpty() && nickname.equalsIgnoreCase(room.nickname)) {
                return room;
            }
        }
        return null;
    }

    /** Commands that only ask; the others change the room, and its members learn of it. */
    private static final List<SignalingEventType> QUERIES = Arrays.asList(SignalingEventType.channel_event_get_info,
            SignalingEventType.channel_get_members, SignalingEventType.channel_event_get_block_list,
            SignalingEventType.channel_event_check_member, SignalingEventType.channel_event_check_nikname,
            SignalingEventType.channel_event_validate);

    static final int ERROR_NOT_FOUND = 1;
    static final int ERROR_NICKNAME_TAKEN = 2;
    static final int ERROR_NOT_ALLOWED = 3;
    static final int ERROR_NOT_ENOUGH_BALANCE = 6;

    /** One channel or room command; the answer carries the request's id as msgId. */
    static int channel(SignalingEventType type, Map<String, Object> detail) {
        if (detail == null || appNumber == null) {
            return -1;
        }
        String msgId = str(detail, "id");
        String name = str(detail, "roomName");
        Map<String, Object> answer;
        Set<String> tell = new LinkedHashSet<>();
        int error = 0;
        Room touched;
        synchronized (LOCK) {
            Room room = rooms.get(name);
            switch (type) {
                case channel_event_create:
                    if (byNickname(str(detail, "nickname")) != null) {
                        error = ERROR_NICKNAME_TAKEN;
                        break;
                    }
                    room = new Room(name.isEmpty() ? "ch" + UUID.randomUUID().toString().replace("-", "") : name);
                    room.channel = true;
                    room.title = str(detail, "subject");
                    room.description = str(detail, "description");
                    room.nickname = str(detail, "nickname");
                    for (String key : new String[]{"isPaid", "isSensitiveContent", "isPrivate", "amount", "currency"}) {
                        room.settings.put(key, detail.get(key));
                    }
                    room.members.put(appNumber, OWNER);
                    for (String member : numbers(detail.get("members"))) {
                        room.members.putIfAbsent(member, MEMBER);
                    }
                    rooms.put(room.uid, room);
                    break;
                case channel_event_check_nikname:
                    room = new Room(name);
                    // an empty nickname asks for a private channel's link, which the server makes
                    room.nickname = str(detail, "nickname").isEmpty() ? "private" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) : str(detail, "nickname");
                    room.settings.put("availability", byNickname(room.nickname) == null ? 1 : 0);
                    break;
                case channel_event_validate:
                    room = byNickname(str(detail, "nickname"));
                    break;
                case channel_event_get_info:
                    // a deep link asks by the channel's nickname, with an empty roomName
                    room = room != null ? room : byNickname(str(detail, "nickname"));
                    break;
                case channel_event_search:
                    List<Object> result = new ArrayList<>();
                    String search = str(detail, "search").toLowerCase();
                    for (Room r : rooms.values()) {
                        if (r.channel && (r.title.toLowerCase().contains(search) || r.nickname.toLowerCase().contains(search))) {
                            result.add(channelInfo(r, msgId));
                        }
                    }
                    Map<String, Object> found = new HashMap<>();
                    found.put("msgId", msgId);
                    found.put("result", result);
                    chat(type, null, found);
                    return 0;
                default:
                    break;
            }
            if (error == 0 && room == null) {
                error = ERROR_NOT_FOUND;
            }
            boolean changes = !QUERIES.contains(type);
            if (error == 0 && changes) {
                tell.addAll(room.members.keySet());
            }
            if (error == 0) {
                error = applyCommand(type, room, detail);
            }
            if (error == 0 && changes) {
                tell.addAll(room.members.keySet());
                tell.remove(appNumber);
            }
            answer = error == 0 ? channelInfo(room, msgId) : null;
            if (answer != null && type == SignalingEventType.channel_event_check_member) {
                // the status asked for is the named number's; the number comes back as it was sent
                answer.put("number", str(detail, "number"));
                answer.put("userStatus", userStatus(room, str(detail, "number").replace("+", "")));
            }
            touched = room;
        }
        if (error != 0) {
            channelError(type, msgId, name, error);
            return 0;
        }
        if (!QUERIES.contains(type)) {
            publish(touched);
        }
        for (String member : tell) {
            Map<String, Object> item = new HashMap<>(answer);
            item.put("kind", type.name());
            deliverToPlayed(member, item);
        }
        chat(type, null, answer);
        return 0;
    }

    private static boolean manages(Room room) {
        Integer role = room.members.get(appNumber);
        return role != null && role <= ADMIN;
    }

    private static int applyCommand(SignalingEventType type, Room room, Map<String, Object> detail) {
        switch (type) {
            case channel_event_edit_room:
                if (!manages(room)) {
                    return ERROR_NOT_ALLOWED;
                }
                // the app sends the fields it leaves as they are empty
                if (!str(detail, "subject").isEmpty()) {
                    room.title = str(detail, "subject");
                }
                if (!str(detail, "description").isEmpty()) {
                    room.description = str(detail, "description");
                }
                if (detail.containsKey("nickname") && !str(detail, "nickname").isEmpty()) {
                    room.nickname = str(detail, "nickname");
                }
                for (Map.Entry<String, Object> e : detail.entrySet()) {
                    if (!Arrays.asList("id", "roomName", "subject", "description", "nickname", "email").contains(e.getKey())) {
                        room.settings.put("adminState".equals(e.getKey()) ? "allAdmins" : e.getKey(), e.getValue());
                    }
                }
                return 0;
            case channel_event_delete_room:
                if (!Integer.valueOf(OWNER).equals(room.members.get(appNumber))) {
                    return ERROR_NOT_ALLOWED;
                }
                rooms.remove(room.uid);
                room.members.clear();
                return 0;
            case channel_event_join:
                if (room.blocked.contains(appNumber)) {
                    return ERROR_NOT_ALLOWED;
                }
                // a paid channel takes its price from the account's balance
                double price = "1".equals(str(room.settings, "isPaid")) && !str(room.settings, "amount").isEmpty() ? Double.parseDouble(str(room.settings, "amount")) : 0;
                if (price > 0 && !room.members.containsKey(appNumber)) {
                    if (BackendServer.balance(appNumber) < price) {
                        return ERROR_NOT_ENOUGH_BALANCE;
                    }
                    BackendServer.setBalance(appNumber, BackendServer.balance(appNumber) - price);
                }
                room.members.putIfAbsent(appNumber, MEMBER);
                return 0;
            case channel_event_leave:
                return room.members.remove(appNumber) == null ? ERROR_NOT_FOUND : 0;
            case channel_event_invite:
                for (String member : numbers(detail.get("members"))) {
                    member = member.replace("+", "");
                    if (!room.blocked.contains(member)) {
                        room.members.putIfAbsent(member, MEMBER);
                    }
                }
                return 0;
            case channel_event_kick:
            case channel_event_block:
            case channel_event_unblock:
                if (!manages(room)) {
                    return ERROR_NOT_ALLOWED;
                }
                boolean block = type == SignalingEventType.channel_event_block
                        || (type == SignalingEventType.channel_event_kick && Boolean.TRUE.equals(detail.get("block")));
                for (String member : numbers(detail.get("members"))) {
                    if (type == SignalingEventType.channel_event_unblock) {
                        room.blocked.remove(member);
                        continue;
                    }
                    room.members.remove(member);
                    if (block) {
                        room.blocked.add(member);
                    }
                }
                return 0;
            case channel_event_change_role:
                // groups name the member and role; channels name them as members and roleId
                String member = str(detail, "member").isEmpty() ? str(detail, "members") : str(detail, "member");
                String roleText = str(detail, "role").isEmpty() ? str(detail, "roleId") : str(detail, "role");
                int role = (int) Double.parseDouble(roleText.isEmpty() ? "3" : roleText);
                boolean owner = Integer.valueOf(OWNER).equals(room.members.get(appNumber));
                if (!manages(room) || !room.members.containsKey(member) || (role == OWNER && !owner)) {
                    return ERROR_NOT_ALLOWED;
                }
                if (role == OWNER) {
                    room.members.put(appNumber, ADMIN);
                }
                room.members.put(member, role);
                return 0;
            default:
                return 0;
        }
    }

    /** The played account makes a channel that others find by its nickname (link); returns its uid. */
    public static String createChannel(String owner, String title, String nickname) {
        Room room = new Room("ch" + UUID.randomUUID().toString().replace("-", ""));
        room.channel = true;
        room.title = title;
        room.nickname = nickname;
        room.members.put(owner, OWNER);
        synchronized (LOCK) {
            rooms.put(room.uid, room);
        }
        publish(room);
        return room.uid;
    }

    /** The played owner puts a price on its channel: joining it then costs that much of the balance. */
    public static void setChannelPrice(String uid, double amount) {
        Room room = room(uid);
        if (room == null || !room.channel) {
            throw new IllegalArgumentException(uid + " is not a channel");
        }
        synchronized (LOCK) {
            room.settings.put("isPaid", 1);
            room.settings.put("amount", amount);
            room.settings.put("currency", "USD");
        }
    }

    /** The played account subscribes to a channel. */
    public static void joinChannel(String number, String uid) {
        Room room = room(uid);
        if (room == null || !room.channel) {
            throw new IllegalArgumentException(uid + " is not a channel");
        }
        synchronized (LOCK) {
            room.members.putIfAbsent(number, MEMBER);
        }
        publish(room);
    }

    /** The stored messages of a room from offset on, at most limit of them, as a batch. */
    static int sendGetMessages(Map<String, Object> detail) {
        Room room = room(str(detail, "roomName"));
        if (room == null) {
            channelError(SignalingEventType.channel_event_get_info, str(detail, "id"), str(detail, "roomName"), ERROR_NOT_FOUND);
            return 0;
        }
        int offset = str(detail, "offset").isEmpty() ? 0 : Integer.parseInt(str(detail, "offset"));
        int limit = str(detail, "limit").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(str(detail, "limit"));
        List<Map<String, Object>> page = new ArrayList<>();
        synchronized (LOCK) {
            for (int i = offset; i < room.messages.size() && page.size() < limit; i++) {
                page.add(room.messages.get(i));
            }
        }
        Map<String, Object> batch = new HashMap<>();
        batch.put("messages", page);
        batch.put("statuses", new ArrayList<>());
        chat(SignalingEventType.chat_event_type_inst_result_message, ConversationEventType.batch, batch);
        return 0;
    }

    static int sendSyncChannel(Map<String, Object> detail) {
        Map<String, Object> ack = new HashMap<>(detail == null ? new HashMap<>() : detail);
        ack.put("msgId", str(detail, "id").isEmpty() ? str(detail, "msgId") : str(detail, "id"));
        chat(SignalingEventType.channel_event_sync_ack, null, ack);
        return 0;
    }

    // endregion

    // region conference commands

    /** A group call command: every other member of the room gets it, the app gets the result (if any). */
    static void conference(SignalingEventType result, String json) {
        Map<String, Object> command = parse(json);
        String uid = str(command, "roomName").isEmpty() ? str(command, "roomUid") : str(command, "roomName");
        command.put("kind", result == null ? "conference" : result.name());
        for (String member : recipients(uid)) {
            if (!member.isEmpty()) {
                deliverToPlayed(member, command);
            }
        }
        if (result != null) {
            chat(result, null, json);
        }
    }

    /** The engine puts the app's account into the group call it creates: an outgoing leg from "account/room", connected at once. */
    static void hostConference(String room, String id) {
        String from = appNumber + "/" + room;
        synchronized (LOCK) {
            calls.put(id, new Call(id, appNumber, from, "audio", "answered"));
        }
        event(SignalingEventType.call_event_type_outgoing_call, from, appNumber, id, "audio");
        event(SignalingEventType.call_event_type_accepted, from, appNumber, id, "audio");
    }

    /**
     * The app asks whether the room's call runs (a played account's call of the room, which goes on
     * after it stopped ringing the app); asked to join, the engine puts the app's leg into the
     * running call and tells it who is in.
     */
    static void checkConference(String json) {
        conference(SignalingEventType.call_event_conf_call_existing_ack, json);
        Map<String, Object> command = parse(json);
        String uid = str(command, "roomName");
        Set<String> inCall = new LinkedHashSet<>();
        synchronized (LOCK) {
            for (Call call : calls.values()) {
                if (call.from.endsWith("/" + uid) && !call.from.startsWith(appNumber + "/")) {
                    inCall.add(call.from.substring(0, call.from.indexOf('/')));
                }
            }
        }
        if ("1".equals(str(command, "join")) && !inCall.isEmpty()) {
            hostConference(uid, UUID.randomUUID().toString());
            for (String member : inCall) {
                joinGroupCall(member, uid, "0");
            }
        }
    }

    /** A member added to a group call is rung too, beside the room's members. */
    static void addToConference(String json) {
        conference(null, json);
        Map<String, Object> command = parse(json);
        command.put("kind", "conference");
        List<String> room = recipients(str(command, "roomName"));
        for (Object member : command.get("members") instanceof List ? (List<?>) command.get("members") : new ArrayList<>()) {
            if (!room.contains(member.toString())) {
                deliverToPlayed(member.toString(), command);
            }
        }
    }

    /** The played account joins the room's group call, muted or not ("1", "0"): the app is told. */
    public static void joinGroupCall(String number, String uid, String mute) {
        Map<String, Object> event = new HashMap<>();
        event.put("roomName", uid);
        event.put("member", number);
        event.put("mute", mute);
        chat(SignalingEventType.group_call_event_join, null, event);
    }

    // endregion

    // region calls

    /** States of a call that is not over; it ends declined, closed, busy, unavailable or not_found. */
    private static final List<String> LIVE = Arrays.asList("calling", "trying", "ringing", "answered");

    /** An outgoing call of the app: it rings on an online played account. */
    static int callOut(String id, String to, String media) {
        return callOut(id, to, media, false);
    }

    /** A call out to the phone network (callVoip_) rings the number on the caller's credit at the back end. */
    static int callOut(String id, String to, String media, boolean phoneNetwork) {
        SignalingEventType answer;
        synchronized (LOCK) {
            if (!connected || id == null || to == null || to.isEmpty()) {
                return -1;
            }
            Call call = new Call(id, appNumber, to, media, "trying");
            calls.put(id, call);
            Account callee = accounts.get(to);
            if (phoneNetwork && BackendServer.balance(appNumber) <= 0) {
                call.state = "no_credit";
                answer = SignalingEventType.call_event_type_notenoughcredit;
            } else if (phoneNetwork) {
                call.state = "ringing";
                answer = SignalingEventType.call_event_type_ringing;
            } else if (callee == null) {
                call.state = "not_found";
                answer = SignalingEventType.call_event_type_not_found;
            } else if (!callee.online) {
                call.state = "unavailable";
                answer = SignalingEventType.call_event_type_temporarily_unavailable;
            } else if (inCall(to, id) || callee.busyElsewhere) {
                call.state = "busy";
                answer = SignalingEventType.call_event_type_busy_here;
            } else {
                call.state = "ringing";
                answer = SignalingEventType.call_event_type_ringing;
            }
        }
        // the server's result of the call request comes first, then what became of the call
        event(SignalingEventType.call_event_result_call, appNumber, to, id, media);
        event(answer, appNumber, to, id, media);
        return 0;
    }

    private static boolean inCall(String number, String except) {
        for (Call call : calls.values()) {
            if (!call.id.equals(except) && LIVE.contains(call.state)
                    && (call.from.equals(number) || call.to.equals(number))) {
                return true;
            }
        }
        return false;
    }

    private static Call liveCall(String id) {
        synchronized (LOCK) {
            Call call = id == null ? null : calls.get(id);
            return call != null && LIVE.contains(call.state) ? call : null;
        }
    }

    /** The app answers ringing for an incoming call (the played caller hears it ring). */
    static int trying(String id) {
        Call call = liveCall(id);
        if (call == null) {
            return -1;
        }
        call.state = "ringing";
        return 0;
    }

    /** The app prepares each call's session before it dials or answers: a new id or a ringing call's. */
    static int prepareCall(String id) {
        return id == null || id.isEmpty() ? -1 : 0;
    }

    /** The app picks up an incoming call: media starts. */
    static int acceptCall(String id) {
        Call call = liveCall(id);
        if (call == null || !call.to.equals(appNumber)) {
            return -1;
        }
        call.state = "answered";
        event(SignalingEventType.call_event_type_accepted, call.from, call.to, id, call.media);
        event(SignalingEventType.status_event_audio, call.from, call.to, id, call.media);
        return 0;
    }

    static int declineCall(String id) {
        Call call = liveCall(id);
        if (call == null) {
            return -1;
        }
        call.state = "declined";
        return 0;
    }

    /** The app ends the call; the wrapper itself raises the closed event. Its group call's room is told it left. */
    static int hangupCall(String id) {
        Call call = liveCall(id);
        if (call == null) {
            return -1;
        }
        call.state = "closed";
        if (call.to.startsWith(appNumber + "/")) {
            for (String member : recipients(call.to.substring(appNumber.length() + 1))) {
                Map<String, Object> left = new HashMap<>();
                left.put("kind", "leave");
                left.put("roomName", call.to.substring(appNumber.length() + 1));
                left.put("member", appNumber);
                deliverToPlayed(member, left);
            }
        }
        return 0;
    }

    static int holdCall(String id, boolean hold) {
        Call call = liveCall(id);
        if (call == null || !"answered".equals(call.state)) {
            return -1;
        }
        call.held = hold;
        event(hold ? SignalingEventType.call_event_type_local_hold_ok : SignalingEventType.call_event_type_local_resume_ok,
                call.from, call.to, id, call.media);
        return 0;
    }

    private static Call activeCall() {
        synchronized (LOCK) {
            for (Call call : calls.values()) {
                if ("answered".equals(call.state)) {
                    return call;
                }
            }
            return null;
        }
    }

    /** Sound the app sends reaches the played account in the call that is up. */
    static void audio(int size) {
        Call call = activeCall();
        if (call != null) {
            call.audioBytes += size;
        }
    }

    /** Video is switched on or off in the call that is up. */
    static int videoOn(boolean on) {
        Call call = activeCall();
        if (call == null) {
            return -1;
        }
        call.sendsVideo = on;
        return 0;
    }

    // endregion

    // region keys (X25519 agreement, AES-GCM)

    /** The JDK's own provider: the sandbox also offers others whose X25519 keys do not mix with it. */
    private static final String JDK_EC = "SunEC";
    private static final Map<String, java.security.KeyPair> keyPairs = new HashMap<>();
    private static String currentIdentity;

    private static String newKeyPair() throws java.security.GeneralSecurityException {
        java.security.KeyPair pair = java.security.KeyPairGenerator.getInstance("X25519", JDK_EC).generateKeyPair();
        String pub = java.util.Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        synchronized (LOCK) {
            keyPairs.put(pub, pair);
        }
        return pub;
    }

    /** Fills a new key set: identity, signed and session key pairs; the private halves stay here. */
    static int createKeys(com.zalrebex.zangi.core.endtoend.UserSecurityKeys keys) {
        try {
            java.security.SecureRandom random = new java.security.SecureRandom();
            keys.identityKeyPublic = newKeyPair();
            keys.signedKeyPublic = newKeyPair();
            keys.sessionKeyPublic = newKeyPair();
            keys.signedPreKeyId = random.nextInt(0xFFFFFF);
            keys.sessionPreKeyId = random.nextInt(0xFFFFFF);
            keys.registrationId = random.nextInt(0x3FFF) + 1;
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest((keys.identityKeyPublic + keys.signedKeyPublic).getBytes(StandardCharsets.UTF_8));
            keys.signedPreKeySignature = java.util.Base64.getEncoder().encodeToString(digest);
            return 0;
        } catch (java.security.GeneralSecurityException e) {
            return -1;
        }
    }

    static void setKeys(com.zalrebex.zangi.core.endtoend.UserSecurityKeys keys) {
        synchronized (LOCK) {
            if (keys != null && keyPairs.containsKey(keys.identityKeyPublic)) {
                currentIdentity = keys.identityKeyPublic;
            }
        }
    }

    /** The session key with a peer: SHA-256 of the X25519 agreement of the two identity keys. */
    static byte[] createSession(com.zalrebex.zangi.core.endtoend.UserSecurityKeys mine, String peerIdentityPublic) {
        try {
            java.security.KeyPair pair;
            synchronized (LOCK) {
                pair = keyPairs.get(mine == null ? currentIdentity : mine.identityKeyPublic);
            }
            if (pair == null || peerIdentityPublic == null) {
                return null;
            }
            java.security.PublicKey peer = java.security.KeyFactory.getInstance("X25519", JDK_EC).generatePublic(
                    new java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder().decode(peerIdentityPublic)));
            javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("X25519", JDK_EC);
            agreement.init(pair.getPrivate());
            agreement.doPhase(peer, true);
            return java.security.MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** AES-GCM with the session key; the 12-byte nonce goes first. */
    static byte[] crypt(boolean encrypt, byte[] data, int length, byte[] session) {
        if (data == null || session == null || session.length != 32) {
            return null;
        }
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(session, "AES");
            int len = Math.min(length, data.length);
            if (encrypt) {
                byte[] nonce = new byte[12];
                new java.security.SecureRandom().nextBytes(nonce);
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.GCMParameterSpec(128, nonce));
                byte[] body = cipher.doFinal(data, 0, len);
                byte[] out = Arrays.copyOf(nonce, 12 + body.length);
                System.arraycopy(body, 0, out, 12, body.length);
                return out;
            }
            if (len < 12) {
                return null;
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, len - 12);
        } catch (java.security.GeneralSecurityException e) {
            return null;
        }
    }

    private static final Map<String, com.zalrebex.zangi.core.endtoend.UserSecurityKeys> playedKeys = new HashMap<>();

    /** The played account's phone makes its key set and uploads the public halves, as the app does at sign-up. */
    public static void publishKeys(String number) {
        com.zalrebex.zangi.core.endtoend.UserSecurityKeys keys = new com.zalrebex.zangi.core.endtoend.UserSecurityKeys();
        createKeys(keys);
        synchronized (LOCK) {
            playedKeys.put(number, keys);
        }
        Map<String, Object> uploaded = new LinkedHashMap<>();
        uploaded.put("identityKeyPublic", keys.identityKeyPublic);
        uploaded.put("signedKeyPublic", keys.signedKeyPublic);
        uploaded.put("signedPreKeySignature", keys.signedPreKeySignature);
        uploaded.put("sessionKeyPublic", keys.sessionKeyPublic);
        uploaded.put("signedPreKeyId", keys.signedPreKeyId);
        uploaded.put("sessionPreKeyId", keys.sessionPreKeyId);
        uploaded.put("registrationId", keys.registrationId);
        BackendServer.putKeys(number, uploaded);
    }

    /**
     * The text of a message in the played account's inbox as its phone shows it: one that came
     * encrypted (existKey 1) is decrypted with the session of its keys and the sender's keys on
     * the back end; null when that fails.
     */
    public static String read(String number, Map<String, Object> item) {
        if (!"1".equals(str(item, "existKey"))) {
            return str(item, "msg");
        }
        com.zalrebex.zangi.core.endtoend.UserSecurityKeys mine;
        synchronized (LOCK) {
            mine = playedKeys.get(number);
        }
        Object sender = BackendServer.keys(str(item, "from")).get("identityKeyPublic");
        byte[] session = mine == null || sender == null ? null : createSession(mine, sender.toString());
        byte[] cipher = java.util.Base64.getDecoder().decode(str(item, "msg"));
        byte[] plain = crypt(false, cipher, cipher.length, session);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * The played account writes an encrypted text to the app's account, as an app with keys does:
     * the cipher text of the session of its keys and the app's keys on the back end, existKey 1.
     */
    public static String sendEncryptedText(String from, String to, String text) {
        com.zalrebex.zangi.core.endtoend.UserSecurityKeys mine;
        synchronized (LOCK) {
            mine = playedKeys.get(from);
        }
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] cipher = crypt(true, plain, plain.length, createSession(mine, (String) BackendServer.keys(to).get("identityKeyPublic")));
        return send(from, to, "TXT", java.util.Base64.getEncoder().encodeToString(cipher), null, null, null, Map.of("existKey", 1));
    }

    /** Asks whether the user is an account of the server; 0 when it is. */
    static int requestEncryptionStatus(String userId) {
        synchronized (LOCK) {
            return userId != null && accounts.containsKey(userId) ? 0 : -1;
        }
    }

    // endregion

    // region HTTP tunnel

    /**
     * Sends the request that HttpServiceImpl hands over the signalling connection: the JSON query as
     * a form POST to the url, with the app's account headers; the body comes back under the key.
     * A failed request answers an empty body, which the app reads as no result.
     */
    static int httpRequest(String key, String url, String jsonQuery) {
        if (!connected) {
            return -1;
        }
        later(() -> {
            String body = "";
            try {
                StringBuilder form = new StringBuilder();
                Map<String, Object> query = parse(jsonQuery);
                for (String name : query.keySet()) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
                            .append('=').append(URLEncoder.encode(str(query, name), "UTF-8"));
                }
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("x-access-number", appNumber);
                con.setRequestProperty("x-access-token", appPassword == null ? "" : appPassword);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = con.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    body = bytes.toString("UTF-8");
                }
            } catch (java.io.IOException e) {
                System.err.println("zangicore stand-in: tunnelled request failed: " + e);
            }
            if (callbackSet("requestCallBack")) {
                ZangiWrapper.serviceHandler(key, body);
            }
        });
        return 0;
    }

    /** The back end stand-in's address for an ApiEndpoint ordinal, on the port it listens on. */
    /** The back end answers at the address that the engine gives, so it is started on the first ask. */
    static String urlByType(int type) {
        try {
            BackendServer.ensureStarted();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("back-end stand-in did not start", e);
        }
        return com.zalrebex.zangi.host.backend.Endpoints.urlFor(type, BackendServer.port());
    }

    // endregion

    // region The other account: how a run plays an account on this machine

    /** Waits until the engine thread has handed the app everything queued so far. */
    public static void awaitIdle() {
        try {
            engineThread.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("engine stand-in did not settle", e);
        }
    }

    public static String appAccount() {
        return appNumber;
    }

    public static boolean isRegistered() {
        return connected;
    }

    /** The played account comes online; what waited for it is delivered (and acked to the app). */
    public static void signIn(String number) {
        List<Map<String, Object>> waiting = new ArrayList<>();
        synchronized (LOCK) {
            Account account = account(number);
            account.online = true;
            account.lastActivity = System.currentTimeMillis();
            for (Map<String, Object> item : account.inbox) {
                if ("message".equals(item.get("kind")) && item.get("delivered") == null) {
                    item.put("delivered", true);
                    waiting.add(item);
                }
            }
        }
        for (Map<String, Object> item : waiting) {
            chat(SignalingEventType.chat_event_type_txt_msg_delivered, null, status(str(item, "msgId"), number, appNumber));
        }
    }

    public static void signOut(String number) {
        synchronized (LOCK) {
            Account account = account(number);
            account.online = false;
            account.lastActivity = System.currentTimeMillis();
        }
    }

    /** The played account is in, or leaves, a call with someone off this machine. */
    public static void busyElsewhere(String number, boolean busy) {
        synchronized (LOCK) {
            account(number).busyElsewhere = busy;
        }
    }

    /** Everything the app sent toward the account: items with "kind" message, status, seen, group changes... */
    public static List<Map<String, Object>> inbox(String number) {
        synchronized (LOCK) {
            Account account = accounts.get(number);
            return account == null ? new ArrayList<>() : new ArrayList<>(account.inbox);
        }
    }

    /** The played account writes to the app's account or to a group it is in; returns the message id. */
    public static String sendText(String from, String to, String text) {
        return send(from, to, "TXT", text, null, null);
    }

    /** The played account deletes its message msgId for everyone: a DELETE_MSG naming it in rel, as the app sends one. */
    public static String deleteForEveryone(String from, String to, String msgId) {
        return send(from, to, "DELETE_MSG", "", from, msgId);
    }

    /** The played account edits its message msgId: an EDITE_MSG with the new text naming it in rel, as the app sends one. */
    public static String edit(String from, String to, String msgId, String text) {
        return send(from, to, "EDITE_MSG", text, null, msgId);
    }

    /** The played account sends a place: LOCATION with "latitude*longitude" in msgInfo, as the app sends one. */
    public static String sendLocation(String from, String to, double latitude, double longitude) {
        return send(from, to, "LOCATION", "", latitude + "*" + longitude, null);
    }

    /** The played account shares a contact card: CONTACT_WITH_INFO with the name as text and the number in msgInfo, as the app sends one. */
    public static String sendContact(String from, String to, String name, String number) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("fullNumber", number);
        info.put("number", number);
        info.put("email", "");
        info.put("type", "mobile");
        synchronized (LOCK) {
            info.put("zangi", accounts.containsKey(number));
        }
        return send(from, to, "CONTACT_WITH_INFO", name, GSON.toJson(java.util.Collections.singletonList(info)), null);
    }

    /** The played account pins msgId in the group to: a PIN naming it in msgInfo, as the app sends one. */
    public static String pin(String from, String to, String msgId, String text) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("pinMsgType", "TXT");
        info.put("pinMsgId", msgId);
        info.put("pinMsgText", text);
        info.put("pinChannelPid", to);
        return send(from, to, "PIN", "", GSON.toJson(info), null);
    }

    /** The played account replies to the message repId: a text that quotes it, as the app sends one. */
    public static String reply(String from, String to, String repId, String text) {
        return send(from, to, "TXT", text, null, null, repId);
    }

    private static String send(String from, String to, String msgType, String text, String msgInfo, String rel) {
        return send(from, to, msgType, text, msgInfo, rel, null);
    }

    private static String send(String from, String to, String msgType, String text, String msgInfo, String rel, String repId) {
        return send(from, to, msgType, text, msgInfo, rel, repId, new HashMap<>());
    }

    private static String send(String from, String to, String msgType, String text, String msgInfo, String rel, String repId, Map<String, Object> fields) {
        Room room = room(to);
        if (room != null && !room.members.containsKey(from)) {
            throw new IllegalArgumentException(from + " is not in " + to);
        }
        long time;
        synchronized (LOCK) {
            // ids are "msgId" and the time, as the app makes them; two in one millisecond get the next one
            time = lastMessageTime = Math.max(System.currentTimeMillis(), lastMessageTime + 1);
        }
        Map<String, Object> message = new HashMap<>(fields);
        String msgId = "msgId" + time;
        message.put("msgId", msgId);
        message.put("msgType", msgType);
        message.put("msg", text);
        if (msgInfo != null) {
            message.put("msgInfo", msgInfo);
        }
        if (rel != null) {
            message.put("rel", rel);
        }
        if (repId != null) {
            message.put("repId", repId);
        }
        message.put("from", from);
        message.put("to", to);
        message.put("time", time);
        message.put("chat", room != null ? to : from);
        message.put("isGroup", room != null);
        synchronized (LOCK) {
            account(from).lastActivity = time;
            if (room != null) {
                room.messages.add(message);
            }
            if (room == null ? to.equals(appNumber) : room.members.containsKey(appNumber)) {
                unacked.put(msgId, message);
            } else {
                return msgId;
            }
        }
        if (connected) {
            chat(SignalingEventType.chat_event_type_txt_message, null, message);
        }
        return msgId;
    }

    /** The played account has read the app's message: the app gets the seen mark. */
    public static void markSeen(String number, String msgId) {
        synchronized (LOCK) {
            if (!sentByApp.containsKey(msgId)) {
                throw new IllegalArgumentException("the app sent no message " + msgId);
            }
        }
        Map<String, Object> seen = status(msgId, number, appNumber);
        chat(SignalingEventType.chat_event_type_inst_message, ConversationEventType.seen, seen);
    }

    public static void typing(String from, String to, boolean typing) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("from", from);
        Room room = room(to);
        detail.put("groupId", room != null ? to : null);
        detail.put("is_group", room != null ? 1 : 0);
        chat(SignalingEventType.chat_event_type_inst_message, typing ? ConversationEventType.composing : ConversationEventType.paused, detail);
    }

    /** The played account makes a group with the given members (the app's account among them, or not). */
    public static String createGroup(String owner, String title, String... members) {
        Room room = new Room("gid" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().replace("-", ""));
        room.title = title;
        room.members.put(owner, OWNER);
        for (String member : members) {
            room.members.putIfAbsent(member, MEMBER);
        }
        synchronized (LOCK) {
            rooms.put(room.uid, room);
        }
        groupChanged(room, ConversationEventType.group_create, false, new ArrayList<>());
        return room.uid;
    }

    /** The played account adds a member to its group. */
    public static void addToGroup(String by, String uid, String member) {
        Room room = room(uid);
        if (room == null || !room.members.containsKey(by)) {
            throw new IllegalArgumentException(by + " is not in " + uid);
        }
        room.members.putIfAbsent(member, MEMBER);
        groupChanged(room, ConversationEventType.group_member_add_member, false, new ArrayList<>());
        // the adding member's app tells the room, as the app's own add does
        send(by, uid, "JOIN_ROOM", "", member, null);
    }

    /** The played owner or admin changes a group setting (allAdmins, memberAddMember, memberEditName, memberEditAvatar); the members get the group's info. */
    public static void changeGroupSetting(String by, String uid, String key, int value) {
        Room room = room(uid);
        if (room == null || room.channel || room.members.getOrDefault(by, MEMBER) > ADMIN) {
            throw new IllegalArgumentException(by + " does not manage " + uid);
        }
        synchronized (LOCK) {
            room.settings.put(key, value);
        }
        groupChanged(room, ConversationEventType.group_info, false, new ArrayList<>());
    }

    public static void leaveGroup(String number, String uid) {
        leave(uid, number, ConversationEventType.group_leave);
    }

    /** The played owner or admin [by] kicks [member] from its group; the members are told. */
    public static void kickFromGroup(String by, String uid, String member) {
        Room room = room(uid);
        if (room == null || room.members.getOrDefault(by, MEMBER) > ADMIN) {
            throw new IllegalArgumentException(by + " does not manage " + uid);
        }
        // the admin's app tells the room, the kicked member too, as the app's own kick does
        send(by, uid, "KICK_ROOM", "", member, null);
        leave(uid, member, ConversationEventType.group_kick);
    }

    /** Members and roles of a group or channel as the server holds them (number to MemberRole ordinal). */
    public static Map<String, Integer> roomMembers(String uid) {
        Room room = room(uid);
        return room == null ? null : new LinkedHashMap<>(room.members);
    }

    /** A group or channel setting as the server holds it (allAdmins, memberEditName, isPaid, amount, ...), or null. */
    public static Object roomSetting(String uid, String key) {
        Room room = room(uid);
        return room == null ? null : room.settings.get(key);
    }

    public static String roomTitle(String uid) {
        Room room = room(uid);
        return room == null ? null : room.title;
    }

    /** A channel's link (nickname) as the server holds it, or null. */
    public static String roomLink(String uid) {
        Room room = room(uid);
        return room == null ? null : room.nickname;
    }

    /** The played account calls the app's account (held while it is not registered); returns the call id. */
    public static String call(String from, boolean video) {
        String id = UUID.randomUUID().toString();
        String media = video ? "video" : "audio";
        synchronized (LOCK) {
            Call call = new Call(id, from, appNumber, media, "calling");
            if (!connected) {
                // the server holds the call until the app's account registers again (a push wakes it)
                calls.put(id, call);
                heldCalls.add(id);
                return id;
            }
            if (inCall(appNumber, id)) {
                call.state = "busy";
                calls.put(id, call);
                return id;
            }
            calls.put(id, call);
        }
        event(SignalingEventType.call_event_type_incoming, from, appNumber, id, media);
        return id;
    }

    /** The played callee picks up the app's call. */
    public static void answer(String id) {
        Call call = liveCall(id);
        if (call == null || !"ringing".equals(call.state)) {
            throw new IllegalStateException("call " + id + " is not ringing");
        }
        call.state = "answered";
        event(SignalingEventType.call_event_type_accepted, call.from, call.to, id, call.media);
        event(SignalingEventType.status_event_audio, call.from, call.to, id, call.media);
    }

    public static void decline(String id) {
        Call call = liveCall(id);
        if (call == null) {
            throw new IllegalStateException("no call " + id);
        }
        call.state = "declined";
        event(SignalingEventType.call_event_type_decline, call.from, call.to, id, call.media);
    }

    /** The played callee lets the app's call ring out: the server gives up on it unanswered. */
    public static void noAnswer(String id) {
        Call call = liveCall(id);
        if (call == null || !"ringing".equals(call.state)) {
            throw new IllegalStateException("call " + id + " is not ringing");
        }
        call.state = "no_answer";
        event(SignalingEventType.call_event_type_request_terminated, call.from, call.to, id, call.media);
    }

    /** The played account ends the call: canceled before it was answered, closed after. */
    public static void hangup(String id) {
        Call call = liveCall(id);
        if (call == null) {
            throw new IllegalStateException("no call " + id);
        }
        boolean answered = "answered".equals(call.state);
        call.state = "closed";
        synchronized (LOCK) {
            if (heldCalls.contains(id)) {
                return;
            }
        }
        event(answered ? SignalingEventType.call_event_type_closed : SignalingEventType.call_event_type_canceled,
                call.from, call.to, id, call.media);
    }

    public static void hold(String id, boolean hold) {
        Call call = liveCall(id);
        if (call == null) {
            throw new IllegalStateException("no call " + id);
        }
        event(hold ? SignalingEventType.call_event_type_remote_hold : SignalingEventType.call_event_type_remote_unhold,
                call.from, call.to, id, call.media);
    }

    /** One of LIVE or how the call ended; null for an unknown id. */
    public static String callState(String id) {
        synchronized (LOCK) {
            Call call = calls.get(id);
            return call == null ? null : call.state;
        }
    }

    /** "audio" or "video": what the call was placed as; null for an unknown id. */
    public static String callMedia(String id) {
        synchronized (LOCK) {
            Call call = calls.get(id);
            return call == null ? null : call.media;
        }
    }

    /** Whether the app has put the call on hold. */
    public static boolean isHeld(String id) {
        synchronized (LOCK) {
            Call call = calls.get(id);
            return call != null && call.held;
        }
    }

    /** Whether the app sends its camera in the call (switched with videoOn). */
    public static boolean sendsVideo(String id) {
        synchronized (LOCK) {
            Call call = calls.get(id);
            return call != null && call.sendsVideo;
        }
    }

    /** How many bytes of the app's sound the played account has heard in the call. */
    public static long audioHeard(String id) {
        synchronized (LOCK) {
            Call call = calls.get(id);
            return call == null ? 0 : call.audioBytes;
        }
    }

    /** The id of the last call the app placed to the number, or null. */
    public static String lastCallTo(String number) {
        synchronized (LOCK) {
            String id = null;
            for (Call call : calls.values()) {
                if (call.to.equals(number)) {
                    id = call.id;
                }
            }
            return id;
        }
    }

    // endregion
}
