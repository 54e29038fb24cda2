/*
 * Opens the web desk from the More tab, starts the QR scanner and feeds the camera fragment a
 * preview frame drawn from a QR code. The scanner must then finish, and the back end must record
 * the app's account as signed in to that session. The camera permission is granted before the
 * scanner opens. The surface callbacks are fired by hand before the fragment's camera is read.
 */
package com.zalrebex.zangi.screens.settings.prefs

import android.Manifest
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CaptureCameraActivity
import com.zalrebex.zangi.screens.camera.CameraFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** More tab, web desk: the QR code that the camera shows signs the web desk in as this account, and the scanner closes. */
@RunWith(RobolectricTestRunner::class)
class WebDeskTest {

    @Test
    fun aScannedCodeSignsTheWebDeskIn() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_desk")
        // The permission is granted before the scanner is launched, so the camera screen can open
        // its camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        MoreTabRows.tap(home, R.string.web_desk_text)
        val desk = SignedInApp.launch<FragmentActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        desk.findViewById<View>(R.id.scan_code_container).performClick()
        val scanner = SignedInApp.launch<CaptureCameraActivity>(shadowOf(desk).nextStartedActivity)
        SignedInApp.settle()

        // the preview's surface appears, and the camera shows a frame with the web page's code
        val fragment = scanner.supportFragmentManager.fragments.filterIsInstance<CameraFragment>().single()
        val preview = fragment.requireView() as SurfaceView
        // Robolectric creates no real surface, so each registered callback's surfaceCreated is
        // invoked by hand.
        shadowOf(preview).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(preview.holder) }
        // The fragment's private camera field is read by reflection to reach the camera whose
        // preview callback gets the frame.
        val camera = CameraFragment::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(fragment) as Camera
        val size = camera.parameters.previewSize
        // The code is encoded at exactly the preview size, so each bit of the matrix maps onto one
        // frame pixel.
        val code = QRCodeWriter().encode("desk-session-42", BarcodeFormat.QR_CODE, size.width, size.height)
        // The default NV21 preview frame holds width*height luma bytes plus half as many chroma
        // bytes. For example, a 640 by 480 preview gives 307200 + 153600 = 460800 bytes. Every
        // byte starts at 128, the neutral chroma value.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        // Only the luma plane is drawn, row by row at y*width + x, with a set module as 0 (dark)
        // and an unset one as 255 (light).
        for (y in 0 until size.height) for (x in 0 until size.width) frame[y * size.width + x] = if (code[x, y]) 0 else 255.toByte()
        shadowOf(camera).invokePreviewCallback(frame)
        // The test waits until the scanner is finishing, which happens only after the frame has
        // been decoded and handled.
        SignedInApp.settleUntil { scanner.isFinishing }

        assertTrue(scanner.isFinishing)
        assertEquals(EngineStandIn.appAccount(), BackendServer.qrLogin("desk-session-42"))
    }
}
