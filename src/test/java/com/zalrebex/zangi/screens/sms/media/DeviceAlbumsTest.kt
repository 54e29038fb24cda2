package com.zalrebex.zangi.screens.sms.media

import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.media.DeviceMediaStore
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The attach panel's gallery, its Videos button: the device's video albums with their counts;
 * one opens its videos, and one picked there goes through the editor to the contact. A class of
 * its own, as a second sign-up in DeviceGalleryTest's run finds the first one's screens still up.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceAlbumsTest : DeviceGallery() {
    @Test
    fun theVideoAlbumsPageOpensAnAlbumAndAVideoPickedThereReachesTheContact() {
        val gallery = openDeviceGallery()
        // A second video, in its own album, reaches the store after the gallery opened; the albums page reads the store when it opens.
        val trip = File(home.filesDir, "Movies/trip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(80) { 7 }) }
        DeviceMediaStore.addVideo(trip.path, "Movies", 2000)
        find(gallery.window.decorView) { (it as? TextView)?.text == gallery.getString(R.string.videos) }!!.performClick()
        SignedInApp.settle()
        val page = find(gallery.window.decorView) { it is GridView } as GridView
        fun cells(): List<View> = page.run {
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 2000)
            (0 until childCount).map { getChildAt(it) }
        }
        val albums = cells()
        assertEquals(listOf("Camera 1", "All videos 2", "Movies 1"),
            albums.map { "${it.findViewById<TextView>(R.id.album_name).text} ${it.findViewById<TextView>(R.id.album_count).text}" })
        page.performItemClick(albums[2], 2, page.adapter.getItemId(2))
        SignedInApp.settle()
        val videos = cells()
        assertEquals(1, videos.size)
        page.performItemClick(videos[0], 0, page.adapter.getItemId(0))
        SignedInApp.settle()
        assertEquals(View.VISIBLE, cells()[0].findViewById<View>(R.id.selected_icon).visibility)
        val message = sendFromEditor(tapSend(gallery))
        assertEquals("VIDEO", message["msgType"])
        assertArrayEquals(ByteArray(80) { 7 }, BackendServer.storedFile("ellofiletransfer", message["fileRemotePath"] as String))
    }
}
