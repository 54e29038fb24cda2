package com.zalrebex.zangi.screens.phone.controls

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.phone.OutgoingCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** In a video call, the menu's switch camera moves the preview from the front camera to the back one and back again. */
@RunWith(RobolectricTestRunner::class)
class SwitchCameraTest : OutgoingCall() {
    @Test
    fun switchCameraReopensTheOtherCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val (id, screen) = ringingCall("switch_camera", true)
        EngineStandIn.answer(id)
        SignedInApp.settle()
        // the caller's own video starts off; the camera button turns it on
        screen.findViewById<View>(R.id.choose_camera_button).performClick()
        SignedInApp.settle(2)
        assertTrue(EngineStandIn.sendsVideo(id))
        // Android hands the preview its surface once the view is drawn: the front camera opens on it
        val preview = screen.findViewById<MyProxyVideoProducerPreview>(R.id.view_call_incall_video_FrameLayout_local_video)
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        SignedInApp.settle(2)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())

        shadowOf(screen).clickMenuItem(R.id.switch_camera_button)
        SignedInApp.settle(2)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        shadowOf(screen).clickMenuItem(R.id.switch_camera_button)
        SignedInApp.settle(2)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
    }
}
