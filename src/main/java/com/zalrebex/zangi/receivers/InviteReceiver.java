/*
 * Turns call-invite broadcasts into call-side effects and UI notifications. For each event,
 * `handleInviteEvent` looks up the `CallSession` whose id is carried in the args text. It then
 * drives ringtones and sounds, the call timer, the call service, the power lock and the foreground
 * state of the owning `NativeService`, and finally rebroadcasts a `ZangiUIEventArgs` describing
 * the session through `broadcastUIEvent`. The `onForegroundMode` flag is shared state between the
 * start and stop helpers. Because a start is ignored while the flag is set, switching to a
 * different call notification needs a stop first.
 */
package com.zalrebex.zangi.receivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NativeService;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.events.CallUiEventType;
import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.InviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.signal.CallSession2;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;

/**
 * Created with the service it controls, so every foreground start or stop below acts on that one
 * `NativeService` instance.
 */
public class InviteReceiver extends BroadcastReceiver {

    private static final String TAG = InviteReceiver.class.getCanonicalName();
    /**
     * Service whose `startForeground` and `stopForeground` are called; it is set once in the
     * constructor and never replaced.
     */
    private NativeService mNativeServiceInstance;
    /**
     * True between a successful `startOnForegroundService` and the next `stopOnForegroundService`
     * on this receiver instance. It starts false, so the first start call always goes through.
     */
    private boolean onForegroundMode = false;

    public InviteReceiver(NativeService nativeServiceInstance) {
        this.mNativeServiceInstance = nativeServiceInstance;
    }

