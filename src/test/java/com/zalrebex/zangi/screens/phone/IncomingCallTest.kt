/*
 * IncomingCall.ringingScreen resets the engine, signs up, registers and signs in BOB, and sets the
 * keyguard. It then has the engine start a call and launches the activity the app starts. It
 * checks that activity shows IncomingCallFragment and returns the call id and the screen.
 * IncomingCallTest answers with the lock screen up and checks the window flags, the
 * foreground-service start, the switch to InCallScreen and the finish after hang-up.
 * IncomingCallDeclinedTest declines on the screen and checks the engine's state.
 */
package com.zalrebex.zangi.screens.phone

import android.Manifest
import android.app.KeyguardManager
import android.view.WindowManager.LayoutParams
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.services.call_service_forground.ForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Another account calls the app: the call screen rings, and the user answers or declines. */
abstract class IncomingCall {

    /** [locked]: the phone's lock screen is up when the call comes. */
    protected fun ringingScreen(nickname: String, locked: Boolean = false): Pair<String, CallingFragmentActivity> {
        EngineStandIn.reset()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        SignedInApp.signUp(nickname)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        BackendServer.register(BOB, "Bob", "Stone")
        EngineStandIn.signIn(BOB)
        // The keyguard state is set before the call, so it is already in effect when the call
        // screen opens.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(locked)
        val id = EngineStandIn.call(BOB, false)
        SignedInApp.settle()
        // The intent the app fired for the call is launched here, so the screen is built from it
        // as Android would.
        val screen = SignedInApp.launch<CallingFragmentActivity>(shadowOf(app).nextStartedActivity)
        SignedInApp.settle()
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.main_layout_general) is IncomingCallFragment)
        return id to screen
    }

    companion object {
        const val BOB = "37491000333"
    }
}

/** The call comes while the lock screen is up; the call screen shows over it. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest : IncomingCall() {
    @Test
    fun anIncomingCallRingsAndIsAnsweredOnTheCallScreen() {
        val (id, screen) = ringingScreen("callee_one", locked = true)
        assertEquals("ringing", EngineStandIn.callState(id))
        // Lock screen: the ringing call screen shows over it and turns the screen on
        val overLock = LayoutParams.FLAG_SHOW_WHEN_LOCKED or LayoutParams.FLAG_TURN_SCREEN_ON
        // Masking keeps only these two bits, so other window flags don't matter, and both bits
        // must be set.
        assertEquals(overLock, screen.window.attributes.flags and overLock)
        // Drains every service start queued so far. One of them must be ForegroundService with
        // STARTFOREGROUND_ACTION.
        val services = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.toList()
        assertTrue(services.any { it.component?.className == ForegroundService::class.java.name && it.action == "STARTFOREGROUND_ACTION" })

        // Tapping this view answers. The engine then reports the call answered, and the main
        // fragment becomes InCallScreen.
        screen.findViewById<android.view.View>(R.id.retry_keypad_button_image).performClick()
        SignedInApp.settle()
        assertEquals("answered", EngineStandIn.callState(id))
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.main_layout_general) is InCallScreen)

        // A hang-up from the engine's side finishes the call screen.
        EngineStandIn.hangup(id)
        SignedInApp.settle()
        assertTrue(screen.isFinishing)
    }
}

/**
 * The call rings without the lock screen. Tapping the hang view turns the engine's call state to
 * declined and finishes the screen.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallDeclinedTest : IncomingCall() {
    @Test
    fun declinedOnTheCallScreenTheCallerSeesItDeclined() {
        val (id, screen) = ringingScreen("callee_two")
        screen.findViewById<android.view.View>(R.id.vie1w_call_trying_imageButton_hang).performClick()
        SignedInApp.settle()
        assertEquals("declined", EngineStandIn.callState(id))
        assertTrue(screen.isFinishing)
    }
}
