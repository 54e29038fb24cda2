package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** After sign-up the registered app keeps its connection: no reconnect, no second start of the messaging service. */
@RunWith(RobolectricTestRunner::class)
class ConnectionStaysUpTest {

    private fun logged(text: String) = ShadowLog.getLogs().count { it.msg.contains(text) }

    @Test
    fun aRegisteredAppDoesNotReconnectWhileConnected() {
        EngineStandIn.reset()
        SignedInApp.signUp("ann_lee")
        // sign-up registers more than once: wait until its starts are over (two quiet seconds, at most 20)
        var starts = -1
        val until = System.currentTimeMillis() + 20_000
        while (starts != logged("Messaging Service started") && System.currentTimeMillis() < until) {
            starts = logged("Messaging Service started")
            Thread.sleep(2000)
            SignedInApp.settle()
        }
        ShadowLog.clear()
        repeat(10) {
            Thread.sleep(1000)
            SignedInApp.settle()
            assertTrue(RegistrationService.isConnected())
        }
        assertEquals(0, logged("AppWrapper.reconnect start"))
        assertEquals(0, logged("Messaging Service started"))
        assertTrue(EngineStandIn.isRegistered())
    }
}
