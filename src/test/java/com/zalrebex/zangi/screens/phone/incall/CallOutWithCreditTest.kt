package com.zalrebex.zangi.screens.phone.incall

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** With credit on the account, the unavailable screen's call out rings the callee's phone through the engine. */
@RunWith(RobolectricTestRunner::class)
class CallOutWithCreditTest : UnavailableCall() {
    @Test
    fun aCallOutWithCreditRings() {
        val screen = unavailableScreen("out_credit")
        BackendServer.setBalance(EngineStandIn.appAccount(), 5.0)
        val id = callOut(screen)
        SignedInApp.settleUntil { EngineStandIn.callState(id) == "ringing" }
        assertEquals("ringing", EngineStandIn.callState(id))
    }
}
