package com.zalrebex.zangi.screens.phone.incall

import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.phone.OutgoingCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A call to Bob, answered, left for home with the message button. */
abstract class CallLeftForHome : OutgoingCall() {
    /** Signs up as the nickname, calls Bob, who answers, then opens home from the call's message button and returns it. */
    protected fun homeDuringCall(nickname: String): HomeActivity {
        val (id, screen) = ringingCall(nickname, false)
        EngineStandIn.answer(id)
        SignedInApp.settle()
        screen.findViewById<View>(R.id.video_phone_message).performClick()
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen)
        SignedInApp.settle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return SignedInApp.launch(generateSequence { app.nextStartedActivity }.last { it.component?.className == HomeActivity::class.java.name })
    }
}

/** From a call to home with the message button: the banner shows the call's time and leads back to the call. */
@RunWith(RobolectricTestRunner::class)
class ReturnToCallTest : CallLeftForHome() {
    @Test
    fun theBannerOnHomeCountsTheCallAndReturnsToIt() {
        val home = homeDuringCall("banner_one")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val timer = home.findViewById<TextView>(R.id.return_to_call_timer_tv)
        SignedInApp.settleUntil(10_000) { timer.text.matches(Regex("00:0\\d")) }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.return_to_call_tv).visibility)
        assertTrue(timer.text.toString(), timer.text.matches(Regex("00:0\\d")))

        home.findViewById<View>(R.id.return_to_call_tv_container).performClick()
        SignedInApp.settle()
        assertEquals(CallingFragmentActivity::class.java.name, app.nextStartedActivity.component?.className)
    }
}

/** Home, opened during a call, goes behind the call screen that its banner brings back. */
@RunWith(RobolectricTestRunner::class)
class ReturnToCallPauseTest : CallLeftForHome() {
    @Test
    fun homeLeftForTheCallPausesWithoutACrash() {
        val home = homeDuringCall("banner_two")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        SignedInApp.settle()

        home.findViewById<View>(R.id.return_to_call_tv_container).performClick()
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home)
        SignedInApp.settle()
        assertEquals(CallingFragmentActivity::class.java.name, app.nextStartedActivity.component?.className)
    }
}
