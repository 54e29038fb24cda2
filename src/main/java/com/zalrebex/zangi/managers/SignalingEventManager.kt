/*
 * Turns engine callbacks into call and registration handling for the app. The engine calls
 * onRtmpEvent through the RtmpCallBack set in init, which maps each signaling type to either a
 * RegistrationEventArgs or an InviteEventArgs. Registration events are posted to
 * NotificationCenter and handled at once, and RegistrationEventTask applies them later on the main
 * handler. Invite events are queued as InviteEventTask, which runs handleInviteEvent and then the
 * audio recorder hook. handleInviteEvent finds the CallSession, drives ringtones, the call
 * service, the power lock and the foreground service, then broadcasts a ZangiUIEventArgs. The
 * foregroundServiceRunning flag, guarded by this object's monitor, keeps foreground service starts
 * and stops paired.
 */
package com.zalrebex.zangi.managers

import android.content.Intent
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.view.WindowManager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.BadgeManager
import com.zalrebex.zangi.core.events.InviteEventArgs
import com.zalrebex.zangi.core.events.InviteEventType
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.RegistrationState
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.zangi.core.events.ZangiUIEventArgs
import com.zalrebex.zangi.core.events.CallUiEventType
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.managers.ISignalingManager
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.media.MediaType
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.signal.CallSession2
import com.zalrebex.zangi.core.RtmpEvent
import com.zalrebex.zangi.core.SignalingEventType
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.core.wrapper.NativeCallSession
import com.zalrebex.zangi.core.wrapper.RtmpCallBack
import com.zalrebex.zangi.core.wrapper.RtmpMediaType
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import com.zalrebex.zangi.screens.settings.premium.SubscriptionVerifyTask
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.services.call_service_forground.ForegroundService
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.ScreenNavigator
import com.zalrebex.zangi.NotificationHelper

/**
 * A Kotlin object is created on first access, so the init block runs the first time anything
 * touches SignalingEventManager; until then the wrapper holds no callback and engine events reach
 * no handler in this object.
 */
object SignalingEventManager : ISignalingManager, RtmpCallBack {
    private val logTag = "SignalingEventManager"

    init {
        // Registers this object as the wrapper's single event sink; onRtmpEvent below is the entry
        // point for everything the engine reports.
        ZangiWrapper.setRtmpCallBack(this)
    }

    /**
     * The engine's call and status events, and those the wrapper raises itself. Connection and
     * registration states go to RegistrationService and actionRegistrationEvent; an incoming call
     * first gets its session; every call event then reaches actionInviteEvent keyed by the session
     * id, with the event's media, or the session's when the event names none.
     */
    override fun onRtmpEvent(event: RtmpEvent) {
        // An event with a null type is dropped silently, with no log line and no registration or
        // invite event.
        val type = event.type ?: return
        when (type) {
            // A TCP connect only updates RegistrationService; no RegistrationEventArgs is raised,
            // so listeners of REGISTRATION_EVENT hear nothing until registration itself succeeds
            // or fails.
            SignalingEventType.status_event_tcpconnected -> RegistrationService.onTcpConnected()
            SignalingEventType.reg_event_type_registration_success -> {
                RegistrationService.onRegistrationConnected()
                // Success carries event.from as its text, while the failure branch below carries
                // event.info, so listeners must read the field that matches the state.
                actionRegistrationEvent(RegistrationEventArgs(RegistrationState.REGISTRATION_OK, 0, event.from))
            }
            SignalingEventType.reg_event_type_registration_failure, SignalingEventType.status_event_tcpdisconnected -> {
                RegistrationService.onRegistrationFailed()
                // Worked case: status_event_tcpdisconnected gives CONNECTION_NOK, which
                // handleRegistrationEvent sends to handleConnectionFailed.
                // reg_event_type_registration_failure gives REGISTRATION_NOK, which has no branch
                // there and only reaches listeners and RegistrationEventTask. Both call
                // onRegistrationFailed first.
                val state = if (type == SignalingEventType.status_event_tcpdisconnected) RegistrationState.CONNECTION_NOK else RegistrationState.REGISTRATION_NOK
                actionRegistrationEvent(RegistrationEventArgs(state, 0, event.info))
            }
            SignalingEventType.reg_event_type_unregistration_success ->
                actionRegistrationEvent(RegistrationEventArgs(RegistrationState.UNREGISTRATION_OK, 0, event.from))
            // Engine missed calls always go out with isGroupCall false, so MissedCallTask builds a
            // one-to-one missed call entry for them.
            SignalingEventType.call_event_type_missedcall -> missedPushNotify(event.from, event.info, event.extra, false)
            else -> {
                // inviteTypeOf returns null for every type it does not list; such events are
                // logged and onRtmpEvent returns, since Logger.info yields Unit here.
                val inviteType = inviteTypeOf(type) ?: return Logger.info(logTag, "engine event $type not handled")
                // the host's own leg of the group call it created comes as an outgoing call from "host/room" that the app did not place
                val hostLeg = inviteType == InviteEventType.OUTGOING && event.from?.contains('/') == true && CallSession.getSessionById(event.sessionId) == null
                // Example: an OUTGOING event from "caller/room" whose session id has no
                // CallSession gives hostLeg true and goes down the same creation path as an
                // incoming call. An OUTGOING event for a session the app already holds skips
                // creation and goes straight to actionInviteEvent.
                if (inviteType == InviteEventType.INCOMING || hostLeg) {
                    // The name built here is matched exactly, case included. A null media gives
                    // "rtmp_media_null", which matches no constant, so the lookup falls back to
                    // rtmp_media_audio.
                    val rtmpMedia = RtmpMediaType.values().firstOrNull { it.name == "rtmp_media_" + event.media } ?: RtmpMediaType.rtmp_media_audio
                    // a group's call comes from "caller/room" (CallSession reads the room after the slash); its native session is marked ringing, which CallSession reads as a group call, and answered for the host's leg (an outgoing group call)
                    val native = NativeCallSession(event.sessionId).apply { isRinging = event.from?.contains('/') == true; isAnswered = hostLeg }
                    // The final flag is true for any mapped media other than rtmp_media_audio, so
                    // an unknown or missing media always counts as audio.
                    CallSession.createIncomingSession(native, rtmpMedia, event.from, event.sessionId, 0, rtmpMedia != RtmpMediaType.rtmp_media_audio)
                    // The host's leg becomes the current session right away; for a real incoming
                    // call currentSessionId is set later, in handleInviteEvent's INCOMING branch,
                    // and only for audio or video media.
                    if (hostLeg) CallSession.currentSessionId = event.sessionId
                    // a leg the user did not start as host is the one joinCall asked for
                    if (hostLeg && !ConferenceManager.isInitiateByMy) ConferenceManager.onJoined()
                }
                // The media match ignores case, unlike the RtmpMediaType lookup above. If nothing
                // matches, the media comes from the session's mediaEngine, and from Audio when
                // there is no session either.
                val media = MediaType.values().firstOrNull { it.name.equals(event.media, true) }
                        ?: CallSession.getSessionById(event.sessionId)?.mediaEngine ?: MediaType.Audio
                // handleInviteEvent looks the session up by args.text, so the session id must be
                // the first argument; info, or from when info is null, is passed as the event's
                // text for the UI.
                actionInviteEvent(InviteEventArgs(event.sessionId, inviteType, media, event.info ?: event.from), 0)
            }
        }
    }

