package com.zalrebex.zangi

import android.content.res.Configuration
import android.os.Process
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess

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

/** The device is turned on home, the first change of configuration since the app started: home stays open and the app keeps running. */
@RunWith(RobolectricTestRunner::class)
class HomeTurnTest {

    @Test
    fun turningTheDeviceKeepsHomeOpen() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_lee")
        val app = RuntimeEnvironment.getApplication()
        // the platform hands the turned configuration to the application
        app.onConfigurationChanged(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        SignedInApp.settle()
        assertFalse(home.isFinishing)
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }
}
