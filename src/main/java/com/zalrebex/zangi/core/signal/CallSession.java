/*
 * Keeps a process-wide registry of call sessions keyed by session id, each wrapping a native call
 * session that carries the signaling. Static factories create incoming and outgoing sessions under
 * the registry's lock. removeSession terminates a session, writes its recent-call record and posts
 * CALL_CLOSED. Entering IN_CALL sets the audio mode, registers headset and routing listeners and
 * starts audio capture and routing; TERMINATED stops and drops the media objects. Each session
 * schedules a timer at construction that fails the call unless it has reached IN_CALL or
 * TERMINATED. Codec preference strings built from computing power, network type and country
 * blocking go out with connect, trying and start requests.
 */
package com.zalrebex.zangi.core.signal;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.ConferenceManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.AudioRoutingController;
import com.zalrebex.zangi.core.media.AudioStream;
import com.zalrebex.zangi.core.media.CameraVideoProducer;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.VideoConsumer;
import com.zalrebex.zangi.core.media.audio.CallAudioCallbacks;
import com.zalrebex.zangi.core.media.audio.MediaStateListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.AudioRoute;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.services.impl.RecentServiceImpl;
import com.zalrebex.zangi.core.utils.AudioProcessUtils;
import com.zalrebex.zangi.core.utils.CallIdStack;
import com.zalrebex.zangi.core.utils.CollectionUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.NetUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.ObservableMap;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Predicate;
import com.zalrebex.zangi.core.utils.ReadOnlyEntry;
import com.zalrebex.zangi.core.utils.VirtualNetworkState;
import com.zalrebex.zangi.core.wrapper.InviteSession;
import com.zalrebex.zangi.core.wrapper.NativeCallSession;
import com.zalrebex.zangi.core.wrapper.RtmpMediaType;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.TimerTask;

public class CallSession extends CallSession2 implements CallAudioCallbacks, MediaStateListener, Serializable {
    /**
     * Read by getCurrentSession; while it is null that method returns null without touching the
     * registry.
     */
    public static String currentSessionId = null;
    private static final String LOG_TAG = CallSession.class.getCanonicalName();

    /**
     * Serializes the native call actions (hangUp, failCall2, answerCall and the other hang-up
     * variants). It is a different monitor from the one the static registry methods use, so
     * holding one does not block the other.
     */
    public static final Object sessionLock = new Object();
    /**
     * Every static registry method synchronizes on this map itself. Keys are session ids, and
     * replaceSession moves an entry to a new key.
     */
    private static final ObservableMap<String, CallSession> sessions = new ObservableMap<String, CallSession>(true);

    /**
     * Static, so each group session's constructor overwrites it with the part of its id after the
     * first "/".
     */
    public static String roomName;
    /**
     * Call id of the last call result the server sent; null while none has arrived.
     */
    public static String resultCallId = null;

    /**
     * Created once in the constructor. setCallId keeps its call id in step, and removeSession
     * stores it in the recents with the remote number.
     */
    private final RecentCall callRecord;
    private VideoConsumer mediaRenderer;
    private AudioStream audioProducer;
    private CameraVideoProducer videoProducer;
    private AudioRoutingController audioRouter;
    /**
     * Makes initializeConsumersAndProducers2 build the media objects only once per session.
     */
    private boolean consumersInitialized;
    /**
     * Both flags are copied in the constructor from the native session: groupCall from isRinging()
     * and outgoingGroupCall from isAnswered(). Together they pick the group start state.
     */
    private boolean groupCall;
    private boolean conferenceJoined = false;
    private boolean outgoingGroupCall = false;
    private NativeCallSession nativeSession;
    /**
     * Scheduled in the constructor. It is set to null by its own task, by stopSuicideTimers or by
     * startExtendedSuicideTimer, and the null checks there rely on that.
     */
    private NamedTimer initialSuicideTimer = null;
    private NamedTimer suicideTimer = null;
    private boolean callAnswered = false;
    /**
     * Set by startFakeCall. startCall2 clears it and sets fakeCallStarted, so the two never both
     * become true through these methods.
     */
    private boolean fakeCallState = false;
    private boolean fakeCallStarted = false;
    private boolean videoCallFlag = false;
    /**
     * Local video flag changed by setVideoOn, setVideoOutput and stopVideo. It is separate from
     * the superclass's isVideoEnabled(), which holdCall2 and resumeCall2 use.
     */
    private boolean videoEnabled2;

    private boolean autoAnswer = false;
    private String callInfo;

    /**
     * A second registry key for the same session. removeSession accepts a session found under
     * either key and removes both, as does closeAllActiveSessions.
     */
    public String replacementSessionId = null;
    public static String pendingSessionId;
    public boolean conferenceRequested = false;
    private boolean videoRequested = false;
    private boolean callback = false;
    public boolean rejoinAllowed = false;
    /**
     * Set once the outgoing call went out, so it is not sent twice.
     */
    public boolean callSent = false;

    private boolean forceRelay = false;
    private boolean remoteVideoMuted = false;

    // Fails the call if it is still not established when the initial timer fires.
    private final TimerTask suicideTask = new TimerTask() {
        @Override
        public void run() {
            // Fails the call only while the session is still registered. An established or
            // terminated call is left alone.
            if (state != CallState.IN_CALL && state != CallState.TERMINATED) {
                Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicide mState = " + state);
                Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicide mConnectionState = " + connectionState);
                String sessionId = getSessionId();
                Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicide sessionId = " + sessionId);
                CallSession session = getSessionById(sessionId);
                Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicide session = " + session);
                // The lookup by this session's own id checks that it is still registered.
                // removeSession drops the entry before the timer fires, so a session already
                // closed is not failed again.
                if (getSessionById(sessionId) != null) {
                    Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicide failCall()");
                    failCall2();
                }
            }
            // The timer is cancelled from inside its one-shot task, so this run is its last. The
            // field is then null, and stopSuicideTimers and startExtendedSuicideTimer skip it.
            initialSuicideTimer.cancel();
            initialSuicideTimer = null;
        }
    };