    /**
     * Maps engine types to invite types. Several types share one result: both ringing types give
     * RINGING, both busy types BUSY, not_acceptable_here and faild give FAILED, and four
     * close-style types give TERMINATED. No type here yields DIALING, INFO, INFO_TERMINATED,
     * MEDIA_UPDATED or POOR_CONNECTION, so those handleInviteEvent branches run only for events
     * posted from elsewhere.
     */
    private fun inviteTypeOf(type: SignalingEventType): InviteEventType? = when (type) {
        SignalingEventType.call_event_type_incoming -> InviteEventType.INCOMING
        SignalingEventType.call_event_type_outgoing_call -> InviteEventType.OUTGOING
        SignalingEventType.call_event_result_call -> InviteEventType.RESULT_CALL
        SignalingEventType.call_event_type_accepted -> InviteEventType.CONNECTED
        SignalingEventType.status_event_audio -> InviteEventType.AUDIO
        SignalingEventType.status_event_noaudio -> InviteEventType.NO_AUDIO
        SignalingEventType.status_event_video_on -> InviteEventType.VIDEO_ON
        SignalingEventType.call_event_type_status -> InviteEventType.CALL_STATUS_CHANGED
        SignalingEventType.call_event_type_ringing, SignalingEventType.call_event_type_ringing_wm -> InviteEventType.RINGING
        SignalingEventType.call_event_type_remote_hold -> InviteEventType.REMOTE_HOLD
        SignalingEventType.call_event_type_remote_unhold -> InviteEventType.REMOTE_RESUME
        SignalingEventType.call_event_type_local_hold_ok -> InviteEventType.LOCAL_HOLD_OK
        SignalingEventType.call_event_type_local_resume_ok -> InviteEventType.LOCAL_RESUME_OK
        SignalingEventType.call_event_type_busy_here, SignalingEventType.call_event_type_busy_here_2 -> InviteEventType.BUSY
        // request_terminated becomes REQUEST_TIME_OUT, not TERMINATED, so it gets the media-gated
        // cleanup in handleInviteEvent instead of the unconditional one.
        SignalingEventType.call_event_type_request_terminated -> InviteEventType.REQUEST_TIME_OUT
        SignalingEventType.call_event_type_not_found -> InviteEventType.NOT_FOUND
        SignalingEventType.call_event_type_temporarily_unavailable -> InviteEventType.UNAVAILABLE
        SignalingEventType.call_event_type_not_acceptable_here, SignalingEventType.call_event_type_faild -> InviteEventType.FAILED
        SignalingEventType.status_close_answering -> InviteEventType.CLOSE_ANSWERING
        SignalingEventType.status_close_call_result -> InviteEventType.CLOSE_CALL_RESULT
        SignalingEventType.call_event_type_decline, SignalingEventType.call_event_type_closed,
        SignalingEventType.call_event_type_nosuchcall, SignalingEventType.call_event_type_canceled -> InviteEventType.TERMINATED
        SignalingEventType.call_event_type_incompleteaddress -> InviteEventType.INCOMPLETEADDRESS
        SignalingEventType.call_event_type_notenoughcredit -> InviteEventType.NOCREDIT
        else -> null
    }

