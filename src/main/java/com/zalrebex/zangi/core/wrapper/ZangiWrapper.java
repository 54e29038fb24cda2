/*
 * Declares the native methods used across the app and wraps some of them in Java. Three callback
 * fields are set through setters, and the static handler methods pass events to them. A
 * copy-on-write list of statistic listeners receives traffic and connection-type updates, and some
 * of these updates are delivered on the main thread after a delay. Call-control wrappers lock or
 * reopen file transfers and queue the native call onto one background HandlerThread, which runs
 * the calls in the order they were posted. Most wrappers then report an RtmpEvent at once, without
 * waiting for the native result, and use the callbacks with no null check, so the callbacks must
 * be registered first.
 */
package com.zalrebex.zangi.core.wrapper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.SignalingEventType;
import com.zalrebex.zangi.core.FileWorker.FileTransferManager;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.endtoend.SecurityKey;
import com.zalrebex.zangi.core.endtoend.SendKeys;
import com.zalrebex.zangi.core.endtoend.UserSecurityKeys;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.services.impl.StorageService;
import com.zalrebex.zangi.core.signal.CallSession2;
import com.zalrebex.zangi.core.utils.JsonUtils;
import com.zalrebex.zangi.core.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZangiWrapper {
    public static native void init(String path, String dbName);
    public static native  int isConnected();
    public static native  int start(String path, int port, String emrg, String emrg2, String server, String number, String passw,
    								String hostname, String session, String confserver, String from, String inviteserver, int mtu, int selectedView,
    								AudioProcessSettings audioSettings, int connectionMode, int localPort, int numOfConcurrentSet);
    public static native  void updateAudioSettings(AudioProcessSettings settings);
    public static native  int unRegister(boolean sendUnavailable);
    public static native  void onNetChange(int topology);
    public static native  void changeRoles(String from);
    public static native  boolean isTestingMode();
    public static native  int stop();
    /**
     * Private method, reached only through InviteHandlerThread.call2. call2 receives call_'s
     * twelve arguments and passes them here in the same order, so each parameter's role is set by
     * its position and not by the name the caller uses.
     */
    private static native  int call(String target, String username, String from, String sessionId, int audioCodec, String preferedAudioCodecs, String preferedVideoCodecs, int skipRegister, String terminationDTMF, String digest, String turnServer, String deviceId);
    /**
     * Also private; only callVoip2 calls it, passing on callVoip_'s seven arguments by position.
     */
    private static native  int callVoip(String target, String username, String from, int codec, String stun, String turn, int port);
    /**
     * trying_ calls this with a fixed 0x02 as the audioCodec argument.
     */
    public static native  int trying(String target, String username, String from, String callId, int audioCodec);
    public static native  int prepareCall(String from, String callId);
    /**
     * acceptCall_ calls this with its arguments reordered and a fixed 0x02 as the audioCodec
     * argument.
     */
    public static native  int acceptCall(String from, String username, String from1, String sessionId, int audioCodec);
    public static native  int closeCall(String from);
    public static native  int hangupCall(String sessionId);
    public static native  int holdCall(String from,  boolean onhold);
    public static native  int videoOn(boolean on);
    public static native int setAppState(boolean appState);
    public static native int declineCall(String callId);
    public static native  int sendOutSms(byte[] sms);
    public static native  int sendChatGroupINFO(String from);
    public static native  int sendMessageBatch(HashMap<String, String> info);
    public static native  int messageProcessEnd(String callId);
    public static native  int messageSeenAck(String callId);
    public static native boolean isWriteLogToFile();
    public static native int requestUsersStatus(String requestId);
    public static native int sendUserStatus(String user);
    public static native void sendChangeInitiatorConference(String id);
    public static native void sendMuteConference(String id);
    public static native void sendDeleteSupperGroup(String id);
    public static native void sendConfCallExistenceInGroup(String id);
    public static native void sendAddConfMember(String id);
    public static native void sendMuteAllConference(String id);
    public static native void sendCancelMember(String id);
    public static native String getUrlByType(int type);
    public static native void initVideoSession(int debugReport, int splitPacketSize);
    public static native int changeVideoResolution(int size, int splitPacketSize);
    public static native int reTrying();
    public static native int reconnect(int type);
    public static native int canChangeResolution();
    public static native long getLastCallTrafficBytes();
    public static native int getVideoResoultion();
    public static native int getAudioRate();
    public static native int getVideoBitrate();
    public static native long getLastPacketTime();
    public static native int getRegistrationId();
    public static native byte[] getIdentityKeyPublic();
    public static native byte[] getIdentityKeyPrivate();
    public static native byte[] getSessionKeyPublic();
    public static native byte[] getSessionKeyPrivate();
    public static native byte[] getSignedKeyPublic();
    public static native byte[] getSignedKeyPrivate();
    public static native byte[] getSignedPreKeySignature();
    public static native byte[] getIdentityKeyPairData();
    public static native int getSignedPreKeyId();
    public static native byte[] getSignedKeyPairData();
    public static native int getSessionPreKeyId();
    public static native byte[] getSessionKeyPairData();
    public static native void sendRequest(String url, String fileName, String from, int type);

    public static native void sendAudio(byte sent[], int size);
    public static native int getAudio(byte received[], int size);
    public static native int initAudioProcess(int samplerate, int channels);
    public static native int destroyAudioProcess();
    public static native int getAudioBlockCountry();
    public static native void setAudioBlockCountry(int country);
    public static native Object encryptMassage(String text, int len, String userId, byte[] bytes, int flags);
    public static native Object encryptMassageWithByteArray(byte[] text, int len, String userId, byte[] bytes, int flags);
    public static native SecurityKey receivingSession(String userId, byte[] req, byte[] id, byte[] sid, UserSecurityKeys keys);
    public static native int checkMessageStatus(String clientMessageId);
    public static native int sendBlockChannel(Map<String, Object> detail);
    public static native int sendUnBlockChannel(Map<String, Object> detail);
    public static native int sendSearchChannel(Map<String, Object> detail);
    public static native int sendCreateChannel(Map<String, Object> detail);
    public static native int sendInviteChannel(Map<String, Object> detail);
    public static native int sendJoinChannel(Map<String, Object> detail);
    public static native int sendGetBlockUserList(Map<String, Object> detail);
    public static native int sendDeleteRoom(Map<String, Object> detail);
    public static native int sendLeaveChannel(Map<String, Object> detail);
    public static native int sendKickChannel(Map<String, Object> detail);
    public static native int sendGetMessages(Map<String, Object> detail);
    public static native int sendEditRoom(Map<String, Object> detail);
    public static native int sendGetRoomInfo(Map<String, Object> detail);
    public static native int sendGetRoomMembers(Map<String, Object> detail);
    public static native int sendCheckNickname(Map<String, Object> detail);
    public static native int sendCheckMember(Map<String, Object> detail);
    public static native int sendChangeRole(Map<String, Object> detail);
    public static native int sendValidate(Map<String, Object> detail);
    public static native int sendTyping(String detail1, boolean detail2);
    public static native int sendDtmf(String callId, String toneChar);
    public static native int sendStatusNumberList(String userID);

    public static native int fileTransferSendFile(String url, String userId, String userId2, int type);
    public static native int fileTransferReject(String url, String userId);
    public static native int fileTransferAccept(String url, String reqUrl, String transferName);
    public static native int sendCreateConference(String callId, boolean isGroupCall);
    public static native long getEncriptionKey(boolean isSend);

    /**
     * hold is a boxed Boolean taken straight from parsed JSON in sendHoldUnholdConference, so it
     * is null when the hold key is absent.
     */
    public static native void holdUnholdConferenceCall(String msgId, String roomName, String callId, Boolean hold);

    public static native int sendCreateGroup(String userId);
    public static native int sendSyncChannel(Map<String, Object> detail);
    public static native int sendJoinGroup(String detail);
    public static native int sendKickMemberFromGroup(String detail);
    public static native int sendLeaveFromGroup(String detail);
    public static native int sendChangeGroupName(String detail);
    public static native int sendChangeGroupAvatar(String detail);
    public static native int sendInviteMembersToJoinGroup(String detail);

    public static native int sendMessage(byte[] id, byte[] body);

    public static native Object blurBitmap(Object bitmap, int width, int height, int bitmapType, int blurType, int red);

    public static native int sendMessageJoinSecret(String detail);
    public static native int sendMessageLeaveSecret(String detail);

    public static native void sendChangeRoleAndLeave(String id);

    public static native int sendDeliveryMessage(String detail);
    public static native int sendDeliveryForMyMessageFromOtherDevice(String detail);
    public static native int sendPartMessage(String detail);
    public static native int sendMessageSeen(String detail);

    public static native int fileTransferCancel(String id, String from);

    public static native int httpRequest(String body, String paramsAndHeaders, String url);

    public static native int setVideoHandler(ProxyVideoConsumerCallback consumer);
    public static native int convertForMediaConverter(ByteBuffer timeStamp, ByteBuffer seqN, int offset1, int offset2, int index, int value, int ssrc);
    public static native int sendVideo(byte[] data, int len, int width, int height, int bitrate);
    public static native int startVideo();
    public static native int stopVideo();
    public static native int requestEncryptionStatus(String userId);
    public static native int onVideoPause(boolean hasPaused);

    /**
     * Reached from the Java getTransferFilePaths overload below, which first builds a
     * TransferFilePathsInfo from a map.
     */
    public static native int getTransferFilePaths(Object map);

    public static native int setSpeakerphoneOn(boolean on);

    /**
     * isPingSent treats any positive return value as success.
     */
    public static native int sendPing();

    public static native int CreateKeys(UserSecurityKeys keys);

    public static native void SetKeys(UserSecurityKeys keys);

    public static native byte[] CreatSession(String deviceId, UserSecurityKeys keys, SendKeys keys2);
    public static native int InitManager(String deviceId, int port, String udid);

    public static native Object decryptMassage(byte[] data, int dataLen, String contactKey, byte[] userKey, int tag,
                                               UserSecurityKeys userKeys);

    private static final String TAG = "ZangiWrapper";
    /**
     * Receives the call-state RtmpEvents. eventHandler, the call wrappers and hangupCall2 use it
     * without a null check, so setRtmpCallBack must run before any of them.
     */
    private static RtmpCallBack rtmpCallBack;
    /**
     * serviceHandler uses this without a null check, so it must be set through setRequestCallBack
     * before any response is handled.
     */
    private static NativeMessageListener requestCallBack;
    /**
     * Optional; chatHandler skips delivery while this is null.
     */
    private static MessageCallBack msgCallBack;

    /**
     * A CopyOnWriteArrayList lets the handlers iterate, including on the main thread inside the
     * delayed P2P runnables, while listeners are added or removed elsewhere. Each loop walks a
     * snapshot of the list.
     */
    private static List<StatisticListener> statisticListener = new CopyOnWriteArrayList<StatisticListener>();

    /**
     * add appends without checking for duplicates, so a listener registered twice receives each
     * update twice.
     */
    public static void addStatisticListener(StatisticListener listener) {
        statisticListener.add(listener);
    }

    /**
     * remove drops only the first matching entry. When the list becomes empty, both
     * connection-type labels stored by the P2P handlers are reset to empty strings, so no earlier
     * label stays stored.
     */
    public static void removeStatisticListener(StatisticListener listener) {
        statisticListener.remove(listener);
        if (statisticListener.size() == 0) {
            StorageService.getInstance().putString("updateP2PStatistic_video", "");
            StorageService.getInstance().putString("updateP2PStatistic", "");
        }
    }
    /**
     * Hands the key and body to requestCallBack first. The log line then joins key and body with
     * no separator.
     */
    public static void serviceHandler(String requestKey, String requestBody) {

        requestCallBack.onResponse(requestKey, requestBody);

        Logger.debug("serviceHandler", requestKey+requestBody);
    }

    /**
     * The key is decoded with the platform default charset, while the value is decoded explicitly
     * as UTF-8. If either array is null, the pair is logged as an error and dropped instead of
     * forwarded.
     */
    public static void serviceHandler(byte[] key, byte[] value) {
        if (key != null && value != null) {
            String k = new String(key);
            String v = new String(value, Charset.forName("UTF-8"));
            serviceHandler(k, v);
        } else {
            Logger.error(TAG, "Got null in serviceHandler(byte[], byte[])");
        }
    }
    public static boolean isPingSent() { return sendPing() > 0; }

    /**
     * Forwards with no null check; see rtmpCallBack.
     */
    public static void eventHandler(RtmpEvent state) {
        rtmpCallBack.onRtmpEvent(state);
    }

    public static void chatHandler(MessageEvent msg) {
        if (msgCallBack != null) {
            msgCallBack.onMessageEvent(msg);
        }
    }

    /**
     * Sends one set of traffic figures to every listener on the calling thread, then logs only rx,
     * tx and a; the other four values go to listeners but are not logged. With no listeners it
     * returns before logging.
     */
    public static void statisticsHandler(final int rx, int tx, final double a, double p, double h, final int x, int g) {
        if (statisticListener == null) {
            return;
        }
        if (statisticListener.size() == 0) {
            return;
        }
        for (final StatisticListener listener : statisticListener) {

            listener.updateStatistic(rx, tx, a, p, h, x, g);
        }
        Logger.debug("statisticsHandler", String.format("statisticsHandler rx=%d, tx=%d, av=%f", rx, tx, a));
    }

    /**
     * Maps the connection type to a label, then after 2000 ms on the main looper stores it under
     * updateP2PStatistic and passes it to each listener with the video flag false.
     */
    public static void statisticsAudioP2PHandler(int isP2P) {

        Handler handler = new Handler(Looper.getMainLooper());
        final int type = isP2P;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The list is checked when the delayed runnable runs, not when it is posted, so if
                // it empties during the 2000 ms delay the label is neither stored nor sent.
                if (statisticListener == null) {
                    return;
                }
                if (statisticListener.size() == 0) {
                    return;
                }
                // Traced: 0 gives a_P2P, because the later checks fail; 1 gives Net->a_Proxy; 2
                // gives a_TCP; any other value, such as 3 or -1, keeps the default a_Proxy.
                String p2pCallType = "a_Proxy";
                if (type == 0) {
                    p2pCallType = "a_P2P";
                }
               if (type == 1) {
                    p2pCallType = "Net->a_Proxy";
               } else if (type == 2) {
                    p2pCallType = "a_TCP";
                }
                StorageService.getInstance().putString("updateP2PStatistic", p2pCallType);
                for (final StatisticListener listener : statisticListener) {

                    listener.updateP2PStatistic(p2pCallType, false);
                }
            }
        }, 2000);
    }

    /**
     * Video counterpart of the audio handler, with the same 2000 ms main-looper delay. The label
     * is stored under updateP2PStatistic_video and sent with the video flag true.
     */
    public static void statisticsVideoP2PHandler(int isP2P) {

        Handler handler = new Handler(Looper.getMainLooper());
        final int type = isP2P;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (statisticListener == null) {
                    return;
                }
                if (statisticListener.size() == 0) {
                    return;
                }
                // Only 0 and 1 have their own labels here; 2 and every other value fall back to
                // v_Proxy, unlike the audio handler, which labels 2 as a_TCP.
                String p2pCallType = "v_Proxy";
                if (type == 0) {
                    p2pCallType = "v_P2P";
                }
                if (type == 1) {
                    p2pCallType = "Net->v_Proxy";
                }
                StorageService.getInstance().putString("updateP2PStatistic_video", p2pCallType);
                for (final StatisticListener listener : statisticListener) {

                    listener.updateP2PStatistic(p2pCallType, true);
                }
            }
        }, 2000);
    }

    /**
     * Forwards count, lastRx and lastTx to each listener on the calling thread. The log line
     * records only the count and is written even when there are no listeners.
     */
    public static void statisticsBCHandler(final int count, final int lastRx, final int lastTx) {
        if (statisticListener != null && statisticListener.size() != 0) {
            for (final StatisticListener listener : statisticListener) {
                listener.updateBCStatistic(count, lastRx, lastTx);
            }
        }
        Logger.debug("statisticsBCHandler", String.format("statisticsBCHandler boundleCount=%d", count));
    }

    /**
     * Only logs the value; no listener is notified.
     */
    public static void statisticsAcceptTimeHandler(int acceptTime) {
        Logger.debug("statisticsAcceptTimeHandler", String.format("statisticsAcceptTimeHandler acceptTime=%d", acceptTime));
    }

    /**
     * Reads the server address from the engine and turns null into an empty string, so callers
     * always get a non-null value. The log line still shows null in that case.
     */
    public static String getIpAddress() {
        String serverAddress = ZangiEngine.getInstance().getTayaEngine().getServerIpAddress();
        Logger.info(TAG, "getIpAddress = " + serverAddress);
        return serverAddress == null ? "" : serverAddress;
    }

    public static void setRtmpCallBack(RtmpCallBack callback) {
        rtmpCallBack = callback;
    }

    public static void setMsgCallBack(MessageCallBack callback) {
        msgCallBack = callback;
    }

    public static void setRequestCallBack(NativeMessageListener callback) {
        requestCallBack = callback;
    }

    /**
     * A single background thread whose looper runs the queued native call-control operations one
     * at a time, in the order they were posted, off the caller's thread.
     */
    public static class InviteHandlerThread extends HandlerThread {
        Handler handler = null;
        static InviteHandlerThread instance;

        /**
         * start() must come before getLooper(), which blocks until the started thread has prepared
         * its looper. The handler is then bound to that looper, so every post runs on this thread.
         */
        InviteHandlerThread() {
            super("InviteHandlerThread");
            start();
            handler = new Handler(getLooper());
        }

        /**
         * Creates the instance lazily on first use; later calls return the same thread.
         */
        public static InviteHandlerThread getInstance() {
            if (instance == null) {
                instance = new InviteHandlerThread();
            }
            return instance;
        }

        /**
         * Each of these methods captures its arguments in a Runnable and returns at once. The
         * native result is only logged and never reaches the caller.
         */
        synchronized void call2(final String sipDomain, final String outboundProxy, final String destinationMsisdn, final String sourceName, final int streamID, final String avp, final String avpv, final int localPort, final String peerIpAddress, final String id, final String countryCode, final String deviceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int c = ZangiWrapper.call(sipDomain, outboundProxy, destinationMsisdn, sourceName, streamID, avp, avpv, localPort, peerIpAddress, id, countryCode, deviceId);

                    Logger.info("InviteHandlerThread", "call_ res = " + c);

                }
            });
        }

        synchronized void callVoip2(final String outboundProxy, final String sessionID, final String localSipAddress, final int payloadCode, final String payloadFmtp, final String sipUsername, final int port) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int c = ZangiWrapper.callVoip(outboundProxy, sessionID, localSipAddress, payloadCode, payloadFmtp, sipUsername, port);

                    Logger.info("InviteHandlerThread", "call_ res = " + c);

                }
            });
        }

        /**
         * Runs acceptCall_ on this thread, so the accepted event that acceptCall_ fires is also
         * delivered from this thread rather than from the caller's.
         */
        synchronized void acceptCall2(final String sipDomain, final String outboundProxy, final String destinationMsisdn, final String sourceName, final boolean avp) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int c = ZangiWrapper.acceptCall_(sipDomain, outboundProxy, destinationMsisdn, sourceName, avp);

                    Logger.info("InviteHandlerThread", "acceptCall_ res = " + c);

                }
            });
        }

        synchronized void declineCall2(final String from) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int c = ZangiWrapper.declineCall(from);

                    Logger.info("InviteHandlerThread", "declineCall res = " + c);
                }
            });
        }

        synchronized void closeCall2(final String sessionID) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int c = ZangiWrapper.closeCall(sessionID);


                    Logger.info("InviteHandlerThread", "closeCall res = " + c);
                }
            });
        }

        /**
         * Unlike closeCall2, this fires a closed event after the native hangup returns, on this
         * thread, whatever the result code was.
         */
        synchronized void hangupCall2(final String sessionID) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int c = ZangiWrapper.hangupCall(sessionID);

                    Logger.info("InviteHandlerThread", "hangupCall res = " + c);

                    RtmpEvent event = new RtmpEvent(null, null, sessionID, null, null, SignalingEventType.call_event_type_closed);
                    rtmpCallBack.onRtmpEvent(event);
                }
            });
        }

    }

    /**
     * When avp is true the native accept is skipped and the method returns 0. In both cases the
     * accepted event carrying destinationMsisdn is fired on the current thread.
     */
    public static int acceptCall_(String sipDomain, String outboundProxy, String destinationMsisdn, String sourceName, boolean avp) {
        int code = 0;
        if (!avp) {
            // the native call takes the third argument first
            code = acceptCall(destinationMsisdn, sipDomain, outboundProxy, sourceName, 0x02);
        }
        RtmpEvent rePlay = new RtmpEvent(null, null, destinationMsisdn, null, null, SignalingEventType.call_event_type_accepted);
        rtmpCallBack.onRtmpEvent(rePlay);
        return code;
    }

    /**
     * Returns the native result unchanged.
     */
    public static int trying_(String sipDomain, String outboundProxy, String destinationMsisdn, String sourceName) {
        int code = trying(sipDomain, outboundProxy, destinationMsisdn, sourceName, 0x02);

        return code;
    }

    /**
     * Makes no native call. It only fires an outgoing_call event for sourceName and returns 1;
     * every other parameter is ignored.
     */
    public static int callFake(String sipDomain, String outboundProxy, String destinationMsisdn, int streamID, String sourceName, int localPort, int mediaType) {
        RtmpEvent rePlay = new RtmpEvent(null, null, sourceName, null, null, SignalingEventType.call_event_type_outgoing_call);
        rtmpCallBack.onRtmpEvent(rePlay);
        return 1;
    }

    /**
     * Queues the native call and fires outgoing_call at once, so the event does not reflect the
     * native outcome. The return value is always 1.
     */
    public static int callVoip_(String outboundProxy, String sessionID, String localSipAddress, int payloadCode, String sourceName, String stun, int port) {
        InviteHandlerThread.getInstance().callVoip2(outboundProxy, sessionID, localSipAddress, payloadCode, sourceName, stun, port);

        RtmpEvent rePlay = new RtmpEvent(null, null, sourceName, null, null, SignalingEventType.call_event_type_outgoing_call);
        rtmpCallBack.onRtmpEvent(rePlay);
        return 1;
    }

    public static int call_(String sipDomain, String outboundProxy, String destinationMsisdn, String sourceName, int streamID, String avp, String avpv, int localPort, String peerIpAddress, String id, String countryCode, String deviceId) {
        // Locks every file transfer before the call is queued. closeCall_, closeCallWoUi,
        // declineCall_, failCall and the hangup variants reopen them with openAllTransfers.
        FileTransferManager.INSTANCE.lockAllTransfers();
        InviteHandlerThread.getInstance().call2(sipDomain, outboundProxy, destinationMsisdn, sourceName, streamID, avp, avpv, localPort, peerIpAddress, id, countryCode, deviceId);

        String ss = null;

        // The event's extra value is sipDomain when at least one of id, deviceId or countryCode is
        // non-null. For example, id null, deviceId null and countryCode set still gives sipDomain,
        // while all three null leaves it null.
        if (id != null || deviceId != null || countryCode != null) {
            ss = sipDomain;
        }
        // Passes avp as the third constructor argument, where the other wrappers pass a session or
        // sender value.
        RtmpEvent rePlay = new RtmpEvent(null, null, avp, null, null, SignalingEventType.call_event_type_outgoing_call, ss);
        rtmpCallBack.onRtmpEvent(rePlay);
        return 1;
    }

    /**
     * Same teardown as closeCall_ but fires no event, so the rtmpCallBack listener is not told
     * about this close.
     */
    public static int closeCallWoUi(String sessionID) {
        FileTransferManager.INSTANCE.openAllTransfers();
        InviteHandlerThread.getInstance().closeCall2(sessionID);

        return 0;
    }

    /**
     * The closed event is fired on the caller's thread, and may arrive before the queued native
     * close has run.
     */
    public static int closeCall_(String sessionID) {
        FileTransferManager.INSTANCE.openAllTransfers();
        InviteHandlerThread.getInstance().closeCall2(sessionID);
        RtmpEvent rePlay = new RtmpEvent(null, null, sessionID, null, null, SignalingEventType.call_event_type_closed);
        rtmpCallBack.onRtmpEvent(rePlay);
        return 0;
    }

    public static int declineCall_(String from, boolean isFake) {
        FileTransferManager.INSTANCE.openAllTransfers();
        // A fake call skips the queued native decline. Transfers are reopened and the canceled
        // event is fired either way.
        if (!isFake) {
            InviteHandlerThread.getInstance().declineCall2(from);
        }
        RtmpEvent rePlay = new RtmpEvent(null, null, from, null, null, SignalingEventType.call_event_type_canceled);
        rtmpCallBack.onRtmpEvent(rePlay);
        return 1;
    }

    /**
     * No native hangup is queued, state is not read, and the closed event is fired straight away.
     */
    public static int hangupFakeCall(String from, CallSession2.CallState state) {
        FileTransferManager.INSTANCE.openAllTransfers();
        RtmpEvent rePlay = new RtmpEvent(null, null, from, null, null, SignalingEventType.call_event_type_closed);
        rtmpCallBack.onRtmpEvent(rePlay);
        return 1;
    }

    /**
     * Fires no event itself. The closed event comes from hangupCall2 on the invite thread once the
     * native hangup returns.
     */
    public static int hangupCall_(String sessionID, CallSession2.CallState state) {

        FileTransferManager.INSTANCE.openAllTransfers();

        Logger.info(TAG, "ZangiWrapper hangupCall_");
        InviteHandlerThread.getInstance().hangupCall2(sessionID);
        return 0;
    }

    public static int hangupCallResult(String sessionID, CallSession2.CallState state) {
        FileTransferManager.INSTANCE.openAllTransfers();
        // State NONE skips the native hangup, but status_close_call_result is still reported.
        // hangupAnsweringCall differs only in reporting status_close_answering.
        if (!CallSession2.CallState.NONE.equals(state)) {
            InviteHandlerThread.getInstance().hangupCall2(sessionID);
        }
        RtmpEvent rePlay = new RtmpEvent(null, null, sessionID, null, null, SignalingEventType.status_close_call_result);
        rtmpCallBack.onRtmpEvent(rePlay);
        return 1;
    }

    public static int hangupAnsweringCall(String sessionID, CallSession2.CallState state) {
        FileTransferManager.INSTANCE.openAllTransfers();
        if (!CallSession2.CallState.NONE.equals(state)) {
            InviteHandlerThread.getInstance().hangupCall2(sessionID);
        }
        RtmpEvent rePlay = new RtmpEvent(null, null, sessionID, null, null, SignalingEventType.status_close_answering);
        rtmpCallBack.onRtmpEvent(rePlay);
        return 1;
    }

    public static int prepareCall_(String from, String sessionID) {
        // Returns the native result unchanged; holdCall_ below works the same way.
        int i = prepareCall(from, sessionID);
        return i;
    }

    public static int holdCall_(String from, boolean hold) {
        int i = holdCall(from, hold);
        return i;
    }

    public static int failCall(CallSession2.CallState state, boolean isFake, String from) {
        FileTransferManager.INSTANCE.openAllTransfers();
        // Traced: INCOMING and not fake declines the call. INCOMING and fake falls to the second
        // branch and hangs up, because INCOMING is not NONE. Any other non-NONE state hangs up,
        // NONE queues nothing, and the failed event is fired in every case.
        if (CallSession2.CallState.INCOMING.equals(state) && !isFake) {
            InviteHandlerThread.getInstance().declineCall2(from);
        } else if (!CallSession2.CallState.NONE.equals(state)) {
            InviteHandlerThread.getInstance().hangupCall2(from);
        }
        RtmpEvent rePlay = new RtmpEvent(null, null, from, null, null, SignalingEventType.call_event_type_faild);
        rtmpCallBack.onRtmpEvent(rePlay);
        return 1;
    }

    public static void sendHoldUnholdConference(String cmd) {
        // A missing key gives null. A value of a different JSON type, such as hold given as a
        // string, fails its cast with ClassCastException before the native call.
        HashMap<String , Object> map = JsonUtils.Companion.jsonToMap(cmd);
        String msgId = (String) map.get("msgId");
        String roomName = (String) map.get("roomName");
        String callId = (String) map.get("callId");
        Boolean hold = (Boolean) map.get("hold");
        ZangiWrapper.holdUnholdConferenceCall(msgId, roomName, callId, hold);
    }

    public static void getTransferFilePaths(HashMap<String, Object> data) {
        Object urls = data.get("urls");
        String id = (String) data.get("id");
        String buket = (String) data.get("bucket");
        // Unboxing means a missing method key throws NullPointerException before anything is built
        // or sent.
        int method = (Integer) data.get("method");

        TransferFilePathsInfo in = new TransferFilePathsInfo();
        int length = 0;
        // If urls is not a List, the urls array is never set and urlCount stays 0. Entries that
        // are not Strings leave a null slot but still count: ["a", 5] gives urlCount 2 with the
        // second slot null.
        if (urls instanceof List) {
            List<Object> list = (List<Object>) urls;
            length = list.size();
            in.setUrls(new String[length]);
            for (int i = 0; i < length; i++) {
                Object o = list.get(i);

                if (o instanceof String) {
                    in.getUrls()[i] = (String) o;
                }
            }
        }

        in.setId(id);
        in.setBucket(buket);
        in.setMethod(method);
        in.setUrlCount(length);

        // The argument's static type is TransferFilePathsInfo, not HashMap, so overload resolution
        // picks the native Object version here instead of calling this method again.
        getTransferFilePaths(in);
    }
}
