package com.zalrebex.zangi.notifications.more

import android.Manifest
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.notifications.MessageNotificationTest.Companion.chatNotification
import com.zalrebex.zangi.screens.CallActivity
import com.zalrebex.zangi.screens.CallingFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The Call action of Bob's message notification calls Bob. */
@RunWith(RobolectricTestRunner::class)
class MessageNotificationCallTest {
    @Test
    fun theMessageNotificationsCallActionCallsTheSender() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        SignedInApp.signUpWithBob()
        val app = RuntimeEnvironment.getApplication()
        // Audio, camera and phone permissions are granted so the call can go out without any
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE)
        EngineStandIn.sendText("37491000001", EngineStandIn.appAccount(), "call me")
        SignedInApp.settleUntil { chatNotification("37491000001") != null }
        // Clears activities started by the incoming message, so the next one read is the calling
        // screen.
        while (shadowOf(app).nextStartedActivity != null) continue

        // `single` fails when no action, or more than one action, carries the call title.
        val call = chatNotification("37491000001")!!.actions.single { it.title == app.getString(R.string.titel_call) }
        val activity = SignedInApp.launch<CallActivity>(shadowOf(call.actionIntent).savedIntent)
        SignedInApp.settle()
        // The calling screen's intent is taken from whichever of the two queues holds it: the
        // CallActivity's own queue or the application's.
        SignedInApp.launch<CallingFragmentActivity>(shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity)
        SignedInApp.settleUntil { EngineStandIn.lastCallTo("37491000001") != null }
        assertEquals("ringing", EngineStandIn.callState(EngineStandIn.lastCallTo("37491000001")))
    }
}