   /**
    * A null args is ignored. For non-null args the posted task runs later on the main handler, so
    * the notification post, handleRegistrationEvent and the REGISTRATION_OK work below all happen before
    * registrationService.applyRegistrationEvent sees the event.
    */
   override fun actionRegistrationEvent(args: RegistrationEventArgs?) {
        if (args != null) {
            // The task goes on the main handler's queue first, but it only runs after this method
            // returns, after NotificationCenter listeners and handleRegistrationEvent have already
            // seen the same args.
            MainApplication.getMainHandler().post(RegistrationEventTask(args))
            NotificationCenter.postNotification(NotificationCenter.NotificationId.REGISTRATION_EVENT, args)
            handleRegistrationEvent(args)
            when (args.getState()) {
                RegistrationState.REGISTRATION_OK -> {
                    // This refresh runs even while a call is active; only the contact reload and
                    // the navigation below wait for no active call.
                    ZangiEngine.getInstance().refreshAfterRegistration()
                    // Contacts are reloaded and the screen navigation runs only when no call is
                    // active. Refreshing after registration and the subscription task run in every
                    // REGISTRATION_OK case.
                    if (!CallSession.hasActiveCall()) {
                        ZangiEngine.getInstance().registrationService.reloadContacts()
                        ScreenNavigator.handleRegistrationSuccess(MainApplication.getMainContext())
                    }
                    // The flag is read with a default of false, so a missing setting gives a
                    // non-pro SubscriptionVerifyTask; the task object is created here and no
                    // reference to it is kept.
                    val isProRegister = ZangiEngine.getInstance().configurationService.getBoolean("RELOAD_SUBSCRIPTION_DATA", false)
                    SubscriptionVerifyTask(isProRegister)
                }
                else -> {}
            }
        }
    }


    /**
     * Only CONNECTION_NOK, LOGIN_SUCCESS and DELETE do anything here. A null args or state
     * returns at once.
     */
    private fun handleRegistrationEvent(args: RegistrationEventArgs?) {
        val state = args?.state ?: return

        when (state) {
            RegistrationState.CONNECTION_NOK -> handleConnectionFailed()
            RegistrationState.LOGIN_SUCCESS -> handleLoginSuccess()
            RegistrationState.DELETE -> {
                // The logged-out flag is read only for the log line; the logout below runs
                // whatever its value.
                val firstLogin = AccountManager.isLoggedOut()
                Logger.info("AVO_REG", "!!!!!!!!!!!! firstLogin ===================== $firstLogin")
                // The engine's context is preferred, with the application's main context as the
                // fallback when the engine has none.
                val context = ZangiEngine.getInstance().context ?: MainApplication.getMainContext()
                AccountManager.logOut(context, true)
                // Killing the app's own process ends everything. Any work still queued on the main
                // handler may never run, and that can include the RegistrationEventTask posted for
                // this DELETE event. The logout call must therefore come first.
                Process.killProcess(Process.myPid())
            }
            else -> {
            }
        }
    }

    /**
     * Acts only when the app is in the foreground and no HomeActivity instance exists. With
     * auto-login it closes all screens, but only after the user has passed every registration
     * page. Without auto-login it points the registration flow at the ENTER_USER_ID step.
     */
    private fun handleConnectionFailed() {
        Logger.warn(logTag, "Connection failed!!!!!" + HomeActivity.getInstance())
        // When HomeActivity is alive or the app is in the background, a connection failure is only
        // logged.
        if (!SystemServiceManager.isAppInBackground() && HomeActivity.getInstance() == null) {
            if (AccountManager.isAutoLogin()) {
                if (ZangiEngine.getInstance().configurationService
                        .getBoolean("isPassedAllRegistrationPages", false)
                ) {
                    ZangiEngine.getInstance().screenService.finishAll()
                }
                Logger.verbose(logTag, "SHOW HOME CONNECTION FAILED!!!!!")
            } else {
                ZangiEngine.getInstance().screenService.setRegistrationCallback(RegistrationActivity.RegistrationStep.ENTER_USER_ID)
            }
        }
    }

    /**
     * Does nothing in the background. On phones it records in savedState that the screen comes
     * from login and switches to fullscreen; tablets skip both steps.
     */
    private fun handleLoginSuccess() {
        Logger.info(logTag, "!!!!!loginSuccess")
        if (SystemServiceManager.isAppInBackground()) {
            return
        }

        if (!ZangiEngine.getInstance().screenService.isTablet) {
            ZangiEngine.getInstance().screenService.savedState.putBoolean("com.zalrebex.elloapp.fromLogin", true)
            ZangiEngine.getInstance().screenService.setFullscreen(true)
        }
    }


    /**
     * Every invite event goes through the main handler, so handleInviteEvent runs later, and in
     * posting order, rather than on the caller's thread.
     */
    override fun actionInviteEvent(inviteEventArgs: InviteEventArgs?, audioInputDeviceCount: Int) {
        MainApplication.getMainHandler().post(InviteEventTask(inviteEventArgs))
    }

    /**
     * Called from InviteEventTask; a null args only logs an error. It does not play the drop sound
     * or release resources the way a missing session does.
     */
    fun handleInviteEvent(args: InviteEventArgs?) {
        if (args == null) {
            Logger.error(logTag, "!!!!!Invalid event args")
            return
        }
        Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args.text)
        // Fall back to the current or pending session when the event's own session is not found
        var session: CallSession? = CallSession.getSessionById(args.text) ?: run {
            // Worked case: event session S3 is unknown, currentSessionId is S1 and
            // pendingSessionId is S2. S1 is used if it exists and differs from S3; otherwise S2 is
            // used if it differs from S3. With no pending id there is no fallback, even when a
            // current session exists.
            if (CallSession.pendingSessionId != null) {
                val current = if (CallSession.currentSessionId != args.text) {
                    CallSession.getSessionById(CallSession.currentSessionId)
                } else {
                    null
                }
                current ?: if (CallSession.pendingSessionId != args.text) {
                    CallSession.getSessionById(CallSession.pendingSessionId)
                } else {
                    null
                }
            } else {
                null
            }
        }