    // Fails the call if it is still not established when the extended timer fires.
    private final TimerTask extendedSuicideTask = new TimerTask() {

        @Override
        public void run() {
            // Same rule as the initial task: only a call that is neither established nor
            // terminated is failed, and only while it is still registered.
            if (state != CallState.IN_CALL && state != CallState.TERMINATED) {
                Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended mState = " + state);
                Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended mConnectionState = " + connectionState);

                String sessionId = getSessionId();
                Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended sessionId = " + sessionId);
                CallSession session = getSessionById(sessionId);
                Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended session = " + session);
                if (getSessionById(sessionId) != null) {
                    Logger.info(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended failCall()");
                    failCall2();
                }
            }
            // Cancelling from inside the task ends the extended timer after this single run; the
            // null lets stopSuicideTimers skip it.
            suicideTimer.cancel();
            suicideTimer = null;
        }
    };

    /**
     * Scans every registered session. An empty registry, or one holding only TERMINATED sessions,
     * gives false.
     */
    public static boolean hasActiveCall() {
        synchronized (sessions) {
            for (CallSession session : sessions.values()) {
                if (session.isActive())
                    return true;
            }
        }
        return false;
    }

    public void setCameraEnabled(boolean action) {
        if (videoProducer != null) {
            videoProducer.applyPauseState(action);
        }
    }

    public boolean isAutoAnswer() {
        return autoAnswer;
    }

    /**
     * Keeps the recent-call record's call id equal to the session's, so the entry that
     * removeSession adds carries it.
     */
    @Override
    public void setCallId(String callId) {
        super.setCallId(callId);
        callRecord.setCallId(callId);
    }

    /**
     * Returns true at once when already built. Otherwise it builds the media objects only for
     * Audio and AudioVideo sessions and returns false for any other media type. All four objects
     * are created together even for audio-only calls. The TERMINATED branch of setState relies on
     * that when it checks only audioProducer before stopping the rest.
     */
    private boolean initializeConsumersAndProducers2() {
        Logger.debug(LOG_TAG, "initializeConsumersAndProducers()");
        if (consumersInitialized)
            return true;

        // Example: an incoming rtmp_media_video session has MediaType.Video and gets no media
        // objects. Every video and audio accessor then falls back to its null branch.
        if (mediaEngine != MediaType.Audio && mediaEngine != MediaType.AudioVideo)
            return false;

        audioProducer = new  AudioStream(new com.zalrebex.zangi.core.wrapper.AudioCapture());
        audioProducer.setSessionId(getSessionId());

        audioRouter = new  AudioRoutingController(new  com.zalrebex.zangi.core.wrapper.AudioProcessor());
        audioRouter.setSessionId(getSessionId());

        mediaRenderer = new  VideoConsumer(new com.zalrebex.zangi.core.wrapper.VideoRenderer());
        mediaRenderer.initialize();

        videoProducer = new  CameraVideoProducer(new com.zalrebex.zangi.core.wrapper.VideoSender());

        consumersInitialized = true;
        return true;
    }

    public void initializeMedia() {
        // Must run before the session reaches IN_CALL. Otherwise setState finds audioRouter and
        // audioProducer null and starts no audio.
        initializeConsumersAndProducers2();
    }

    /**
     * Every state except TERMINATED counts as active, including NONE and INCOMING.
     */
    public boolean isActive() {
        return state != CallState.TERMINATED;
    }

    public boolean isVideoCall() {
        return videoCallFlag;
    }

    public boolean isGroupCall() {
        return groupCall;
    }

    /**
     * Reads the native session's flag. setMicMuted and setMuted write it.
     */
    public boolean isMicMuted() {
        return nativeSession.isMuted();
    }

    /**
     * Gives the same answer as isFrontCamera: false without a producer, otherwise the producer's
     * front-camera flag.
     */
    public boolean isVideoProducing() {
        return videoProducer != null && videoProducer.isFrontCamera();
    }

    public boolean isInFakeCallState() {
        return fakeCallState;
    }

    public boolean isOutgoingGroupCall() {
        return outgoingGroupCall;
    }

    public boolean isConferenceJoined() {
        return conferenceJoined;
    }

    /**
     * The early return on an unchanged state keeps the listeners from being added twice and avoids
     * a second notification. Observers are notified only after the media work in the switch is
     * done.
     */
    @Override
    public void setState(CallState state) {
        if (this.state == state)
            return;
        super.setState(state);

        switch (state) {
            case IN_CALL:
                // The system audio mode switches to communication before capture starts.
                setAudioMode(true);
                AudioRoute appMediaRoutingType = ZangiEngine.getInstance().getAudioService().getRoutingType();
                Logger.info(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + appMediaRoutingType);
                ZangiEngine.getInstance().getAudioService().getHeadsetListeners().addListener(this);
                ZangiEngine.getInstance().getAudioService().getRoutingListeners().addListener(this);
                Logger.info(LOG_TAG, "AUDIO-ROUT Listeners Added");
                if(audioRouter != null && audioProducer != null) {
                    // The router starts from the audio service's current route value. Later route
                    // callbacks change it through setRoute.
                    int routingType = ZangiEngine.getInstance().getAudioService().getRoutingType().getValue();
                    audioRouter.setInitialRoute(routingType);
                    // The producer is prepared and started before the router starts. Without media
                    // objects, for example for a Video session, this block is skipped and no audio
                    // runs.
                    audioProducer.prepare();
                    audioProducer.start();
                    audioRouter.start();
                }
                if(videoProducer != null) {
                    videoProducer.prepareCallback2();
                }
                break;
            case TERMINATED:
                // A call that never connected gets a zero duration in its record, unless it was
                // auto-answered.
                if (!isAutoAnswer()) {
                    RecentCall record2 = getCallRecord();
                    if (record2.isConnected() == false)
                        record2.setDuration(0);
                }
                // Removes the same two listeners that IN_CALL added. Route callbacks arriving
                // later would find the router null anyway and only log.
                ZangiEngine.getInstance().getAudioService().getHeadsetListeners().removeListener(this);
                ZangiEngine.getInstance().getAudioService().getRoutingListeners().removeListener(this);
                Logger.info(LOG_TAG, "AUDIO-ROUT Listeners Removed");
                // Only audioProducer is checked, because initializeConsumersAndProducers2 creates
                // the router, renderer and camera producer together with it.
                if (audioProducer != null) {
                    audioProducer.stop();
                    audioProducer = null;
                    audioRouter.stop();
                    audioRouter = null;
                    mediaRenderer.stop();
                    mediaRenderer = null;
                    videoProducer.stopCallback();
                    videoProducer = null;
                }
                releaseResources();
                break;
        }
        super.notifyStateChanged(this);
    }

    private void releaseResources() {
    }

    public boolean isCallAnswered() {
        return callAnswered;
    }

    /**
     * Returns false without contacting the native side once the connection state is TERMINATED.
     * The audio list goes as the first argument and the video list as the second.
     */
    public boolean connect() {
        if (getConnectionState() == AvSession.ConnectionState.TERMINATED) {
            return false;
        }
        Map.Entry<String, String> mediaParams = buildMediaParams();
        String deviceToken = null;
        // SDK_INT above 22 means Android 6.0 or later. Older devices send a null push token.
        if (Build.VERSION.SDK_INT > 22)
            deviceToken = ZangiEngine.getInstance().getPushService().getDeviceToken();
        return nativeSession.connect(mediaParams.getKey(), mediaParams.getValue(), deviceToken);
    }

    public boolean isRoutedToSpeaker() {
        // False before the media objects exist and after TERMINATED cleared them.
        return audioRouter != null && audioRouter.isEnabled();
    }

    /** True while the microphone is muted (the call screens' mute button reads it). */
    public boolean isRoutingActive() {
        return isMuted();
    }

    /**
     * Every pair compares equal, so a stable sort of sessions keeps their existing order.
     */
    @Override
    public int compareTo(AvSession o) {
        return 0;
    }

    public boolean isCallback() {
        return callback;
    }

    public boolean isVideoRendering() {
        return mediaRenderer != null ? mediaRenderer.isRendering() : false;
    }

    /** Cancels both no-answer timers; the call stays until it is answered or hung up. */
    public void stopSuicideTimers() {
        if (initialSuicideTimer != null) {
            initialSuicideTimer.cancel();
            initialSuicideTimer = null;
        }
        if (suicideTimer != null) {
            suicideTimer.cancel();
            suicideTimer = null;
        }
    }

    public boolean isVideoEnabled2() {
        return videoEnabled2;
    }

    /**
     * Unlike removeSession, this does not hang up, set TERMINATED or write recents. It only drops
     * the registry keys of active sessions and posts CALL_CLOSED. TERMINATED sessions stay
     * registered, and the result is always true.
     */
    public static boolean closeAllActiveSessions() {
        synchronized (sessions) {
            for (CallSession session : sessions.values()) {
                if (session.isActive()) {
                    sessions.remove(session.getSessionId());
                    if (session.replacementSessionId != null) {
                        sessions.remove(session.replacementSessionId);
                    }
                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CALL_CLOSED, session.getSessionId());
                }
            }
        }
        return true;
    }

