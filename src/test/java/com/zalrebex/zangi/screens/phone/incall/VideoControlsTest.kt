/*
 * Answers a video call and taps the camera button twice, checking after each tap whether the
 * engine has the call sending video.
 */
package com.zalrebex.zangi.screens.phone.incall

import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.phone.OutgoingCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The video call screen's camera button starts and stops the video the callee gets. */
@RunWith(RobolectricTestRunner::class)
class VideoControlsTest : OutgoingCall() {
    @Test
    fun theCameraButtonSwitchesVideoOffAndOn() {
        val (id, screen) = ringingCall("video_controls", true)
        EngineStandIn.answer(id)
        SignedInApp.settle()
        val camera = screen.findViewById<View>(R.id.choose_camera_button)
        // The starting state is read rather than assumed, so the test only needs each tap to flip
        // it: off and back, or on and back.
        val before = EngineStandIn.sendsVideo(id)
        camera.performClick()
        SignedInApp.settle(2)
        assertEquals(!before, EngineStandIn.sendsVideo(id))
        camera.performClick()
        SignedInApp.settle(2)
        assertEquals(before, EngineStandIn.sendsVideo(id))
    }
}
