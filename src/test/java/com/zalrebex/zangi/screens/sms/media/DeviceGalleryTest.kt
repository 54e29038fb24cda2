package com.zalrebex.zangi.screens.sms.media

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.media.DeviceMediaStore
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity
import com.zalrebex.zangi.screens.sms.gallery.MediaGalleryLoader
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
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

        val sheet = chat.bottomSheet!!
        BottomSheet::class.java.getDeclaredMethod("openMenuClickFunctionality").apply { isAccessible = true }.invoke(sheet)
        val panel = BottomSheet::class.java.getDeclaredField("chatGalleryView").apply { isAccessible = true }.get(sheet) as ViewGroup
        (panel.getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        val gallery = SignedInApp.launch<ZangiFileGalleryActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        return gallery
    }

    /** Taps the gallery's photo named name, then Send; returns the editor's start. */
    protected fun pickAndGoOn(gallery: ZangiFileGalleryActivity, name: String): android.content.Intent {
        val grid = find(gallery.window.decorView) { it is RecyclerView } as RecyclerView
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1000, 2000)
        val loader = MediaGalleryLoader.getInstance().media
        grid.getChildAt(loader.indexOfFirst { it is PhotoEntry && it.path.endsWith(name) }).performClick()
        SignedInApp.settle()
        find(gallery.window.decorView) { v -> v is android.widget.ImageView && v.parent !is RecyclerView && v.hasOnClickListeners() }!!.performClick()
        return shadowOf(gallery).nextStartedActivity
    }
}

/** The attach panel's gallery lists the device's photos and videos from its media store; a picked one goes on to the editor. */
@RunWith(RobolectricTestRunner::class)
class DeviceGalleryTest : DeviceGallery() {
    @Test
    fun theGalleryListsTheDevicesPhotosAndVideosAndAPickedOneGoesToTheEditor() {
        val gallery = openDeviceGallery()
        val grid = find(gallery.window.decorView) { it is RecyclerView } as RecyclerView
        assertEquals(3, grid.adapter!!.itemCount)
        assertEquals(ZangiImageEditActivity::class.java.name, pickAndGoOn(gallery, "map.jpg").component!!.className)
    }
}
