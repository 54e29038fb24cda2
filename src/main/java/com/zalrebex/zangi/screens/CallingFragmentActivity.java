/*
 * Hosts one call screen and swaps call-stage fragments into R.id.main_layout_general as
 * signalling, registration and media events arrive through NotificationCenter observers. onCreate
 * builds the first fragment from the screen state stored under AppConstants.callScreenAction. It
 * then sends the outgoing call on a background executor, or holds a fake call until registration
 * succeeds. Each UI event accepted for the current session may install a new fragment and is then
 * forwarded to the fragment held in currentUIProccessor. Timers watch for a missing call result,
 * missing audio and lost registration, and hang up or close the call when they expire. closeCall
 * cancels the timers, terminates the session and finishes the activity.
 */
package com.zalrebex.zangi.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.events.CallUiEventType;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.ConferenceCallUiListener;
import com.zalrebex.zangi.core.managers.ConferenceManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.UserAccount;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.groupcall.CallEventsListener;
import com.zalrebex.zangi.screens.groupcall.ConferenceCallFragment;
import com.zalrebex.zangi.screens.phone.BusyCallFragment;
import com.zalrebex.zangi.screens.phone.CallUnavailableScreen;
import com.zalrebex.zangi.screens.phone.CloseAnsweringFragment;
import com.zalrebex.zangi.screens.phone.IncomingCallFragment;
import com.zalrebex.zangi.screens.phone.InCallScreen;
import com.zalrebex.zangi.screens.phone.OutgoingCallFragment;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;
import com.zalrebex.zangi.screens.phone.callback.InCallListener;
import com.zalrebex.zangi.screens.phone.callback.OpenChatListener;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.screens.phone.callback.VideoCallListener;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;

import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

/**
 * Implements the video, statistics, in-call, open-chat and conference callbacks, so fragments and
 * the call engine can drive the screen back through the activity. While the activity is alive,
 * other code reaches it statically through getInstance.
 */
public class CallingFragmentActivity extends AppModeNotifierActivity implements VideoCallListener, StatisticListener, InCallListener, OpenChatListener, ConferenceCallFragment.ConferenceCallListener {

    private static String TAG = CallingFragmentActivity.class.getCanonicalName();
    /**
     * Captured from the engine in onCreate. When it is true and no chat was opened, closeActivity
     * moves the task to the back.
     */
    private boolean mStartedFromBackground;
    /**
     * Stops the ringtone when the screen turns off. It is registered in onCreate and unregistered
     * in onDestroy, so it stays active while the activity is paused.
     */
    private BroadcastReceiver mScreenOffReceiver;

    /**
     * Built by initProfileReceiver in onCreate, registered in onResume and unregistered in
     * onPause. It refreshes the caller details when a profile broadcast names the remote number.
     */
    private BroadcastReceiver profileBroadcastReceiver;
    /**
     * Held weakly so the static field never keeps a finished activity alive. onCreate sets it and
     * onDestroy clears it.
     */
    private static WeakReference<CallingFragmentActivity> thisWeak = new WeakReference<>(null);

    /**
     * When non-null, onCreate installs it as the activity's intent before anything reads
     * getIntent.
     */
    public static Intent intent = null;
    /**
     * Set true when a call switches to video, and reset to false when the activity closes or is
     * destroyed.
     */
    public static boolean chatScreenButtonsState = false;
    /**
     * Screen states stored as an int under AppConstants.callScreenAction. prepareNewCallState
     * reads them back, defaulting to STATE_INCOMING, and CallStateRunnable and processVideoCall
     * write them.
     */
    public static final int STATE_INCOMING = 0;
    public static final int STATE_OUTGOING = 1;
    public static final int STATE_INCALL = 2;

    public static final int STATE_VIDEOCALL = 3;
    public static final int STATE_CONFERENCE_AUDIO_CALL = 4;


    /**
     * Delays for the closing timers: SUICIDE_TIME after a terminating UI event, SUICIDE_LONG_TIME
     * after CLOSE_CALL_RESULT, and SUICIDE_NOT_CONNECTED_TIME after a failed or pending
     * registration state.
     */
    public static final int SUICIDE_TIME = 100;
    public static final int SUICIDE_LONG_TIME = 500;
    public static final int SUICIDE_NOT_CONNECTED_TIME = 25000;
    /**
     * If no call result arrives after sendCall, the status is updated at
     * CALL_RESULT_WAITING_TIMEOUT. The call is hung up CALL_RESULT_MESSAGE_WAITING_TIMEOUT later,
     * 7000 + 5000 = 12000 after sending.
     */
    public static final long CALL_RESULT_WAITING_TIMEOUT = 7000;
    public static final long CALL_RESULT_MESSAGE_WAITING_TIMEOUT = 5000;
    /**
     * The no-audio timer armed on CONNECTED waits for the sum of these two values, 12000 + 1500 =
     * 13500.
     */
    public static final long AUDIO_WAITING_TIMEOUT = 12000;
    public static final long AUDIO_WAITING_MESSAGE_TIMEOUT = 1500;

    /**
     * Receives every UI event that onUiEvent accepts, after any screen change that event causes.
     * It is held weakly so a replaced fragment can be collected.
     */
    protected WeakReference<UiEventListener> currentUIProccessor = null;

    /**
     * The fragment now in the container. Status and profile changes use its type to pick which
     * update method to call.
     */
    protected WeakReference<BaseZangiFragment> currentFragment = null;

    /**
     * Set only while a VideoCallScreen is the active fragment; video connection and media phrases
     * are forwarded to it.
     */
    protected WeakReference<VideoCallListener> currentVideoCallProcessor = null;
    /**
     * Both handlers are created on the thread that constructs the activity. Screen swaps for the
     * connected and video states are posted through them rather than run inline.
     */
    private Handler inCallHandler = new Handler();
    private Handler videoCallHandler = new Handler();
    /**
     * Number of the active session, taken in onCreate with every '+' removed, so "+12" becomes
     * "12". closeCall asks the profile service to select it.
     */
    private String callNumber = null;

    /**
     * Session UI from the last event accepted for the current session. terminateSession reads its
     * id and timestamp from here.
     */
    private ZangiAVSessionUI mAVSessionUI;
    /**
     * Each timer field below is paired with a task field. Every site that arms a timer sets both
     * fields, and every cancel path clears both.
     */
    private TimerTask mTimerTaskSuicide = null;
    private NamedTimer mTimerSuicide;
    private NamedTimer mTimerSuicideNotCon = null;
    private TimerTask mTimerTaskSuicideNotCon = null;

    /**
     * Set through setOpenChat. When it is true, closeActivity leaves the task in front instead of
     * moving it back.
     */
    private boolean openChat = false;

    /**
     * Fake-call status timer, scheduled for the signalling service's first check phase duration.
     */
    private NamedTimer messageTimer;
    private TimerTask messageTimeTask = null;

    /**
     * Fake-call deadline, scheduled for the second check phase duration. When it expires, its task
     * calls closeFakeCall.
     */
    private TimerTask mRegistrationTimerTask = null;
    private NamedTimer mRegistrationTimer;

    /**
     * Armed on CONNECTED for calls that are neither group nor screen-sharing, and cancelled by an
     * AUDIO event or any close path.
     */
    private NamedTimer audioTimer;
    private TimerTask audioTimerTask = null;

    /**
     * Armed by sendCall for calls that are not group calls. It is cancelled once a result, audio
     * or a replaced call id arrives.
     */
    private TimerTask callResultTimerTask = null;
    private NamedTimer callResultTimer;

    private TimerTask callResultMessageTimerTask = null;
    /**
     * The call-result task creates this from inside its own run method, and
     * invalidateCallResultMessageTimer drops the whole wrapper.
     */
    private AtomicReference<NamedTimer> callResultMessageTimer;

