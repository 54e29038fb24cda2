/*
 * Fragment for an ongoing call: it finds the call session, fills in the caller's name, number and
 * avatar, and drives the call status text and control buttons until the call ends.
 * handleSipSession runs from onCreateView and again on each CONNECTED event. It stores the session
 * in a static field that the timer tasks and lifecycle methods read. For audio calls, a one-shot
 * task shows "answering" after 1500 ms, until the first AUDIO event swaps it for a repeating task
 * that redraws elapsed time or hold text each second. Termination events cancel both timers and
 * write a final status. Audio-route callbacks keep the speaker button in step, and
 * onAttach/onDetach and onCreate/onDestroy register and unregister the listeners in pairs.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.audio.AudioControl;
import com.zalrebex.zangi.core.media.audio.CallAudioCallbacks;
import com.zalrebex.zangi.core.media.audio.MediaStateListener;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.services.impl.PreferencesService;
import com.zalrebex.zangi.core.signal.BaseCallSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.Predicate;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.managers.RtlUtils;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.BaseCallFragment;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.screens.phone.callback.VideoCallListener;
import com.zalrebex.zangi.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class InCallScreen extends BaseCallFragment implements UiEventListener, StatisticListener, AudioControl, CallAudioCallbacks, MediaStateListener {

	private static final String logTag = InCallScreen.class.getCanonicalName();

	/**
	 * Static, so every instance and every timer thread shares the session last picked by
	 * handleSipSession; the timer tasks, onPause, onResume and toggleHold all read it, and each
	 * re-checks it for null.
	 */
	public static CallSession callSession;

	/**
	 * Created anew in startInCallTimer each time inCallTask is null, so a timer cancelled by
	 * hangup or a termination event is never scheduled again; the next start gets a fresh
	 * instance.
	 */
	private NamedTimer inCallTimer;
	private CallTimer callTimerView;
	private ImageView avatarImage;
	private ImageView backgroundImage;
	private View bgLayerView;

	View rootView;
	private String remoteNumber;
	private Contact contact;

	private ImageView speakerButton;
	private ImageView muteButton;
	private ImageView holdButton;
	private ImageView messageButton;
	private TextView displayName;
	private TextView displayNumber;
	private ImageView hangupButton;
	private TextView videoTextView;
	private TextView speakerLabel;
	private RelativeLayout optionsLayout;
	private TextView bcStatView;
	private TextView p2pStatView;
	private TextView videoP2pText;
    private ImageView videoCameraButton;
    /**
     * Final and built in the constructor, so unlike the other timers it exists from construction;
     * onDestroy cancels it through cancelBlankPacketTimer.
     */
    private final NamedTimer blankPacketTimer;
    
	/**
	 * Seeded in onAttach from the headset notifier and then kept by the headset callbacks;
	 * onCreateView and the speaker click handler read it to choose between the headset and speaker
	 * icons.
	 */
	private boolean headsetConnected;
	/**
	 * Seeded in onAttach, set true by onRoutingIdle and false by onAudioRoutedToSpeaker;
	 * onCreateView reads it only when the earpiece is active.
	 */
	private boolean defaultSpeaker;
    /**
     * Lets the per-second task call disableControls or enableControls only when the state actually
     * changes, not on every tick.
     */
    private boolean controlsDisabled = false;
    /**
     * Fixed in the constructor from AppConstants.isVideoCallEnabled. It also picks the layout in
     * onCreateView, and only the video layout sets videoCameraButton and videoTextView. Every
     * access to those two views is therefore guarded by this flag.
     */
    private boolean videoEnabled;

    /**
     * Holds the one-shot "answering" task scheduled by handleSipSession for audio calls. A
     * non-null task is also how the AUDIO event tells that the in-call timer has not been started
     * yet.
     */
    private NamedTimer audioWaitingTimer = null;
    private TimerTask audioWaitingTask = null;
    
    private SimpleDateFormat minSecFmt = new SimpleDateFormat("mm:ss");
    private float disabledAlpha = 0.25f;
    /**
     * Non-null only while the per-second status task is scheduled; startInCallTimer refuses to
     * build a second one while it is set, and every stop path nulls it so a later start can
     * proceed.
     */
    private TimerTask inCallTask = null;
    /**
     * Milliseconds since callSession.getStartTime(), recomputed on each tick of the in-call task.
     */
    private long callElapsedTime;
    /**
     * Set by the message button before it leaves for HomeActivity; onDetach consumes it once and
     * resets it.
     */
    private boolean navigatesToHome;
    /**
     * Tap handler for the hangup button: stops both timers, shows the call-end text and ends the
     * call.
     */
    private View.OnClickListener hangupListener = new View.OnClickListener() {

        @Override
        public void onClick(View paramView) {
            // Disabled at once so repeated taps cannot hang up twice; onResume re-enables it.
            hangupButton.setEnabled(false);
            // Clears the start time that onPause stores on HomeActivity.
            HomeActivity.startedTime = -1;
            // Stopping the per-second task before writing the call-end text keeps a later tick
            // from replacing it with an elapsed time.
            if (inCallTask != null) {
                inCallTimer.cancel();
                inCallTimer.purge();
                inCallTask.cancel();
                inCallTask = null;
            }
            if (audioWaitingTask != null) {
                audioWaitingTask.cancel();
                audioWaitingTask = null;
                audioWaitingTimer.cancel();
                audioWaitingTimer.purge();
            }
            
            
            if (callTimerView!=null && getContext()!=null) {
                callTimerView.setCallText(getContext().getString(R.string.call_end));	
            }
            hangUpCall();
        }
    };
	private View.OnClickListener videoClickListener = this::onVideoButtonClick;


    /**
     * Reads the video flag at construction, so the layout and the guarded video controls are fixed
     * for the lifetime of this instance.
     */
    public InCallScreen() {
		onPhoneNumberSelected(logTag);
		this.setCurrentScreen(BaseZangiFragment.ScreenType.IN_CALL);
		this.videoEnabled = AppConstants.isVideoCallEnabled;
		this.blankPacketTimer = new NamedTimer("Timer Blank Packet");
	}

	private void cancelBlankPacketTimer() {
		blankPacketTimer.cancel();
	}
	
	/**
	 * Greys out and disables mute, hold, speaker and, when the video layout is in use, the camera
	 * button. Alpha 0.25 marks them disabled. The controlsDisabled flag records the state for the
	 * per-second task.
	 */
	private void disableControls() {
	    if (videoEnabled) {
            videoCameraButton.setEnabled(false);
            videoCameraButton.setAlpha(disabledAlpha);
            videoTextView.setAlpha(disabledAlpha);	        
	    }
        speakerButton.setEnabled(false);
        muteButton.setEnabled(false);
        holdButton.setEnabled(false);
        speakerButton.setAlpha(disabledAlpha);
        muteButton.setAlpha(disabledAlpha);
        holdButton.setAlpha(disabledAlpha);
        controlsDisabled = true;
	}
	
    /**
     * Reverses disableControls, restoring full alpha and clearing controlsDisabled; the message
     * and hangup buttons are touched by neither method.
     */
    private void enableControls() {
        if (videoEnabled) {
            videoCameraButton.setEnabled(true);
            videoCameraButton.setAlpha(1.0f);
            videoTextView.setAlpha(1.0f);
        }
        speakerButton.setEnabled(true);
        muteButton.setEnabled(true);
        holdButton.setEnabled(true);
        speakerButton.setAlpha(1.0f);
        muteButton.setAlpha(1.0f);
        holdButton.setAlpha(1.0f);
        controlsDisabled = false;
    }
	   
    /**
     * Builds the one-shot task that handleSipSession schedules 1500 ms after an audio call is
     * shown. It runs on the timer thread, so it posts the text change to the UI thread and quietly
     * does nothing once the session is gone, the call is video, or the fragment has no activity.
     */
    private TimerTask createAnsweringTask() {
        return new TimerTask() {
            
            private void setAnsweringText() {
                if (callTimerView!=null && getContext()!=null) {
                    callTimerView.setCallText(getContext().getString(R.string.answering));
                }
            }

            @Override
            public void run() {
                if (callSession == null) {
                    return;
                }
                if (callSession.isVideoCall()) {
                    return;
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> setAnsweringText());
                }
            }
        };
    }
	
	/**
	 * Binds the view to a call session and starts the matching timer. A null chatId picks the
	 * first active session, as on first display. A non-null chatId, from a CONNECTED event, looks
	 * the session up by id. callTimerView is found before the null-session return, so termination
	 * events can still write status text when no session matched.
	 */
	private void handleSipSession(String chatId, View view) {
        if (chatId == null) {
            callSession = CallSession.findSession(new Predicate<CallSession>() {

                @Override
                public boolean test(CallSession callSession) {
                    return callSession != null && callSession.isActive();
                }
            });
        } else {
            callSession = CallSession.getSessionById(chatId);
        }
        Logger.info(logTag, "!!!!!handleSipEventInCall avSession =" + callSession);
        
        callTimerView = view.findViewById(R.id.view_call_trying_textView_info);
        
        if (callSession == null) {
            return;
        }
        // The contact is first looked up by the full number. When the call id is non-empty and
        // call-id display is enabled, the id is shown as the number and used as a second contact
        // lookup key.
        remoteNumber = callSession.getContactName();
        String meetingJitsiId = callSession.getCallId();
        String meetingName = "";
        contact = ContactsSyncService.INSTANCE.getContactByFullNumber(remoteNumber);
        if (!TextUtils.isEmpty(meetingJitsiId) && AppConstants.isCallIdDisplayEnabled) {
            displayNumber.setText(meetingJitsiId);
            meetingName = meetingJitsiId;
            if (contact == null) {
                contact = ContactsSyncService.INSTANCE.getContactByNumber(meetingName);
            }
        } else {
            displayNumber.setText(remoteNumber);
        }
        // The name passed to loadContactAvatar defaults to the session's contact name. With no
        // contact and isMicMuted() true, it becomes the remote address when that is non-empty, and
        // that text is then kept visible. Otherwise it becomes the local address.
        String userName = callSession.getContactName();
        boolean isTextOnScreen = false;
        if (contact == null) {
            if (callSession.isMicMuted()) {
                if (callSession.getRemoteAddress() != null
                        && callSession.getRemoteAddress().length() != 0) {
                    String number = callSession.getRemoteAddress();
                    userName = number;
                    isTextOnScreen = true;
                } else {
                    String local = callSession.getLocalAddress();
                    userName = local;
                }
            } else {
                displayNumber.setVisibility(View.GONE);
            }
        }

        bgLayerView = view.findViewById(R.id.bg_layer_view);

        boolean isContactAvatarLoaded = loadContactAvatar(contact, avatarImage, backgroundImage,
                bgLayerView, displayName, userName,
                0, false, meetingJitsiId);
        
        // Posted so fitTextSize runs after layout has measured the name view; the isAdded check
        // skips it if the fragment was removed in between.
        displayName.post(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    fitTextSize(displayName, displayName.getTextSize());
                }
            }
        });
        
        // This decision sets the number's final visibility every time: it stays visible unless an
        // avatar loaded and no address text was substituted for the name.
        if (isContactAvatarLoaded && !isTextOnScreen) {
            displayNumber.setVisibility(View.GONE);
        } else {
                displayNumber.setVisibility(View.VISIBLE);
        }
        // handleSipSession runs again on every CONNECTED event, so any earlier waiting timer is
        // cancelled before a new one is created and scheduled.
        if (audioWaitingTimer != null) {
            audioWaitingTimer.cancel();
        }
        // Audio calls wait for the AUDIO event, with the "answering" text after 1500 ms in the
        // meantime; video calls start the elapsed-time task right away.
        if (!callSession.isVideoCall()) {
            audioWaitingTimer = new NamedTimer("Audio Waiting Timer");
            audioWaitingTask = createAnsweringTask();
            audioWaitingTimer.schedule(audioWaitingTask, 1500);
        } else {
            startInCallTimer();
        }
	}
	
	private void onVideoPermissionResult(ArrayList list, boolean granted) {
	    if (granted) {
	        startVideoCall();
	    }
	}
	
	/**
	 * PermissionHelper.requestPermissions reports whether the permissions are already held. If so
	 * the call switches to video now. If not, onVideoPermissionResult starts it once the user
	 * grants them, using request code 1009.
	 */
	private void onVideoButtonClick(View view) {
        boolean hasPermission = PermissionHelper.requestPermissions(getActivity(), 1009, true, (list, granted) -> onVideoPermissionResult(list, granted));
        if (!hasPermission) {
            return;
        }
        startVideoCall();
	}
	
	/**
	 * Seconds and message counts come from integer division by 1000, so totalMsec 4500 shows as 4
	 * and countMessages 999 as 0.
	 */
	private void updateBcText(int bc, int totalMsec, int countMessages) {
        if (bcStatView != null) {
            bcStatView.setText(String.format("bc: %d, %d, %d", bc , totalMsec / 1000, countMessages / 1000));
        }	    
	}
	
	/**
	 * Video results go to the video statistics view, audio results to the audio one; both views
	 * only show in testing mode.
	 */
	private void updateP2PText(boolean isVideo, String result) {
	    if (isVideo) {
	        videoP2pText.setText(result);	        
	    }  else {
	        p2pStatView.setText(result);           
	    }
	}
	
	/**
	 * Writes the activity arguments that the video screen reads (local video on, call screen
	 * action 3) and then hands over to the host activity. That activity must implement
	 * VideoCallListener, or the cast fails.
	 */
	private void startVideoCall() {
	    getActivityArgs2().putBoolean(AppConstants.turnOnLocalVideoKey, true);
        getActivityArgs2().putInt(AppConstants.callScreenAction, 3);
        Logger.info(logTag, "ScreenInCall videoCall Button clicked");
        ((VideoCallListener) getActivity()).processVideoCall("1");
	}
	
	/**
	 * Starts the per-second status task only when none is running and the session reports a
	 * connected call. In every other case, including a task already running, it writes the
	 * "connecting" text instead. Callers must make sure callSession is non-null.
	 */
	private void startInCallTimer() {
        if (inCallTask == null && callSession.isCallConnected()) {
            inCallTimer = new NamedTimer("Timer In Call");
            // Refreshes the call status text every second
            inCallTask = new TimerTask() {
                // Runs on the UI thread; the isAdded check stops writes after the fragment is
                // removed, which can happen between the timer tick and this post.
                private void updateCallText(String text) {
                    if (!isAdded()) {
                        return;
                    }
                    if (callTimerView!=null) {
                        callTimerView.setCallText(text);
                    }
                }
                @Override
                public void run() {
                	

                    // The tick runs on the timer thread, so each view change below is posted with
                    // runOnUiThread, and the method bails out when the fragment has lost its
                    // activity.
                    Activity curActivity = getActivity();
                    if (curActivity==null) {
                        return;
                    }
                    if (!isAdded()) {
                        return;
                    }
                    if (callSession == null) return;
                    String text = "";
                    // When isVideoEnabled() is true, which is the state toggleHold and
                    // setHoldState treat as held, the text is one of two hold strings chosen by
                    // isSpeakerOn(). The controls follow whether the audio service has locked hold
                    // controls: locked disables all of them, unlocked re-enables them but keeps
                    // the camera off.
                    if (callSession.isVideoEnabled()) {
                        text = callSession.isSpeakerOn() ? getString(R.string.is_on_anoter_call_hold) : getString(R.string.call_on_hold);
                        curActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (getEngine().getAudioService().isHoldControlsLocked()) {
                                    if (!controlsDisabled) {
                                        disableControls();
                                    }
                                } else {
                                    if (videoEnabled) {
                                        videoCameraButton.setEnabled(false);
                                        videoCameraButton.setAlpha(disabledAlpha);
                                        videoTextView.setAlpha(disabledAlpha);
                                    }
                                    if (controlsDisabled) {
                                        enableControls();
                                    }
                                }
                            }
                        });
                    } else {
                        // Not held: isSpeakerOn() gives the other-call hold text and turns the
                        // camera off. Otherwise the controls come back, the hold icon is cleared
                        // and the elapsed time is formatted. If callTimerView is null, the text
                        // stays empty.
                        if (callSession.isSpeakerOn()) {
                            text = getString(R.string.is_on_anoter_call_hold);
                            curActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (videoEnabled) { 
                                        videoCameraButton.setEnabled(false);
                                        videoCameraButton.setAlpha(disabledAlpha);
                                        videoTextView.setAlpha(disabledAlpha);
                                    }
                                }
                            });
                        } else if (callTimerView != null) {
                            curActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (videoEnabled) {
                                        videoCameraButton.setEnabled(true);
                                        videoCameraButton.setAlpha(1.0f);
                                        videoTextView.setAlpha(1.0f);
                                    }
                                    if (controlsDisabled) {
                                        enableControls();
                                    }
                                    setHoldState(false);
                                }
                            });
                            // The start time must come from the same elapsedRealtime clock for
                            // this difference to mean anything. Minutes are not capped at 59:
                            // 125000 ms gives 2 min and 125 − 120 = 5 s, "02:05", and 3700000 ms
                            // gives "61:40".
                            callElapsedTime = (SystemClock.elapsedRealtime() - callSession.getStartTime());
                            text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(callElapsedTime),
                                    TimeUnit.MILLISECONDS.toSeconds(callElapsedTime) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callElapsedTime)));
                        }
                    }
                    final String msg = text;
                    curActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateCallText(msg);
                        }
                    });
                }
            };
            // Scheduled with delay 0 and period 1000 ms, so the first update appears immediately
            // rather than after a second.
            inCallTimer.schedule(inCallTask, 0, 1000);
        } else {
            // callTimerView is only assigned in handleSipSession, which runs before every call to
            // this method.
            if (getContext()!=null) {
                callTimerView.setCallText(getContext().getString(R.string.connecting));
            }
        }
	}
	
	/**
	 * Holding swaps in the selected hold icon and disables the mute button so mute cannot be
	 * changed while held; releasing reverses both.
	 */
	private void setHoldState(boolean activateState) {
        if (activateState) {
            holdButton.setImageResource(R.drawable.hold_select);
            muteButton.setEnabled(false);
        } else {
            holdButton.setImageResource(R.drawable.hold);
            muteButton.setEnabled(true);                
        }
	}
	
	/**
	 * Uses callSession.isVideoEnabled() as the held state: true resumes via resumeCall2, false
	 * holds via holdCall. The icon and mute button follow through setHoldState.
	 */
	private void toggleHold() {
	    if (callSession == null) {
	        return;
	    }
        if (callSession.isVideoEnabled()) {
            callSession.resumeCall2();
            setHoldState(false);
        } else {
            callSession.holdCall();
            setHoldState(true);
        }
	}
	

	/**
	 * Does nothing when callSession is null. The action follows isRoutingActive(), and the icon
	 * changes to match.
	 */
	private void toggleMute(ImageView muteBtn) {
	    if (callSession == null) {
	        return;
	    }
        if (callSession.isRoutingActive()) {
            callSession.setOutputMuted(false);
            muteBtn.setImageResource(R.drawable.mic);
        } else {
            callSession.setOutputMuted(true);
             muteBtn.setImageResource(R.drawable.mic_select);
        }
	}
	@Override
	public void onAudioRoutedToSpeaker() {
		defaultSpeaker = false;
        if (getEngine().getAudioService().isSpeakerActive()) {
            speakerButton.setImageResource(R.drawable.speaker_select);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
        } else {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
        }
	}

	@Override
	public void onHeadsetConnected() {
		this.headsetConnected = true;
		if(getEngine().getAudioService().isEarpieceActive()) {
			speakerButton.setImageResource(R.drawable.headset_select);
			speakerLabel.setText(getString(R.string.calling_label_headset));
		}
	}
	@Override
	public void onAudioRoutedToBluetooth() {
        speakerButton.setImageResource(R.drawable.bluetooth_select);
        speakerLabel.setText(getString(R.string.calling_label_bluetooth));
	}


	@Override
	public void onHeadsetDisconnected() {
		this.headsetConnected = false;
		if(getEngine().getAudioService().isEarpieceActive()) {
			speakerButton.setImageResource(R.drawable.speaker);
			speakerLabel.setText(getString(R.string.calling_label_speaker));
		}
	}
	@Override
	public void onHeadsetDisconnected2() {
		
	}
	@Override
	public void onHeadsetConnected2() {
	}
	@Override
	public void onScoAudioDisconnected() {}

	@Override
	public void onUiEvent(ZangiUIEventArgs uiEvent) {
        switch (uiEvent.getUiType()) {
            case AUDIO:
                // Only the first AUDIO event after handleSipSession finds a waiting task, so later
                // AUDIO events do not restart the elapsed-time task.
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                    startInCallTimer();
                }
                break;
            case CONNECTED:	
            	// The event text is the session id, so handleSipSession looks the session up by id
            	// instead of searching for an active one.
            	handleSipSession(uiEvent.getText(), rootView);
                break;
            case TERMINATED:
            case TERMWAIT:
                if (videoEnabled) {                
                    videoCameraButton.setEnabled(false);
                }
                Logger.info(logTag, "!!!!!ScreenInCall Terminated callid=" + uiEvent.getText());
                if (inCallTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    inCallTask.cancel();
                    inCallTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                if (callTimerView!=null && getContext()!=null) {
                    callTimerView.setCallText(getContext().getString(R.string.call_end));     
                }
                break;
            case NO_AUDIO:
                Logger.info(logTag, "PING-PONG processUIEvent NO_AUDIO");
                if (inCallTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    inCallTask.cancel();
                    inCallTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                if (getContext()!=null) {
                    callTimerView.setCallText(getContext().getString(R.string.call_failed));                    
                }
                break;
            case CLOSE_ANSWERING_INCOMING:
                Logger.info(logTag, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                if (inCallTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    inCallTask.cancel();
                    inCallTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                if (callTimerView != null) {
                    callTimerView.setCallText(getString(R.string.call_failed));
                }
                break;
            case LOCAL_RESUME_OK:
                // If the session is already gone when the resume succeeds, the call screen is
                // closed through closeCall3.
                if (callSession == null) {
                    closeCall3();
                    break;
                }
                if (callSession.isVideoEnabled()) {
                    holdButton.setImageResource(R.drawable.hold_select);
                    muteButton.setEnabled(true);
                    speakerButton.setEnabled(true);
                }
                // When the session is still rendering video, control goes back to the host
                // activity's video flow, with the same argument that startVideoCall passes.
                if (callSession.isVideoRendering() && getActivity()!=null) {
                    ((VideoCallListener)getActivity()).processVideoCall("1");
                }
                break;
            case REMOTE_RESUME:
                // The navigator brings the app forward only when it is in the background; in the
                // foreground the event is ignored.
                boolean isInBackground = SystemServiceManager.INSTANCE.isAppInBackground();
                if (isInBackground) {
                    BaseZangiFragment.getNavigator().bringToForeground();
                }
                break;
            default:
                break;
        }

	}

	@Override
	public void onRoutingReset() {
	
	}

	@Override
	public void updateStatistic(int bc, int packetsReceived, double packetLoss, double jitter, double latency, int countOutgoing, int countIncoming) {
	}


	/**
	 * Redraws the caller name and avatar from CallSession.getCurrentSession() rather than the
	 * static field. The name is the contact number parsed without a plus using the identity zip
	 * code, unless there is no contact and isMicMuted() is true. In that case it uses the remote
	 * address when non-empty, else the local address, which expects getRemoteAddress() to be
	 * non-null.
	 */
	public void refreshCallInfo() {
	    CallSession currentCallSession = CallSession.getCurrentSession();
	    if (currentCallSession == null) {
	        return;
	    }
        String remoteNumber = currentCallSession.getContactName();
        Contact contact = ContactsSyncService.INSTANCE.getContactByFullNumber(remoteNumber);
        String myZipCode =  AppUtils.getIdentityZipCode();
        String number = AppUtils.parsePhoneNumberWithoutPlus(currentCallSession.getContactName(), myZipCode, true);
		String displayName;
		if (contact == null && currentCallSession.isMicMuted()) {
			if (currentCallSession.getRemoteAddress().length() != 0)  {
				displayName = currentCallSession.getRemoteAddress();
			} else {
				displayName = currentCallSession.getLocalAddress();
			}
		} else {
			displayName = number;
		}	
		loadContactAvatar(contact,  avatarImage, backgroundImage, bgLayerView, 
				this.displayName, displayName, 0, false, currentCallSession.getCallId());
	}

	/**
	 * Forwarded to the status view, which shows the connection state; ignored before
	 * handleSipSession has found that view.
	 */
	public void onConnectionStatusChanged(boolean isSsl, Boolean status) {
	    if (callTimerView != null) {
	        callTimerView.connectionStatusChanged(isSsl, status);
	    }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getEngine().getAudioService().getSpeakerNotifier().addListener(this);
	    getEngine().getAudioService().getHeadsetNotifier().addListener(this);
	    getEngine().getAudioService().getRouteNotifier().addListener(this);
		defaultSpeaker = getEngine().getAudioService().getSpeakerNotifier().isDefaultSpeaker();
		headsetConnected = getEngine().getAudioService().getHeadsetNotifier().isHeadsetConnected();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Paired with removeStatisticListener in onDestroy, so statistics callbacks arrive only
		// while the fragment exists.
		super.onCreate(savedInstanceState);
		ZangiWrapper.addStatisticListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity()!=null && getActivity().getWindow()!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
                getActivity().getWindow().setNavigationBarColor(Color.TRANSPARENT);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT >=19) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                   | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                
            }
        }
		Logger.info(logTag, "!!!!!onCreateView");
		if (videoEnabled) {
		    rootView = inflater.inflate(R.layout.screen_in_call, container, false);
		    videoCameraButton = rootView.findViewById(R.id.video_phone_camera);
		    videoTextView = rootView.findViewById(R.id.video_phone_text);
		    videoCameraButton.setOnClickListener(videoClickListener);
		    videoCameraButton.setAlpha(1.0f);
		    videoTextView.setAlpha(1.0f);
		} else {
		    rootView = inflater.inflate(R.layout.screen_in_call_when_video_disable, container, false);
		}
		
        // The low-bandwidth notice shows when the first stored flag is on and connType is 1, when
        // the second flag is on and connType is 0, or whenever connType is 9 regardless of either
        // flag.
        View lowBandwidthView = rootView.findViewById(R.id.low_bandwidth_info);
        boolean turnOnLowBandwidthInfoWiFi = BaseZangiFragment.getServiceHandler().getBoolean(AppConstants.lowBandwidthModeWiWiResourceUri, false);
        boolean turnOnLowBandwidthInfoCellular = BaseZangiFragment.getServiceHandler().getBoolean(AppConstants.lowBandwidthModeCellularResourceUri, false);
        int connType = ZangiEngine.getInstance().getNetworkManager().getConnectionType();
        if (turnOnLowBandwidthInfoWiFi && connType == 1) {  
            lowBandwidthView.setVisibility(View.VISIBLE);
        } else if ((turnOnLowBandwidthInfoCellular && connType == 0) || connType == 9) {
            lowBandwidthView.setVisibility(View.VISIBLE);            
        }  else {
            lowBandwidthView.setVisibility(View.GONE);
        }

        Logger.info(logTag, "stopRingBackTone from in call screen");
		optionsLayout = rootView.findViewById(R.id.layout_options);
		backgroundImage = rootView.findViewById(R.id.calling_screen_bg);
		// Keeping the options layout's screen-on flag holds the display awake for as long as this
		// view is shown.
		optionsLayout.setKeepScreenOn(true);
		hangupButton = (ImageView) rootView.findViewById(R.id.view_call_trying_imageButton_hang);
		displayName = rootView.findViewById(R.id.incall_display_name);
		displayNumber = rootView.findViewById(R.id.incall_display_number);
	    messageButton = rootView.findViewById(R.id.video_phone_message);
	    bcStatView = rootView.findViewById(R.id.in_call_screen_bc);
	    p2pStatView = rootView.findViewById(R.id.in_call_screen_p2p);
	    videoP2pText = rootView.findViewById(R.id.video_in_call_screen_p2p);

	    if (RtlUtils.INSTANCE.isRtl()) {
	        displayName.setGravity(Gravity.END);
	        displayNumber.setGravity(Gravity.END);
	    } else {
            displayName.setGravity(Gravity.START);
            displayNumber.setGravity(Gravity.START);
	    }
		
		// The statistics views only appear in testing mode and start with the last stored results,
		// "_" when nothing was stored.
		if (AppConstants.isTestingMode) {
			bcStatView.setVisibility(View.VISIBLE);
            p2pStatView.setVisibility(View.VISIBLE);
            videoP2pText.setVisibility(View.VISIBLE);

		    String videoP2pStat = PreferencesService.getInstance().getString("updateP2PStatistic_video", "_");
		    videoP2pText.setText(videoP2pStat);
		    String audioP2pStat = PreferencesService.getInstance().getString("updateP2PStatistic", "_");
            p2pStatView.setText(audioP2pStat);
		} else {
            videoP2pText.setVisibility(View.GONE);
		    bcStatView.setVisibility(View.GONE);
            p2pStatView.setVisibility(View.GONE);
		}

		UiUtils.setTextDirectionRtl(displayName);
		avatarImage = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        getResources().getDrawable(R.drawable.ic_default_contact_avatar);
		muteButton = (ImageView) rootView.findViewById(R.id.video_phone_mute);
		holdButton = (ImageView) rootView.findViewById(R.id.video_phone_hold);
		speakerButton = (ImageView) rootView.findViewById(R.id.video_phone_speaker);
		speakerLabel = rootView.findViewById(R.id.video_phone_speaker_text);
		
		holdButton.setAlpha(1.0f);
        speakerButton.setAlpha(1.0f);
        muteButton.setAlpha(1.0f);
        messageButton.setAlpha(1.0f);
		// When the session's routing is active at creation, the call's audio is muted and the mute
		// icon shows as selected.
		if (callSession!=null && callSession.isRoutingActive()) {
			callSession.setAudioMuted(true);
			muteButton.setImageResource(R.drawable.mic_select);
		}
		if (callSession != null && callSession.isVideoEnabled()) {
		    holdButton.setImageResource(R.drawable.hold_select);
		}
		// The checks run in order and later ones overwrite earlier ones. Bluetooth comes first,
		// then the earpiece, then the speaker. A connected headset wins over all, and both
		// remaining earpiece branches give the plain speaker icon.
		if (getEngine().getAudioService().isBluetoothActive()) {
		    speakerButton.setImageResource(R.drawable.bluetooth_select);
	        speakerLabel.setText(getString(R.string.calling_label_bluetooth));
		}
		if (getEngine().getAudioService().isEarpieceActive()) {
		    if (headsetConnected) {
		        speakerButton.setImageResource(R.drawable.headset_select);
		        speakerLabel.setText(getString(R.string.calling_label_headset));
		    } else if (defaultSpeaker) {
                speakerButton.setImageResource(R.drawable.speaker);
                speakerLabel.setText(getString(R.string.calling_label_speaker));		            
		    } else {
                speakerButton.setImageResource(R.drawable.speaker);
                speakerLabel.setText(getString(R.string.calling_label_speaker));
		    }
		}
		if (getEngine().getAudioService().isSpeakerActive()) {
		    speakerButton.setImageResource(R.drawable.speaker_select);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
		}
		if (headsetConnected) {
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerLabel.setText(getString(R.string.calling_label_headset));
		}
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		hangupButton.setOnClickListener(hangupListener);
		muteButton.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				InCallScreen.this.toggleMute(muteButton);				
			}
		});
		holdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InCallScreen.this.toggleHold();
			}
		});
		// Cycles the audio route from the current one. The earpiece goes to the speaker, unless on
		// a tablet whose label already reads "speaker". Bluetooth goes to the earpiece. The
		// speaker goes to Bluetooth when it is available, otherwise to the earpiece. The session's
		// setVideoMuted is set true on the move to the speaker and false on the other moves.
		speakerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    CallSession avSession = CallSession.getCurrentSession();
				if (getEngine().getAudioService().isEarpieceActive()) {
				    if (getContext() != null && isTablet(getContext()) && speakerLabel.getText().equals(getString(R.string.calling_label_speaker))) {
				        return;
				    }
					if (avSession!=null) {
					    avSession.setVideoMuted(true);
					}
                    getEngine().getAudioService().switchToSpeaker();
                    speakerButton.setImageResource(R.drawable.speaker_select);
                    speakerLabel.setText(getString(R.string.calling_label_speaker));
                    onSpeakerModeChanged(true);
				} else if (getEngine().getAudioService().isBluetoothActive()) {
				    if (avSession!=null) {
                        avSession.setVideoMuted(false);
                    }
                    getEngine().getAudioService().switchToEarpiece();
                    if (headsetConnected) {
                        speakerButton.setImageResource(R.drawable.headset_select);
                        speakerLabel.setText(getString(R.string.calling_label_headset));
                    } else {
                        speakerButton.setImageResource(R.drawable.speaker);
                        speakerLabel.setText(getString(R.string.calling_label_speaker));
                    }
				} else if (getEngine().getAudioService().isSpeakerActive()) {
				    if (getEngine().getAudioService().isBluetoothAvailable()) {
                        if (avSession!=null) {
                            avSession.setVideoMuted(false);
                        }
	                    speakerButton.setImageResource(R.drawable.bluetooth_select);
	                    speakerLabel.setText(getString(R.string.calling_label_bluetooth));			            
				    } else {
	                    getEngine().getAudioService().switchToEarpiece();
	                    if (headsetConnected) {
	                        speakerButton.setImageResource(R.drawable.headset_select);
	                        speakerLabel.setText(getString(R.string.calling_label_headset));
	                    } else {
	                        speakerButton.setImageResource(R.drawable.speaker);
	                        speakerLabel.setText(getString(R.string.calling_label_speaker));
	                        onSpeakerModeChanged(false);
	                    }
				    }
				}
			}
		});
        messageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flagged so that onDetach, once the call screens are closed and HomeActivity is
                // opened, tells HomeActivity to show its return-to-call control.
                navigatesToHome = true;
                ZangiConversationManager.INSTANCE.closeAllScreens();
                NotificationHelper.getInstance().getStorage().openActivity(HomeActivity.class, new Intent(), null);
            }
        });
		
		// Passing null makes handleSipSession pick the first active session; it must run after the
		// views above are bound, since it writes to them.
		handleSipSession(null, rootView);
		// Shows the last bc value stored by updateBCStatistic, or 6 when none was stored yet.
		int bc = BaseZangiFragment.getPreferences().getInt("BC_COUNT", 6);
        bcStatView.setText(String.format("bc: %d", bc));
		return rootView;
	}

	@Override
	public void onDestroy() {
		Logger.info(logTag, "ScreenInCall onDestroy()");
		super.onDestroy();
		// The elapsed-time and audio waiting timers are cancelled here. blankPacketTimer is cancelled below.
		if (inCallTimer != null) {
			inCallTimer.cancel();
			Logger.info(logTag, "ScreenInCall mTimerInCall.cancel()");
		}
		if (audioWaitingTimer != null) {
			audioWaitingTimer.cancel();
		}
		ZangiWrapper.removeStatisticListener(this);
		cancelBlankPacketTimer();
	}

	@Override
	public void onDetach() {
		super.onDetach();
        if (navigatesToHome) {
            navigatesToHome = false;
            if (HomeActivity.getInstance() != null){
                HomeActivity.getInstance().returnToCallSetVisibility();
            }
        }

        getEngine().getAudioService().getSpeakerNotifier().removeListener(this);
        getEngine().getAudioService().getHeadsetNotifier().removeListener(this);
        getEngine().getAudioService().getRouteNotifier().removeListener(this);
		Logger.info(logTag, "!!!!!Detach");

	}
	@Override
	public void onPause() {
		super.onPause();
        if (callSession != null) {
            HomeActivity.startedTime = callSession.getStartTime();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.info(logTag, "!!!!!onResume" + callSession);
		if (callSession != null) {
		    setHoldState(callSession.isVideoEnabled()); 
		}
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        hangupButton.setEnabled(true);		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

    @Override
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    @Override
    public void onRoutingIdle() {
        defaultSpeaker = true;
    }

    @Override
    public void updateBCStatistic(int bc, int totalMsec, int countMessages) {
        Logger.info("statisticsBCHandler", "ScreenInCall");
	    Activity activity = getActivity();
	    if (activity != null) {
	        activity.runOnUiThread(() -> updateBcText(bc, totalMsec, countMessages));
	    }
        BaseZangiFragment.getPreferences().setInt("BC_COUNT", bc);
    }

    @Override
    public void updateP2PStatistic(String result, boolean isVideo) {
        Logger.info("updateP2PStatistic", "ScreenInCall __" + result + " _ isVideo " + isVideo);
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> updateP2PText(isVideo, result));
        }
    }
}