    /**
     * A null argument falls back to the first active session; with none, nothing happens. hangUp
     * runs before removeSession, so the native action is still chosen from the live state, for
     * example decline for an unanswered incoming call, before removeSession sets TERMINATED.
     */
    public static void closeAndReleaseSession(CallSession session) {
        Logger.info(LOG_TAG, "CLOSE AND RELEASE SESSION " + session);
        if (session != null) {
            session.hangUp();
            removeSession(session);
        } else {
            session = findActiveSession();
            if (session != null) {
                session.hangUp();
                removeSession(session);
            }
        }
    }

    /**
     * A session registered under neither its own id nor its replacement id is ignored, so a second
     * call for the same session does nothing. Setting TERMINATED first stops the media and removes
     * the audio listeners. The recents list is refreshed only when addRecent reports true.
     */
    public static void removeSession(CallSession session) {
        synchronized (sessions) {
            if (session != null && (sessions.containsKey(session.getSessionId()) ||
                    (session.replacementSessionId != null && sessions.containsKey(session.replacementSessionId)))) {
                String sessionId = session.getSessionId();
                String realSessionId = session.getSessionId();
                // the ended call goes to the recents with the other side's number
                session.setState(CallState.TERMINATED);
                session.callRecord.setNumber(session.getRemoteNumber());
                if (RecentServiceImpl.getInstance().addRecent(session.callRecord, true, realSessionId)) {
                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_RECENT_LIST, null);
                }
                session.release();
                // Both keys are removed, so getSessionById no longer finds the session under
                // either one. The suicide tasks then skip failCall2.
                sessions.remove(sessionId);
                if (session.replacementSessionId != null) {
                    sessions.remove(session.replacementSessionId);
                }
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CALL_CLOSED, realSessionId);
            }
        }
    }

    /**
     * Does nothing when oldId is not registered. An entry already under newId is overwritten. The
     * native session's id is changed too, so getSessionId matches the new key.
     */
    public static void replaceSession(String oldId, String newId) {
        synchronized (sessions) {
            Logger.info(LOG_TAG, "!!!!!AVsessions replaceSession oldId = " + oldId + " newId = " + newId);
            if (sessions.containsKey(oldId)) {
                CallSession session = sessions.get(oldId);
                sessions.remove(oldId);
                sessions.put(newId, session);
                session.updateSessionId(newId);
            }
        }
    }

    /**
     * Maps the native media type to MediaType. Any other value returns null and registers nothing.
     * The recipient is also passed as the constructor's session id, which group calls split for
     * the room name.
     */
    public static CallSession createIncomingSession(NativeCallSession inviteSession, RtmpMediaType mediaType, String recipient, String callId, int callTag, boolean isVideoRequested) {
        CallSession newSession = null;
        MediaType type = null;
        synchronized (sessions) {
            switch (mediaType) {
                case rtmp_media_audio:
                    type = MediaType.Audio;
                    break;
                case rtmp_media_audiovideo:
                    type = MediaType.AudioVideo;
                    break;
                case rtmp_media_video:
                    type = MediaType.Video;
                    break;
                default:
                    return null;
            }
            // A mediaSessionId of 0 makes the initial failure timer fire after 50000 ms.
            newSession = new CallSession(inviteSession, type, CallState.INCOMING, 0, callTag, recipient);
            newSession.videoRequested = isVideoRequested;
            Logger.info(LOG_TAG, "!!!!!Take incoming session= " + newSession);
            if (recipient != null) {
                String localUser = recipient;
                // Example: recipient "12345678901" becomes "+12345678901" for display, unless it
                // is a short number, AppConstants.isFlagX is set or the contacts service knows it
                // as internal. The user name keeps the raw recipient.
                if (!AppUtils.isShortNumber(recipient) && !AppConstants.isFlagX && !ContactsSyncService.INSTANCE.isInternalNumber(recipient)) {
                    localUser = "+" + recipient;
                }
                newSession.setContactName(localUser);
                newSession.setLocalAddress(localUser);
                // The call id and names are set only when a recipient was given. With a null
                // recipient the session is registered with none of them.
                newSession.setCallId(callId);
                newSession.setUserName(recipient);
            }
            sessions.put(newSession.getSessionId(), newSession);
        }
        return newSession;
    }

    /**
     * The native prepareCall_ must succeed first. A negative result returns null and registers
     * nothing. The session starts in NONE, and startCall2 moves it on. The delay is added to the
     * 50000 ms failure timer, so a delay of 10000 gives 60000 ms.
     */
    public static CallSession createOutgoingSession(MediaType mediaType, String userName, long delay, String callId, boolean callback) {
        CallSession newSession = null;
        Logger.info(LOG_TAG, "!!!!!Create out session" + mediaType);
        synchronized (sessions) {
            NativeCallSession inviteSession = new NativeCallSession();
            int res = ZangiWrapper.prepareCall_(inviteSession.getSessionId(), userName);
            if (res < 0) {
                Logger.info(LOG_TAG, "!!!!!Create out session" + mediaType);
                Logger.info(LOG_TAG, "createOutgoingSession prepare call failed " + userName);
                return null;
            }
            newSession = new CallSession(inviteSession, mediaType, CallState.NONE, delay, 0, userName);
            Logger.info(LOG_TAG, "!!!!!Out session created " + newSession.getSessionId());
            sessions.put(newSession.getSessionId(), newSession);
            newSession.setOutgoing(true);
            newSession.setCallId(callId);
            newSession.callback = callback;
            newSession.setUserName(userName);
        }
        return newSession;
    }

    /**
     * Marks the native session as VoIP before preparing it. isConnected and renegotiateCall then
     * return true, and getAudioCodecList uses its fixed VoIP list unless the country is blocked.
     * Always audio-only, with no call id or callback flag.
     */
    public static CallSession createOutgoingVoipSession(String userName, long delay) {
        CallSession newSession = null;
        synchronized (sessions) {
            NativeCallSession inviteSession = new NativeCallSession();
            inviteSession.setVoip(true);
            int res = ZangiWrapper.prepareCall_(inviteSession.getSessionId(), userName);
            if (res < 0) {
                Logger.info(LOG_TAG, "createOutgoingVoipSession prepare call failed " + userName);
                return null;
            }
            newSession = new CallSession(inviteSession, MediaType.Audio, CallState.NONE, delay, 0, userName);
            sessions.put(newSession.getSessionId(), newSession);
            newSession.setOutgoing(true);
            newSession.setUserName(userName);
        }
        return newSession;
    }

    /**
     * Returns the first active session in the map's iteration order, or null. getActiveCall
     * returns the same.
     */
    public static CallSession findActiveSession() {
        synchronized (sessions) {
            for (CallSession session : sessions.values()) {
                if (session.isActive())
                    return session;
            }
        }
        return null;
    }

    public static CallSession getActiveCall() {
        return findActiveSession();
    }

    public static int activeCallCount() {
        synchronized (sessions) {
            int count = 0;
            for (CallSession session : sessions.values()) {
                if (session.isActive()) count++;
            }
            return count;
        }
    }

    public static CallSession getCurrentSession() {
        return null != currentSessionId ? getSessionById(currentSessionId) : null;
    }

    public static CallSession findSession(Predicate<CallSession> predicate) {
        synchronized (sessions) {
            // The predicate runs while the registry lock is held, so it should not call back into
            // methods that take other locks.
            return CollectionUtils.findFirst(sessions.values(), predicate);
        }
    }

    /**
     * An id that is not registered, including null, gives null.
     */
    public static CallSession getSessionById(String sessionId) {
        synchronized (sessions) {
            Logger.info(LOG_TAG, "!!!!!AVsessions count= " + sessions.size() + " id = " + sessionId);
            Logger.info(LOG_TAG, "!!!!!AVsessions is " + sessions);
            return sessions.containsKey(sessionId) ? sessions.get(sessionId) : null;
        }
    }

    // Group calls always offer opus16_16.
    private String addOpusCodec(String codecs) {
        // Example: a group call with "opus8_16;opus8_8" gets "opus8_16;opus8_8;opus16_16". The
        // check is a substring match, so a list that already names opus16_16 is left as it is.
        if (groupCall && !codecs.contains("opus16_16")) {
            codecs += ";opus16_16";
        }
        return codecs;
    }

    // Audio codec preference list, chosen by country blocking, device power and network type.
    private String getAudioCodecList(int computingPower) {

        String result = "";
        // A non-zero value from the native side puts the abc codecs first, and the network type
        // and VoIP overrides below are skipped.
        int blocked = ZangiWrapper.getAudioBlockCountry();
        if (blocked == 0) {
            result = "opus16_16;opus16_8;opus8_16;opus8_8;gsm;gsm_2g;opus_abc;gsm_abc;speex;vp8_conf";
        } else {
            result = "opus_abc;gsm_abc;opus16_16;opus16_8;opus8_8;opus8_16;gsm;gsm_2g;speex;vp8_conf";
        }
        // Each later assignment replaces the earlier one, so VoIP wins over 2G, and 2G wins over
        // low computing power. Example: not blocked, power 2500000, on 2G, not VoIP gives
        // "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex;vp8_conf".
        if (computingPower < 3000000) {
            if(blocked == 0) {
                result = "opus16_8;opus8_8;opus_abc;gsm;gsm_2g;gsm_abc;speex;vp8_conf";
            } else {
                result = "opus_abc;gsm_abc;gsm;gsm_2g;speex;vp8_conf";
            }
        }
        if(blocked == 0) {
            switch (NetUtils.getNetworkType()) {
                case TBIReachableVia2G:
                    result = computingPower < 3000000 ? "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex;vp8_conf" : "opus16_8;opus8_16;opus8_8;gsm_2g;opus_abc;gsm_abc;speex;vp8_conf";
                    break;
                default:
                    break;
            }

            // isConnected reads the native VoIP flag, so every VoIP session that is not blocked
            // gets this fixed list, whatever its power or network.
            if (isConnected()) {
                result = "opus8_16;opus8_8;gsm;gsm_2g;gsm_abc;speex";
            }
        }
        return result;
    }

    // Video codec preference list, chosen by device power and network type.
    private String getVideoCodecList(int computingPower) {
        // Three tiers by computing power: below 3000000, below 5000000, and everything else. On 2G
        // only the top tier is replaced. Example: 4000000 on 2G keeps the middle list, while
        // 6000000 on 2G gets "vp8.5_2g;vp8;vp8.1;vp8_conf".
        String result = "vp8.7;vp8.5;vp8.4;vp8.5_2g;vp8.1;vp8_conf";
        if (computingPower < 3000000 ) {
            result = "vp8.4;vp8.1;vp8_conf";
        } else if (computingPower < 5000000) {
            result = "vp8.4;vp8.5_2g;vp8.4;vp8.1;vp8_conf";
        }

        switch (NetUtils.getNetworkType()) {
            case TBIReachableVia2G:
                if(computingPower >= 5000000) {
                    result = "vp8.5_2g;vp8;vp8.1;vp8_conf";
                }
                break;
            default:
                break;
        }

        return result;
    }

    // Key holds the audio codec list, value the video codec list.
    private ReadOnlyEntry<String, String> buildMediaParams() {
        // Computing power is read once, so both lists are chosen from the same value.
        int computingPower = SystemServiceManager.INSTANCE.getComputingPower();
        String video = getVideoCodecList(computingPower);
        String audio = addOpusCodec(getAudioCodecList(computingPower));

            // At most one leading and one trailing ";" is stripped from the audio list before it
            // is sent.
            if (audio.startsWith(";")) {
            audio = audio.substring(1);
        }

        if (audio.endsWith(";")) {
            audio = audio.substring(0, audio.length() - 1);
        }

        ReadOnlyEntry<String, String> stringStringHashMap = new ReadOnlyEntry<>();
        stringStringHashMap.setKey(audio);
        // The video list is the value, matching how connect, sendMediaParams and startCall2 read
        // getValue().
        stringStringHashMap.setStringValue(video);

        return stringStringHashMap;
    }

    public static int getSessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /** Mutes the microphone (the call screens' mute button). */
    public void setOutputMuted(boolean muted) {
        setMuted(muted);
    }

    /**
     * Sets only the native session's flag. setMuted also mutes the router's input.
     */
    public void setMicMuted(boolean muted) {
        nativeSession.setMuted(muted);
    }

    @Override
    public RecentCall getCallRecord() {
        return callRecord;
    }

    @Override
    public void onAudioRoutedToBluetooth() {
        AudioRoute appMediaRoutingType = AudioRoute.ROUTING_BLUETOOTH;
        if(audioRouter != null) {
            audioRouter.setRoute(appMediaRoutingType.getValue());
        }
        Logger.info(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + appMediaRoutingType);
        Logger.info(LOG_TAG, "AUDIO-ROUT " + "audioRoutedToBluetooth()");
    }

    @Override
    public void onHeadsetConnected2() {
        Logger.info(LOG_TAG, "AUDIO-ROUT " + "onHeadsetConnected()");
        // Blocks the calling thread for 500 ms before it checks the headset state. An interrupt
        // during the wait is ignored.
        try {
            Thread.sleep(500);
        } catch (Exception e) {};
        if(ZangiEngine.getInstance().getAudioService().isAudioGoesByHeadset()) {
            Logger.info(LOG_TAG, "AUDIO-ROUT " + "onHeadsetConnected() isAudioGoesByHeadset() = true");
            routeAudioToHeadset();
        }
    }

    @Override
    public void onHeadsetDisconnected2() {
        Logger.info(LOG_TAG, "AUDIO-ROUT " + "onHeadsetDisconnected()");
        // A disconnect also reroutes through routeAudioToHeadset, but only while the audio service
        // still reports audio going by the headset.
        if(ZangiEngine.getInstance().getAudioService().isAudioGoesByHeadset()) {
            Logger.info(LOG_TAG, "AUDIO-ROUT " + "onHeadsetConnected() isAudioGoesByHeadset() = true");
            routeAudioToHeadset();
        }
    }

    @Override
    public void routeAudioToHeadset() {
        AudioProcessSettings audioSettings = AudioProcessUtils.getSettings();
        AudioRoute appMediaRoutingType = AudioRoute.ROUTING_HEADSET_HARDWARE_CONNECTED;
        // With headsetOff in the audio settings, the audio service's current route is used instead
        // of the headset route.
        if(audioSettings.headsetOff) {
            appMediaRoutingType = ZangiEngine.getInstance().getAudioService().getRoutingType();
        }
        if(audioRouter != null) {
            audioRouter.setRoute(appMediaRoutingType.getValue());
        }
        Logger.info(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + appMediaRoutingType);
        Logger.info(LOG_TAG, "AUDIO-ROUT " + "audioRoutedToHeadset()");
    }

    @Override
    public void onAudioRoutedToSpeaker() {
        AudioRoute appMediaRoutingType = AudioRoute.ROUTING_SPEAKER;
        if(audioRouter != null) {
            audioRouter.setRoute(appMediaRoutingType.getValue());
        }
        Logger.info(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + appMediaRoutingType);
        Logger.info(LOG_TAG, "AUDIO-ROUT " + "audioRoutedToSpeakerPhone()");
    }

    public void connectMediaRenderer() {
        if(mediaRenderer != null) {
            mediaRenderer.connect();
        }
    }

    /**
     * Example: with video enabled, setVideoOn(false) stops the camera callback, sends
     * videoOn(false) and clears the flag. A repeated setVideoOn(false) then does nothing.
     */
    public void setVideoOn(boolean on) {
        if (videoProducer != null && videoEnabled2 && !on) {
            videoProducer.stopCallback();
        } else if (videoProducer != null && !videoEnabled2 && on) {
            videoProducer.startCallback();
        }
        // The native switch is called only on an actual change. The camera callback is stopped
        // only when enabled video is turned off, and started only when it is turned on.
        if (videoEnabled2 != on) {
            ZangiWrapper.videoOn(on);
        }
        this.videoEnabled2 = on;
    }

    /**
     * Clears the flag without sending the native videoOn. It stops the renderer and the camera
     * callback but keeps both objects.
     */
    public void stopVideo() {
        videoEnabled2 = false;
        if (mediaRenderer != null) {
            mediaRenderer.stop();
        }
        if (videoProducer != null) {
            videoProducer.stopCallback();
        }
    }

    /**
     * Here on means pause, and the flag becomes !on. Example: with video enabled,
     * setVideoOutput(true) stops the camera callback, sends onVideoPause(true) and clears the
     * flag. With it disabled, setVideoOutput(false) sends onVideoPause(false) and sets the flag.
     */
    public void setVideoOutput(boolean on) {
        if (videoProducer != null && videoEnabled2 && on) {
            videoProducer.stopCallback();
        }
        if (videoEnabled2 == on) {
            ZangiWrapper.onVideoPause(on);
        }
        this.videoEnabled2 = !on;
    }

    /**
     * Mutes both the router's input and the producer, then tells the call service that mute
     * changed.
     */
    public void setVideoMuted(boolean on) {
        if(audioRouter != null) {
            audioRouter.setInputMuted(on);
        }
        if(audioProducer != null) {
            audioProducer.setMuted(on);
        }
        ZangiEngine.getInstance().getCallService().notifyMuteChanged();
    }

    public void sendMediaParams() {
        // Sends the same codec lists and push token rule as connect, through the native trying
        // message.
        Map.Entry<String, String> params = buildMediaParams();
        String deviceToken = null;
        if (Build.VERSION.SDK_INT > 22)
            deviceToken = ZangiEngine.getInstance().getPushService().getDeviceToken();
        nativeSession.sendTrying(params.getKey(), params.getValue(), deviceToken);
    }

    // Replaces the initial suicide timer with the extended one.
    public void startExtendedSuicideTimer() {
        // The extended timer fires 45000 ms from now, whatever delay the initial one had. The same
        // final task object can be scheduled only once, so this must run at most once per session.
        suicideTimer = new NamedTimer("AV session suicide timer");
        suicideTimer.schedule(extendedSuicideTask, 45000);
        if (initialSuicideTimer != null) {
            initialSuicideTimer.cancel();
            initialSuicideTimer.purge();
            initialSuicideTimer = null;
            // Cancelling the task as well as its timer keeps a pending initial run from failing
            // the call.
            if (suicideTask != null) {
                suicideTask.cancel();
            }
        }
    }

    public boolean isVideoRequested() {
        return videoRequested;
    }

    public boolean isRemoteVideoMuted() {
        return remoteVideoMuted;
    }

    public void setRemoteVideoMuted(boolean value) {
        remoteVideoMuted = value;
    }

    public final void setVideoRenderer(Context ctx, NativeGL20RendererYUV videoRenderer) {
        if(mediaRenderer != null) {
            mediaRenderer.setRenderer(ctx, videoRenderer);
        }
    }

    /**
     * The preview starts as soon as it is attached. Without a producer, the preview is dropped.
     */
    public final void setPreview(MyProxyVideoProducerPreview preview) {
        if (videoProducer != null) {
            videoProducer.setPreview(preview);
            videoProducer.startPreview();
        }
    }

    public boolean isConnected() {
        return nativeSession.isVoip();
    }

    public void setAudioMode(boolean state) {
        // Communication mode is set on entering IN_CALL. Passing false restores normal mode.
        AudioManager am = SystemServiceManager.INSTANCE.getAudioManager();
        if (state) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public void setAudioMuted(boolean on) {
        if (audioRouter != null) {
            audioRouter.setOutputMuted(on);
        }
    }

    public boolean renegotiateCall() {
        return nativeSession.isVoip();
    }

    /**
     * The number of the other side, as the call screens ask for it.
     */
    public String getCallNumber() {
        return getRemoteUser();
    }

    public String getContactNumber() {
        return getRemoteUser();
    }

    public String getCallerNumber() {
        return getRemoteNumber();
    }

    public void setDisplayName(String name) {
        setContactName(name);
    }

    public void setDisplayNumber(String number) {
        setRemoteAddress(number);
    }

    /**
     * True while the other side is told to ring.
     */
    public boolean isRinging() {
        return ringState == RingState.RINGING;
    }

    /**
     * True once the call is established.
     */
    public boolean isStarted() {
        return state == CallState.IN_CALL;
    }

    public boolean isCallConnected() {
        return state == CallState.IN_CALL;
    }

    public boolean isMuted() {
        return isMicMuted();
    }

    /**
     * True when the microphone was muted before the call screen came up.
     */
    public boolean isMutedOnStart() {
        return isMicMuted();
    }

    /**
     * Mutes the microphone: the native session's flag and what the router sends.
     */
    public void setMuted(boolean muted) {
        setMicMuted(muted);
        if (audioRouter != null) {
            audioRouter.setInputMuted(muted);
        }
    }

    public void updateMuteState(boolean muted) {
        ZangiEngine.getInstance().getCallService().notifyMuteChanged();
    }

    /**
     * True once frames of the other side arrive.
     */
    public boolean isVideoStarted() {
        // False without a renderer, and after TERMINATED has cleared it.
        return mediaRenderer != null && mediaRenderer.isCallbackActive();
    }

    public boolean isRemoteVideoOn() {
        // The remote mute flag is set only through setRemoteVideoMuted.
        return !remoteVideoMuted && isVideoStarted();
    }

    /**
     * Blanks the remote video; its next frame announces it again.
     */
    public void resetVideo() {
        if (mediaRenderer != null) {
            mediaRenderer.wakeWatchDog();
        }
    }

    public void releaseVideo() {
        stopVideo();
    }

    public boolean isFrontCamera() {
        return videoProducer != null && videoProducer.isFrontCamera();
    }

    public void switchCamera(boolean front) {
        setCameraEnabled(front);
    }

    /**
     * Lays the camera preview out again for the current screen rotation.
     */
    public void updateRotation(boolean outgoing) {
        // Restarting the preview is the only action, and the outgoing argument does not change it.
        if (videoProducer != null) {
            videoProducer.startPreview();
        }
    }

    /**
     * 0 when there is no camera producer; getPreviewHeight behaves the same.
     */
    public int getPreviewWidth() {
        return videoProducer != null ? videoProducer.getPreviewWidth() : 0;
    }

    public int getPreviewHeight() {
        return videoProducer != null ? videoProducer.getPreviewHeight() : 0;
    }

    public boolean holdCall() {
        return holdCall2();
    }

    public boolean resumeCall() {
        return resumeCall2();
    }

    /**
     * Returns false for a TERMINATED session or when isVideoEnabled() is already true. The flag is
     * set true first, so the router and camera producer both receive setPaused(true) and the audio
     * producer is paused. Group calls go through ConferenceManager and report true; others return
     * the native hold result.
     */
    public boolean holdCall2() {
        if (!isActive()) return false;

        if (!isVideoEnabled()) {
            setVideoEnabled(true);
            if (audioRouter != null) {
                audioRouter.setPaused(isVideoEnabled() || isSpeakerOn());
            }
            if (videoProducer != null) {
                Logger.info(LOG_TAG, "PING-PONG holdCall() mVideoProducer.setOnPause");
                videoProducer.setPaused(isVideoEnabled() || isSpeakerOn());
            }
            if (audioProducer != null) {
                audioProducer.pause();
            }
            if (groupCall) {
                ConferenceManager.INSTANCE.holdUnholdConference(getSessionId(), true, getRemoteUser());
                return true;
            } else {
                return nativeSession.hold();
            }
        } else {
            return false;
        }
    }

    /**
     * Setting the speaker flag true first makes the pause calls receive true whether or not the
     * call is held locally.
     */
    public void remoteHold2() {
        setSpeakerOn(true);
        if (audioRouter != null) {
            audioRouter.setPaused(isVideoEnabled() || isSpeakerOn());
        }
        if (videoProducer != null) {
            Logger.info(LOG_TAG, "PING-PONG remoteHold() mVideoProducer.setOnPause");
            videoProducer.setPaused(isVideoEnabled() || isSpeakerOn());
        }
        if (audioProducer != null) {
            audioProducer.pause();
        }
    }

    /**
     * Returns false for a TERMINATED session or when isVideoEnabled() is already false. Audio
     * resumes only if the remote-hold flag is also clear. Example: with both holds on, this clears
     * the local flag, but isSpeakerOn() stays true, so the router and camera stay paused and audio
     * stays paused until remoteUnHold2.
     */
    public boolean resumeCall2() {
        if (!isActive()) return false;

        if (isVideoEnabled()) {
            setVideoEnabled(false);
            if (audioRouter != null) {
                audioRouter.setPaused(isVideoEnabled() || isSpeakerOn());
            }
            if (videoProducer != null) {
                Logger.info(LOG_TAG, "PING-PONG resumeCall() mVideoProducer.setOnPause");
                videoProducer.setPaused(isVideoEnabled() || isSpeakerOn());
            }
            if (audioProducer != null) {
                if (!isVideoEnabled() && !isSpeakerOn()) {
                    audioProducer.resume();
                }
            }
            if (groupCall){
                ConferenceManager.INSTANCE.holdUnholdConference(getSessionId(), false, getRemoteUser());
                return true;
            } else {
                return nativeSession.unhold();
            }
        } else {
            return false;
        }
    }

    public void remoteUnHold2() {
        // Mirror of remoteHold2. Media restarts only if the local hold flag is also clear.
        setSpeakerOn(false);
        if (audioRouter != null) {
            audioRouter.setPaused(isVideoEnabled() || isSpeakerOn());
        }
        if (videoProducer != null) {
            Logger.info(LOG_TAG, "PING-PONG remoteUnHold() mVideoProducer.setOnPause");
            videoProducer.setPaused(isVideoEnabled() || isSpeakerOn());
        }
        if (audioProducer != null) {
            if (!isVideoEnabled() && !isSpeakerOn()) {
                audioProducer.resume();
            }
        }
    }

    /**
     * The calling flag is shared with hangUp. Once any of them has sent a native request, later
     * calls skip it and return false, so the decline goes out at most once.
     */
    public boolean rejectCall() {
        conferenceJoined = false;
        CallIdStack.INSTANCE.updateCallIdStatus(getSessionId(), CallIdStack.CallStatus.CALL_FINISHED);
        boolean success = false;
        if (!nativeSession.calling.get()) {
            success = nativeSession.decline();
            nativeSession.calling.set(true);
        }
        return success;
    }

    /**
     * Assigns the field only. No notification is posted.
     */
    public void setConnectionState(AvSession.ConnectionState state) {
        Logger.info(LOG_TAG, "setConnectionState to =" + state + "From Av Session");
        connectionState = state;
    }

    /**
     * Picks the native action from the current state: close when TERMINATED, decline for an
     * incoming call not placed by this side, and hangup with the state otherwise. The calling flag
     * sends each of these at most once, and a repeat returns false.
     */
    public boolean hangUp() {
        synchronized (sessionLock) {
            CallIdStack.INSTANCE.updateCallIdStatus(getSessionId(), CallIdStack.CallStatus.CALL_FINISHED);
            boolean success = false;
            Logger.info(LOG_TAG, "PING-PONG !!!!!Hang Up " + nativeSession);
            if (state.equals(CallState.TERMINATED)) {
                if (!nativeSession.calling.get()) {
                    success = nativeSession.close();
                    nativeSession.calling.set(true);
                }
                Logger.info(LOG_TAG, "PING-PONG Hangup closeCall Session Id = " + nativeSession.getSessionId());
            } else if (state.equals(CallState.INCOMING) && !super.isOutgoing()) {
                Logger.info(LOG_TAG, "PING-PONG !!!!!Hang Up REJECT" + nativeSession);
                if (!nativeSession.calling.get()) {
                    success = nativeSession.decline();
                    nativeSession.calling.set(true);
                }
            } else {
                Logger.info(LOG_TAG, "PING-PONG !!!!!Hang Up hangup" + nativeSession);
                if (!nativeSession.calling.get()) {
                    success = nativeSession.hangup(state);
                    nativeSession.calling.set(true);
                }
            }
            return success;
        }
    }

    /**
     * Unlike hangUp, this does not check or set the calling flag, so the suicide tasks can fail a
     * call even after a hang-up request went out. The outgoing flag tells the native side which
     * direction failed.
     */
    public boolean failCall2() {
        synchronized (sessionLock) {
            CallIdStack.INSTANCE.updateCallIdStatus(getSessionId(), CallIdStack.CallStatus.CALL_FINISHED);
            boolean success = false;
            Logger.info(LOG_TAG, "!!!!!FAIL " + nativeSession);
            if (state.equals(CallState.TERMINATED)) {
                success = nativeSession.close();
            } else {
                success = nativeSession.failCall(state, super.isOutgoing());
            }
            return success;
        }
    }

    /**
     * Marks the call id finished and hands the state to the native fake-call hang-up, without the
     * calling-flag check.
     */
    public boolean hangUpFakeCall() {
        synchronized (sessionLock) {
            CallIdStack.INSTANCE.updateCallIdStatus(getSessionId(), CallIdStack.CallStatus.CALL_FINISHED);
            boolean success = false;
            Logger.info(LOG_TAG, "PING-PONG !!!!!hangUpFakeCall " + nativeSession);
            success = nativeSession.hangupFake(state);
            return success;
        }
    }

    /**
     * Same pattern for a call being answered: the call id is marked finished, and the native
     * result is returned without the calling-flag check.
     */
    public boolean hangUpAnsweringCall() {
        synchronized (sessionLock) {
            CallIdStack.INSTANCE.updateCallIdStatus(getSessionId(), CallIdStack.CallStatus.CALL_FINISHED);
            boolean success = false;
            Logger.info(LOG_TAG, "PING-PONG !!!!!hangUpAnsweringCall " + nativeSession);
            success = nativeSession.hangupAnswering(state);
            return success;
        }
    }

    /**
     * Same pattern again, using the native hang-up variant that returns a result.
     */
    public boolean hangupCallResult() {
        synchronized (this.sessionLock) {
            boolean result = false;
            CallIdStack.INSTANCE.updateCallIdStatus(this.getSessionId(), CallIdStack.CallStatus.CALL_FINISHED);
            Logger.info(LOG_TAG, "PING-PONG !!!!!hangupCallResult " + this.nativeSession);
            result = this.nativeSession.hangupWithResult(this.state);
            return result;
        }
    }

    /**
     * Closes the native session whatever the state or calling flag.
     */
    public boolean terminateCall() {
        synchronized (this.sessionLock) {
            CallIdStack.INSTANCE.updateCallIdStatus(this.getSessionId(), CallIdStack.CallStatus.CALL_FINISHED);
            return this.nativeSession.close();
        }
    }

    public void startCall2(int videoQuality, String stunServerHost) {
        Logger.info(LOG_TAG, "CHECK_PHASE startCall() ");
        // A fake call in progress is marked as turned into a real one, which isFakeCallStarted
        // reports.
        if (fakeCallState) {
            Logger.info(LOG_TAG, "CHECK_PHASE startCall() inFakeCallState ");
            fakeCallState = false;
            fakeCallStarted = true;
        }
        final Map.Entry<String, String> mediaParams = buildMediaParams();

        Logger.info(LOG_TAG, "CHECK_PHASE startCall() startCallThread run()");
        int resultAudio = -1;
        int resultVideo = -1;
        String deviceToken = null;
        if (Build.VERSION.SDK_INT > 22)
            deviceToken = ZangiEngine.getInstance().getPushService().getDeviceToken();
        // Only a session in NONE starts. Moving to IN_PROGRESS first makes a second startCall2 do
        // nothing. Video and AudioVideo use the video start with the callback flag, and any other
        // type uses the audio start. Both results are only logged.
        if (this.state == CallState.NONE) {
            setState(CallState.IN_PROGRESS);
            switch (getMediaEngine()) {
                case AudioVideo:
                case Video:
                    Logger.info(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Video");
                    resultVideo = nativeSession.startVideoCall(getDestination(), mediaParams.getKey(), mediaParams.getValue(), deviceToken, videoQuality, stunServerHost, callback);
                    Logger.info(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Video resultVideo=" + resultVideo);
                    break;
                default:
                    Logger.info(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Audio");
                    resultAudio = nativeSession.startAudioCall(getDestination(), mediaParams.getKey(), mediaParams.getValue(), deviceToken, videoQuality, stunServerHost);
                    Logger.info(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Video resultAudio=" + resultAudio);
                    break;
            }
        }
    }

    /**
     * Runs the native fake-call start on its own thread and returns at once. It sends only the
     * audio list, with network flag 1 on 2G and 0 otherwise.
     */
    public void startFakeCall() {
        fakeCallState = true;
        Thread startFakeCallThread = new Thread("startFakeCallThread") {
            @Override
            public void run() {
                Map.Entry<String, String> mediaParams = buildMediaParams();
                int nt = 0;
                if (NetUtils.NetworkTypeInfo.TBIReachableVia2G.equals(NetUtils.getNetworkType())) {
                    nt = 1;
                }
                nativeSession.startFakeCall(getDestination(), mediaParams.getKey(), nt, 0);
            }
        };
        startFakeCallThread.start();
    }

    public boolean answerCall() {
        // Marks the call id finished before the native answer, under the same lock as the hang-up
        // methods.
        synchronized (sessionLock) {
            CallIdStack.INSTANCE.updateCallIdStatus(getSessionId(), CallIdStack.CallStatus.CALL_FINISHED);
            return nativeSession.answer();
        }
    }

    public boolean isFakeCallStarted() {
        return fakeCallStarted;
    }

    public void setAutoAnswer(boolean autoAnswer) {
        this.autoAnswer = autoAnswer;
    }

    public void setVideoCall(boolean videoCall) {
        videoCallFlag = videoCall;
    }

    /**
     * The raw string is stored first, and createSessionUI hands it on unchanged. A JSON parse
     * failure is logged and does not stop the string from being kept.
     */
    public void setCallInfo(final String callInfo) {
        this.callInfo = callInfo;
        final ObjectMapper objectMapper = new ObjectMapper();
        Logger.info(LOG_TAG, "SETTING CALLINFO!!!!!" + callInfo);
        try {
            final CallInfo info = objectMapper.readValue(callInfo, new TypeReference<CallInfo>() {
            });
        } catch (final IOException e) {
            Logger.info(LOG_TAG, "CALL INFO FAIL!!!!!" + callInfo);
            Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
        }
    }

    public void setCallAnswered(boolean callAnswered) {
        this.callAnswered = callAnswered;
    }

    /**
     * A null native session is replaced by a new one. The group flags are then read only from a
     * native session that was passed in, so they stay false in that case. Group sessions ignore
     * the passed state and start in OUTGOING_GROUP_CALL or INCOMING_GROUP_CALL.
     */
    protected CallSession(NativeCallSession callSession, MediaType mediaType, CallState state, long mediaSessionId, int callTag, String sessionId) {
        if (callSession == null) {
            nativeSession = new NativeCallSession();
        } else {
            nativeSession = callSession;
        }

        if (callSession != null) {
            groupCall = callSession.isRinging();
            outgoingGroupCall = callSession.isAnswered();
        }

        callRecord = new RecentCall();
        callRecord.setMediaType(mediaType);
        callRecord.setSessionId(nativeSession.getSessionId());
        // A callTag of 1 marks the record tagged, and the tag itself is kept on the session.
        callRecord.setTagged(callTag == 1);
        setCallTag(callTag);
        VirtualNetworkState instance = VirtualNetworkState.INSTANCE;
        // The network id and call name are copied only when a current virtual network is set.
        if (instance.getCurrentNetwork().getValue() != null) {
            callRecord.setNetworkId(instance.getCurrentNetwork().getValue().getNetworkId());
            callRecord.setCallName(instance.getCurrentNetwork().getValue().getCallName());
        }
        callRecord.setDate(System.currentTimeMillis());
        // The record date uses wall-clock time for display. The start time uses elapsedRealtime,
        // which clock changes do not affect.
        setStartTime(SystemClock.elapsedRealtime());

        mediaEngine = mediaType;

        if (groupCall) {
            conferenceJoined = true;
            if (outgoingGroupCall) {
                super.setState(CallState.OUTGOING_GROUP_CALL);
            } else {
                super.setState(CallState.INCOMING_GROUP_CALL);
            }
            // Example: session id "conf/room42" gives room name "room42". Without a "/", indexOf
            // returns -1 and the whole id is kept. A null id throws, the exception is logged
            // below, and the static room name keeps its old value.
            try {
                // The room name follows the first "/" of the session path.
                roomName = sessionId.substring(sessionId.indexOf("/") + 1);
                callRecord.setRoomName(roomName);
                ConferenceManager.INSTANCE.setRoomName(roomName);
                ZangiGroup group = ZangiEngine.getInstance().getGroupService().getGroup(roomName);
                if (group != null) {
                    callRecord.setGroup(group);
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "CRAAAAAAAAAAASHSHSHShHsHSHSh");
            }
        } else {
            super.setState(state);
        }

        initialSuicideTimer = new NamedTimer("AV session suicide timer");
        // The delay is mediaSessionId plus 50000 ms: 50000 for incoming sessions, 60000 for an
        // outgoing one created with delay 10000.
        initialSuicideTimer.schedule(suicideTask, mediaSessionId + 50000L);
    }

    @Override
    protected InviteSession getNativeSession() {
        return nativeSession;
    }

    public boolean isForceRelay() {
        return forceRelay;
    }

    public long getCallDuration() {
        return callRecord.getDuration();
    }

    /**
     * Copies session fields into a UI object. A NullPointerException while filling it is logged,
     * and the partly filled object is returned. Null comes back only if creating the object itself
     * threw.
     */
    public ZangiAVSessionUI createSessionUI() {
        ZangiAVSessionUI result = null;
        try {
            result = new ZangiAVSessionUI();
            result.setSessionId(getSessionId());
            result.setRemoteUser(getRemoteUser());
            result.setCallTag(getCallTag());
            result.setAccepted(isMicMuted());
            result.setVideoCall(isConnected());
            result.setLocalUser(getLocalUser());
            result.setAudioOnly(isAudioOnly());
            result.setCallInfoJson(callInfo);
            result.setScreenSharing(videoCallFlag);
            // The timestamp is the end time minus the duration. Example: end 1000000 and duration
            // 30000 give 970000.
            result.setTimestamp(getCallRecord().getEndTime() - getCallRecord().getDuration());
        } catch (NullPointerException e) {
            Logger.error(LOG_TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Changes only the native session's id. The registry key is moved by replaceSession, which
     * calls this.
     */
    public void updateSessionId(String sessionId) {
        nativeSession.setSessionId(sessionId);
    }

    public int getVideoBitrate() {
        return videoProducer != null ? videoProducer.getBitrate() : 0;
    }

    public int getVideoFrameRate() {
        return videoProducer != null ? videoProducer.getFrameRate() : 0;
    }

    /**
     * Returns the camera rotation for the chosen side, or 0 without a camera producer.
     */
    public int getVideoStat(boolean front) {
        return videoProducer != null ? videoProducer.getCameraRotation(front) : 0;
    }
}
