/*
 * Receives a call from a registered caller, lets it go unanswered, and follows the missed-call
 * notification's first action back into a call. Control passes from the engine's incoming call to
 * the call screen, and from the hang-up to the notification. It then goes from the notification's
 * PendingIntent through CallActivity to a fresh CallingFragmentActivity, whose outgoing call is
 * checked as ringing.
 */
package com.zalrebex.zangi.screens.phone.incall

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallActivity
import com.zalrebex.zangi.screens.CallingFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The missed-call notification's Call button calls the caller back. */
@RunWith(RobolectricTestRunner::class)
class MissedCallCallBackTest {
    @Test
    fun theNotificationsCallButtonCallsBack() {
        EngineStandIn.reset()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        SignedInApp.signUp("call_back_one")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE)
        BackendServer.register(CALLER, "Carl", "Moss")
        EngineStandIn.signIn(CALLER)
        // Drains the activities that sign-up already started, so the next one seen is the incoming
        // call's screen.
        while (shadowOf(app).nextStartedActivity != null) continue
        val id = EngineStandIn.call(CALLER, false)
        SignedInApp.settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The call screen is closed before the caller hangs up.
        SignedInApp.launch<CallingFragmentActivity>(shadowOf(app).nextStartedActivity).finish()
        SignedInApp.settle()
        EngineStandIn.hangup(id)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // This is the same notification id that MissedCallTest names MISSED_CALL_ID.
        SignedInApp.settleUntil { notifications.getNotification(19833899) != null }

        val call = notifications.getNotification(19833899).actions.first()
        val opened = shadowOf(call.actionIntent).savedIntent
        assertEquals(CallActivity::class.java.name, opened.component!!.className)
        val activity = SignedInApp.launch<CallActivity>(opened)
        SignedInApp.settle()
        // The call screen may be recorded as started from CallActivity or from the application, so
        // both are tried.
        SignedInApp.launch<CallingFragmentActivity>(shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity)
        SignedInApp.settleUntil { EngineStandIn.lastCallTo(CALLER) != null }
        assertEquals("ringing", EngineStandIn.callState(EngineStandIn.lastCallTo(CALLER)))
    }

    companion object {
        const val CALLER = "37491000555"
    }
}
