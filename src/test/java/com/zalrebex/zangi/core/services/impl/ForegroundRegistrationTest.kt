package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.notifications.Push
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app on screen stays registered past the 90 s background window; sent to the background, it unregisters. */
@RunWith(RobolectricTestRunner::class)
class ForegroundRegistrationTest {
    @Test
    fun theForegroundAppStaysRegisteredAndTheBackgroundedOneUnregisters() {
        EngineStandIn.reset()
        SignedInApp.signUp("foreground_one")
        SignedInApp.settleUntil { EngineStandIn.isRegistered() }
        assertFalse(RegistrationService.isInBackground())
        // the background clock reads 91 s ago: only a backgrounded app would act on it
        RegistrationService.getBackgroundTime().set(System.currentTimeMillis() - 91_000)
        Thread.sleep(2500)
        SignedInApp.settle()
        assertTrue(EngineStandIn.isRegistered())

        // the user leaves the app: every activity on screen stops, and the background window passes
        Push.appInBackground()
        assertFalse(EngineStandIn.isRegistered())
    }
}
