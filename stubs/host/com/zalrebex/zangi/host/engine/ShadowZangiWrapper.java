/*
 * Stand-in for the native engine libzangicore, test scope only: the Robolectric shadow
 * that supplies ZangiWrapper's native methods (registered with shadows= in robolectric.properties,
 * its package listed in instrumentedPackages=). Only the natives the app calls are here; each hands
 * the call to EngineStandIn, which does the engine's part. Parameters keep the names the natives
 * declare; where the wrapper passes a value in another place, the comment says which one is read.
 */
package com.zalrebex.zangi.host.engine;

import android.graphics.Bitmap;

import com.zalrebex.zangi.core.SignalingEventType;
import com.zalrebex.zangi.core.endtoend.SendKeys;
import com.zalrebex.zangi.core.endtoend.UserSecurityKeys;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.wrapper.ProxyVideoConsumerCallback;
import com.zalrebex.zangi.core.wrapper.TransferFilePathsInfo;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the wrapper's static natives onto EngineStandIn. Most methods forward one or two chosen
 * arguments and return its int status, and the rest of the arguments are ignored. The media
 * methods instead read and write EngineStandIn's static fields directly, so these calls share
 * state in order. For example, sendVideo gives -1 until startVideo has set videoRunning, and again
 * after stopVideo clears it. Likewise, getAudioRate reports what initAudioProcess stored until
 * destroyAudioProcess sets it back to 0. A few methods return -1, or null, on a null argument
 * before forwarding anything. blurBitmap alone works locally: it averages each pixel's four
 * channels over a square of radius width (at least 1), clipped at the edges. It leaves an
 * immutable or non-Bitmap argument unchanged.
 */
@Implements(value = ZangiWrapper.class, isInAndroidSdk = false)
public class ShadowZangiWrapper {

    // region registration

    @Implementation
    protected static void init(String path, String dbName) {
        EngineStandIn.init(path);
    }

    @Implementation
    protected static int getTransferFilePaths(Object map) {
        TransferFilePathsInfo info = (TransferFilePathsInfo) map;
        return EngineStandIn.transferFilePaths(info.getId(), info.getBucket(), info.getMethod(), info.getUrls());
    }

    @Implementation
    protected static int isConnected() {
        return EngineStandIn.isConnected();
    }

    /** AppWrapper passes the app's number as server and its password as number. */
    @Implementation
    protected static int start(String path, int port, String emrg, String emrg2, String server, String number, String passw,
                               String hostname, String session, String confserver, String from, String inviteserver, int mtu, int selectedView,
                               AudioProcessSettings audioSettings, int connectionMode, int localPort, int numOfConcurrentSet) {
        return EngineStandIn.start(server, number);
    }

    @Implementation
    protected static int unRegister(boolean sendUnavailable) {
        return EngineStandIn.unRegister();
    }

    @Implementation
    protected static int stop() {
        return EngineStandIn.stop();
    }

    @Implementation
    protected static int reconnect(int type) {
        return EngineStandIn.reconnect();
    }

    @Implementation
    protected static void onNetChange(int topology) {
        EngineStandIn.onNetChange(topology);
    }

    @Implementation
    protected static long getLastPacketTime() {
        return EngineStandIn.getLastPacketTime();
    }

    @Implementation
    protected static String getUrlByType(int type) {
        return EngineStandIn.urlByType(type);
    }

    @Implementation
    protected static int httpRequest(String body, String paramsAndHeaders, String url) {
        // HttpServiceImpl passes the request key, the url and the JSON query in this order
        return EngineStandIn.httpRequest(body, paramsAndHeaders, url);
    }

    // endregion

    // region messages

    /** SignalingQueue hands the message JSON as id and no body. */
    @Implementation
    protected static int sendMessage(byte[] id, byte[] body) {
        return id == null ? -1 : EngineStandIn.sendMessage(new String(id, StandardCharsets.UTF_8));
    }

    @Implementation
    protected static int sendMessageBatch(HashMap<String, String> info) {
        return info == null ? -1 : EngineStandIn.sendMessageBatch(info);
    }

    @Implementation
    protected static int sendDeliveryMessage(String detail) {
        return EngineStandIn.statusFromApp("delivery", EngineStandIn.parse(detail));
    }