    /**
     * Sends one UI event two ways, with the same intent and the args stored under `EXTRA_UI_ARGS`:
     * in-process through `NotificationCenter` as `ACTION_UI_EVENT`, and as a sticky broadcast from
     * the application context. Android keeps a sticky broadcast after delivery, so a receiver
     * registered later can still read the last event.
     */
    private void broadcastUIEvent(ZangiUIEventArgs uiEventArgs) {
        Intent uiEvent = new Intent();
        uiEvent.putExtra(ZangiUIEventArgs.EXTRA_UI_ARGS, uiEventArgs);

        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.ACTION_UI_EVENT, uiEvent);
        MainApplication.Companion.getMainContext().sendStickyBroadcast(uiEvent);
    }

    /**
     * Dispatches on the invite type after resolving the session. Missing args end the call with
     * only an error log. An unknown session id triggers a full teardown without any UI event.
     * Otherwise each case runs its own mix of sound, timer, service, power-lock and foreground
     * changes, and most cases end by broadcasting a UI event built from the session.
     */
    public void handleInviteEvent(Intent intent, Context context) {
        // The args' text is used throughout as the session id, both for the lookup and as the
        // first field of every UI event.
        InviteEventArgs args = intent.getParcelableExtra(EventArgs.EXTRA_ARGS);
        if (args == null) {
            Logger.error(TAG, "!!!!!Invalid event args");
            return;
        }
        Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args.getText());
        CallSession session = CallSession.getSessionById(args.getText());
        
        // With no session there is nothing to hang up or describe, so this path only tears down
        // the shared call resources and drops the foreground state. It sends no UI event.
        if (session == null) {
            Logger.info(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL");
            NotificationHelper.getInstance().getCallManager().stopCallSounds();
            NotificationHelper.getInstance().getCallManager().stopCallTimer();
            NotificationHelper.getInstance().getCallService().stopCallService();
            // Plays the drop sound and then calls `stopSound`; the same pair appears in every case
            // that ends a call.
            NotificationHelper.getInstance().getCallManager().playSound(R.raw.call_drop);
            NotificationHelper.getInstance().getCallManager().stopSound();
            NotificationHelper.getInstance().getCallManager().resetAudioRoute();
            NotificationHelper.getInstance().getCallManager().releaseAudioFocus();
            SystemServiceManager.INSTANCE.releasePowerLock();
            stopOnForegroundService(context);
            return;
        }
        
        Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session" + session);
        
        MediaType mediaType = args.getMediaType();
        Logger.error(TAG, "!!!!!Native invite: " + args.getType());
        // Cases that only update the UI never touch the power lock or the foreground state.
        switch (args.getType()) {
            case INCOMING:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + session.getSessionId());
                // Only audio or video invites ring; any other media type leaves the incoming event
                // with no effect and no UI event.
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    Logger.info(TAG, "Native Incoming !!!!!!!!!!" + session);
                    if (session != null) {
                        // Records this session as the current one in the static field on
                        // `CallSession` before ringing starts.
                        CallSession.currentSessionId = args.getText();
                        
                        String ringingContent;
                        // Picks the notification text from the session's video request, so a video
                        // invite shows the video-call wording.
                        if (session.isVideoRequested()) {
                            ringingContent = context.getString(R.string.string_video_call_incoming);
                        } else {
                            ringingContent = context.getString(R.string.string_call_incoming);
                        }
                        
                        // Goes foreground with the ringing notification. If the receiver is
                        // already in foreground mode, this call is ignored and the existing
                        // notification stays.
                        startOnForegroundService(context, 19833892, NotificationHelper.getInstance().buildCallNotification(R.drawable.join_icon_notification, ringingContent));
                        
                        // Resets the stored call-screen action to 0 for the new incoming call.
                        NotificationHelper.getInstance().getPreferenceManager().putInt(AppConstants.callScreenAction, 0, true);
                        
                        // Clears any sounds still playing from an earlier call before the ringtone
                        // is started and played.
                        NotificationHelper.getInstance().getCallManager().stopCallSounds();
                        NotificationHelper.getInstance().getCallManager().startRingtone();
                        NotificationHelper.getInstance().getCallManager().playRingtone(R.raw.rington);
                        NotificationHelper.getInstance().getCallManager().startIncomingRing();
                        // Taken here and released only by the teardown cases below, so a ringing
                        // call holds the power lock until one of them runs.
                        SystemServiceManager.INSTANCE.acquirePowerLock();
                        broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.INCOMING, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                    }
                }
                break;
            case OUTGOING:
            case DIALING:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + session.getSessionId());
                // Returns before any side effect when the media has no audio or video, or when a
                // fake call has already started; no UI event is sent then.
                if (!MediaType.hasAudioOrVideo(mediaType) || session.isFakeCallStarted()) {
                    return;
                }
                NotificationHelper.getInstance().getCallManager().stopCallSounds();
                NotificationHelper.getInstance().getCallManager().prepareOutgoingCall();
                NotificationHelper.getInstance().getCallService().startCall();
                SystemServiceManager.INSTANCE.acquirePowerLock();
                // Both incoming and outgoing calls use the same notification id, so the ringing
                // and dialing notifications take the same slot.
                startOnForegroundService(context, 19833892, NotificationHelper.getInstance().buildCallNotification(R.drawable.join_icon_notification, context.getString(R.string.string_call_outgoing)));
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + session.getSessionId());
                
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.OUTGOING, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case RINGING:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + session.getSessionId());
                Logger.info(TAG, "!!!!!Ringing start " + System.currentTimeMillis());
                MediaType.hasAudioOrVideo(mediaType);
                Logger.info(TAG, "!!!!!Ringing stop" + System.currentTimeMillis());
                
                // Ringing only informs the UI; sounds, lock and foreground state are left as they
                // were.
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.RINGING, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            // An incoming or ringing session only stops its call timer. Any other session stops
            // the call service. The UI event is sent before falling through into CALL_STATUS_CHANGED.
            case CONNECTED:
                if (session.isIncoming() || session.isRinging()) {
                    NotificationHelper.getInstance().getCallManager().stopCallTimer();
                } else {
                    NotificationHelper.getInstance().getCallService().stopCallService();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.CONNECTED, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                // falls through to CALL_STATUS_CHANGED
            case CALL_STATUS_CHANGED:
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    // Stops foreground first because `startOnForegroundService` ignores calls
                    // while `onForegroundMode` is true. For example, a call ringing under id
                    // 19833892 would otherwise keep that notification instead of switching to the
                    // in-call one under 19833898.
                    stopOnForegroundService(context);
                    String incallText = context.getString(R.string.string_incall);
                    startOnForegroundService(context, 19833898, NotificationHelper.getInstance().buildVideoCallNotification(R.drawable.join_icon_notification, incallText));
                }
                break;
            case AUDIO:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + session.getSessionId());
                // Audio events only forward the session to the UI.
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.AUDIO, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case TERMINATED:
            case INFO_TERMINATED:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + session.getSessionId());
                
                // Teardown order: hang up the session, silence sounds and the timer, stop the call
                // service, then reset the audio route before any final sound plays.
                session.hangUp();
                NotificationHelper.getInstance().getCallManager().stopCallSounds();
                NotificationHelper.getInstance().getCallManager().stopCallTimer();
                NotificationHelper.getInstance().getCallService().stopCallService();
                NotificationHelper.getInstance().getCallManager().resetAudioRoute();

                // The hang-up tone plays only when the call was never answered, so a normal end of
                // an answered call stays silent.
                if (session != null && !session.isCallAnswered()) {
                    NotificationHelper.getInstance().getCallManager().playSound(R.raw.hang_up);
                    NotificationHelper.getInstance().getCallManager().stopSound();
                }

                // Audio focus, the power lock and the foreground state are released after the
                // final sound, and only then is the UI told the call ended.
                NotificationHelper.getInstance().getCallManager().releaseAudioFocus();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.TERMINATED, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case CLOSE_CALL_RESULT:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + session.getSessionId());
                // Closing after a call result tears down the same resources as a failed call, with
                // the drop sound always played.
                session.hangUp();
                NotificationHelper.getInstance().getCallManager().stopCallTimer();
                NotificationHelper.getInstance().getCallService().stopCallService();
                NotificationHelper.getInstance().getCallManager().playSound(R.raw.call_drop);
                NotificationHelper.getInstance().getCallManager().stopSound();
                NotificationHelper.getInstance().getCallManager().resetAudioRoute();
                NotificationHelper.getInstance().getCallManager().releaseAudioFocus();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                if (session != null) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.CLOSE_CALL_RESULT, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                }
                break;
            case CLOSE_ANSWERING:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + session.getSessionId());
                session.hangUp();
                NotificationHelper.getInstance().getCallManager().stopCallTimer();
                NotificationHelper.getInstance().getCallService().stopCallService();
                NotificationHelper.getInstance().getCallManager().playSound(R.raw.call_drop);
                NotificationHelper.getInstance().getCallManager().stopSound();
                NotificationHelper.getInstance().getCallManager().resetAudioRoute();
                NotificationHelper.getInstance().getCallManager().releaseAudioFocus();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                
                // The UI event type depends on direction: an outgoing session gets
                // `CLOSE_ANSWERING_OUTGOING`, and any other session gets
                // `CLOSE_ANSWERING_INCOMING`.
                if (session != null) {
                    if (session.isOutgoing()) {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.CLOSE_ANSWERING_OUTGOING, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                    } else {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.CLOSE_ANSWERING_INCOMING, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                    }
                }
                break;
            case BUSY:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + session.getSessionId());
                // The session is hung up for every busy event, but the call service, timer and
                // busy tone are handled only for audio or video media.
                session.hangUp();
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    NotificationHelper.getInstance().getCallService().stopCallService();
                    NotificationHelper.getInstance().getCallManager().stopCallTimer();
                    NotificationHelper.getInstance().getCallManager().showBusyTone();
                }
                // Power lock and foreground state are released for any busy event, including media
                // without audio or video.
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.BUSY, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case UNAVAILABLE:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + session.getSessionId());
                // All cleanup is limited to audio or video media, yet the UI event below is sent
                // for every media type.
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    session.hangUp();
                    NotificationHelper.getInstance().getCallService().stopCallService();
                    NotificationHelper.getInstance().getCallManager().stopCallTimer();
                    NotificationHelper.getInstance().getCallManager().resetAudioRoute();
                    NotificationHelper.getInstance().getCallManager().playSound(R.raw.call_drop);
                    NotificationHelper.getInstance().getCallManager().stopSound();
                    NotificationHelper.getInstance().getCallManager().releaseAudioFocus();
                    
                    // Clears `FLAG_DISMISS_KEYGUARD` on the current activity, when there is one,
                    // so the ended call's window stops dismissing the keyguard.
                    if (NotificationHelper.getInstance().getCurrentActivity() != null) {
                        NotificationHelper.getInstance().getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    
                    SystemServiceManager.INSTANCE.releasePowerLock();
                    stopOnForegroundService(context);
                }
                // Sent whatever the media type, so the UI learns the callee is unavailable even
                // when no cleanup ran.
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.UNAVAILABLE, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case NOT_FOUND:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + session.getSessionId());
                // Same conditional teardown as the unavailable case, including the keyguard flag,
                // with a not-found UI event.
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    session.hangUp();
                    
                    NotificationHelper.getInstance().getCallService().stopCallService();
                    NotificationHelper.getInstance().getCallManager().stopCallTimer();
                    NotificationHelper.getInstance().getCallManager().resetAudioRoute();
                    NotificationHelper.getInstance().getCallManager().playSound(R.raw.call_drop);
                    NotificationHelper.getInstance().getCallManager().stopSound();
                    NotificationHelper.getInstance().getCallManager().releaseAudioFocus();
                    
                    if (NotificationHelper.getInstance().getCurrentActivity() != null) {
                        NotificationHelper.getInstance().getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }

                    SystemServiceManager.INSTANCE.releasePowerLock();
                    stopOnForegroundService(context);
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.NOT_FOUND, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case REQUEST_TIME_OUT:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + session.getSessionId());
                // Timeout handling mirrors the unavailable and not-found cases: cleanup only for
                // audio or video, and the UI event always.
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    session.hangUp();

                    NotificationHelper.getInstance().getCallService().stopCallService();
                    NotificationHelper.getInstance().getCallManager().stopCallTimer();
                    NotificationHelper.getInstance().getCallManager().resetAudioRoute();
                    NotificationHelper.getInstance().getCallManager().playSound(R.raw.call_drop);
                    NotificationHelper.getInstance().getCallManager().stopSound();
                    NotificationHelper.getInstance().getCallManager().releaseAudioFocus();

                    if (NotificationHelper.getInstance().getCurrentActivity() != null) {
                        NotificationHelper.getInstance().getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    
                    SystemServiceManager.INSTANCE.releasePowerLock();
                    stopOnForegroundService(context);
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.REQUEST_TIME_OUT, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case POOR_CONNECTION:
                // Looks the session up again by the same id and suppresses the warning while the
                // call is held locally.
                CallSession session_video = CallSession.getSessionById(args.getText());
                if (!session_video.isLocalHeld()) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.POOR_CONNECTION, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                }
                break;
            case LOCAL_HOLD_OK:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + session.getSessionId());
                NotificationHelper.getInstance().getCallManager().resetAudioRoute();
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.LOCAL_HOLD_OK, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case LOCAL_RESUME_OK:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + session.getSessionId());
                // After a local resume, a call the remote side still holds goes back to the
                // looping hold sound and hold state.
                if (session.isRemoteHeld()) {
                    NotificationHelper.getInstance().getCallManager().playLoopSound(R.raw.hold);
                    NotificationHelper.getInstance().getCallManager().enableHoldState();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.LOCAL_RESUME_OK, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case INFO:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + session.getSessionId());
                MediaType.hasAudioOrVideo(mediaType);
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.INFO, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case REMOTE_HOLD:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + session.getSessionId());
                // Starts the looping hold sound only if the call is not already held locally.
                if (!session.isLocalHeld()) {
                    NotificationHelper.getInstance().getCallManager().playLoopSound(R.raw.hold);
                    NotificationHelper.getInstance().getCallManager().enableHoldState();
                }
                
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.REMOTE_HOLD, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case REMOTE_RESUME:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + session.getSessionId());
                // Remote resume only resets the audio route; it does not itself stop any looping
                // hold sound.
                NotificationHelper.getInstance().getCallManager().resetAudioRoute();
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.REMOTE_RESUME, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case MEDIA_UPDATED:
                // The session is looked up again, and a locally held call gets no media-updated UI
                // event.
                CallSession2 callSession2 = CallSession.getSessionById(args.getText());

                Logger.info(TAG, "MEDIA_UPDATED !!!!!!!!!!" + callSession2);

                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + session.getSessionId());

                if (!callSession2.isLocalHeld()) {
                    Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + session.getSessionId());
                    broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.MEDIA_UPDATED, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                }
                break;
            case NO_AUDIO:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + session.getSessionId());
                // Losing audio ends the call with the full teardown, always including the drop
                // sound.
                session.hangUp();
                NotificationHelper.getInstance().getCallManager().stopCallSounds();
                NotificationHelper.getInstance().getCallManager().stopCallTimer();
                NotificationHelper.getInstance().getCallService().stopCallService();
                NotificationHelper.getInstance().getCallManager().playSound(R.raw.call_drop);
                NotificationHelper.getInstance().getCallManager().stopSound();
                NotificationHelper.getInstance().getCallManager().resetAudioRoute();
                NotificationHelper.getInstance().getCallManager().releaseAudioFocus();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.NO_AUDIO, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case FAILED:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + session.getSessionId());
                // Failure teardown matches the no-audio case step for step and differs only in the
                // UI event type.
                session.hangUp();
                NotificationHelper.getInstance().getCallManager().stopCallSounds();
                NotificationHelper.getInstance().getCallManager().stopCallTimer();
                NotificationHelper.getInstance().getCallService().stopCallService();
                NotificationHelper.getInstance().getCallManager().playSound(R.raw.call_drop);
                NotificationHelper.getInstance().getCallManager().stopSound();
                NotificationHelper.getInstance().getCallManager().resetAudioRoute();
                NotificationHelper.getInstance().getCallManager().releaseAudioFocus();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.FAILED, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case INCOMPLETEADDRESS:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + session.getSessionId());
                session.hangUp();
                NotificationHelper.getInstance().getCallManager().stopCallSounds();
                NotificationHelper.getInstance().getCallManager().stopCallTimer();
                NotificationHelper.getInstance().getCallService().stopCallService();
                NotificationHelper.getInstance().getCallManager().resetAudioRoute();
                // As in the terminated case, the drop sound is played only for calls that were
                // never answered.
                if (session != null && !session.isCallAnswered()) {
                    NotificationHelper.getInstance().getCallManager().playSound(R.raw.call_drop);
                    NotificationHelper.getInstance().getCallManager().stopSound();
                }
                NotificationHelper.getInstance().getCallManager().releaseAudioFocus();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.INCOMPLETEADDRESS, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case NOCREDIT:
                // Out-of-credit handling first cancels call notifications if idle and stops the
                // call service, then hangs up. It does not stop the call timer or call sounds.
                NotificationHelper.getInstance().cancelCallNotificationsIfIdle();
                NotificationHelper.getInstance().getCallService().stopCallService();
                session.hangUp();
                NotificationHelper.getInstance().getCallManager().playSound(R.raw.call_drop);
                NotificationHelper.getInstance().getCallManager().stopSound();
                NotificationHelper.getInstance().getCallManager().resetAudioRoute();
                NotificationHelper.getInstance().getCallManager().releaseAudioFocus();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.NOCREDIT, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case VIDEO_ON:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.getRecipient());
                // Video-on only forwards the event; the log shows the recipient rather than the
                // session id.
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.VIDEO_ON, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            case RESULT_CALL:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + session.getSessionId());
                broadcastUIEvent(new ZangiUIEventArgs(args.getText(), CallUiEventType.RESULT_CALL, session.getContactName(), args.getRecipient(), session.createSessionUI()));
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "!!!!!Handle Invite");
        handleInviteEvent(intent, context);
    }

    /**
     * Only the first call after a stop takes effect. Later calls while in foreground mode are
     * ignored even if they pass a different id or notification, which is why callers that switch
     * notifications stop first.
     */
    public void startOnForegroundService(Context context, int notId, Notification notification) {
        if (!onForegroundMode) {
            Logger.info(TAG, "startOnForegroundService OK");
            onForegroundMode = true;
            mNativeServiceInstance.startForeground(notId, notification);
        }
    }

    /**
     * A no-op unless this receiver started foreground mode. `stopForeground(true)` also removes
     * the foreground notification, and clearing the flag lets the next start go through.
     */
    public void stopOnForegroundService(Context context) {
        if (onForegroundMode) {
            Logger.info(TAG, "stopOnForegroundService OK");
            onForegroundMode = false;
            mNativeServiceInstance.stopForeground(true);
        }
    }
}
