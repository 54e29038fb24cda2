package com.zalrebex.zangi.screens.phone

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.contacts.ContactSteps
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** Calls from the app to another account: it rings there, is answered, held, and hung up from the app. */
abstract class OutgoingCall {

    /** Signs up, places the call with the call or video button of Bob's info screen, and returns the ringing call. */
    protected fun ringingCall(nickname: String, video: Boolean): Pair<String, CallingFragmentActivity> {
        EngineStandIn.reset()
        EngineStandIn.signIn(BOB)
        val screen = callFromInfo(nickname, BOB, video)
        SignedInApp.settleUntil { EngineStandIn.lastCallTo(BOB)?.let { EngineStandIn.callState(it) } == "ringing" }
        val id = EngineStandIn.lastCallTo(BOB)
        assertEquals("ringing", EngineStandIn.callState(id))
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.main_layout_general) is OutgoingCallFragment)
        return id to screen
    }

    companion object {
        const val BOB = "37491000222"

        /** Signs up as [nickname] with Bob Stone at [bob], a user, among the device's contacts; taps call or video on his info screen and returns the call screen it starts. */
        fun callFromInfo(nickname: String, bob: String, video: Boolean): CallingFragmentActivity {
            val info = bobsInfo(nickname, bob)
            val app = RuntimeEnvironment.getApplication()
            tapCall(info, video)
            return SignedInApp.launch(shadowOf(info).nextStartedActivity ?: shadowOf(app).nextStartedActivity)
        }

        /** Taps call or video on the contact's info screen. */
        fun tapCall(info: Activity, video: Boolean) {
            val label = info.getString(if (video) R.string.video_call else R.string.call_from_message)
            find(info.window.decorView) { it is TextView && it.text == label }!!.performClick()
        }

        /** Signs up as [nickname] with Bob Stone at [bob], a user, among the device's contacts, and opens his info screen. */
        fun bobsInfo(nickname: String, bob: String): Activity {
            // the device plays the call sounds
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
            BackendServer.ensureStarted()
            DeviceContactsProvider.install()
            DeviceContactsProvider.add("Bob Stone", "+$bob")
            BackendServer.register(bob, "Bob", "Stone")
            val home = SignedInApp.signUp(nickname)
            SignedInApp.settleUntil { ZangiEngine.getInstance().zangiContactService.getZangiContacts().isNotEmpty() }
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            return ContactSteps.openInfo(home, "Bob Stone")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class OutgoingCallTest : OutgoingCall() {
    @Test
    fun anAudioCallRingsIsAnsweredAndEndsFromTheHangUpButton() {
        val (id, screen) = ringingCall("caller_one", false)
        assertEquals("audio", EngineStandIn.callMedia(id))
        EngineStandIn.answer(id)
        SignedInApp.settle()
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.main_layout_general) is InCallScreen)

        screen.findViewById<View>(R.id.view_call_trying_imageButton_hang).performClick()
        SignedInApp.settle()
        assertEquals("closed", EngineStandIn.callState(id))
        assertTrue(screen.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class VideoCallTest : OutgoingCall() {
    @Test
    fun aVideoCallOpensTheVideoScreenWhenAnswered() {
        val (id, screen) = ringingCall("caller_two", true)
        assertEquals("video", EngineStandIn.callMedia(id))
        EngineStandIn.answer(id)
        SignedInApp.settle()
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.main_layout_general) is VideoCallScreen)
    }
}

@RunWith(RobolectricTestRunner::class)
class CallHoldTest : OutgoingCall() {
    @Test
    fun theHoldButtonHoldsAndResumesTheCall() {
        val (id, screen) = ringingCall("caller_three", false)
        EngineStandIn.answer(id)
        SignedInApp.settle()
        val hold = screen.findViewById<View>(R.id.video_phone_hold)
        hold.performClick()
        SignedInApp.settle()
        assertTrue(EngineStandIn.isHeld(id))
        hold.performClick()
        SignedInApp.settle()
        assertFalse(EngineStandIn.isHeld(id))
    }
}

/** The engine's server is out of reach; a call placed then shows "Connecting" and places nothing, and the registration that follows hides it. */
@RunWith(RobolectricTestRunner::class)
class ConnectingToastTest {
    @Test
    fun aCallWhileNotRegisteredShowsConnectingUntilRegistered() {
        EngineStandIn.reset()
        EngineStandIn.signIn(OutgoingCall.BOB)
        val info = OutgoingCall.bobsInfo("caller_four", OutgoingCall.BOB)
        EngineStandIn.serverDown(true)
        SignedInApp.settleUntil { !RegistrationService.isConnected() && !RegistrationService.getRegistering().get() }
        OutgoingCall.tapCall(info, false)
        assertEquals(info.getString(R.string.connecting), ShadowToast.getTextOfLatestToast())
        val toast = ShadowToast.getLatestToast()
        assertFalse(shadowOf(toast).isCancelled)
        assertEquals(null, EngineStandIn.lastCallTo(OutgoingCall.BOB))

        EngineStandIn.serverDown(false)
        SignedInApp.settleUntil { EngineStandIn.isRegistered() && shadowOf(toast).isCancelled }
        assertTrue(shadowOf(toast).isCancelled)
    }
}