        // With no session at all, every event type, even a stray RINGING, stops ringback, ringtone
        // and the call service, and plays call_drop. Audio route, call resources, power lock and
        // foreground service are then released.
        if (session == null) {
            Logger.info(logTag, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL")
            ZangiEngine.getInstance().audioController.stopRingback()
            ZangiEngine.getInstance().audioController.stopRingtone()
            ZangiEngine.getInstance().callService.stopCallService()
            ZangiEngine.getInstance().audioController.playSound(R.raw.call_drop)
            // Vibration is left running only for VIDEO_ON, so a late video-state event for an
            // unknown session does not stop the vibration of a ringing incoming call.
            if (args.type != InviteEventType.VIDEO_ON) {
                ZangiEngine.getInstance().audioController.stopVibration()
            }
            ZangiEngine.getInstance().audioController.resetAudioRoute()
            ZangiEngine.getInstance().audioController.releaseCallResources()
            SystemServiceManager.releasePowerLock()
            stopForegroundService()

            return
        }

        Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent Session" + session.toString())

        // The media comes from the event, as mapped in onRtmpEvent, not from the session; the
        // gated branches below test this value.
        val mediaType = args.mediaType

        Logger.info(logTag, "!!!!!Native invite: " + args.type)


        when (args.type) {
            InviteEventType.REMOTE_HOLD -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + session.sessionId)
                // The hold loop sound starts only when the local session is not already
                // on hold.
                if (!session.isOnHold()) {
                    ZangiEngine.getInstance().audioController.playHoldSound(R.raw.hold)
                    ZangiEngine.getInstance().audioController.enableHoldState()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.REMOTE_HOLD, session.contactName, args.recipient, session.createSessionUI()))
            }

            InviteEventType.REMOTE_RESUME -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + session.sessionId)
                // Remote resume only restores the audio route; it does not stop the hold sound
                // that REMOTE_HOLD may have started.
                ZangiEngine.getInstance().audioController.resetAudioRoute()
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.REMOTE_RESUME, session.contactName, args.recipient, session.createSessionUI()))
            }

            InviteEventType.LOCAL_HOLD_OK ->    {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + session.sessionId)
                ZangiEngine.getInstance().audioController.resetAudioRoute()
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.LOCAL_HOLD_OK, session.contactName,  args.recipient, session.createSessionUI()))
            }

            InviteEventType.LOCAL_RESUME_OK -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + session.sessionId)
                // On local resume the hold loop sound starts only for group calls.
                if (session.isGroupCall()) {
                    ZangiEngine.getInstance().audioController.playHoldSound(R.raw.hold)
                    ZangiEngine.getInstance().audioController.enableHoldState()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.LOCAL_RESUME_OK, session.contactName, args.recipient, session.createSessionUI()))
            }

            // Each terminal branch calls closeAndReleaseSession first and then reads the same
            // session object for isCallAnswered, contactName and createSessionUI, so those reads
            // must still work on a released session.
            InviteEventType.TERMINATED, InviteEventType.INFO_TERMINATED -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + session.sessionId)
                CallSession.closeAndReleaseSession(session)
                ZangiEngine.getInstance().audioController.stopRingback()
                ZangiEngine.getInstance().audioController.stopRingtone()
                ZangiEngine.getInstance().callService.stopCallService()
                ZangiEngine.getInstance().audioController.resetAudioRoute()
                // The hang-up tone and the vibration stop only for calls never answered; an
                // answered call ends without a tone from this branch.
                if (!session.isCallAnswered()) {
                    ZangiEngine.getInstance().audioController.playSound(R.raw.hang_up)
                    ZangiEngine.getInstance().audioController.stopVibration()
                }
                ZangiEngine.getInstance().audioController.releaseCallResources()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.TERMINATED, session.contactName, args.recipient, session.createSessionUI()))
            }

            // Same teardown as TERMINATED, but an unanswered call hears call_drop instead of
            // hang_up.
            InviteEventType.INCOMPLETEADDRESS -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + session.sessionId)
                CallSession.closeAndReleaseSession(session)
                ZangiEngine.getInstance().audioController.stopRingback()
                ZangiEngine.getInstance().audioController.stopRingtone()
                ZangiEngine.getInstance().callService.stopCallService()

                ZangiEngine.getInstance().audioController.resetAudioRoute()
                if (!session.isCallAnswered()) {
                    ZangiEngine.getInstance().audioController.playSound(R.raw.call_drop)
                    ZangiEngine.getInstance().audioController.stopVibration()
                }
                ZangiEngine.getInstance().audioController.releaseCallResources()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()

                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.INCOMPLETEADDRESS, session.contactName, args.recipient, session.createSessionUI()))
            }

            // Unlike TERMINATED, ringback is not stopped here, and call_drop and stopVibration run
            // whether or not the call was answered.
            InviteEventType.CLOSE_ANSWERING -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + session.sessionId)
                CallSession.closeAndReleaseSession(session)
                ZangiEngine.getInstance().audioController.stopRingtone()
                ZangiEngine.getInstance().callService.stopCallService()
                ZangiEngine.getInstance().audioController.playSound(R.raw.call_drop)
                ZangiEngine.getInstance().audioController.stopVibration()
                ZangiEngine.getInstance().audioController.resetAudioRoute()
                ZangiEngine.getInstance().audioController.releaseCallResources()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                // The UI event depends on the session's direction: an outgoing session gets
                // CLOSE_ANSWERING_OUTGOING, any other gets CLOSE_ANSWERING_INCOMING.
                if (session.isOutgoing()) {
                    broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.CLOSE_ANSWERING_OUTGOING, session.contactName, args.recipient, session.createSessionUI()))
                } else {
                    broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.CLOSE_ANSWERING_INCOMING, session.contactName, args.recipient, session.createSessionUI()))
                }
            }

            // Same teardown as CLOSE_ANSWERING, without ringback handling or a direction split in
            // the UI event.
            InviteEventType.CLOSE_CALL_RESULT -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + session.sessionId)
                CallSession.closeAndReleaseSession(session)
                ZangiEngine.getInstance().audioController.stopRingtone()
                ZangiEngine.getInstance().callService.stopCallService()
                ZangiEngine.getInstance().audioController.playSound(R.raw.call_drop)
                ZangiEngine.getInstance().audioController.stopVibration()
                ZangiEngine.getInstance().audioController.resetAudioRoute()
                ZangiEngine.getInstance().audioController.releaseCallResources()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.CLOSE_CALL_RESULT, session.contactName, args.recipient, session.createSessionUI()))
            }

            // Full teardown: both ringback and ringtone stop and call_drop plays, whatever the
            // call's answered state.
            InviteEventType.FAILED -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + session.sessionId)
                CallSession.closeAndReleaseSession(session)
                ZangiEngine.getInstance().audioController.stopRingback()
                ZangiEngine.getInstance().audioController.stopRingtone()
                ZangiEngine.getInstance().callService.stopCallService()
                ZangiEngine.getInstance().audioController.playSound(R.raw.call_drop)
                ZangiEngine.getInstance().audioController.stopVibration()
                ZangiEngine.getInstance().audioController.resetAudioRoute()
                ZangiEngine.getInstance().audioController.releaseCallResources()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.FAILED, session.contactName, args.recipient, session.createSessionUI()))
            }

            // Lost audio is treated as a failed call: the session is closed and everything is
            // released, as in FAILED, with its own UI event type.
            InviteEventType.NO_AUDIO -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + session.sessionId)
                CallSession.closeAndReleaseSession(session)
                ZangiEngine.getInstance().audioController.stopRingback()
                ZangiEngine.getInstance().audioController.stopRingtone()
                ZangiEngine.getInstance().callService.stopCallService()
                ZangiEngine.getInstance().audioController.playSound(R.raw.call_drop)
                ZangiEngine.getInstance().audioController.stopVibration()
                ZangiEngine.getInstance().audioController.resetAudioRoute()
                ZangiEngine.getInstance().audioController.releaseCallResources()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.NO_AUDIO, session.contactName, args.recipient, session.createSessionUI()))
            }

            // Audio arriving stops ringback and the call service but keeps the session open; no
            // teardown happens.
            InviteEventType.AUDIO -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + session.sessionId)
                ZangiEngine.getInstance().audioController.stopRingback()
                ZangiEngine.getInstance().callService.stopCallService()
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.AUDIO, session.contactName, args.recipient, session.createSessionUI()))
            }

            // A call result only reaches the UI; no session or audio state changes here.
            InviteEventType.RESULT_CALL -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + session.sessionId)
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.RESULT_CALL, session.contactName, args.recipient, session.createSessionUI()))
            }

            // The session is always closed. The call service, ringtone and busy tone are touched
            // only for audio or video media. No audio route reset or call resource release happens
            // in this branch.
            InviteEventType.BUSY -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + session.sessionId)
                CallSession.closeAndReleaseSession(session)
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    ZangiEngine.getInstance().callService.stopCallService()
                    ZangiEngine.getInstance().audioController.stopRingtone()
                    ZangiEngine.getInstance().audioController.playBusyTone()
                }
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.BUSY, session.contactName, args.recipient, session.createSessionUI()))
            }

            // Call notifications are cancelled before anything else, then the call service stops
            // before the session closes, an order no other terminal branch uses.
            InviteEventType.NOCREDIT -> {
                (ZangiEngine.getInstance() as NotificationHelper).cancelCallNotificationsIfIdle()
                ZangiEngine.getInstance().callService.stopCallService()
                CallSession.closeAndReleaseSession(session)
                ZangiEngine.getInstance().audioController.playSound(R.raw.call_drop)
                ZangiEngine.getInstance().audioController.stopVibration()
                ZangiEngine.getInstance().audioController.resetAudioRoute()
                ZangiEngine.getInstance().audioController.releaseCallResources()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.NOCREDIT, session.contactName, args.recipient, session.createSessionUI()))
            }

            // Cleanup runs only for audio or video media, but the UI event is broadcast in both
            // cases, so the UI may see a timeout for a session that stays open.
            InviteEventType.REQUEST_TIME_OUT -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + session.sessionId)
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    CallSession.closeAndReleaseSession(session)
                    ZangiEngine.getInstance().callService.stopCallService()
                    ZangiEngine.getInstance().audioController.stopRingtone()
                    ZangiEngine.getInstance().audioController.resetAudioRoute()
                    ZangiEngine.getInstance().audioController.playSound(R.raw.call_drop)
                    ZangiEngine.getInstance().audioController.stopVibration()
                    ZangiEngine.getInstance().audioController.releaseCallResources()
                    // Clearing FLAG_DISMISS_KEYGUARD on the main activity's window, when one
                    // exists, lets the keyguard return after a call that never connected.
                    if (ZangiEngine.getInstance().mainActivity != null) {
                        ZangiEngine.getInstance().mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopForegroundService()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.REQUEST_TIME_OUT, session.contactName, args.recipient, session.createSessionUI()))
            }

            // Same media-gated cleanup as REQUEST_TIME_OUT, with a NOT_FOUND UI event.
            InviteEventType.NOT_FOUND -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + session.sessionId)
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    CallSession.closeAndReleaseSession(session)
                    ZangiEngine.getInstance().callService.stopCallService()
                    ZangiEngine.getInstance().audioController.stopRingtone()
                    ZangiEngine.getInstance().audioController.resetAudioRoute()
                    ZangiEngine.getInstance().audioController.playSound(R.raw.call_drop)
                    ZangiEngine.getInstance().audioController.stopVibration()
                    ZangiEngine.getInstance().audioController.releaseCallResources()
                    if (ZangiEngine.getInstance().mainActivity != null) {
                        ZangiEngine.getInstance().mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopForegroundService()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.NOT_FOUND, session.contactName, args.recipient, session.createSessionUI()))
            }

            // Same media-gated cleanup as REQUEST_TIME_OUT, with an UNAVAILABLE UI event.
            InviteEventType.UNAVAILABLE -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + session.sessionId)
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    CallSession.closeAndReleaseSession(session)
                    ZangiEngine.getInstance().callService.stopCallService()
                    ZangiEngine.getInstance().audioController.stopRingtone()
                    ZangiEngine.getInstance().audioController.resetAudioRoute()
                    ZangiEngine.getInstance().audioController.playSound(R.raw.call_drop)
                    ZangiEngine.getInstance().audioController.stopVibration()
                    ZangiEngine.getInstance().audioController.releaseCallResources()
                    if (ZangiEngine.getInstance().mainActivity != null) {
                        ZangiEngine.getInstance().mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopForegroundService()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.UNAVAILABLE, session.contactName, args
                        .recipient, session.createSessionUI()))
            }

            // An incoming event whose media is neither audio nor video is ignored completely: no
            // current session, no ringtone and no UI event.
            InviteEventType.INCOMING -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + session.sessionId)
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    Logger.info(logTag, "Native Incoming !!!!!!!!!!" + session.toString())
                    CallSession.currentSessionId = args.text
                    // Action 0 is stored for the call screen, while openConferenceCallScreen
                    // stores 4 under the same key.
                    ZangiEngine.getInstance().screenService
                            .savedState.putInt(AppConstants.callScreenActionKey, 0)
                    ZangiEngine.getInstance().screenService.isKeyboardVisible()
                    // Ringing starts on the main executor while the UI event below is broadcast at
                    // once, so the UI may be told of the call before the ringtone or the
                    // foreground service starts.
                    MainApplication.getMainExecutor().submit(IncomingCallTask(session))
                    broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.INCOMING, session.contactName, args
                            .recipient, session.createSessionUI()))
                }
            }

            // A session whose fake call has started gets no ringback, no service and no UI event
            // from this branch.
            InviteEventType.OUTGOING, InviteEventType.DIALING -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + session.sessionId)
                if (MediaType.hasAudioOrVideo(mediaType) && !session.isFakeCallStarted) {
                    ZangiEngine.getInstance().audioController.stopRingback()
                    // Stopping before starting restarts any ringback already playing instead of
                    // layering a second one.
                    ZangiEngine.getInstance().audioController.startRingback()
                    ZangiEngine.getInstance().callService.startCallService()
                    SystemServiceManager.acquirePowerLock()
                    // IncomingCallTask uses this same notification id; if the foreground service
                    // is already marked running, this start is a no-op.
                    startForegroundService(19833892,
                            R.drawable.join_icon_notification,
                            MainApplication.getMainContext().getString(R.string.string_call_outgoing) ?: "")
                    Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + session.sessionId)
                    broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.OUTGOING, session.contactName, args.recipient, session.createSessionUI()))
                }
            }

            InviteEventType.INFO -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + session.sessionId)
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.INFO, session.contactName, args.recipient, session.createSessionUI()))
            }

            // Ringing only reaches the UI; the two timestamps are logged back to back.
            InviteEventType.RINGING -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + session.sessionId)
                Logger.info(logTag, "!!!!!Ringing start " + System.currentTimeMillis())
                Logger.info(logTag, "!!!!!Ringing stop" + System.currentTimeMillis())
               broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.RINGING, session.contactName, args.recipient, session.createSessionUI()))
            }

            InviteEventType.CONNECTED -> {
                // the call is up: the session is in call, so its no-answer timers no longer fail it;
                // its media is created first, so the in-call state starts the audio
                session.initializeMedia()
                session.setState(CallSession2.CallState.IN_CALL)
                // On local or remote hold only the ringtone stops and the call service keeps
                // running; otherwise the call service stops.
                if (session.isLocalHold() || session.isRemoteHold()) {
                    ZangiEngine.getInstance().audioController.stopRingtone()
                } else {
                    ZangiEngine.getInstance().callService.stopCallService()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.CONNECTED, session.contactName, args.recipient, session.createSessionUI()))
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    // The stop and start run under this object's monitor, the same one the
                    // @Synchronized methods use, so no other start or stop can fall between them.
                    // Example: after an outgoing start, stop clears the flag and start then shows
                    // the in-call notification 19833898 in its place, which a lone start would
                    // skip.
                    synchronized(this) {
                        stopForegroundService()
                        startForegroundService(19833898,
                                R.drawable.join_icon_notification,
                                MainApplication.getMainContext().getString(R.string.string_incall))
                    }
                }
            }

            // Refreshes the in-call foreground notification the same way CONNECTED does, without
            // changing the session's state.
            InviteEventType.CALL_STATUS_CHANGED -> {
                if (MediaType.hasAudioOrVideo(mediaType)) {
                    synchronized(this) {
                        stopForegroundService()
                        startForegroundService(19833898,
                                R.drawable.join_icon_notification,
                                MainApplication.getMainContext().getString(R.string.string_incall) ?: "")
                    }
                }
            }

            // The session is looked up again by the event's own id; if handleInviteEvent fell back
            // to the current or pending session, this lookup is null and nothing is broadcast.
            InviteEventType.MEDIA_UPDATED -> {
                val callSession = CallSession.getSessionById(args.text)
                if (callSession != null) {
                    Logger.info(logTag, "MEDIA_UPDATED !!!!!!!!!!$callSession")
                    Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + session.sessionId)
                    if (!callSession.isOnHold()) {
                        Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + session.sessionId)
                        broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.MEDIA_UPDATED, session.contactName, args.recipient, session.createSessionUI()))
                    }
                }
            }
            // The poor-connection notice reaches the UI only when the event's own session is not
            // on hold.
            InviteEventType.POOR_CONNECTION -> {
                val callSession = CallSession.getSessionById(args.text)!!
                if (!callSession.isOnHold()) {
                    broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.POOR_CONNECTION, session.contactName, args.recipient, session.createSessionUI()))
                }
            }
            InviteEventType.VIDEO_ON -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.recipient)
                val recipient = args.recipient
                // The remote video is marked muted exactly when the recipient text equals "3", and
                // unmuted for any other value, null included.
                session.setRemoteVideoMuted("3" == recipient)
                broadcastUiEvent(ZangiUIEventArgs(args.text, CallUiEventType.VIDEO_ON, session.contactName, args.recipient, session.createSessionUI()))
            }
            else -> {

            }
        }
    }

    /**
     * Any non-null network change shuts the engine's services down; the contents of the args are
     * not read.
     */
    override fun actionNetworkChangeEventArgs(networkChangeEventArgs: ZangiNetworkChangeEventArgs?) {
        if (networkChangeEventArgs == null) {
            Logger.error(logTag, "Invalid event args")
            return
        }
        ZangiEngine.getInstance().shutdownServices()
    }

    /**
     * The work runs later on the main handler. The message becomes the notification text and the
     * recipient becomes the number, inside MissedCallTask.
     */
    override fun missedPushNotify(recipient: String?, message: String?, extra: String?, isGroupCall: Boolean) {
        MainApplication.getMainHandler().post(MissedCallTask(isGroupCall, recipient, message))
    }

    /**
     * An existing calling screen is finished first, then a fresh one is launched with the error
     * type as an extra.
     */
    override fun openConferenceCallScreen(errorType: Int) {
        if (CallingFragmentActivity.getInstance() != null) {
            CallingFragmentActivity.getInstance().finish()
        }
        val intent = Intent(MainApplication.getMainContext(), CallingFragmentActivity::class.java)
        // A new-task flag is needed because the activity is started from the application context,
        // not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("conference_call_error_type", errorType)
        // Action 4 is written before startActivity, so the new screen finds it when it starts.
        ZangiEngine.getInstance().screenService
                .savedState.putInt(AppConstants.callScreenActionKey, 4)
        MainApplication.getMainContext().startActivity(intent)
    }


    /**
     * UI events go out through NotificationCenter as an Intent carrying the args under
     * EXTRA_UI_ARGS, not as a system broadcast.
     */
    private fun broadcastUiEvent(args: ZangiUIEventArgs) {
        val intent = Intent()
        intent.putExtra(ZangiUIEventArgs.EXTRA_UI_ARGS, args)
        NotificationCenter.postNotification(NotificationCenter.NotificationId.ACTION_UI_EVENT, intent)
    }

    private var foregroundServiceRunning = false

    /**
     * A call while the flag is already set is ignored, so the notification id and text cannot
     * change without a stop first; CONNECTED and CALL_STATUS_CHANGED stop before they start for
     * that reason.
     */
    @Synchronized
    fun startForegroundService(notificationId: Int, drawableId: Int, notoficationText: String) {
        if (!foregroundServiceRunning) {
            Logger.info(logTag, "startOnForegroundService OK")
            foregroundServiceRunning = true
            val startIntent = Intent(MainApplication.getMainContext(), ForegroundService::class.java)
            startIntent.action = "STARTFOREGROUND_ACTION"
            // The extras use these STOPFOREGROUND_ keys even for a start; ForegroundService has to
            // read them under the same names.
            startIntent.putExtra("STOPFOREGROUND_NOTIFICATION_ID", notificationId)
            startIntent.putExtra("STOPFOREGROUND_DRAWABLE_ID", drawableId)
            startIntent.putExtra("STOPFOREGROUND_NOTIFICATION_TEXT", notoficationText)
            MainApplication.getMainContext().startService(startIntent)
        }
    }

    @Synchronized
    fun stopForegroundService() {
        // A stop without a matching start does nothing, so terminal branches can call it freely.
        if (foregroundServiceRunning) {
            Logger.info(logTag, "stopOnForegroundService OK")
            foregroundServiceRunning = false
            ZangiEngine.getInstance().stopForegroundNotification()
            // Example: on API 28 with another call still active, the CALL_FORGROUND_NOTIFICATION
            // post is skipped; on API 29 or later, or with no active call, it is always posted.
            if (!CallSession.hasActiveCall() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NotificationCenter.postNotification(NotificationCenter.NotificationId.CALL_FORGROUND_NOTIFICATION, null)
            }
        }
    }
    /**
     * Posted by actionInviteEvent; one task per invite event.
     */
    private class InviteEventTask(private val args: InviteEventArgs?) : Runnable {

        override fun run() {
                // The recorder's invite hook runs after handleInviteEvent, so it sees session
                // state already updated for this event.
                handleInviteEvent(args)
                (ZangiEngine.getInstance() as NotificationHelper).audioRecorder.handleInvite()
        }
    }

    /**
     * The number is the caller's id and the name is the message text, which ends up as the
     * notification text.
     */
    private class MissedCallTask(private val isConference: Boolean, private val number: String?,
                                 private val name: String?) : Runnable {

        override fun run() {
            // The badge count decides the format. Example: with a count of 3 the title is "Missed
            // calls(3)" with the caller's number and no contact lookup; with a count of 1 or less
            // the entry names the single caller.
            val badgeCount = BadgeManager.getBadgeCount()
            val recentItem = RecentItem()
            recentItem.isConference = isConference
            if (badgeCount > 1) {
                recentItem.title = "Missed calls($badgeCount)"
                recentItem.number = "+" + number
            } else {
                // A contact found in the chat database gives a "Missed call" title with the
                // contact's name, even for conference calls.
                val contactNumber = ZangiEngine.getInstance().chatDatabase.getContactNumber(number)
                val contact = contactNumber?.getFirstContact()
                val num = number ?: ""
                if (contact != null) {
                    recentItem.title = "Missed call"
                    recentItem.number = "+" + num
                    recentItem.name = contact.getName()
                    recentItem.setNotificationText(name)
                } else {
                    // With no contact, a conference gets its raw number as the name. A numeric
                    // number takes the conversation's name when it is non-empty and is left
                    // unnamed otherwise. Any other value gets "+" in front: "abc" becomes "+abc".
                    recentItem.title = if (isConference) "Missed Conference call" else "Missed call"
                    recentItem.number = "+" + num
                    if (isConference) {
                        recentItem.name = number
                    } else if (UiHelper.isNumeric(num)) {
                        val conversation = BaseZangiFragment.getServiceHandler().getConversation(num)
                        if (conversation != null && !TextUtils.isEmpty(conversation.name)) {
                            recentItem.name = conversation.name
                        }
                    } else {
                        recentItem.name = "+" + num
                    }
                    recentItem.setNotificationText(name)
                }
            }
            (ZangiEngine.getInstance() as NotificationHelper).postMissedCallNotification(R.drawable.join_icon_notification, recentItem)
        }
    }

    /**
     * Runs on the main executor, not the main handler, so ringing starts apart from the INCOMING
     * UI broadcast.
     */
    private class IncomingCallTask(private val session: CallSession) : Runnable {
        override fun run() {
            // the caller hears it ring once the engine has the trying with this side's media
            session.sendMediaParams()
            // These device makers get a full wake lock, the rest a power lock; both are requested
            // for 5000 ms.
            if (DeviceManager.isXiaomi() || DeviceManager.isHuawei() || DeviceManager.isAsus()) {
                SystemServiceManager.acquireFullWakeLock(5000L)
            } else {
                SystemServiceManager.acquirePowerLock(5000L)
            }
            // A session that requested video gets the incoming video call text, any other session
            // the plain incoming call text.
            val text = if (session.isVideoRequested) {
                MainApplication.getMainContext().getString(R.string.string_video_call_incoming)
            } else {
                MainApplication.getMainContext().getString(R.string.string_call_incoming)
            }
            // Shares its notification id with outgoing calls and is a no-op if the foreground
            // service is already marked running.
            startForegroundService(19833892,
                    R.drawable.join_icon_notification,
                    text)
            // Any ringback is stopped before the ringtone starts, so the two never play together.
            ZangiEngine.getInstance().audioController.stopRingback()
            ZangiEngine.getInstance().audioController.startRingtone()
            ZangiEngine.getInstance().audioController.playRingtone(R.raw.rington)
            ZangiEngine.getInstance().audioController.startIncomingVibration()
        }
    }

    /**
     * Runs after actionRegistrationEvent has returned, on the main handler.
     */
    private class RegistrationEventTask(private val args: RegistrationEventArgs) : Runnable {
        override fun run() {
            // The event is applied to the registration service before the contact info view is
            // told, so the view reads the updated state.
            ZangiEngine.getInstance().registrationService.applyRegistrationEvent(args)
            // The view is held weakly; once it has been collected, the signal is simply skipped.
            val instance = ContactInfoFragmentView.weakView.get()
            instance?.onRegistrationSignal(args)
        }
    }


}
