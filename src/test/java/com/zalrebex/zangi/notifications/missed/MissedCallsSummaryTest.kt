package com.zalrebex.zangi.notifications.missed

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.phone.missed.MissedCallTest.Companion.CALLER
import com.zalrebex.zangi.screens.phone.missed.MissedCallTest.Companion.MISSED_CALL_ID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Two calls from Carl go unanswered: the missed-calls notification counts them and still names him. */
@RunWith(RobolectricTestRunner::class)
class MissedCallsSummaryTest {
    @Test
    fun theSummaryOfSeveralMissedCallsNamesTheCaller() {
        EngineStandIn.reset()
        // Every media source reports a 200 ms duration, so anything the call flow plays can be
        // prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        SignedInApp.signUp("missed_two")
        val app = RuntimeEnvironment.getApplication()
        // Granted up front so that no permission request interrupts the incoming call flow.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        BackendServer.register(CALLER, "Carl", "Moss")
        EngineStandIn.signIn(CALLER)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        repeat(2) {
            // Drains whatever earlier steps started, so the peek below can only see the activity
            // this call starts.
            while (shadowOf(app).nextStartedActivity != null) Unit
            val id = EngineStandIn.call(CALLER, false)
            SignedInApp.settleUntil { shadowOf(app).peekNextStartedActivity() != null }
            SignedInApp.launch<CallingFragmentActivity>(shadowOf(app).nextStartedActivity)
            SignedInApp.settle()
            EngineStandIn.hangup(id)
            // `&&` binds tighter than `||`. On the first pass (it = 0), any notification under
            // MISSED_CALL_ID ends the wait. On the second pass (it = 1), the title must start with
            // "2", so the loop ends only once both calls are counted.
            SignedInApp.settleUntil { notifications.getNotification(MISSED_CALL_ID)?.extras?.getCharSequence("android.title")?.startsWith("${it + 1}") == true || it == 0 && notifications.getNotification(MISSED_CALL_ID) != null }
        }
        val shown = notifications.getNotification(MISSED_CALL_ID)
        assertEquals("2 Missed calls", shown.extras.getCharSequence("android.title").toString())
        assertEquals("Carl Moss", shown.extras.getCharSequence("android.text").toString())
    }
}
