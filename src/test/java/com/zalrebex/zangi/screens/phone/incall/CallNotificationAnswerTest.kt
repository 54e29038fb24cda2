/*
 * Rings a call while the app is in the background, taps answer_btn on the notification and checks
 * that the engine reports "answered", that CallingFragmentActivity was started and that a
 * foreground start carries IN_CALL as its notification id. Hanging up afterwards must stop
 * ForegroundService.
 */
package com.zalrebex.zangi.screens.phone.incall

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.services.call_service_forground.ForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Answer on the ringing notification picks the call up and opens the call screen; the service shows the call until it ends. */
@RunWith(RobolectricTestRunner::class)
class CallNotificationAnswerTest : CallNotification() {
    @Test
    fun answerOnTheNotificationPicksUpTheCall() {
        val id = ringInTheBackground("note_answer")
        tap(R.id.answer_btn)
        assertEquals("answered", EngineStandIn.callState(id))
        // The queue is drained whole, because the calling screen need not be the first start.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(opened.any { it.component?.className == CallingFragmentActivity::class.java.name })
        val inCall = generateSequence { shadowOf(app).nextStartedService }.toList()
        // On failure the message lists every service start; getIntExtra falls back to 0, which
        // never equals IN_CALL.
        assertTrue(inCall.toString(), inCall.any { it.action == "STARTFOREGROUND_ACTION" && it.getIntExtra("STOPFOREGROUND_NOTIFICATION_ID", 0) == IN_CALL })

        EngineStandIn.hangup(id)
        SignedInApp.settle()
        // The safe calls make a missing stop fail as an assertion rather than a
        // NullPointerException.
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