    @Implementation
    protected static int sendMessageSeen(String detail) {
        return EngineStandIn.statusFromApp("seen", EngineStandIn.parse(detail));
    }

    @Implementation
    protected static int messageProcessEnd(String callId) {
        return EngineStandIn.messageProcessEnd(callId);
    }

    @Implementation
    protected static int messageSeenAck(String callId) {
        return EngineStandIn.messageSeenAck(callId);
    }

    @Implementation
    protected static int sendPartMessage(String detail) {
        return EngineStandIn.sendPartMessage(detail);
    }

    @Implementation
    protected static int sendTyping(String detail1, boolean detail2) {
        return EngineStandIn.sendTyping(detail1, detail2);
    }

    @Implementation
    protected static int sendUserStatus(String user) {
        return EngineStandIn.sendUserStatus(user);
    }

    @Implementation
    protected static int sendStatusNumberList(String userID) {
        return userID == null ? -1 : EngineStandIn.sendStatusNumberList(userID);
    }

    /** MessagingService.markAsRead hands the room whose messages were read. */
    @Implementation
    protected static void changeRoles(String from) {
        EngineStandIn.markRead(from);
    }

    // endregion

    // region groups

    @Implementation
    protected static int sendCreateGroup(String userId) {
        return EngineStandIn.sendCreateGroup(userId);
    }

    @Implementation
    protected static int sendChatGroupINFO(String from) {
        return EngineStandIn.sendChatGroupINFO(from);
    }

    @Implementation
    protected static int sendInviteMembersToJoinGroup(String detail) {
        return EngineStandIn.sendInviteMembersToJoinGroup(detail);
    }

    @Implementation
    protected static int sendChangeGroupName(String detail) {
        return EngineStandIn.sendChangeGroupName(detail);
    }

    @Implementation
    protected static int sendLeaveFromGroup(String detail) {
        return EngineStandIn.sendLeaveFromGroup(detail);
    }

    @Implementation
    protected static void sendChangeRoleAndLeave(String id) {
        EngineStandIn.sendChangeRoleAndLeave(id);
    }

    @Implementation
    protected static void sendDeleteSupperGroup(String id) {
        EngineStandIn.sendDeleteSupperGroup(id);
    }

    // endregion

    // region channels and rooms

