package com.zalrebex.zangi.screens.sms.media

import android.Manifest
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.tapAttachButton
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.host.media.DeviceMediaStore
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity
import com.zalrebex.zangi.screens.sms.gallery.MediaGalleryLoader
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Test helper: the chat with Bob, and the device's media store with two photos and a video in it. */
abstract class DeviceGallery : MediaChat() {
    /** Opens the attach panel's gallery on the device's pictures and returns it once loaded. */
    protected fun openDeviceGallery(): ZangiFileGalleryActivity {
        openChatWithBob()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        DeviceMediaStore.install()
        val camera = File(home.filesDir, "DCIM/beach.jpg").apply { parentFile!!.mkdirs(); writeBytes(jpeg()) }
        DeviceMediaStore.addImage(camera.path, "Camera", 64, 48)
        DeviceMediaStore.addImage(File(home.filesDir, "Download/map.jpg").apply { parentFile!!.mkdirs(); writeBytes(jpeg()) }.path, "Download", 64, 48)
        DeviceMediaStore.addVideo(File(home.filesDir, "DCIM/walk.mp4").apply { writeBytes(ByteArray(64)) }.path, "Camera", 3000)

        tapAttachButton(chat.bottomSheet!!, 0)
        val gallery = SignedInApp.launch<ZangiFileGalleryActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        return gallery
    }

    /** Taps the gallery's photo or video named name, then Send; returns the editor's start. */
    protected fun pickAndGoOn(gallery: ZangiFileGalleryActivity, name: String): android.content.Intent {
        val grid = find(gallery.window.decorView) { it is RecyclerView } as RecyclerView
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1000, 2000)
        val loader = MediaGalleryLoader.getInstance().media
        grid.getChildAt(loader.indexOfFirst { ((it as? PhotoEntry)?.path ?: (it as? VideoEntry)?.path)?.endsWith(name) == true }).performClick()
        SignedInApp.settle()
        return tapSend(gallery)
    }

    /** Taps the gallery's send button; returns the editor's start. */
    protected fun tapSend(gallery: ZangiFileGalleryActivity): android.content.Intent {
        find(gallery.window.decorView) { v -> v is android.widget.ImageView && v.parent !is RecyclerView && v.hasOnClickListeners() }!!.performClick()
        return shadowOf(gallery).nextStartedActivity
    }

    /** Confirms the editor that start opens; returns the message Bob receives. */
    protected fun sendFromEditor(start: android.content.Intent): Map<String, Any?> {
        val editor = SignedInApp.launch<ZangiImageEditActivity>(start)
        SignedInApp.settle()
        editor.findViewById<View>(R.id.bottom_bar_confirm).performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "message" } }
        return EngineStandIn.inbox(bob).single { it["kind"] == "message" }
    }
}

/** The attach panel's gallery lists the device's photos and videos from its media store; a picked video goes through the editor to the contact. */
@RunWith(RobolectricTestRunner::class)
class DeviceGalleryTest : DeviceGallery() {
    @Test
    fun theGalleryListsTheDevicesPhotosAndVideosAndAPickedVideoReachesTheContact() {
        val gallery = openDeviceGallery()
        val grid = find(gallery.window.decorView) { it is RecyclerView } as RecyclerView
        assertEquals(3, grid.adapter!!.itemCount)
        val message = sendFromEditor(pickAndGoOn(gallery, "walk.mp4"))
        assertEquals("VIDEO", message["msgType"])
        assertArrayEquals(ByteArray(64), BackendServer.storedFile("ellofiletransfer", message["fileRemotePath"] as String))
    }
}
