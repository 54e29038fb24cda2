package com.zalrebex.zangi

import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-up from the start: the new account signs the engine in, the app sees it connected, and home opens. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    @Test
    fun aNewAccountRegistersWithTheEngineAndOpensHome() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_lee")
        assertTrue(home is HomeActivity)
        // sign-up signs the engine in and out more than once before it stays in
        SignedInApp.settleUntil { EngineStandIn.isRegistered() && RegistrationService.isConnected() }
        assertTrue(EngineStandIn.isRegistered())
        assertTrue(RegistrationService.isConnected())
        assertEquals(AppUtils.getIdentityDisplayName(), EngineStandIn.appAccount())
    }
}
