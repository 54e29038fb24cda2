/*
 * Routes call audio between Bluetooth SCO, the speaker and the earpiece path, and plays the call's
 * ringtone, vibration, busy tone and one-shot or looping call sounds. pause, prepare and release
 * each pick a route, set one of bluetoothOn, speakerOn and headsetOn, clear the other two and
 * notify routingNotifier, but do nothing while inGsmCall is set. A phone-state listener on its own
 * looper thread tracks GSM calls, saves the route when one rings and restores it when the line
 * goes idle, with a ten-second retry timer when SCO must be restarted. Audio mode changes are
 * queued on one background thread. Headset-connect and SCO-connect events only change the route
 * between routeOutgoing or unmute and routeTerminated.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.api.AudioRoutingService;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.audio.AudioControl;
import com.zalrebex.zangi.core.media.routing.BluetoothController;
import com.zalrebex.zangi.core.media.routing.BluetoothControl;
import com.zalrebex.zangi.core.media.audio.CallAudioCallbacks;
import com.zalrebex.zangi.core.media.routing.CallSessionManager;
import com.zalrebex.zangi.core.media.routing.CallSoundController;
import com.zalrebex.zangi.core.media.routing.AudioRoutingNotifier;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.wrapper.InviteSession;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.Predicate;
import com.zalrebex.zangi.core.utils.NamedTimer;

import com.zalrebex.elloapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioRouter implements AudioRoutingService, CallAudioCallbacks, AudioManager.OnAudioFocusChangeListener, AudioControl {

    private static final String TAG = AudioRouter.class.getCanonicalName();

    /**
     * Set by startScoAsync and cleared by every path that cancels the SCO timer and by its
     * onFinish; startScoTimer only starts the timer while it is still true.
     */
    private boolean scoTimerActive;
    private CallSessionManager callSessionManager;
    private ToneGenerator busyToneGenerator;
    private AudioRoutingNotifier routingNotifier;
    /**
     * True between onScoAudioConnected and onScoAudioDisconnected; it is recorded even while no
     * call is routed, so routeAfterRequest can switch straight to Bluetooth.
     */
    private boolean bluetoothAudioConnected;
    private boolean headsetConnected;
    protected boolean focusGranted;

    /**
     * While true, pause, prepare, release and destroy do nothing and isRecording returns false;
     * set from phone-state callbacks or directly through setLooping.
     */
    private boolean inGsmCall;
    /**
     * Set when a GSM call rings or goes off-hook while a call is routed; onCallOffhook reads it to
     * decide whether inGsmCall is set and whether the app call is held.
     */
    private boolean wasRinging;
    private TelephonyManager telephonyManager;
    private BluetoothController bluetoothController;
    private MediaPlayer ringtonePlayer;


    private AudioManager audioManager;
    /**
     * True from routeAfterRequest until routeTerminated, or until startRecording stops a busy
     * tone.
     */
    private boolean audioRouted;

    /**
     * Saved in onScoAudioConnected just before switching to Bluetooth and restored by
     * stopBluetoothSco and onHeadsetDisconnected; until saved it is 0, the value of
     * AudioManager.MODE_NORMAL.
     */
    private int previousAudioMode;
    private boolean scoAudioConnected = false;
    /**
     * Marks a route interrupted by a GSM call that is waiting to be restored; onScoAudioConnected
     * and the SCO timer's onFinish read it together with the resume flags.
     */
    private boolean headsetTemporarilyOn = false;
    private boolean ringtonePlaying = false;
    /**
     * These three flags hold the selected route and are read by isReady, isMuted and isStopped.
     */
    private boolean bluetoothOn = false;
    private boolean headsetOn = false;
    private boolean speakerOn = false;
    /**
     * Copy of the route flags taken when a GSM call rings, used to pick the route again after the
     * call.
     */
    private boolean resumeBluetooth = false;
    private boolean resumeHeadset = false;
    private boolean resumeSpeaker = false;
    private MediaPlayer endCallPlayer;
    private MediaPlayer endCallLoopPlayer;
    private Uri ringtoneUri;
    private Uri inCallRingtoneUri;
    private Uri endCallUri;
    private Uri endCallLoopUri;

    private Vibrator vibrator;
    private boolean endCallLoopActive = false;

    private NamedTimer busyTimer;

    /**
     * Created once by getScoTimer and reused for every SCO attempt.
     */
    private CountDownTimer scoTimer = null;

    /**
     * A single thread, so queued mode changes run one after another in submission order.
     */
    private final ExecutorService audioModeExecutor = Executors.newSingleThreadExecutor();

    public AudioRouter() {
        bluetoothController = new BluetoothController(MainApplication.Companion.getContext());
        callSessionManager = new CallSessionManager(MainApplication.Companion.getContext());
        routingNotifier = new AudioRoutingNotifier();
        audioManager = SystemServiceManager.INSTANCE.getAudioManager();

        // Assigned before the listener thread starts, because listenPhoneState uses it at once.
        telephonyManager = (TelephonyManager) MainApplication.Companion.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        new Thread(this::listenPhoneState).start();
        vibrator = (Vibrator) MainApplication.Companion.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void startScoTimer() {
        // Runs from a post to the main looper, and checks the flag again so that a cancel made
        // between the post and this run stops the timer from starting.
        if (scoTimerActive) getScoTimer().start();
    }

    @Override
    protected void finalize() throws Throwable {
        if (focusGranted) audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any change other than a full gain, including transient losses, clears focusGranted.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) focusGranted = true;
        else focusGranted = false;
    }

    @Override
    public void onRoutingIdle() {

    }

    @Override
    public void onRoutingReset() {

    }

    @Override
    public void onHeadsetConnected() {
        Logger.info(TAG, "onHeadsetConnected");
        headsetConnected = true;

        // SCO is only requested for a routed call and never during a GSM call.
        if (!audioRouted || inGsmCall) return;
        startScoAsync();
    }

    @Override
    public void onHeadsetDisconnected() {
        Logger.info(TAG, "onHeadsetDisconnected");
        headsetConnected = false;

        // Stops pending SCO retries so their onFinish cannot change the route after the headset is
        // gone.
        if (scoTimerActive) {
            scoTimerActive = false;
            getScoTimer().cancel();
        }

        // With an active call the mode saved before Bluetooth is restored; otherwise the mode
        // returns to normal.
        if (CallSession.hasActiveCall()) {
            setAudioMode(previousAudioMode);
        } else {
            setAudioMode(AudioManager.MODE_NORMAL);
        }

        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    @Override
    public void onScoAudioConnected() {
        Logger.info(TAG, "onScoAudioConnected: inGSMCall = " + inGsmCall);
        Logger.info(TAG, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        bluetoothAudioConnected = true;
        Logger.info(TAG, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);

        if (!audioRouted) return;
        if (!inGsmCall) {
            if (scoTimerActive) {
                scoTimerActive = false;
                getScoTimer().cancel();
            }

            // && binds tighter than ||, so Bluetooth is chosen for a normal connect, or after a
            // GSM call when Bluetooth was the saved route and SCO has not yet come back; the
            // current mode is saved first so stopBluetoothSco can restore it.
            if (audioRouted && !headsetTemporarilyOn ||
                    audioRouted && headsetTemporarilyOn && resumeBluetooth && !scoAudioConnected) {
                previousAudioMode = audioManager.getMode();
                release();
            } else if (resumeSpeaker) {
                pause();
            } else {
                prepare();
            }
        }

        // Recording the connect and clearing the temporary state means a later SCO connect is
        // handled as a normal one.
        scoAudioConnected = true;
        headsetTemporarilyOn = false;
    }

    @Override
    public void onScoAudioDisconnected() {
        Logger.info(TAG, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        bluetoothAudioConnected = false;
        // Only bluetoothOn is cleared; headsetOn is not set here, so isStopped falls back to the
        // AudioManager speaker and SCO state.
        bluetoothOn = false;
        Logger.info(TAG, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);

        // Listeners are told the route is the headset unless the speaker is selected.
        if (audioRouted && !inGsmCall && !isMuted()) {
            routingNotifier.notifyHeadset();
        }
    }


    private void resumeAfterGsmCall() {
        Logger.info(TAG, "resumeAfterGSMCall");
        // Takes the first active call session; only a group call is resumed here.
        CallSession session =
                CallSession.findSession(new Predicate<CallSession>() {
                    @Override
                    public boolean test(CallSession t) {
                        return t != null && t.isActive();
                    }
                });

        if (session != null && session.isGroupCall()) {
            session.resumeCall();
        }

        if (audioRouted) {
            synchronized (this) {
            }
        }

        // Speaker and SCO are dropped first so that the restored route starts from the earpiece
        // path.
        audioManager.setSpeakerphoneOn(false);

        if (bluetoothAudioConnected) {
            audioManager.setBluetoothScoOn(false);
        }

        Logger.info(TAG, "Temporary start headset");
        // headsetTemporarilyOn stays true only on the SCO branch, where onScoAudioConnected or the
        // SCO timer's onFinish choose the final route; the speaker branch clears it in
        // speakerFallback, which runs on the main handler.
        headsetTemporarilyOn = true;
        scoAudioConnected = false;

        if (headsetConnected && audioRouted) {

            startScoAsync();

        } else if (resumeSpeaker) {

            MainApplication.Companion.getMainHandler().post(this::speakerFallback);

        } else if (resumeHeadset) {

            prepare();
            headsetTemporarilyOn = false;

        } else {

            headsetTemporarilyOn = false;
            prepare();
        }
    }

    @Override
    public boolean start() {
        Logger.info(TAG, "start");
        // Each listener is added before its monitoring starts, so the first events reach this
        // router.
        bluetoothController.addListener(this);
        bluetoothController.startMonitoring();

        callSessionManager.addListener(this);
        callSessionManager.startMonitoring();
        return true;
    }

    @Override
    public boolean stop() {
        Logger.info(TAG, "stop");
        bluetoothController.removeListener(this);
        bluetoothController.stopMonitoring();

        if (scoTimerActive) {
            scoTimerActive = false;
            getScoTimer().cancel();
        }

        callSessionManager.removeListener(this);
        callSessionManager.stopMonitoring();
        return true;
    }

    private void onCallIdle() {
        Logger.info(TAG, "TelephonyManager.CALL_STATE_IDLE");
        inGsmCall = false;

        if (audioRouted) {
            resumeAfterGsmCall();
            wasRinging = false;
        }
    }

    private void onCallOffhook() {
        Logger.info(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");

        // When no app call is routed, any off-hook state counts as a GSM call.
        if (!audioRouted) {

            inGsmCall = true;

        } else {

            // With a routed call, a GSM call only counts if it rang first.
            if (wasRinging) {
                inGsmCall = true;
            } else {
                inGsmCall = false;
            }

            headsetTemporarilyOn = false;

            if (scoTimerActive) {
                scoTimerActive = false;
                getScoTimer().cancel();
            }


            CallSession session =
                    CallSession.findSession(new Predicate<CallSession>() {
                        @Override
                        public boolean test(CallSession t) {
                            return t != null && t.isActive();
                        }
                    });

            // An app call already in progress is held only if it is not held locally and a GSM
            // call rang; a session in any other state is hung up.
            if (session != null) {
                Logger.info(TAG, "CALL_STATE_OFFHOOK -> mAVSession == null");
                if (session.getState() == CallSession.CallState.IN_CALL) {
                    Logger.info(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL");
                    if (!session.isLocalHeld() && wasRinging) {
                        Logger.info(TAG, "CALL_STATE_OFFHOOK -> !mAVSession.isLocalHeld() && mWasRinging");
                        session.holdCall();
                    }

                } else {
                    Logger.info(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() != ZangiInviteSession.InviteState.IN_CALL");
                    session.hangUp();
                }
            }

            wasRinging = true;
        }
    }

    private void onCallRinging() {

        // Saves the current route into the resume flags, then drops the speaker and SCO; the route
        // flags stay as they were.
        if (audioRouted) {
            Logger.info(TAG, "TelephonyManager.CALL_STATE_RINGING");
            headsetTemporarilyOn = true;
            resumeBluetooth = bluetoothOn;
            resumeSpeaker = speakerOn;
            resumeHeadset = headsetOn;
            audioManager.setSpeakerphoneOn(false);

            if (bluetoothAudioConnected) {
                // stopBluetoothSco also queues a change back to the previously saved audio mode.
                stopBluetoothSco();
                Logger.info(TAG, "Stop Bluetooth SCO");
            }

            wasRinging = true;
        }
    }

    @Override
    public void unmute() {
        Logger.info(TAG, "routIncoming");
        routeAfterRequest();
    }

    private void routeAfterRequest() {
        audioRouted = true;

        // The result is only logged; focus changes for this request only update focusGranted.
        int res = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) Logger.info(TAG, "AUDIO FOCUS REQUEST GRANTED");

        // Cancelling the pending busy-tone task stops it from clearing audioRouted four seconds
        // later.
        if(busyTimer!=null){
            busyTimer.cancel();
            busyTimer=null;
        }

        if (scoTimerActive) {
            scoTimerActive = false;
            getScoTimer().cancel();
        }

        // SCO already up routes to Bluetooth; a connected headset without SCO starts the retry
        // timer; otherwise the earpiece is used.
        if (bluetoothAudioConnected) {
            release();
        } else if (headsetConnected) {
            startScoAsync();
        } else {
            prepare();
        }
    }

    @Override
    public void routeOutgoing() {
        Logger.info(TAG, "routOutgoing");
        routeAfterRequest();
    }


    @Override
    public synchronized void seek(int msec) {
        // Only the first value is kept, and it is used as the resource id of the loop sound's URI.
        if (endCallLoopUri == null) {
            endCallLoopUri = Uri.parse("android.resource://com.zalrebex.elloapp/" + msec);
        }
    }

    @Override
    public void routeTerminated() {

        Logger.info(TAG, "routTerminated");

        // Cleared first so headset and SCO connect events that arrive later no longer change the
        // route.
        audioRouted = false;
        audioManager.abandonAudioFocus(this);

        if (scoTimerActive) {
            scoTimerActive = false;
            getScoTimer().cancel();
        }

        if (headsetConnected) {
            synchronized (this) {
            }
            stopBluetoothSco();
        }

        // stopBluetoothSco queues the saved mode before the MODE_NORMAL change below, and the
        // single-thread executor applies them in that order, so MODE_NORMAL is applied last.
        prepare();
        setAudioMode(AudioManager.MODE_NORMAL);
    }

    private void updateVibration() {
        // Vibrates only when there is no GSM call; the pattern starts at once, vibrates 700 ms,
        // pauses 1500 ms and repeats from index 0 until stopVibration.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            boolean val = PreferenceUtils.getBoolean("com.zalrebex.elloapp.CALL_VIBRATE", true);
            if (val) vibrator.vibrate(new long[]{0, 700, 1500}, 0);
        } else {
            stopVibration();
        }
    }

    @Override
    public synchronized void mute() {
        // Set before any early return, so isLooping reports true even when the ringtone sound is
        // turned off.
        ringtonePlaying = true;

        // Vibration is not affected by the sound preference, but is skipped in silent ringer mode.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) updateVibration();

        ringtonePlayer = new MediaPlayer();

        try {
            Context context = MainApplication.Companion.getContext();
            boolean val = PreferenceUtils.getBoolean("com.zalrebex.elloapp.CALL_SOUND", true);
            // Returning here leaves the new player without a source; initialize releases it.
            if (!val || context == null) return;
            // If the permission result comes later, the callback sets the ringtone URI through
            // setRingtoneSource.
            boolean permissionGranted = PermissionHelper.requestPermissions(
                    context, 1007, true,
                    (permission, isGranted) -> {

                        setRingtoneSource(context, permission, isGranted);

                    });

            // With no GSM call the user ringtone plays, on the ring stream without a headset and
            // on the voice-call stream with one; during a GSM call the in-call ringtone is used.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

                if (permissionGranted) ringtonePlayer.setDataSource(context, ringtoneUri);

                if (!headsetConnected) {
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                } else {
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }

            } else {
                if (permissionGranted) {
                    ringtonePlayer.setDataSource(context, getInCallRingtoneUri());
                }
            }

            if (!headsetConnected) {
                setAudioMode(AudioManager.MODE_RINGTONE);
            } else {
                setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }

            // Without the permission a bundled raw resource is used instead.
            if (!permissionGranted) {
                Uri default_sound = Uri
                        .parse("android.resource://com.zalrebex.elloapp/raw/rington");
                ringtonePlayer.setDataSource(context, default_sound);
            }
            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepare();
            ringtonePlayer.start();

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

    }

    /**
     * setDataSource throws IllegalStateException if the player already has a source, so a later
     * permission result on the same player is only logged.
     */
    private void setRingtoneSource(Context context, ArrayList permission, boolean isGranted) {
        try {
            if (isGranted) {
                ringtonePlayer.setDataSource(context, ringtoneUri);
            }
        } catch (IOException | IllegalStateException e) {
            Logger.error(TAG, "ERROR MESSAGE = " + e.getMessage());
        }
    }

    public void stopVibration() {
        vibrator.cancel();
    }

    private synchronized void startEndCallSoundIfNeeded() {
        // After a busy tone ends with no routed call, a headset's SCO link is stopped.
        if (!audioRouted && headsetConnected) {
            Logger.info(TAG, "cant init end call sound");
            stopBluetoothSco();
        }
    }

    private void startScoAsync() {
        synchronized (this) {

            // The flag is set under the lock, and the timer start is posted to the main looper.
            scoTimerActive = true;

            new Handler(Looper.getMainLooper())
                    .post(this::startScoTimer);
        }
    }

    private void stopBluetoothSco() {
        // The saved mode is restored even when SCO is not connected.
        setAudioMode(previousAudioMode);
        Logger.info(TAG, "tryToStopBluetoothSco() bluetoothAudioConnected=" + bluetoothAudioConnected);
        if (bluetoothAudioConnected) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    private TimerTask createBusyToneTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.info(TAG, "busyToneTimer run");
                // The tone is stopped first, so audioRouted is already false when the SCO check
                // runs.
                startRecording();
                startEndCallSoundIfNeeded();
            }
        };
    }

    @Override
    public synchronized void startRecording() {
        Logger.info(TAG, "stopBusyTone");
        if (busyToneGenerator != null) {
            busyToneGenerator.stopTone();
            busyToneGenerator.release();
            busyToneGenerator = null;
            // audioRouted is only cleared when a tone was present.
            audioRouted = false;
        }
    }

    @Override
    public synchronized void setVolume(int resId) {
        Uri default_sound = Settings.System.DEFAULT_RINGTONE_URI;
        boolean val = PreferenceUtils.getBoolean("com.zalrebex.elloapp.CALL_SOUND_TYPE", true);
        // With CALL_SOUND_TYPE true (the default) and a system default URI, that URI is used;
        // otherwise the app resource resId is used.
        if (!val || default_sound == null) ringtoneUri = Uri.parse("android.resource://com.zalrebex.elloapp/" + resId);
        else ringtoneUri = default_sound;
    }

    @Override
    public synchronized void setSpeed(int resId) {
        // Only the first sound is kept until playSound clears it.
        if (endCallUri == null) {
            endCallUri = Uri.parse("android.resource://com.zalrebex.elloapp/" + resId);
        }
    }

    @Override
    public synchronized void stopRecording() {
        endCallPlayer = new MediaPlayer();
        try {
            // The completion listener releases the player, so the field is dropped right after
            // start and the player is released only through the listener.
            endCallPlayer.setOnCompletionListener(MediaPlayer::release);
            endCallPlayer.setDataSource(MainApplication.Companion.getContext(), endCallUri);
            endCallPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            endCallPlayer.prepare();
            endCallPlayer.start();
            endCallPlayer = null;
        } catch (IOException e) {
            endCallPlayer.release();
            endCallPlayer = null;
            Logger.info(TAG, "cant init end call sound");
        }

    }

    @Override
    public synchronized void stopPlayback() {
        Logger.info(TAG, "startBusyTone");
        try {
            // Maximum volume (100) on the voice-call stream; a failing ToneGenerator is only
            // logged and the four-second stop timer is still scheduled.
            busyToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
            busyToneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "Exception caught while creating local tone generator: " + e);
        }

        busyTimer = new NamedTimer("Suggestion Timer");
        final TimerTask task = createBusyToneTask();
        // One-shot task after 4000 ms, cancelled by routeAfterRequest if a new call is routed
        // first.
        busyTimer.schedule(task, 4000);
    }

    @Override
    public synchronized void reset() {
        if (endCallLoopPlayer != null) {
            endCallLoopPlayer.stop();
            endCallLoopPlayer.release();
            endCallLoopPlayer = null;
        }

        endCallLoopActive = false;
    }

    @Override
    public synchronized void destroy() {
        // The flag is set even when a GSM call prevents the loop from starting; at most one loop
        // player exists until reset releases it.
        endCallLoopActive = true;
        if (inGsmCall) return;
        if (endCallLoopPlayer == null) {
            endCallLoopPlayer = new MediaPlayer();

            try {
                endCallLoopPlayer.setDataSource(MainApplication.Companion.getContext(), endCallLoopUri);
                endCallLoopPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                endCallLoopPlayer.setLooping(true);
                endCallLoopPlayer.prepare();
                endCallLoopPlayer.start();
            } catch (IOException e) {
                endCallLoopPlayer.release();
                endCallLoopPlayer = null;
                Logger.info(TAG, "cant start end call sound");
            }
        }
    }

    @Override
    public synchronized void initialize() {
        // Vibration is cancelled only when a ringtone player exists.
        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying()) ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
            stopVibration();
        }

        ringtonePlaying = false;
    }


    @Override
    public boolean isReady() {
        return bluetoothOn;
    }

    @Override
    public boolean isMuted() {
        return speakerOn;
    }


    @Override
    public boolean isStopped() {
        // True for the earpiece route, or when the system has neither SCO nor speaker on. For
        // example, with all three flags false and both system paths off, this is true and
        // getCallback reports a headset route.
        return headsetOn || (!audioManager.isBluetoothScoOn() && !audioManager.isSpeakerphoneOn());
    }

    @Override
    public boolean isPaused() {
        return inGsmCall;
    }

    @Override
    public boolean isLooping() {
        return ringtonePlaying;
    }

    @Override
    public boolean isPlaying() {
        return audioRouted;
    }


    @Override
    public BluetoothControl getPlayer() {
        return bluetoothController;
    }

    @Override
    public CallSoundController getRecorder() {
        return callSessionManager;
    }

    @Override
    public AudioRoutingNotifier getRenderer() {
        return routingNotifier;
    }

    @Override
    public AudioRoute getCallback() {
        // Feeds the Bluetooth, speaker and headset checks plus the session manager's connection
        // state into AudioRoute.fromFlags.
        return AudioRoute.fromFlags(isReady(), isMuted(), isStopped(), callSessionManager.isConnected());
    }


    @Override
    public Boolean isRecording() {
        // Starts SCO and marks Bluetooth selected right away, without waiting for
        // onScoAudioConnected.
        if (!inGsmCall && bluetoothController.isAvailable()) {
            audioManager.startBluetoothSco();
            release();
            return true;
        }

        return false;
    }


    @Override
    public void setLooping(boolean looping) {
        // Sets inGsmCall directly, with no change to the current route.
        inGsmCall = looping;
    }


    @Override
    public void pause() {
        if (!inGsmCall) {
            Logger.info(TAG, "setSpeakerPhoneOn");
            if (bluetoothOn) audioManager.setBluetoothScoOn(false);
            // Drops the SCO path only when Bluetooth was selected, then turns the speaker on.
            audioManager.setSpeakerphoneOn(true);
            bluetoothOn = false;
            headsetOn = false;
            speakerOn = true;
            routingNotifier.notifySpeaker();
        }
    }

    @Override
    public void prepare() {
        if (!inGsmCall) {
            Logger.info(TAG, "setHeadsetOn");
            // Turns the speaker off and stops SCO only if Bluetooth was selected, then flags the
            // earpiece route.
            if (audioManager.isSpeakerphoneOn()) audioManager.setSpeakerphoneOn(false);
            if (bluetoothOn) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }

            bluetoothOn = false;
            headsetOn = true;
            speakerOn = false;
            routingNotifier.notifyHeadset();
        }
    }

    @Override
    public void release() {
        if (!inGsmCall) {
            Logger.info(TAG, "setBluetoothOn");
            // Queues MODE_IN_COMMUNICATION before SCO is turned on; the mode is applied later on
            // the executor thread.
            setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(true);
            bluetoothOn = true;
            headsetOn = false;
            speakerOn = false;
            routingNotifier.notifyBluetooth();
        }
    }

    /**
     * Modes are applied one at a time, in call order, on a single background thread.
     */
    public void setAudioMode(int mode) {
        // Returns before the mode is applied, so audioManager.getMode called right after may still
        // report the old mode.
        audioModeExecutor.execute(new AudioModeSetter(mode));

    }

    // Applies the audio mode off the calling thread
    public class AudioModeSetter extends Thread {

        int mode = 0;

        public AudioModeSetter(int mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            super.run();
            audioManager.setMode(mode);
        }

    }

    private PhoneStateListener createPhoneStateListener() {
        return new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // States other than off-hook, ringing and idle are ignored.
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        onCallOffhook();
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        onCallRinging();
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        onCallIdle();
                        break;
                }
            }
        };
    }

    private void listenPhoneState() {
        // The looper must be prepared before the listener is created; Looper.loop() never returns,
        // so this thread receives call-state callbacks for the rest of the process.
        Looper.prepare();

        PhoneStateListener phoneListener = createPhoneStateListener();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        Looper.loop();
    }

    private Uri getInCallRingtoneUri() {
        if (inCallRingtoneUri == null) {
            inCallRingtoneUri = Uri.parse("android.resource://com.zalrebex.elloapp/" + R.raw.in_call_ringtone);
        }

        return inCallRingtoneUri;
    }

    // Retries starting Bluetooth SCO every second for ten seconds, then falls back to the previous route
    private CountDownTimer getScoTimer() {
        // onFinish runs only if SCO has not connected in time, since onScoAudioConnected cancels
        // the timer. After a GSM call it goes back to the speaker if that was the saved route and
        // to the earpiece otherwise.
        if (scoTimer == null) {
            scoTimer = new CountDownTimer(10000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    Logger.info(TAG, "onTick");
                    audioManager.startBluetoothSco();
                }

                @Override
                public void onFinish() {
                    scoTimerActive = false;

                    if (headsetTemporarilyOn) {
                        if (resumeSpeaker) {
                            pause();
                        } else {
                            prepare();
                        }
                        headsetTemporarilyOn = false;
                    } else {
                        prepare();
                    }

                    Logger.info(TAG, "onFinish fail to connect to headset audio");
                }
            };
        }

        return scoTimer;
    }

    /**
     * The volatile field with the two null checks in getInstance creates one instance on first
     * use.
     */
    private static class InstanceHolder {
        private static volatile AudioRouter instance;
    }

    public static AudioRouter getInstance() {

        if (InstanceHolder.instance == null) {
            synchronized (AudioRouter.class) {
                if (InstanceHolder.instance == null) {
                    InstanceHolder.instance = new AudioRouter();
                }
            }
        }
        return InstanceHolder.instance;
    }

    private void speakerFallback() {
        pause();
        headsetTemporarilyOn = false;
    }

    // The names the call code uses for the router's work.

    /** Routes the audio for an incoming call before its ringtone starts. */
    public void startRingtone() { unmute(); }

    /**
     * Only chooses the ringtone URI; mute plays it.
     */
    public void playRingtone(int resId) { setVolume(resId); }

    /**
     * Starts the vibration and the ringtone together.
     */
    public void startIncomingVibration() { mute(); }

    public void startIncomingRing() { mute(); }

    public void stopRingtone() { initialize(); }

    public void stopCallTimer() { initialize(); }

    public boolean isRingtonePlaying() { return isLooping(); }

    /** Routes the audio for an outgoing call and starts its ringback loop. */
    public void startRingback() {
        routeOutgoing();
        SoundServiceImpl.getInstance().hide();
    }

    public void prepareOutgoingCall() { startRingback(); }

    public void stopRingback() { SoundServiceImpl.getInstance().show(); }

    public void stopCallSounds() { stopRingback(); }

    /** Plays the given sound once on the call stream. */
    public synchronized void playSound(int resId) {
        // setSpeed keeps only the first sound it is given, so each call starts from none.
        endCallUri = null;
        setSpeed(resId);
        stopRecording();
    }

    public void stopSound() { stopVibration(); }

    public void playBusyTone() { stopPlayback(); }

    public void showBusyTone() { stopPlayback(); }

    /**
     * Only stores the loop sound's URI, and only the first one; enableHoldState starts the loop.
     */
    public void playHoldSound(int resId) { seek(resId); }

    public void playLoopSound(int resId) { seek(resId); }

    public void enableHoldState() { destroy(); }

    public void resetAudioRoute() { reset(); }

    public void releaseCallResources() { routeTerminated(); }

    public void releaseAudioFocus() { routeTerminated(); }

    public boolean isInCallMode() { return isPaused(); }

    public void setInCallMode(boolean inCall) { setLooping(inCall); }

    public boolean isHoldControlsLocked() { return isPaused(); }

    public AudioRoute getRoutingType() { return getCallback(); }

    public CallSessionManager getHeadsetListeners() { return callSessionManager; }

    public AudioRoutingNotifier getRoutingListeners() { return routingNotifier; }

    public CallSessionManager getHeadsetState() { return callSessionManager; }

    public CallSessionManager getZangiHeadsetObservable() { return callSessionManager; }

    public BluetoothController getCallAudioNotifier() { return bluetoothController; }

    public CallSessionManager getMediaStateNotifier() { return callSessionManager; }

    public AudioRoutingNotifier getStatisticNotifier() { return routingNotifier; }

    /**
     * Reports the earpiece route from isStopped, not a headset hardware state.
     */
    public boolean isHeadsetConnected() { return isStopped(); }

    public boolean isSpeakerSelected() { return isMuted(); }

    public boolean isAudioCallActive() { return isPaused(); }

    public CallSessionManager getSpeakerNotifier() { return callSessionManager; }

    public BluetoothController getBluetoothState() { return bluetoothController; }

    public BluetoothController getHeadsetNotifier() { return bluetoothController; }

    public AudioRoutingNotifier getAudioRouteState() { return routingNotifier; }

    public AudioRoutingNotifier getRouteNotifier() { return routingNotifier; }

    public boolean isAudioGoesByHeadset() { return isStopped(); }

    public boolean isEarpieceActive() { return isStopped(); }

    public boolean isSpeakerActive() { return isMuted(); }

    public boolean isSpeakerOn() { return isMuted(); }

    public boolean isBluetoothActive() { return isReady(); }

    public boolean isBluetoothMode() { return isReady(); }

    public boolean isBluetoothOn() { return isReady(); }

    /**
     * Checks only whether Bluetooth is available and changes no route.
     */
    public boolean canSwitchToBluetooth() { return bluetoothController.isAvailable(); }

    public boolean isBluetoothConnected() { return bluetoothController.isAvailable(); }

    /** Starts Bluetooth SCO and routes to it when a headset is there; false otherwise. */
    public boolean isBluetoothAvailable() { return isRecording(); }

    public boolean setBluetoothOnWithStart() { return isRecording(); }

    public void switchToBluetooth() { isRecording(); }

    public void routeToBluetooth() { isRecording(); }

    public void switchToSpeaker() { pause(); }

    public void turnSpeakerOn() { pause(); }

    public void turnOnSpeaker() { pause(); }

    public void routeToSpeaker() { pause(); }

    public void switchToEarpiece() { prepare(); }

    public void turnSpeakerOff() { prepare(); }

    public void turnOffSpeaker() { prepare(); }

    public void routeToHeadset() { prepare(); }

}
