/*
 * Places an outgoing call, has the engine report no answer, and waits for CallUnavailableScreen in
 * the main layout. It then clicks the retry image and launches by hand the CallingFragmentActivity
 * intent this starts, in place of the old screen. Finally it checks that the engine has a second,
 * different call to the same number and that this call reaches ringing.
 */
package com.zalrebex.zangi.screens.phone.incall

import android.content.Intent
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.phone.CallUnavailableScreen
import com.zalrebex.zangi.screens.phone.OutgoingCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A call that rings out unanswered: the call screen offers a retry, which rings the callee again. */
@RunWith(RobolectricTestRunner::class)
class UnansweredRetryTest : OutgoingCall() {
    @Test
    fun anUnansweredCallIsRetried() {
        val (id, screen) = ringingCall("no_answer", false)
        EngineStandIn.noAnswer(id)
        SignedInApp.settleUntil { screen.supportFragmentManager.findFragmentById(R.id.main_layout_general) is CallUnavailableScreen }
        val retry = screen.findViewById<View>(R.id.retry_keypad_button)
        assertEquals(View.VISIBLE, retry.visibility)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        screen.findViewById<View>(R.id.retry_keypad_button_image).performClick()
        val started = mutableListOf<Intent>()
        // Each pass drains every started intent into the list, since reading one removes it, and
        // the loop stops once a call screen is among them.
        SignedInApp.settleUntil { started += generateSequence { app.nextStartedActivity }; started.any { it.component?.className == CallingFragmentActivity::class.java.name } }
        // the call screen is started with CLEAR_TOP: the one on top is closed and a new one opens
        screen.finish()
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen)
        SignedInApp.launch<CallingFragmentActivity>(started.first { it.component?.className == CallingFragmentActivity::class.java.name })
        // A new call id for the number marks the retried call, and the first call's id is kept for
        // the comparison.
        SignedInApp.settleUntil { EngineStandIn.lastCallTo(BOB) != id }
        val again = EngineStandIn.lastCallTo(BOB)
        assertNotEquals(id, again)
        SignedInApp.settleUntil { EngineStandIn.callState(again) == "ringing" }
        assertTrue(EngineStandIn.callState(again) == "ringing")
    }
}