    /**
     * Session UI timestamp taken at termination, or -1 when no session UI was stored. The check in
     * closeActivity needs it to be at least 300000.
     */
    private long callDuration = 0;
    /**
     * Last state read by prepareNewCallState, and -1 until onCreate runs it. onStart and onStop
     * use it to decide whether to count this screen in inst.
     */
    private int currentState = -1;
    /** How many incoming-call screens are started and not yet stopped. */
    private static int inst = 0;
    /**
     * Builds the receiver only; onResume registers it. It acts only when the broadcast number
     * equals the current session's remote number, and then refreshes whichever of the three call
     * fragments is showing. Any other fragment, or none, is left alone.
     */
    private void initProfileReceiver(){
        profileBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER");
                AvSession session = CallSession.getCurrentSession();
                if (session != null && number != null && number.equals(session.getRemoteNumber())) {
                    if (currentFragment != null && currentFragment.get() != null) {
                        if (currentFragment.get() instanceof IncomingCallFragment) {
                            ((IncomingCallFragment)currentFragment.get()).showCallInfo("");
                        } else if (currentFragment.get() instanceof OutgoingCallFragment) {
                            ((OutgoingCallFragment)currentFragment.get()).refreshCallState();
                        } else if (currentFragment.get() instanceof InCallScreen) {
                            ((InCallScreen)currentFragment.get()).refreshCallInfo();
                        }
                    }
                }
            }
        };
    }

    /**
     * Routes a status change to the showing fragment by its type, because each of the three
     * fragment types names its update method differently. Other fragments get nothing.
     */
    private void applyConnectionStatus(boolean showMessage, boolean isCDRState) {
        if (currentFragment != null && currentFragment.get() != null) {
            if (currentFragment.get() instanceof IncomingCallFragment) {
                ((IncomingCallFragment)currentFragment.get()).updateConnectionStatus(showMessage, isCDRState);
            } else if (currentFragment.get() instanceof OutgoingCallFragment) {
                ((OutgoingCallFragment)currentFragment.get()).onConnectionStatusChanged(showMessage, isCDRState);
            } else if (currentFragment.get() instanceof InCallScreen) {
                ((InCallScreen)currentFragment.get()).onConnectionStatusChanged(showMessage, isCDRState);
            }
        }
    }

    /**
     * Status changes come from timer tasks and observers, so the fragment update is posted to the
     * UI thread.
     */
    private void connectionStatusChanged(boolean showMessage, boolean isCDRState) {
        runOnUiThread(() -> applyConnectionStatus(showMessage, isCDRState));
    }

    /**
     * Cancels the no-audio hangup. audioTimer and audioTimerTask are always set and cleared
     * together, so the task is non-null while the timer is.
     */
    private void cancelAudioTimer() {
        if (audioTimer != null) {
            audioTimer.cancel();
            audioTimer.purge();
            audioTimer = null;
            audioTimerTask.cancel();
            audioTimerTask = null;
        }
    }

    /**
     * Sends the pending outgoing call at most once per session. It returns early when no session
     * id is set, or when the session is missing, incoming, or already has callSent true. It is
     * synchronized because onCreate runs it on an executor, while onNewIntent calls it directly on
     * the UI thread.
     */
    private synchronized void createCallIfBundleExist() {
        if (CallSession.currentSessionId != null) {
            Logger.info(TAG, "PING-PONG createCallIfBundleExist -> " + CallSession.currentSessionId);

            mAVSession = CallSession.getSessionById(CallSession.currentSessionId);
            if (mAVSession == null) {
                Logger.info(TAG, "PING-PONG createCallIfBundleExist -> mAVSession == null");
            }
            if ((mAVSession == null) || (mAVSession.isIncoming()) || (mAVSession.callSent)) {
                return;
            }
            Logger.info(TAG, "PING-PONG createCallIfBundleExist -> try to Send Call");
            // A call out, or any call while registered, goes out at once; otherwise a fake call
            // holds the screen until REGISTRATION_OK sends it.
            if (NotificationHelper.getInstance().getSettingsStore().getBoolean("CALL_OUT_ACTION", false)
                    || NotificationHelper.getInstance().getNetworkManager().isRegistered()) {
                Logger.info(TAG, "PING-PONG createCallIfBundleExist -> sendCall");
                // Set before sending, so a second pass through this method returns at the callSent
                // check.
                mAVSession.callSent = true;
                sendCall(0);
            } else {
                Logger.info(TAG, "PING-PONG createCallIfBundleExist -> start fake call");
                // The fake call keeps the outgoing screen up while the device is not registered.
                // REGISTRATION_OK in actionRegistrationEvent cancels both timers below and sends
                // the call if the session is still in fake state.
                mAVSession.startFakeCall();
                // With a first check phase, the status update waits for that phase to end; without
                // one, it is pushed at once.
                if (getSignallingService().hasFirstCheckPhase()) {
                    messageTimer = new NamedTimer("Message Timer");
                    messageTimeTask = getMessageTimerTask();
                    messageTimer.schedule(messageTimeTask, getSignallingService().getFirstCheckPhaseDuration());
                    Logger.info(TAG, "CHECK_PHASE getFirstCheckPhaseActualDuration() = " + getSignallingService().getFirstCheckPhaseDuration());
                } else {
                    connectionStatusChanged(false, false);
                }

                // If registration has not succeeded by the end of the second check phase, the
                // registration task closes the fake call.
                mRegistrationTimer = new NamedTimer("Registration timer");
                mRegistrationTimerTask = getRegistrationTimerTask();
                mRegistrationTimer.schedule(mRegistrationTimerTask, getSignallingService().getSecondCheckPhaseDuration());

                Logger.info(TAG, "CHECK_PHASE getSecondCheckPhaseActualDuration() = " + getSignallingService().getSecondCheckPhaseDuration());

                Logger.info(TAG, "PING-PONG FakeCallCreated");
            }
        }
    }

    /**
     * Lets onCreate submit call creation to the executor as a method reference.
     */
    private void startCreateCall() {
        createCallIfBundleExist();
    }

    /**
     * Returns true only when a ringtone was playing and got stopped. This lets processKeyDown
     * report volume keys as handled in that case alone.
     */
    private boolean stopRingTone() {
        boolean isPlaying = NotificationHelper.getInstance().getAudioController().isRingtonePlaying();
        if (isPlaying) {
            NotificationHelper.getInstance().getAudioController().stopRingtone();
        }
        return isPlaying;
    }

    /**
     * Subscribes to UI events for the life of the activity; onDestroy removes this activity's
     * observers.
     */
    private void registerSignalingEvent() {
        Logger.info(TAG, "PING-PONG onCreate registerSignalingEvent");
        NotificationCenter.INSTANCE.addObserver(this, NotificationId.ACTION_UI_EVENT, data -> onUiEvent(data));
    }

    /**
     * Drops the event when args, its text used as session id, or its session UI is missing, and
     * when the event is for another session. Terminating events schedule closeCall, and result and
     * audio events cancel timers. Busy, failure, incoming and answering events replace the shown
     * fragment. Every case that passes these checks then forwards the event to
     * currentUIProccessor, so a fragment installed here receives the event that created it.
     */
    private Unit onUiEvent(Object data) {
        Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive");
        Intent intentSecond = (Intent) data;
        ZangiUIEventArgs args = intentSecond.getParcelableExtra(ZangiUIEventArgs.EXTRA_UI_ARGS);
        Logger.info(TAG, "event args");
        if (args == null) {
            Logger.error(TAG, "Invalid event args");
            return Unit.INSTANCE;
        }
        String sessionId = args.getText();
        if (sessionId == null) {
            Logger.error(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);
            return Unit.INSTANCE;
        }
        ZangiAVSessionUI session = args.getSession();
        if (session == null) {
            Logger.error(TAG, "PING-PONG OnRtmpEvent onReceive sessionUI is null");
            return Unit.INSTANCE;
        }
        Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);
        Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive currentSessionId=" + CallSession.currentSessionId);
        // Events for any session other than the current one are dropped, and their session UI
        // is not stored, so terminateSession only uses the current session's UI.
        if (CallSession.currentSessionId == null || !CallSession.currentSessionId.equals(sessionId)) {
            Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive NOT EQUALS");
            return Unit.INSTANCE;
        }
        // Stored before the switch, so a closeCall scheduled by one of the cases below terminates
        // this session.
        setAVSessionUI(session);
        Logger.info(TAG, "EventType = " + args.getUiType());

        BaseZangiFragment fragment = null;
        switch (args.getUiType()) {
            case NO_AUDIO:
            case TERMWAIT:
            case TERMINATED:
                Logger.info(TAG, "!!!!!Terminated call");
                // Each terminating event creates a fresh timer and task; closeCall and onDestroy
                // cancel whichever pair the fields hold.
                mTimerTaskSuicide = getTimerTaskSuicide();
                mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                mTimerSuicide.schedule(mTimerTaskSuicide, SUICIDE_TIME);
                break;

            case CLOSE_CALL_RESULT:
                Logger.info(TAG, "!!!!!Terminated call");
                mTimerTaskSuicide = getTimerTaskSuicide();
                mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                // Waits 500 instead of the 100 used by the terminating events above, five times as
                // long.
                mTimerSuicide.schedule(mTimerTaskSuicide, SUICIDE_LONG_TIME);
                break;

            case RESULT_CALL:
                Logger.info(TAG, "RESULT_CALL");
                // A result has arrived, so the no-result chain must not update the status or hang
                // up.
                invalidateCallResultTimer();
                invalidateCallResultMessageTimer();
                connectionStatusChanged(true, true);
                if (mAVSession != null) {
                    // Hands the session its own suicide timer once the result is known.
                    mAVSession.startExtendedSuicideTimer();
                }
                break;

            case CONNECTED:
                CallSession callSession = CallSession.getCurrentSession();
                // Group calls go to the screen switch without arming the no-audio timer.
                if (callSession != null && callSession.isGroupCall()) {
                    processInCall(false);
                    break;
                }

                // Screen-sharing sessions also skip the no-audio timer. For other calls, the timer
                // fires after 13500 unless an AUDIO event cancels it first, and even then it hangs
                // up only non-video calls.
                if (!session.isScreenSharing()) {
                    audioTimer = new NamedTimer("Audio Timer");
                    audioTimerTask = getAudioTimerTask();
                    audioTimer.schedule(audioTimerTask, AUDIO_WAITING_TIMEOUT + AUDIO_WAITING_MESSAGE_TIMEOUT);
                }
                processInCall(false);
                break;

            case BUSY:
                Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive BUSY sessionId=" + sessionId);
                // BUSY, FAILED on an audio-only call, and INCOMPLETEADDRESS all show
                // BusyCallFragment. Only BUSY also cancels the call-result timers.
                fragment = new BusyCallFragment();
                ((BusyCallFragment) fragment).setSession(session);
                currentUIProccessor = new WeakReference<>(((BusyCallFragment) fragment));
                currentFragment = new WeakReference<>(fragment);
                FragmentTransaction empTransaction1 = getSupportFragmentManager().beginTransaction();
                empTransaction1.replace(R.id.main_layout_general, fragment);
                empTransaction1.commitAllowingStateLoss();
                // executePendingTransactions runs the commit now, so the fragment is attached
                // before the event is forwarded to it at the end of this method.
                getSupportFragmentManager().executePendingTransactions();
                invalidateCallResultTimer();
                invalidateCallResultMessageTimer();
                break;

            case NOT_FOUND:
                // NOT_FOUND also sets a lookup result on the screen. UNAVAILABLE, and a
                // REQUEST_TIME_OUT that does not close the call, show the same screen without one.
                fragment = new CallUnavailableScreen();
                Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive NOT_FOUND");
                ((CallUnavailableScreen) fragment).setSession(session);
                ((CallUnavailableScreen) fragment).setLookupResult(CallUiEventType.NOT_FOUND);
                currentUIProccessor = new WeakReference<>(((CallUnavailableScreen) fragment));
                currentFragment = new WeakReference<>(fragment);
                FragmentTransaction empTransaction2 = getSupportFragmentManager().beginTransaction();
                empTransaction2.replace(R.id.main_layout_general, fragment);
                empTransaction2.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;

            case FAILED:
                // A FAILED event on a call that is not audio-only changes no screen here, but the
                // event still reaches the current fragment below.
                if (session.isAudioOnly()) {
                    fragment = new BusyCallFragment();
                    ((BusyCallFragment) fragment).setSession(session);
                    currentUIProccessor = new WeakReference<>(((BusyCallFragment) fragment));
                    currentFragment = new WeakReference<>(fragment);
                    FragmentTransaction empTransaction3 = getSupportFragmentManager().beginTransaction();
                    empTransaction3.replace(R.id.main_layout_general, fragment);
                    empTransaction3.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
                break;

            case REQUEST_TIME_OUT:
                // When the session asks for it, a timeout closes the call the same way TERMINATED
                // does.
                if (session.shouldCloseOnTimeout()) {
                    mTimerTaskSuicide = getTimerTaskSuicide();
                    mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                    mTimerSuicide.schedule(mTimerTaskSuicide, SUICIDE_TIME);
                    break;
                }
                // otherwise falls through to show the unavailable screen

            case UNAVAILABLE:
                fragment = new CallUnavailableScreen();
                ((CallUnavailableScreen) fragment).setSession(session);
                currentUIProccessor = new WeakReference<>(((CallUnavailableScreen) fragment));
                currentFragment = new WeakReference<>(fragment);
                FragmentTransaction empTransaction4 = getSupportFragmentManager().beginTransaction();
                empTransaction4.replace(R.id.main_layout_general, fragment);
                empTransaction4.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;

            case INCOMPLETEADDRESS:
                fragment = new BusyCallFragment();
                ((BusyCallFragment) fragment).setSession(session);
                currentUIProccessor = new WeakReference<>(((BusyCallFragment) fragment));
                currentFragment = new WeakReference<>(fragment);
                FragmentTransaction empTransaction5 = getSupportFragmentManager().beginTransaction();
                empTransaction5.replace(R.id.main_layout_general, fragment);
                empTransaction5.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;

            case INCOMING:
                Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive INCOMING");
                // An incoming fragment is created only when popping to an "INCOMING" back-stack
                // entry pops nothing and no fragment carries that tag. This keeps a repeated
                // INCOMING event from stacking a second screen.
                boolean isCallActive = false;
                try {
                    isCallActive = getSupportFragmentManager().popBackStackImmediate("INCOMING", 0);
                } catch (IllegalStateException ex) {
                    // popBackStackImmediate throws IllegalStateException once the activity state
                    // is saved. The error is logged and the tag check below still runs.
                    Logger.error(TAG, ex.getMessage());
                }
                if (!isCallActive && getSupportFragmentManager().findFragmentByTag("INCOMING") == null) {
                    fragment = new IncomingCallFragment();
                    currentUIProccessor = new WeakReference<>(((IncomingCallFragment) fragment));
                    currentFragment = new WeakReference<>(fragment);
                    FragmentTransaction empTransaction6 = getSupportFragmentManager().beginTransaction();
                    empTransaction6.replace(R.id.main_layout_general, (Fragment) (((IncomingCallFragment) fragment)), "INCOMING");
                    empTransaction6.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
                // Runs even when the incoming screen already existed: it requests call permission
                // and looks up the caller's profile in the background.
                CallHelper.requestCallPermission(false);
                getUserProfileIfnotContact(session.getRemoteUser());
                break;

            case CLOSE_ANSWERING_OUTGOING:
                fragment = new CloseAnsweringFragment();
                ((CloseAnsweringFragment) fragment).setSession(session);
                currentUIProccessor = new WeakReference<>(((CloseAnsweringFragment) fragment));
                currentFragment = new WeakReference<>(fragment);
                FragmentTransaction empTransaction7 = getSupportFragmentManager().beginTransaction();
                empTransaction7.replace(R.id.main_layout_general, fragment);
                empTransaction7.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;

            case CLOSE_ANSWERING_INCOMING:
                Logger.info(TAG, "!!!!!Terminated call");
                fragment = new CloseAnsweringFragment();
                ((CloseAnsweringFragment) fragment).setSession(session);
                currentUIProccessor = new WeakReference<>(((CloseAnsweringFragment) fragment));
                currentFragment = new WeakReference<>(fragment);
                FragmentTransaction empTransaction8 = getSupportFragmentManager().beginTransaction();
                empTransaction8.replace(R.id.main_layout_general, fragment);
                empTransaction8.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;

            case MEDIA_UPDATED:
                // Media phrases are handled only when video calls are enabled in AppConstants.
                if (AppConstants.hasVideoCall) {
                    Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED ");
                    String value = args.getRecipient();
                    Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED phrase = " + value);
                    processVideoCall(value);
                    break;
                }
                break;
            case POOR_CONNECTION:
                if (AppConstants.hasVideoCall) {
                    String value = args.getRecipient();
                    processVideoCallConnection(value);
                    Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive POOR_CONNECTION phrase = " + value);
                    break;
                }
                break;
            // Audio has arrived, so the no-audio hangup is cancelled.
            case AUDIO:
                cancelAudioTimer();
                invalidateCallResultTimer();
                invalidateCallResultMessageTimer();
                break;
            default:
                break;
        }

        // A fragment that has already been collected is skipped.
        if (currentUIProccessor != null && currentUIProccessor.get() != null) {
            Logger.error(TAG, "currentInviteProcessor processInviteEvent(args) called");
            currentUIProccessor.get().onUiEvent(args);
        }
        return Unit.INSTANCE;
    }

    /**
     * Builds a fresh task on each call, because a java.util.TimerTask can be scheduled only once.
     */
    private TimerTask getTimerTaskSuicide() {
        return new TimerTask() {
            @Override
            public void run() {
                closeCall();
            }
        };
    }

    /**
     * Runs when the first check phase ends without registration, and pushes a status update with
     * both flags false.
     */
    private TimerTask getMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.info(TAG, "PING-PONG getMessageTimerTask()()");
                connectionStatusChanged(false, false);
            }
        };
    }

    /**
     * Hangs up only a non-video current call. A video call, or no session, is left as it is.
     */
    private TimerTask getAudioTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                CallSession callSession = CallSession.getCurrentSession();
                if (callSession != null && !callSession.isVideoCall()) {
                    callSession.hangUpAnsweringCall();
                }

            }
        };
    }

    /**
     * Fires CALL_RESULT_WAITING_TIMEOUT after sendCall. It stops when the session is gone or
     * CallSession.resultCallId is already set. Otherwise it updates the status and schedules the
     * message task, which repeats the same check because a result may arrive in between.
     */
    private TimerTask getCallResultTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (CallSession.getCurrentSession() == null || CallSession.resultCallId != null) {
                    return;
                }
                connectionStatusChanged(false, false);
                Logger.info(TAG, "CHECK_PHASE getCallResultTimerTask()");
                callResultMessageTimer = new AtomicReference<>();
                callResultMessageTimer.set(new NamedTimer("Call Result Message Timer"));
                callResultMessageTimerTask = getCallResultMessageTimerTask();
                callResultMessageTimer.get().schedule(callResultMessageTimerTask, CALL_RESULT_MESSAGE_WAITING_TIMEOUT);
            }
        };
    }

    /**
     * Last step of the no-result chain: it calls hangupCallResult unless the session has ended or
     * a result id has arrived.
     */
    private TimerTask getCallResultMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                CallSession callSession = CallSession.getCurrentSession();
                Logger.info(TAG, "CHECK_PHASE getCallResultMessageTimerTask()");
                if (callSession == null || CallSession.resultCallId != null) {
                    return;
                }
                callSession.hangupCallResult();
            }
        };
    }

    /**
     * Deadline task for a fake call that has not been replaced by a real one.
     */
    private TimerTask getRegistrationTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.info(TAG, "PING-PONG getRegistrationTimerTask()");
                closeFakeCall();
            }
        };
    }

    /**
     * Starts the call with the account's identity email. No result timer is armed when the current
     * session has a replacementSessionId or the call is a group call, so the result timers never
     * hang up those calls.
     */
    private void sendCall(int signallingType) {
        Logger.info(TAG, "CHECK_PHASE sendCall() = ");
        mAVSession.startCall2(signallingType, UserAccount.INSTANCE.getIdentityEmail());
        if (CallSession.getCurrentSession() != null && CallSession.getCurrentSession().replacementSessionId != null) {
            return;
        }
        if (mAVSession.isGroupCall()) return;
        callResultTimer = new NamedTimer("Call Result Timer");
        callResultTimerTask = getCallResultTimerTask();
        callResultTimer.schedule(callResultTimerTask, CALL_RESULT_WAITING_TIMEOUT);
    }

    /**
     * Resolved from CallSession.currentSessionId in createCallIfBundleExist. It stays null until
     * that runs, and every use checks it first.
     */
    private CallSession mAVSession;

    private void setAVSessionUI(ZangiAVSessionUI sessionUi) {
        mAVSessionUI = sessionUi;
    }

    private ZangiAVSessionUI getAVSessionUI() {
        return mAVSessionUI;
    }

    /**
     * Ends the call from the activity side. It selects the caller's profile, cancels every timer
     * pair, leaves in-call audio mode, terminates the session and finishes. terminateSession must
     * run before closeActivity, because closeActivity's duration check reads the callDuration that
     * terminateSession sets.
     */
    public void closeCall() {
        Logger.info(TAG, "PING-PONG OnRtmpEvent closeCall()");
        Logger.info(TAG, "!!!!!Finish time = " + System.currentTimeMillis());
        if (callNumber != null) {
            ZangiEngine.getInstance().getProfileService().selectProfile(callNumber);
        }
        if (mTimerTaskSuicide != null) {
            mTimerTaskSuicide.cancel();
            mTimerTaskSuicide = null;
        }
        if (mTimerSuicide != null) {
            mTimerSuicide.cancel();
            mTimerSuicide.purge();
            mTimerSuicide = null;
        }
        if (mTimerTaskSuicideNotCon != null) {
            mTimerTaskSuicideNotCon.cancel();
            mTimerTaskSuicideNotCon = null;
        }
        if (mTimerSuicideNotCon != null) {
            mTimerSuicideNotCon.cancel();
            mTimerSuicideNotCon.purge();
            mTimerSuicideNotCon = null;
        }
        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }
        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }

        cancelAudioTimer();

        invalidateCallResultTimer();
        invalidateCallResultMessageTimer();

        if (NotificationHelper.getInstance().getAudioController().isInCallMode()) {
            NotificationHelper.getInstance().getAudioController().setInCallMode(false);
        }
        terminateSession();
        closeActivity();
    }

    /**
     * Cancels only the two fake-call timers, and hangs up the current session if it is still a
     * fake call. It does not finish the activity itself.
     */
    public void closeFakeCall() {
        Logger.info(TAG, "PING-PONG closeFakeCall()");
        Logger.info(TAG, "!!!!!Finish time = " + System.currentTimeMillis());

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }
        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }

        if (CallSession.getCurrentSession() != null && CallSession.getCurrentSession().isInFakeCallState()) {
            CallSession.getCurrentSession().hangUpFakeCall();
        }
    }

    /**
     * Records that the user acted on the call, then calls userIsOnline.
     */
    public void setUserInterated() {
        userIntaracted = true;
        userIsOnline();
    }

    /**
     * Set through setUserInterated.
     */
    public boolean userIntaracted = false;

    /**
     * Runs on the app executor. The number is parsed without '+' against the user's identity zip
     * code, and a profile is requested only when parsing yields a number.
     */
    private static void getUserProfileIfnotContact(final String phoneBook) {
        MainApplication.Companion.getExecutor().execute(() -> {
            String num = AppUtils.parsePhoneNumberWithoutPlus(phoneBook, AppUtils.getIdentityZipCode(), true);
            if (num != null) {
                NotificationHelper.getInstance().getProfileService().selectProfile(num);
            }
        });
    }

    public static synchronized void setInstance(CallingFragmentActivity instance) {
        thisWeak = new WeakReference<>(instance);
    }

    /**
     * Returns null once onDestroy has run or the activity has been collected.
     */
    public static synchronized CallingFragmentActivity getInstance() {
        return thisWeak.get();
    }

    /**
     * Resets the static call flags and the CALL_OUT_ACTION setting that createCallIfBundleExist
     * reads, then finishes.
     */
    protected void closeActivity() {
        Logger.info(TAG, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        CallHelper.requestCallPermission(false);

        NotificationHelper.getInstance().getSettingsStore().putBoolean("CALL_OUT_ACTION", false);
        chatScreenButtonsState = false;
        VideoCallScreen.isVideoScreenVisible = false;
        // When the call started the app from the background and no chat was opened, the whole task
        // is moved behind others before finishing.
        if (isStartedFromBackground() && !openChat) {
            moveTaskToBack(true);
        }
        finish();
        Logger.info(TAG, "!!!!!Activity finish");
        Logger.info(TAG, "closeActivity() Call_Duration = " + callDuration);
        // The check needs a call of at least 300000 by the session timestamp, a stored screen
        // state from 0 to 2, and at least 86400000 ms, one day, since the stored time. With both
        // settings missing, the defaults "0" and "0" give state 0 and a gap equal to the current
        // time, so the check passes.
        if (isRateShareInvite && callDuration >= 300000L) {
            int lastScreentState = Integer.valueOf(NotificationHelper.getInstance().getSettings().getString(AppConstants.rateShareInviteScreenStateKey, "0"));
            long lastRateScreenFalseStateRare = Long.parseLong(NotificationHelper.getInstance().getSettings().getString(AppConstants.rateShareInviteLastTimeKey, "0"));
            if (lastScreentState >= 0
                    && (lastScreentState <= 2)
                    && (System.currentTimeMillis() - lastRateScreenFalseStateRare >= 86400000L)) {
                Logger.info(TAG, "startActivity()  RateShareInviteActivity");
            }
        }
    }


    /**
     * Runs on the UI thread through onRegistrationEvent. REGISTRATION_OK cancels the not-connected
     * timer and both fake-call timers, and sends the call if it is still fake. Every other listed
     * state arms the not-connected close.
     */
    public void actionRegistrationEvent(RegistrationEventArgs args) {
        switch (args.getState()) {
            case REGISTRATION_OK: {
                Logger.warn(TAG, " REGISTRATION_OK");
                connectionStatusChanged(true, true);
                if (mTimerTaskSuicideNotCon != null) {
                    mTimerTaskSuicideNotCon.cancel();
                    mTimerTaskSuicideNotCon = null;
                }
                if (mTimerSuicideNotCon != null) {
                    mTimerSuicideNotCon.cancel();
                    mTimerSuicideNotCon.purge();
                    mTimerSuicideNotCon = null;
                }
                if (messageTimeTask != null) {
                    messageTimeTask.cancel();
                    messageTimeTask = null;
                }

                if (messageTimer != null) {
                    messageTimer.cancel();
                    messageTimer.purge();
                    messageTimer = null;
                }
                if (mRegistrationTimerTask != null) {
                    mRegistrationTimerTask.cancel();
                    mRegistrationTimerTask = null;
                }
                if (mRegistrationTimer != null) {
                    mRegistrationTimer.cancel();
                    mRegistrationTimer.purge();
                    mRegistrationTimer = null;
                }

                // Sends through sendCall, so the result timer is armed here as well.
                if (mAVSession != null && mAVSession.isInFakeCallState()) {
                    sendCall(0);
                }
                break;
            }

            case REGISTRATION_INPROGRESS:
            case UNREGISTRATION_OK:
            case UNREGISTRATION_INPROGRESS:
            case UNREGISTRATION_NOK:
            case CONNECTION_NOK:
            case REGISTRATION_NOK: {
                Logger.info(TAG, " REGISTRATION_NOK");
                // Only the first failure arms the timer; later failures do not push the deadline
                // back. The call therefore closes SUICIDE_NOT_CONNECTED_TIME after the first
                // failure unless REGISTRATION_OK cancels the timer.
                if (mTimerTaskSuicideNotCon == null) {
                    Logger.info(TAG, "init mTimerTaskSuicideNotCon");
                    mTimerTaskSuicideNotCon = getTimerTaskSuicide();
                    mTimerSuicideNotCon = new NamedTimer("REGISTRATION_NOK suicide timer");
                    mTimerSuicideNotCon.schedule(mTimerTaskSuicideNotCon, SUICIDE_NOT_CONNECTED_TIME);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Registration events arrive through NotificationCenter and are handled on the UI thread.
     */
    private Unit onRegistrationEvent(Object data){
        final RegistrationEventArgs args = (RegistrationEventArgs) data;
        runOnUiThread(() -> actionRegistrationEvent(args));
        return Unit.INSTANCE;
    }

    /**
     * A replaced call id cancels both result timers, just as sendCall skips them for sessions with
     * a replacementSessionId.
     */
    private Unit onReplaceCallId(Object data) {
        invalidateCallResultTimer();
        invalidateCallResultMessageTimer();
        return Unit.INSTANCE;
    }

    /**
     * Passes the raw bytes stored under "data" to the conference listener when one has been set.
     */
    private Unit onConferenceActiveUserData(Object data){
        Intent in = (Intent) data;
        byte[] buffer = in.getByteArrayExtra("data");
        if (conferenceCallService != null) {
            conferenceCallService.get().onDataReceived(buffer);
        }
        return Unit.INSTANCE;
    }

    /**
     * Rebuilds the screen from the stored state. STATE_INCOMING adds an incoming fragment only
     * when none is present. STATE_OUTGOING finishes when there is no current session.
     * STATE_VIDEOCALL requires video to be enabled and clears the translucent window flags before
     * adding a VideoCallScreen, if none exists. An unknown state adds nothing.
     */
    private void prepareNewCallState() {
        currentState = NotificationHelper.getInstance().getStorage().getPreferences().getInt(AppConstants.callScreenAction, STATE_INCOMING);

        switch (currentState) {
            case STATE_INCOMING:
                if (!getSupportFragmentManager().popBackStackImmediate("INCOMING", 0) && getSupportFragmentManager().findFragmentByTag("INCOMING") == null) {
                    IncomingCallFragment fragment = new IncomingCallFragment();
                    currentUIProccessor = new WeakReference<>((fragment));
                    currentFragment = new WeakReference<>(fragment);
                    final FragmentTransaction empTransaction = getSupportFragmentManager().beginTransaction();
                    empTransaction.replace(R.id.main_layout_general, fragment, "INCOMING");
                    empTransaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                    return;
                }
                break;

            case STATE_CONFERENCE_AUDIO_CALL:
                // The conference fragment gets the error type read from the launch intent, and its
                // UI listener is registered with ConferenceManager.
                ConferenceCallFragment conferenceCallFragment = new ConferenceCallFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("error_type", conferenceCallErrorType);
                conferenceCallFragment.setArguments(bundle);
                conferenceCallFragment.setHostActivity(new WeakReference<>(this));
                currentFragment = new WeakReference<>(conferenceCallFragment);
                FragmentTransaction empTransaction1 = getSupportFragmentManager().beginTransaction();
                empTransaction1.replace(R.id.main_layout_general, conferenceCallFragment, "CONFERENCE");
                empTransaction1.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();

                createConferenceCallUiListener();
                // The manager receives a weak reference, so the conferenceCallUiListener field is
                // what keeps the listener reachable.
                ConferenceManager.INSTANCE.setUiListener(new WeakReference<>(conferenceCallUiListener));

                break;

            case STATE_OUTGOING:
                OutgoingCallFragment outgoingCallFragment = new OutgoingCallFragment();
                currentUIProccessor = new WeakReference<>(outgoingCallFragment);
                currentFragment = new WeakReference<>(outgoingCallFragment);
                CallSession callSession = CallSession.getCurrentSession();
                if(callSession == null) {
                    finish();
                    return;
                }
                // The outgoing screen gets a fresh session UI created from the current session.
                outgoingCallFragment.setAvSession(callSession.createSessionUI());
                empTransaction1 = getSupportFragmentManager().beginTransaction();
                empTransaction1.replace(R.id.main_layout_general, outgoingCallFragment);
                empTransaction1.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                getUserProfileIfnotContact(callSession.getContactNumber());
                break;

            case STATE_INCALL:
                // The in-call screen is installed without checking for a session.
                InCallScreen inCallScreen = (InCallScreen) Fragment.instantiate(this, InCallScreen.class.getName());
                currentUIProccessor = new WeakReference<>(inCallScreen);
                currentFragment = new WeakReference<>(inCallScreen);
                FragmentTransaction empTransaction2 = getSupportFragmentManager().beginTransaction();
                empTransaction2.replace(R.id.main_layout_general, inCallScreen);
                empTransaction2.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;

            case STATE_VIDEOCALL:
                if (!isVideoCallEnable) {
                    break;
                }
                // Clears the translucent bars that onCreate sets on KitKat-era devices and resets
                // the system UI flags to 0 for video.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
                getWindow().getDecorView().setSystemUiVisibility(0);
                if (VideoCallScreen.weakInstance == null || VideoCallScreen.weakInstance.get() == null) {
                    VideoCallScreen videoCallScreen = (VideoCallScreen) Fragment.instantiate(this, VideoCallScreen.class.getName());
                    currentUIProccessor = new WeakReference<>(videoCallScreen);
                    currentFragment = new WeakReference<>(videoCallScreen);
                    currentVideoCallProcessor = new WeakReference<>(videoCallScreen);
                    FragmentTransaction empTransaction3 = getSupportFragmentManager().beginTransaction();
                    empTransaction3.replace(R.id.main_layout_general, videoCallScreen);
                    // commit, unlike commitAllowingStateLoss, throws IllegalStateException if the
                    // activity state is already saved.
                    empTransaction3.commit();
                    getSupportFragmentManager().executePendingTransactions();
                }
                break;

            default:
                break;
        }
    }
    /**
     * Copied from AppConstants when the activity is constructed; it gates the duration check in
     * closeActivity.
     */
    private boolean isRateShareInvite = AppConstants.rateShareInviteEnabled;
    /**
     * Receives a boolean and passes it as showMessage, with isCDRState true.
     */
    private Unit onConnectionStatusEvent(Object data) {
        boolean state = (boolean) data;
        connectionStatusChanged(state, true);
        return Unit.INSTANCE;
    }

    /**
     * Window flags and the no-title feature are set before super.onCreate and setContentView,
     * because requestWindowFeature must precede content. After the layout, it reads the background
     * flag and the conference error type, builds the first screen, subscribes to UI events, and
     * then sends the call on the executor. The screen and the observer therefore exist before any
     * event for the new call arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (intent != null) {
            setIntent(intent);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the call screen show over the lock screen, wake the display, stay on, and ignore
        // cheek presses.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in_call,R.anim.fade_out_short);
        setInstance(this);
        ZangiWrapper.addStatisticListener(this);
        Logger.info(TAG, "PING-PONG onCreate");
        if (CallSession.findActiveSession() != null) {
            callNumber = CallSession.findActiveSession().getCallNumber();
            if (callNumber != null && callNumber.contains("+")) {
                callNumber = callNumber.replace("+", "");
            }
        }
        setContentView(R.layout.base_fragment_activity);
        // On Lollipop and later the system bars are transparent, and on KitKat they are
        // translucent. In both cases the layout extends under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null) view.setVisibility(View.GONE);
        }
        findViewById(R.id.layout_top).setVisibility(View.GONE);
        mStartedFromBackground = getEngine().isStartedInBackground();
        if (getIntent() != null) {
            // -1 means no conference error; onResume uses this value to decide whether to stay
            // open without a session.
            conferenceCallErrorType = getIntent().getIntExtra("conference_call_error_type", -1);
        }
        prepareNewCallState();
        registerSignalingEvent();
        MainApplication.Companion.getExecutor().submit(this::startCreateCall);
        if (mScreenOffReceiver == null) {
            mScreenOffReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.info(TAG, "mScreenOffReceiver");
                    if (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        CallingFragmentActivity.this.stopRingTone();
                    }
                }
            };
        }

        if (closeConnectingReciver == null) {
            closeConnectingReciver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    connectionStatusChanged(true, true);
                }
            };
        }
        // If the first request is denied, the current call is hung up. A second request follows
        // for video sessions, and its result is ignored.
        PermissionHelper.requestPermissions(CallingFragmentActivity.this, 1001, true, (list, granted) -> {
            if (!granted && CallSession.getCurrentSession() != null) {
                CallSession.getCurrentSession().hangUp();
            }
        });
        if (CallSession.findActiveSession() != null && CallSession.findActiveSession().isVideoEnabled2()) {
            PermissionHelper.requestPermissions(CallingFragmentActivity.this, 1011, true, (list, granted) -> {
            });
        }
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        initProfileReceiver();
        NotificationCenter.INSTANCE.addObserver(this, NotificationId.REGISTRATION_EVENT, data -> onRegistrationEvent(data));
        NotificationCenter.INSTANCE.addObserver(this, NotificationId.REPLACE_CALL_ID, data -> onReplaceCallId(data));
        NotificationCenter.INSTANCE.addObserver(this, NotificationId.CONFERENCE_ACTIVE_USER_DATA, data -> onConferenceActiveUserData(data));
    }

    @Override
    protected void onDestroy() {
        // Cancels the same seven timer pairs as closeCall, removes this activity's
        // NotificationCenter observers and cancels the call notifications.
        super.onDestroy();
        deleteConferenceCalListeners();
        setInstance(null);
        ZangiWrapper.removeStatisticListener(this);
        Logger.info(TAG, "PING-PONG onDestroy");
        chatScreenButtonsState = false;
        if (mTimerTaskSuicide != null) {
            mTimerTaskSuicide.cancel();
            mTimerTaskSuicide = null;
        }
        if (mTimerSuicide != null) {
            mTimerSuicide.cancel();
            mTimerSuicide.purge();
            mTimerSuicide = null;
        }
        if (mTimerTaskSuicideNotCon != null) {
            mTimerTaskSuicideNotCon.cancel();
            mTimerTaskSuicideNotCon = null;
        }
        if (mTimerSuicideNotCon != null) {
            mTimerSuicideNotCon.cancel();
            mTimerSuicideNotCon.purge();
            mTimerSuicideNotCon = null;
        }
        if (mScreenOffReceiver != null) {
            unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiver = null;
        }

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }

        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }

        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }

        cancelAudioTimer();

        invalidateCallResultTimer();
        invalidateCallResultMessageTimer();

        NotificationCenter.INSTANCE.removeObserver(this);
        long i = System.currentTimeMillis();
        Logger.info(TAG, "!!!!!On destroy time = " + i);
        NotificationHelper.getInstance().cancelCallNotifications();
        Logger.info(TAG, "PING-PONG onDestroy sInstance=null");
        Logger.info(TAG, "!!!!!Destroy finished = " + (System.currentTimeMillis() - i));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ignores the intent when the current session id does not resolve to a session.
        if ((CallSession.currentSessionId == null) || (CallSession.getSessionById(CallSession.currentSessionId) == null)) {
            return;
        }

        prepareNewCallState();

        // Only an intent with extras may send a pending call, and createCallIfBundleExist still
        // refuses a session whose call was already sent.
        if (intent.getExtras() == null) {
            return;
        }
        createCallIfBundleExist();


        Logger.info(TAG, "PING-PONG onNewIntent");
    }

    /**
     * Without a stored session UI, it sets callDuration to -1 and does nothing else. Otherwise the
     * duration comes from the UI timestamp. A call that is unanswered or still in fake state is
     * terminated, and any session that is found is then removed.
     */
    protected void terminateSession() {
        Logger.info(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession()");
        final ZangiAVSessionUI sessionUI = getAVSessionUI();
        if (sessionUI == null) {
            callDuration = -1;
            Logger.info(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() sessionUI Is Null");
            return;
        }
        String sessionId = sessionUI.getSessionId();
        callDuration = sessionUI.getTimestamp();
        Logger.info(TAG, "Call_Duration = " + callDuration);
        Logger.info(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);
        CallSession callSession = CallSession.getSessionById(sessionId);
        if (callSession == null) {
            Logger.info(TAG, "Session is already closed");
            return;
        }
        if (!callSession.isCallAnswered()) {
            Logger.info(TAG, "!!!!!RTMP_CALL_EVENT_TYPE_CANCELED");
            callSession.terminateCall();
            Logger.info(TAG, "PING-PONG OnRtmpEvent closeCall() closeCall " + sessionId);
        }
        if (callSession.isInFakeCallState()) {
            callSession.terminateCall();
        }
        CallSession.removeSession(callSession);
        Logger.info(TAG, "PING-PONG OnRtmpEvent closeCall() releaseSession " + sessionId);
    }

    /**
     * Pairs with onResume, which registers both receivers and the status observer again each time.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(profileBroadcastReceiver);
        unregisterReceiver(closeConnectingReciver);
        NotificationCenter.INSTANCE.removeObserverForId(this, NotificationId.CONNECTION_STATUS_CHANGED);
    }

    /**
     * Built in onCreate, registered in onResume for the "close connecting" action and unregistered
     * in onPause.
     */
    private BroadcastReceiver closeConnectingReciver;
    @Override
    public void onResume() {
        super.onResume();
        // Finishes when no current session exists and no conference error type was passed.
        if (CallSession.getCurrentSession() == null && (conferenceCallErrorType == -1)) {
            finish();
        }
        NotificationCenter.INSTANCE.addObserver(this, NotificationId.CONNECTION_STATUS_CHANGED, data -> onConnectionStatusEvent(data));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrebex.elloapp.PROFILE_PICTURE_INTENT");
        intentFilter.addAction("com.zalrebex.elloapp.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE");
        registerReceiver(profileBroadcastReceiver, intentFilter);
        // Any broadcast with this action updates the connection status with both flags true.
        registerReceiver(closeConnectingReciver, new IntentFilter("close connecting"));
    }

    /**
     * Shows an outgoing screen without giving it a session UI, unlike STATE_OUTGOING in
     * prepareNewCallState.
     */
    public void processOutgoingCall() {
        OutgoingCallFragment fragment = new OutgoingCallFragment();
        currentUIProccessor = new WeakReference<>(fragment);
        currentFragment = new WeakReference<>(fragment);
        FragmentTransaction empTransaction = getSupportFragmentManager().beginTransaction();
        empTransaction.replace(R.id.main_layout_general, fragment);
        empTransaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    public boolean isStartedFromBackground() {
        return mStartedFromBackground;
    }

    /**
     * Weak, so this field does not extend the listener's lifetime; it is set through
     * setConferenceCallService.
     */
    private WeakReference<CallEventsListener> conferenceCallService;

    public void setConferenceCallService(CallEventsListener conferenceCallService) {
        this.conferenceCallService = new WeakReference<>(conferenceCallService);
    }

    /**
     * A collected or missing fragment fails both instanceof checks, so the result is false.
     */
    public boolean isBusyScreen() {
        if (currentFragment != null && ((currentFragment.get() instanceof BusyCallFragment || currentFragment.get() instanceof CallUnavailableScreen))) {
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        // inst changes only when the stored screen state is incoming, both at start and at stop.
        if (currentState == STATE_INCOMING) {
            inst++;
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (currentState == STATE_INCOMING) {
            inst--;
        }
        super.onStop();

    }

    @Override
    public void processInCall(boolean isCallActive) {
        // Posted, so the screen swap runs on the handler's thread after the current event has
        // finished.
        inCallHandler.post(new CallStateRunnable(this, isCallActive));
    }

    /**
     * Static, with a weak activity reference, so a queued runnable does not keep a destroyed
     * activity alive. It stores the chosen screen state before showing that screen, so
     * prepareNewCallState can rebuild the same screen later.
     */
    private static final class CallStateRunnable implements Runnable {
        private final WeakReference<CallingFragmentActivity> callingActivityWeakRef;
        private boolean isCallActive;

        CallStateRunnable(CallingFragmentActivity activity, boolean isActive) {
            callingActivityWeakRef = new WeakReference<>(activity);
            isCallActive = isActive;
        }


        @Override
        public void run() {
            try {
                CallingFragmentActivity activity = callingActivityWeakRef.get();
                if (activity == null) {
                    return;
                }

                // Read from a separate preferences file named by AppConstants.callVideoActionKey.
                SharedPreferences callActionVideo = activity.getSharedPreferences(AppConstants.callVideoActionKey, MODE_PRIVATE);
                CallSession callSession = CallSession.findActiveSession();
                // Java parses this as (session requested video) or (stored video flag), so the
                // stored flag alone selects video even with no active session.
                if (callSession != null && callSession.isVideoRequested()
                        || callActionVideo.getBoolean(AppConstants.callVideoKey, false)) {
                    NotificationHelper.getInstance().getStorage().getPreferences().putBoolean(AppConstants.turnOnLocalVideoKey, true);
                    NotificationHelper.getInstance().getStorage().getPreferences().putInt(AppConstants.callScreenAction, STATE_VIDEOCALL);
                    // The phrase "1" takes the branch of processVideoCall that posts a
                    // VideoCallScreen.
                    activity.processVideoCall("1");
                    chatScreenButtonsState = true;
                } else {
                    CallSession currentSession = CallSession.findActiveSession();
                    // Group calls get the conference screen and its UI listener, just as in
                    // prepareNewCallState.
                    if (currentSession != null && currentSession.isGroupCall()) {
                        NotificationHelper.getInstance().getStorage().getPreferences().putInt(AppConstants.callScreenAction, STATE_CONFERENCE_AUDIO_CALL);
                        NotificationHelper.getInstance().getStorage().getPreferences().putBoolean(AppConstants.turnOnLocalVideoKey, false);
                        ConferenceCallFragment conferenceCallFragment = new ConferenceCallFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("error_type", activity.conferenceCallErrorType);
                        conferenceCallFragment.setArguments(bundle);
                        conferenceCallFragment.setHostActivity(new WeakReference<>(activity));
                        activity.currentUIProccessor = new WeakReference<>(conferenceCallFragment);
                        activity.currentFragment = new WeakReference<>(conferenceCallFragment);
                        FragmentTransaction empTransaction1 = activity.getSupportFragmentManager().beginTransaction();
                        empTransaction1.replace(R.id.main_layout_general, conferenceCallFragment, "CONFERENCE");
                        empTransaction1.commitAllowingStateLoss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                        activity.createConferenceCallUiListener();
                        ConferenceManager.INSTANCE.setUiListener(new WeakReference<>(activity.conferenceCallUiListener));
                    } else {
                        NotificationHelper.getInstance().getStorage().getPreferences().putInt(AppConstants.callScreenAction, STATE_INCALL);
                        NotificationHelper.getInstance().getStorage().getPreferences().putBoolean(AppConstants.turnOnLocalVideoKey, false);
                        InCallScreen fragment = new InCallScreen();
                        activity.currentUIProccessor = new WeakReference<>(fragment);
                        activity.currentFragment = new WeakReference<>(fragment);
                        // When the call was already active and the speaker is on, the audio route
                        // is reset and video unmuted before the audio screen appears.
                        if (isCallActive) {
                            if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                                ZangiEngine.getInstance().getAudioController().resetAudioRoute();
                                CallSession currentCall = CallSession.findActiveSession();
                                if (currentCall != null) {
                                    currentCall.setVideoMuted(false);
                                }
                            }
                        }
                        FragmentTransaction empTransaction = activity.getSupportFragmentManager().beginTransaction();
                        empTransaction.replace(R.id.main_layout_general, fragment);
                        empTransaction.commitAllowingStateLoss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                    }
                }
            } catch (Exception e) {
                // Failures during the swap are logged instead of being thrown out of the handler.
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
            }
        }
    }


    /**
     * Copied from AppConstants; prepareNewCallState builds STATE_VIDEOCALL screens only when it is
     * true.
     */
    public final boolean isVideoCallEnable = AppConstants.hasVideoCall;
    /**
     * Forwards only to an active video screen; nothing happens while there is none.
     */
    @Override
    public void processVideoCallConnection(String value) {
        if (currentVideoCallProcessor != null && currentVideoCallProcessor.get() != null) {
            currentVideoCallProcessor.get().processVideoCallConnection(value);
        }
    }

    /**
     * Chooses a screen by phrase and then forwards the phrase to the active video screen. "1" or
     * "4" posts a VideoCallScreen when the video screen is not visible and the current UI
     * processor is not already one. The other phrases act only while the video screen is visible
     * and the session's video has not started: "3" stores the in-call state and resets the speaker
     * route, and any other phrase also swaps in an InCallScreen.
     */
    @Override
    public void processVideoCall(String phrase) {
        Logger.info(TAG, "PING-PONG processVideoCall MEDIA_UPDATED");
        chatScreenButtonsState = true;
        if ("1".equalsIgnoreCase(phrase) || "4".equalsIgnoreCase(phrase)) {
            if (!VideoCallScreen.isVideoScreenVisible) {
                if (currentUIProccessor != null && currentUIProccessor.get() != null && !(currentUIProccessor.get() instanceof VideoCallScreen)) {
                    // When called on the handler's thread, the posted runnable runs after this
                    // method returns, so the forward at the end reaches only the previous video
                    // processor, if any.
                    videoCallHandler.post(new VideoCallFragmentRunnable(this));
                }
            }
        } else if ("3".equalsIgnoreCase(phrase)) {
            if (VideoCallScreen.isVideoScreenVisible && CallSession.findActiveSession() != null && !CallSession.findActiveSession().isVideoStarted()) {
                NotificationHelper.getInstance().getStorage().getPreferences().putInt(AppConstants.callScreenAction, STATE_INCALL);
                if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                    ZangiEngine.getInstance().getAudioController().resetAudioRoute();
                    CallSession currentCall = CallSession.findActiveSession();
                    if (currentCall != null) {
                        currentCall.setVideoMuted(false);
                    }
                }
            }
        } else {
            if (VideoCallScreen.isVideoScreenVisible && CallSession.findActiveSession() != null && !CallSession.findActiveSession().isVideoStarted()) {
                Logger.info(TAG, "PING-PONG processVideoCall SCREEN IN CALL !!!!!");
                NotificationHelper.getInstance().getStorage().getPreferences().putInt(AppConstants.callScreenAction, STATE_INCALL);
                InCallScreen fragment = (InCallScreen) Fragment.instantiate(this, InCallScreen.class.getName());
                currentUIProccessor = new WeakReference<>((fragment));
                currentFragment = new WeakReference<>(((BaseZangiFragment) (fragment)));
                // Cleared so the forward at the end skips the video screen that is being replaced.
                currentVideoCallProcessor = null;
                if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                    ZangiEngine.getInstance().getAudioController().resetAudioRoute();
                    CallSession currentCall = CallSession.findActiveSession();
                    if (currentCall != null) {
                        currentCall.setVideoMuted(false);
                    }
                }
                FragmentTransaction empTransaction = getSupportFragmentManager().beginTransaction();
                empTransaction.replace(R.id.main_layout_general, fragment);
                empTransaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
        }
        if (currentVideoCallProcessor != null && currentVideoCallProcessor.get() != null) {
            currentVideoCallProcessor.get().processVideoCall(phrase);
        }
    }

    /**
     * Weak like CallStateRunnable. It adds a VideoCallScreen only when
     * VideoCallScreen.weakInstance holds none.
     */
    private static final class VideoCallFragmentRunnable implements Runnable {
        private final WeakReference<CallingFragmentActivity> callingActivityWeakRef;

        VideoCallFragmentRunnable(CallingFragmentActivity activity) {
            callingActivityWeakRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            try {
                CallingFragmentActivity activity = callingActivityWeakRef.get();
                if (activity == null) {
                    return;
                }
                if (VideoCallScreen.weakInstance == null || VideoCallScreen.weakInstance.get() == null) {
                    VideoCallScreen fragment = new VideoCallScreen();
                    activity.currentUIProccessor = new WeakReference<>(fragment);
                    activity.currentFragment = new WeakReference<>(fragment);
                    activity.currentVideoCallProcessor = new WeakReference<>(fragment);
                    FragmentTransaction empTransaction = activity.getSupportFragmentManager().beginTransaction();
                    empTransaction.replace(R.id.main_layout_general, fragment);
                    empTransaction.commitAllowingStateLoss();
                    activity.getSupportFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Volume keys stop the ringtone. Back first closes the media browser of a conversation screen
     * that is visible on screen, and consumes the key. Otherwise a group call posts
     * UPDATE_RECENT_ITEM with its call id and finishes, and then the base handler runs and the
     * ringtone is stopped.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return stopRingTone();
            case KeyEvent.KEYCODE_BACK:
                if (ZangiConversationManager.INSTANCE.getConversationScreenRef() != null) {
                    SmsConversationScreen csfm = (SmsConversationScreen) ZangiConversationManager.INSTANCE.getConversationScreenRef().get();
                    if (csfm != null && csfm.isVisible() && csfm.getView() != null) {
                        Rect bounds = new Rect();
                        // getGlobalVisibleRect returns false when no part of the view is on
                        // screen, so a hidden conversation screen is skipped.
                        boolean result = csfm.getView().getGlobalVisibleRect(bounds);
                        if (result) {
                            csfm.closeMediaBrowser(this);
                            return true;
                        }
                    }
                }
                if (mAVSession != null && mAVSession.isGroupCall()) {
                    Intent intent = new Intent();
                    intent.putExtra("callId", mAVSession.getCallId());
                    NotificationCenter.INSTANCE.postNotification(NotificationId.UPDATE_RECENT_ITEM, intent);
                    finish();
                }
                super.processKeyDown(keyCode, event);
                return stopRingTone();
            default:
                return false;
        }
    }

    @Override
    public void updateStatistic(int ping, int pathLoss, double adaptation, double downloadRate, double packetLoss, int inKBs, int outKBs) {

    }

    @Override
    public void updateP2PStatistic(String message, boolean p2pState) {
        Logger.info("updateP2PStatistic", "CallingFragmentActivity " + message);
    }

    @Override
    public void updateBCStatistic(int bcStatistic, int bcStatisticOne, int bcStatisticTwo) {
        Logger.info("statisticsBCHandler", "CallingFragmentActivity");
        // Stores the first count under BC_COUNT; the other two values are only received.
        getConfigurationService().setInt("BC_COUNT", bcStatistic);
    }

    /**
     * The home button is consumed only when a visible conversation screen closes its media
     * browser; otherwise the base handler runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            if (ZangiConversationManager.INSTANCE.getConversationScreenRef() != null) {
                SmsConversationScreen csfm = (SmsConversationScreen) ZangiConversationManager.INSTANCE.getConversationScreenRef().get();
                if (csfm != null && csfm.isVisible() && csfm.getView() != null) {
                    Rect bounds = new Rect();
                    boolean result = csfm.getView().getGlobalVisibleRect(bounds);
                    if (result) {
                        if (csfm.closeMediaBrowser(this)) return true;
                    }
                }
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void setOpenChat(boolean state) {
        this.openChat = state;
    }

    /**
     * The wrapper and the task are set together in the call-result task, so the task is non-null
     * whenever the wrapped timer is.
     */
    private void invalidateCallResultMessageTimer() {
        if (callResultMessageTimer != null && callResultMessageTimer.get() != null) {
            callResultMessageTimer.get().cancel();
            callResultMessageTimer.get().purge();
            callResultMessageTimer = null;

            callResultMessageTimerTask.cancel();
            callResultMessageTimerTask = null;
        }
    }

    /**
     * The timer and task are set together in sendCall, so the task is non-null whenever the timer
     * is.
     */
    private void invalidateCallResultTimer() {
        if (callResultTimer != null) {
            callResultTimer.cancel();
            callResultTimer.purge();
            callResultTimer = null;

            callResultTimerTask.cancel();
            callResultTimerTask = null;
        }
    }

    /**
     * Also serves as the callEnd action of the conference UI listener.
     */
    @Override
    public void hangupConferenceCall() {
        finish();
    }

    /**
     * Adapts ConferenceManager callbacks to the CallEventsListener set through
     * setConferenceCallService. callEnd finishes the activity, and each other callback forwards
     * only when a service has been set.
     */
    private void createConferenceCallUiListener() {
        conferenceCallUiListener = new ConferenceCallUiListener() {
            @Override
            public void callEnd() {
                hangupConferenceCall();
            }

            @Override
            public void callDecline(String number) {
                if(conferenceCallService != null) {
                    conferenceCallService.get().onRemoteHangup(number);
                }
            }

            @Override
            public void changeHold(String from, boolean hold) {
                if(conferenceCallService != null) {
                    conferenceCallService.get().changeHold(from, hold);
                }
            }

            @Override
            public void changeMute(String callId, String status) {
                if(conferenceCallService != null) {
                    conferenceCallService.get().changeMute(callId, status);
                }
            }

            @Override
            public void inCallMembersChange() {
                if (conferenceCallService != null) {
                    conferenceCallService.get().onCallEndedRemote();
                }
            }

            @Override
            public void callLeave(String number) {
                if (conferenceCallService != null) {
                    conferenceCallService.get().onPeerJoined(number);
                }
            }

            @Override
            public void updateCallStatus(String callId, ChatMember.CallState status) {
                if (conferenceCallService != null) {
                    conferenceCallService.get().onCallStateChanged(callId, status);
                }
            }
        };
    }

    /**
     * Called from onDestroy, so ConferenceManager stops calling into a destroyed activity.
     */
    private void deleteConferenceCalListeners() {
        ConferenceManager.INSTANCE.removeUiListener();
        conferenceCallService = null;
        conferenceCallUiListener = null;
    }

    /**
     * -1 means none; it is set from the launch intent's "conference_call_error_type" extra.
     */
    private int conferenceCallErrorType = -1;
    /**
     * Strong reference to the listener that ConferenceManager holds only weakly.
     */
    private ConferenceCallUiListener conferenceCallUiListener;
}
