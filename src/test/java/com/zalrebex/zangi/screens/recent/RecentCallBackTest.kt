package com.zalrebex.zangi.screens.recent

import android.provider.Settings
import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A recent's call button asks to leave the app out of battery optimisation, then calls the number back. */
@RunWith(RobolectricTestRunner::class)
class RecentCallBackTest : Recents() {
    @Test
    fun theCallButtonOfARecentCallsTheCallerBack() {
        missedCallsFrom(BOB)
        // the call button calls the number out (CallHelper.startCall), on Ann's credit
        BackendServer.setBalance(EngineStandIn.appAccount(), 5.0)
        row("Bob Stone").findViewById<View>(R.id.recent_call_button).performClick()
        SignedInApp.settle()
        // the last started comes first: the call screen, started after the battery prompt
        val app = shadowOf(home.application)
        val screen = app.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app.nextStartedActivity.action)
        SignedInApp.launch<CallingFragmentActivity>(screen)
        SignedInApp.settleUntil { EngineStandIn.lastCallTo(BOB)?.let { EngineStandIn.callState(it) } == "ringing" }
        assertEquals("ringing", EngineStandIn.callState(EngineStandIn.lastCallTo(BOB)))
    }
}
