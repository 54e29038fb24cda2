/*
 * Answers an outgoing audio call while a Bluetooth headset shows as connected, then clicks the
 * screen's mute and route buttons. After each click it checks the shared CallSession and the
 * platform AudioManager. The route button is tapped three times in a fixed order: speaker, then
 * Bluetooth headset, then earpiece.
 */
package com.zalrebex.zangi.screens.phone.incall

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioManager
import android.view.View
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.phone.OutgoingCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The audio call screen's mute and route buttons: the microphone, then speaker, Bluetooth headset and earpiece. */
@RunWith(RobolectricTestRunner::class)
class InCallControlsTest : OutgoingCall() {
    @Test
    fun muteAndTheRouteButtonChangeTheDevicesAudio() {
        val app = RuntimeEnvironment.getApplication()
        // The permission and the headset state are set before the call starts, so they are in
        // place by the time the call screen appears.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply {
            setEnabled(true)
            setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
        }
        val (id, screen) = ringingCall("controls_one", false)
        EngineStandIn.answer(id)
        SignedInApp.settle()
        // Answering must have made a current session, and the mute state is read from that
        // session, not from the button.
        val session = CallSession.getCurrentSession()!!

        val mute = screen.findViewById<View>(R.id.video_phone_mute)
        mute.performClick()
        assertTrue(session.isMuted)
        mute.performClick()
        assertFalse(session.isMuted)

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val route = screen.findViewById<View>(R.id.video_phone_speaker)
        val label = screen.findViewById<TextView>(R.id.video_phone_speaker_text)
        route.performClick()
        SignedInApp.settle(2)
        assertTrue(audio.isSpeakerphoneOn)
        route.performClick()
        SignedInApp.settle(2)
        assertFalse(audio.isSpeakerphoneOn)
        // The second tap moves audio off the speaker onto the headset's SCO link, and the label
        // says so.
        assertTrue(audio.isBluetoothScoOn)
        assertEquals(app.getString(R.string.calling_label_bluetooth), label.text.toString())
        route.performClick()
        SignedInApp.settle(2)
        // The third tap leaves both off, which is the earpiece.
        assertFalse(audio.isBluetoothScoOn || audio.isSpeakerphoneOn)
    }
}