    @Implementation
    protected static int sendCreateChannel(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_create, detail);
    }

    @Implementation
    protected static int sendGetRoomInfo(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_get_info, detail);
    }

    @Implementation
    protected static int sendGetRoomMembers(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_get_members, detail);
    }

    @Implementation
    protected static int sendEditRoom(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_edit_room, detail);
    }

    @Implementation
    protected static int sendCheckNickname(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_check_nikname, detail);
    }

    @Implementation
    protected static int sendSearchChannel(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_search, detail);
    }

    @Implementation
    protected static int sendJoinChannel(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_join, detail);
    }

    @Implementation
    protected static int sendBlockChannel(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_block, detail);
    }

    @Implementation
    protected static int sendUnBlockChannel(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_unblock, detail);
    }

    @Implementation
    protected static int sendLeaveChannel(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_leave, detail);
    }

    @Implementation
    protected static int sendDeleteRoom(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_delete_room, detail);
    }

    @Implementation
    protected static int sendGetBlockUserList(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_get_block_list, detail);
    }

    @Implementation
    protected static int sendKickChannel(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_kick, detail);
    }

    @Implementation
    protected static int sendChangeRole(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_change_role, detail);
    }

    @Implementation
    protected static int sendCheckMember(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_check_member, detail);
    }

    @Implementation
    protected static int sendInviteChannel(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_invite, detail);
    }

    @Implementation
    protected static int sendValidate(Map<String, Object> detail) {
        return EngineStandIn.channel(SignalingEventType.channel_event_validate, detail);
    }

    @Implementation
    protected static int sendGetMessages(Map<String, Object> detail) {
        return detail == null ? -1 : EngineStandIn.sendGetMessages(detail);
    }

    @Implementation
    protected static int sendSyncChannel(Map<String, Object> detail) {
        return EngineStandIn.sendSyncChannel(detail);
    }

    // endregion

    // region group calls

    @Implementation
    protected static void sendChangeInitiatorConference(String id) {
        EngineStandIn.conference(SignalingEventType.call_event_result_conf_change_initiator, id);
    }

    @Implementation
    protected static void sendMuteConference(String id) {
        EngineStandIn.conference(SignalingEventType.call_event_result_conf_mute, id);
    }

    @Implementation
    protected static void sendMuteAllConference(String id) {
        EngineStandIn.conference(SignalingEventType.call_event_result_conf_mute_all, id);
    }

    @Implementation
    protected static void sendCancelMember(String id) {
        EngineStandIn.conference(SignalingEventType.call_event_result_conf_cancel, id);
    }

    /** The app starts its group's call: "room/callId"; the room's other members are told. */
    @Implementation
    protected static int sendCreateConference(String callId, boolean isGroupCall) {
        int slash = callId == null ? -1 : callId.indexOf('/');
        if (slash < 0) {
            return -1;
        }
        Map<String, Object> command = new HashMap<>();
        command.put("roomName", callId.substring(0, slash));
        command.put("callId", callId.substring(slash + 1));
        command.put("isGroupCall", isGroupCall);
        EngineStandIn.conference(null, new com.google.gson.Gson().toJson(command));
        EngineStandIn.hostConference(callId.substring(0, slash), callId.substring(slash + 1));
        return 0;
    }

    @Implementation
    protected static void sendAddConfMember(String id) {
        EngineStandIn.addToConference(id);
    }

    @Implementation
    protected static void sendConfCallExistenceInGroup(String id) {
        EngineStandIn.checkConference(id);
    }

    @Implementation
    protected static void holdUnholdConferenceCall(String msgId, String roomName, String callId, Boolean hold) {
        Map<String, Object> command = new HashMap<>();
        command.put("msgId", msgId);
        command.put("roomName", roomName);
        command.put("callId", callId);
        command.put("hold", hold);
        EngineStandIn.conference(null, new com.google.gson.Gson().toJson(command));
    }

    // endregion

    // region calls

    /** call_ hands the callee as target, the media as username and the call id as preferedAudioCodecs. */
    @Implementation
    protected static int call(String target, String username, String from, String sessionId, int audioCodec, String preferedAudioCodecs,
                              String preferedVideoCodecs, int skipRegister, String terminationDTMF, String digest, String turnServer, String deviceId) {
        return EngineStandIn.callOut(preferedAudioCodecs, target, username);
    }

    /** callVoip_ hands the callee as target, the media as username and the call id as stun. */
    @Implementation
    protected static int callVoip(String target, String username, String from, int codec, String stun, String turn, int port) {
        return EngineStandIn.callOut(stun, target, username, true);
    }

    /** trying_ hands the call id as target. */
    @Implementation
    protected static int trying(String target, String username, String from, String callId, int audioCodec) {
        return EngineStandIn.trying(target);
    }

    /** prepareCall_ is called with the call id first. */
    @Implementation
    protected static int prepareCall(String from, String callId) {
        return EngineStandIn.prepareCall(from);
    }

    /** acceptCall_ hands the call id first. */
    @Implementation
    protected static int acceptCall(String from, String username, String from1, String sessionId, int audioCodec) {
        return EngineStandIn.acceptCall(from);
    }

    @Implementation
    protected static int declineCall(String callId) {
        return EngineStandIn.declineCall(callId);
    }

    @Implementation
    protected static int closeCall(String from) {
        return EngineStandIn.hangupCall(from);
    }

    @Implementation
    protected static int hangupCall(String sessionId) {
        return EngineStandIn.hangupCall(sessionId);
    }

    @Implementation
    protected static int holdCall(String from, boolean onhold) {
        return EngineStandIn.holdCall(from, onhold);
    }

    @Implementation
    protected static int videoOn(boolean on) {
        return EngineStandIn.videoOn(on);
    }

    // endregion

    // region media

    @Implementation
    protected static int initAudioProcess(int samplerate, int channels) {
        EngineStandIn.sampleRate = samplerate;
        return 0;
    }

    @Implementation
    protected static int destroyAudioProcess() {
        EngineStandIn.sampleRate = 0;
        return 0;
    }

    @Implementation
    protected static int getAudioRate() {
        return EngineStandIn.sampleRate;
    }

    @Implementation
    protected static void sendAudio(byte[] sent, int size) {
        EngineStandIn.audio(size);
    }

    /** No played account sends sound, so nothing is copied in. */
    @Implementation
    protected static int getAudio(byte[] received, int size) {
        return 0;
    }

    @Implementation
    protected static int getAudioBlockCountry() {
        return 0;
    }

    @Implementation
    protected static int setSpeakerphoneOn(boolean on) {
        EngineStandIn.speakerOn = on;
        return 0;
    }

    /** CameraVideoProducer passes the frame width first. */
    @Implementation
    protected static void initVideoSession(int debugReport, int splitPacketSize) {
        EngineStandIn.videoWidth = debugReport;
    }

    @Implementation
    protected static int getVideoResoultion() {
        return EngineStandIn.videoWidth;
    }

    @Implementation
    protected static int getVideoBitrate() {
        return EngineStandIn.videoBitrate;
    }

    @Implementation
    protected static int setVideoHandler(ProxyVideoConsumerCallback consumer) {
        EngineStandIn.videoHandler = consumer;
        return 0;
    }

    @Implementation
    protected static int sendVideo(byte[] data, int len, int width, int height, int bitrate) {
        if (!EngineStandIn.videoRunning) {
            return -1;
        }
        EngineStandIn.videoBitrate = bitrate;
        return 0;
    }

    @Implementation
    protected static int startVideo() {
        EngineStandIn.videoRunning = true;
        return 0;
    }

    @Implementation
    protected static int stopVideo() {
        EngineStandIn.videoRunning = false;
        return 0;
    }

    @Implementation
    protected static int onVideoPause(boolean hasPaused) {
        EngineStandIn.videoPaused = hasPaused;
        return 0;
    }

    /** A box blur of the bitmap in place; MessagingService passes the radius second. */
    @Implementation
    protected static Object blurBitmap(Object bitmap, int width, int height, int bitmapType, int blurType, int red) {
        if (!(bitmap instanceof Bitmap) || !((Bitmap) bitmap).isMutable()) {
            return bitmap;
        }
        Bitmap b = (Bitmap) bitmap;
        int w = b.getWidth();
        int h = b.getHeight();
        int r = Math.max(1, width);
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        b.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, rr = 0, g = 0, bl = 0, n = 0;
                for (int dy = Math.max(0, y - r); dy <= Math.min(h - 1, y + r); dy++) {
                    for (int dx = Math.max(0, x - r); dx <= Math.min(w - 1, x + r); dx++) {
                        int p = in[dy * w + dx];
                        a += p >>> 24;
                        rr += (p >> 16) & 0xFF;
                        g += (p >> 8) & 0xFF;
                        bl += p & 0xFF;
                        n++;
                    }
                }
                out[y * w + x] = (a / n) << 24 | (rr / n) << 16 | (g / n) << 8 | (bl / n);
            }
        }
        b.setPixels(out, 0, w, 0, 0, w, h);
        return b;
    }

    // endregion

    // region keys

    @Implementation
    protected static int CreateKeys(UserSecurityKeys keys) {
        return keys == null ? -1 : EngineStandIn.createKeys(keys);
    }

    @Implementation
    protected static void SetKeys(UserSecurityKeys keys) {
        EngineStandIn.setKeys(keys);
    }

    @Implementation
    protected static byte[] CreatSession(String deviceId, UserSecurityKeys keys, SendKeys keys2) {
        return keys2 == null ? null : EngineStandIn.createSession(keys, keys2.identityKeyPublic);
    }

    @Implementation
    protected static Object encryptMassageWithByteArray(byte[] text, int len, String userId, byte[] bytes, int flags) {
        return EngineStandIn.crypt(true, text, len, bytes);
    }

    @Implementation
    protected static Object decryptMassage(byte[] data, int dataLen, String contactKey, byte[] userKey, int tag, UserSecurityKeys userKeys) {
        return EngineStandIn.crypt(false, data, dataLen, userKey);
    }

    @Implementation
    protected static int requestEncryptionStatus(String userId) {
        return EngineStandIn.requestEncryptionStatus(userId);
    }

    // endregion
}
