package com.zalrebex.zangi.notifications

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The push service hands the app a new token; the app registers it on the back end for the signed-in account. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    @Test
    fun aNewPushTokenIsRegisteredOnTheBackEnd() {
        EngineStandIn.reset()
        SignedInApp.signUp("ann_lee")
        Push.newToken("push-token-1")
        SignedInApp.settleUntil { BackendServer.pushToken(EngineStandIn.appAccount()) == "push-token-1" }
        assertEquals("push-token-1", BackendServer.pushToken(EngineStandIn.appAccount()))
    }
}
