/*
 * Checks the busy-callee flow against EngineStandIn: with the callee flagged busy, an outgoing
 * call must swap BusyCallFragment into the calling activity, show the user_busy text and the
 * keypad layout, and leave the engine's call in state "busy". Then the flag is cleared and retry
 * is tapped, every activity start is collected until one targets CallingFragmentActivity, the old
 * screen is torn down by hand and the new one is launched from that intent, and the test waits for
 * a second, distinct call that rings. The busy flag must be set before callFromInfo and cleared
 * before the retry click, or the second call would meet the same busy state.
 */
package com.zalrebex.zangi.screens.phone.controls

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.phone.BusyCallFragment
import com.zalrebex.zangi.screens.phone.OutgoingCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A call to Bob while he talks to someone else: the call screen says he is busy; once he is free, its retry rings him. */
@RunWith(RobolectricTestRunner::class)
class BusyRetryTest {
    @Test
    fun aBusyCalleeIsShownAndRetried() {
        val app = RuntimeEnvironment.getApplication()
        // The engine object keeps calls and flags between tests, so it is reset before anything
        // reads lastCallTo.
        EngineStandIn.reset()
        EngineStandIn.signIn(BOB)
        EngineStandIn.busyElsewhere(BOB, true)
        val screen = OutgoingCall.callFromInfo("busy_callee", BOB, false)
        // The busy text, keypad and retry button are only checked after this fragment swap, so the
        // test polls until main_layout_general holds a BusyCallFragment.
        SignedInApp.settleUntil { screen.supportFragmentManager.findFragmentById(R.id.main_layout_general) is BusyCallFragment }
        // The busy call's id is kept so the retried call can be told apart from it.
        val first = EngineStandIn.lastCallTo(BOB)
        assertEquals("busy", EngineStandIn.callState(first))
        assertEquals(app.getString(R.string.user_busy), screen.findViewById<TextView>(R.id.view_call_trying_textView_info).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.chat_keypad_layout_id).visibility)

        EngineStandIn.busyElsewhere(BOB, false)
        screen.findViewById<View>(R.id.retry_keypad_button_image).performClick()
        val started = mutableListOf<Intent>()
        // nextStartedActivity returns null once the queue is empty, so each round drains all
        // pending starts; they are kept in started because draining consumes them.
        SignedInApp.settleUntil { started += generateSequence { shadowOf(app).nextStartedActivity }; started.any { it.component?.className == CallingFragmentActivity::class.java.name } }
        // the call screen is started with CLEAR_TOP: the one on top is closed and a new one opens
        screen.finish()
        // finish only marks the activity as finishing; calling onDestroy through instrumentation
        // runs the teardown that the CLEAR_TOP restart brings.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen)
        SignedInApp.launch<CallingFragmentActivity>(started.first { it.component?.className == CallingFragmentActivity::class.java.name })
        // The poll checks the id as well as the state, so the first, busy call cannot satisfy it.
        SignedInApp.settleUntil { EngineStandIn.lastCallTo(BOB).let { it != first && EngineStandIn.callState(it) == "ringing" } }
        val again = EngineStandIn.lastCallTo(BOB)
        assertNotEquals(first, again)
        assertEquals("ringing", EngineStandIn.callState(again))
    }

    companion object {
        const val BOB = "37491000333"
    }
}
