package com.zalrebex.zangi.notifications

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.phone.IncomingCallFragment
import com.zalrebex.zangi.screens.phone.missed.MissedCallTest.Companion.MISSED_CALL_ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Ann's app is in the background and signed out of the engine; Bob reaches her, and the server's push wakes it. */
abstract class WakingPush {
    protected val app = RuntimeEnvironment.getApplication()!!

    protected fun appAsleep() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        SignedInApp.signUpWithBob()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Push.newToken("push-token-1")
        SignedInApp.settle()
        Push.appInBackground()
        generateSequence { shadowOf(app).nextStartedActivity }.count()
    }

    companion object {
        const val BOB = "37491000001"
    }
}

/** A "Call" push wakes the engine; the call Bob placed meanwhile rings on the call screen. */
@RunWith(RobolectricTestRunner::class)
class CallPushTest : WakingPush() {
    @Test
    fun aCallPushWakesTheEngineAndTheCallRings() {
        appAsleep()
        val id = EngineStandIn.call(BOB, false)
        Push.receive("status_zangi" to "Call", "from_zangi" to BOB)
        SignedInApp.settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val screen = SignedInApp.launch<CallingFragmentActivity>(shadowOf(app).nextStartedActivity)
        SignedInApp.settle()
        assertTrue(EngineStandIn.isRegistered())
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.main_layout_general) is IncomingCallFragment)
        assertEquals("ringing", EngineStandIn.callState(id))
    }
}

/** A "Message" push wakes the engine; the text Bob sent meanwhile arrives and its notification shows. */
@RunWith(RobolectricTestRunner::class)
class MessagePushTest : WakingPush() {
    @Test
    fun aMessagePushBringsTheWaitingMessageAndItsNotification() {
        appAsleep()
        EngineStandIn.sendText(BOB, EngineStandIn.appAccount(), "are you there?")
        Push.receive("status_zangi" to "Message", "from_zangi" to BOB)
        SignedInApp.settleUntil { MessageNotificationTest.chatNotification(BOB) != null }
        assertTrue(EngineStandIn.isRegistered())
        assertTrue(MessageNotificationTest.chatNotification(BOB) != null)
    }
}

/** A "Missed" push: Bob called and hung up while the app slept; once woken it shows the missed call, naming him. */
@RunWith(RobolectricTestRunner::class)
class MissedPushTest : WakingPush() {
    @Test
    fun aMissedPushShowsTheMissedCallWithTheCaller() {
        appAsleep()
        EngineStandIn.hangup(EngineStandIn.call(BOB, false))
        Push.receive("status_zangi" to "Missed", "from_zangi" to BOB)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        SignedInApp.settleUntil { notifications.getNotification(MISSED_CALL_ID) != null }
        val shown = notifications.getNotification(MISSED_CALL_ID)
        assertEquals(app.getString(R.string.missed_call_title), shown.extras.getCharSequence("android.title").toString())
        assertEquals("Bob Stone", shown.extras.getCharSequence("android.text").toString())
    }
}
