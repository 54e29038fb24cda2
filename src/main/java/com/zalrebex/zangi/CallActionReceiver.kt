/*
 * Handles the answer and decline buttons of a call notification, which arrive as boolean extras on
 * a broadcast. Answering stops the ringing and connects the current session, with local video on
 * only if video was requested; on success it posts a foreground-call notification, stores a screen
 * action and opens the call screen. Declining ends whichever session is found and then always
 * stops the foreground service, even when no session exists.
 */
package com.zalrebex.zangi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.managers.SignalingEventManager
import com.zalrebex.zangi.screens.CallingFragmentActivity

class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Both flags are null when the intent is null; if both are true, answer wins because it is
        // checked first.
        val answerCall = intent?.getBooleanExtra("action_answer", false)
        val declineCall = intent?.getBooleanExtra("action_decline", false)

        if (intent != null && answerCall == true) {
            ZangiEngine.getInstance().callService.setRinging(false)
            val session = CallSession.getCurrentSession()
            if (session?.isVideoRequested() == true) {
                // The notification and call screen follow only when connect() reports success; a
                // missing session yields false, so nothing else happens.
                if (acceptCall(true)) {
                    answerButtonClickInCallNotification(intent)
                }
            } else {
                if (acceptCall(false)) {
                    answerButtonClickInCallNotification(intent)
                }
            }
        } else if (declineCall == true) {
            declineButtonClickInCallNotification()
        }
    }

    private fun acceptCall(turnOnLocalVideo: Boolean): Boolean {
        val savedState = ZangiEngine.getInstance().screenService.savedState
        // The video choice is written to saved state before connect() runs, so it is already in
        // place during and after connecting.
        savedState.putBoolean(AppConstants.turnOnLocalVideoKey, turnOnLocalVideo)
        return CallSession.getCurrentSession()?.connect() ?: false
    }

    private fun answerButtonClickInCallNotification(intent: Intent) {
        NotificationCenter.postNotification(NotificationCenter.NotificationType.CALL_FORGROUND_NOTIFICATION, intent)
        ZangiEngine.getInstance().screenService.savedState.putInt(AppConstants.callScreenAction, 2)
        goToCallScreen()
    }

    private fun declineButtonClickInCallNotification() {
        var session = CallSession.getCurrentSession()
        // rejoinAllowed is set only on the current session, never on one found by the fallback
        // below.
        session?.rejoinAllowed = true
        if (session == null) {
            session = CallSession.findActiveSession()
        }
        if (session != null) {
            if (session.isInFakeCallState()) {
                session.hangUpFakeCall()
            } else if (session.isGroupCall()) {
                val identityName = AppUtils.getIdentityDisplayName()
                val currentUserMember = ConferenceManager.callMembersMap?.get(identityName)
                if (currentUserMember != null) {
                    // In a group call, a member who has not reached IN_CALL rejects the call; one
                    // already in it, or absent from the members map, hangs up.
                    if (currentUserMember.callState != ChatMember.CallState.IN_CALL) {
                        session.rejectCall()
                    } else {
                        session.hangUp()
                    }
                } else {
                    session.hangUp()
                }
            } else {
                session.hangUp()
            }
        }
        SignalingEventManager.stopForegroundService()
    }

    private fun goToCallScreen() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context
        // rather than an Activity; CLEAR_TOP reuses an existing call screen by removing activities
        // above it.
        val intent = Intent(MainApplication.context, CallingFragmentActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        MainApplication.context.startActivity(intent)
    }
}
