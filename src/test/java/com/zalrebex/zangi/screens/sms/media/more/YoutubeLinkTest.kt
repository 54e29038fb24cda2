/*
 * Routes the app's HTTP through a local proxy that answers for the YouTube page and its image,
 * then sends a YouTube link from the contact. It waits until the message is marked as a YouTube
 * video and its preview has a play drawable. Fragments whose views are created are recorded, and
 * the play drawable is tapped twice. With no key property, the tap must create one
 * YoutubeVideoDialog but leave nothing under the player tag. With youtube.key set, the dialog must
 * hold a single player fragment showing the video's id. After the activity is recreated, the
 * dialog must be found again on the new instance, still showing the video.
 */
package com.zalrebex.zangi.screens.sms.media.more

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.sun.net.httpserver.HttpServer
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.LinkItem
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.YoutubeVideoDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

/**
 * A YouTube link from the contact is marked as a video: its preview shows a play button, and a tap
 * on it opens the player dialog, which with no player key closes itself; with the engine's key
 * (the setting youtube.key) the player plays the link's video.
 */
@RunWith(RobolectricTestRunner::class)
class YoutubeLinkTest : MediaChat() {
    @Test
    fun aTapOnAYoutubeLinksPlayButtonPlaysItsVideoAndClosesWithNoKey() {
        // A 480×360 red JPEG, served as the preview image.
        val cover = ByteArrayOutputStream().also { Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val page = "<html><head><title>Sea trip</title><meta property=\"og:image\" content=\"http://i.ytimg.com/vi/Ab12xyz/0.jpg\"></head><body>Video</body></html>".toByteArray()
        // The device's web proxy on loopback answers for YouTube's pages and images.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A request through a proxy carries the full URL, so requestURI.host names the target
            // host: the image host gets the cover and every other request gets the page.
            createContext("/") { val body = if (it.requestURI.host == "i.ytimg.com") cover else page; it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
            start()
        }
        // These JVM-wide properties send java.net HTTP connections through the proxy. They are
        // cleared in finally so later code connects directly.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", proxy.address.port.toString())
        try {
            openChatWithBob()
            val id = EngineStandIn.sendText(bob, EngineStandIn.appAccount(), "http://www.youtube.com/watch?v=Ab12xyz")
            SignedInApp.settle()
            layOut()
            // Being marked as YouTube and showing the play button are awaited separately. The
            // second wait lays the list out each round until LinkItem's playDrawableRight field is
            // above zero.
            SignedInApp.settleUntil { chat.getAdapter()!!.messages.single { it.msgId == id }.isYouTubeVideoUrl }
            SignedInApp.settleUntil { layOut(); number(linkBubble(), "playDrawableRight") > 0 }

            val opened = ArrayList<Fragment>()
            home.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                // The true argument also reports child fragments, so views created inside the
                // dialog are recorded too.
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: android.os.Bundle?) { opened.add(f) }
            }, true)
            fun tapPlay() {
                val item = linkBubble()
                // The x value comes from LinkItem's own fields: with playDrawableLeft 300,
                // imageLeft 100 and playDrawableRight 400, x is (300 − 100 + 400) / 2 = 300.
                val x = (number(item, "playDrawableLeft") - number(item, "imageLeft") + number(item, "playDrawableRight")) / 2f
                val y = (number(item, "playDrawableTop") + number(item, "playDrawableBottom")) / 2f
                // 15 dp in pixels, so at density 2 this is 30 px, added to both x and y.
                val shift = 15 * item.resources.displayMetrics.density
                val now = SystemClock.uptimeMillis()
                item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + shift, y + shift, 0))
                item.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x + shift, y + shift, 0))
                SignedInApp.settle()
            }
            tapPlay()
            // Exactly one YoutubeVideoDialog view must have been created by the tap.
            assertEquals(1, opened.count { it is YoutubeVideoDialog })
            // Nothing remains under the player tag, so the dialog has closed itself.
            assertNull(home.supportFragmentManager.findFragmentByTag("YoutubePlayerFragment"))

            // with the engine's player key set, the player starts and plays the link's video
            System.setProperty("youtube.key", "standin-player-key")
            tapPlay()
            val dialog = home.supportFragmentManager.findFragmentByTag("YoutubePlayerFragment") as YoutubeVideoDialog
            // single fails if the dialog holds no child fragment or more than one.
            val player = dialog.childFragmentManager.fragments.single() as YouTubePlayerSupportFragment
            assertEquals("YouTube video Ab12xyz", (player.requireView() as TextView).text.toString())
            // turned, the player plays on
            home.recreate()
            SignedInApp.settle()
            val turned = HomeActivity.getInstance().supportFragmentManager.findFragmentByTag("YoutubePlayerFragment") as YoutubeVideoDialog
            assertEquals("YouTube video Ab12xyz", (turned.childFragmentManager.fragments.last().requireView() as TextView).text.toString())
        } finally {
            // Clearing the properties in finally keeps the key and the proxy from reaching later
            // code even when an assertion fails.
            System.clearProperty("youtube.key")
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
            proxy.stop(0)
        }
    }

    /**
     * Reads a private Int field of LinkItem by reflection; getDeclaredField throws if no field has
     * that name.
     */
    private fun number(item: View, name: String): Int = LinkItem::class.java.getDeclaredField(name).apply { isAccessible = true }.getInt(item)
}
