/*
 * Serves a link preview from a local HttpServer, sends a PDF and that link in a group, and checks
 * the files and links tabs of the shared media screen. The server returns an HTML page with a
 * title, description and og:image, and returns the cover JPEG for /sea.jpg. The test waits until
 * the chat's link message carries the page's title, then switches the pager to tab 1 and tab 2.
 * Each tab's list must hold one row, and clicking it must start a view intent for the file or the
 * web view with the link.
 */
package com.zalrebex.zangi.screens.sms.media.more

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.sun.net.httpserver.HttpServer
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.ShowWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

/** A group's shared media: the files tab lists a file sent there and opens it; the links tab lists a link read there and opens it in the app's web view. */
@RunWith(RobolectricTestRunner::class)
class SharedFilesLinksTest : MediaChat() {
    @Test
    fun theFilesAndLinksTabsListWhatTheGroupSharedAndOpenIt() {
        // A 480×360 cyan bitmap compressed to JPEG serves as the page's preview image.
        val cover = ByteArrayOutputStream().also { Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // Port 0 lets the system pick a free port; the real port is read back from server.address
        // for the page and the link.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val page = "<html><head><title>Sea trips</title><meta name=\"description\" content=\"Boats\"><meta property=\"og:image\" content=\"http://127.0.0.1:${server.address.port}/sea.jpg\"></head><body>Trips</body></html>".toByteArray()
        server.apply {
            // One handler serves both paths: /sea.jpg gets the cover bytes and any other path gets
            // the page, each with status 200 and its exact length.
            createContext("/") { val body = if (it.requestURI.path == "/sea.jpg") cover else page; it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
            start()
        }
        try {
            val group = openGroupWithBob()
            pickAndSend("report.pdf", "%PDF-1.4 plan".toByteArray())
            val link = "http://127.0.0.1:${server.address.port}/trips"
            val linkId = EngineStandIn.sendText(bob, group, link)
            // Each round lays the list out again so the link row is bound, then compares the
            // message's title with the page's title.
            SignedInApp.settleUntil { laid(find(chat.requireView()) { it is RecyclerView } as RecyclerView); chat.getAdapter()!!.messages.single { it.msgId == linkId }.title == "Sea trips" }

            val info = tapGroupInfoRow(R.string.shared_media_text)
            val shared = SignedInApp.launch<SharedMediaActivity>(shadowOf(info).nextStartedActivity)
            val pager = shared.findViewById<ViewPager>(R.id.frame_container)

            pager.currentItem = 1
            SignedInApp.settle()
            // Tabs are told apart by their adapters' class names, since each holds a RecyclerView.
            val files = laid(find(pager) { it is RecyclerView && it.adapter?.javaClass?.simpleName == "MediaGridAdapter" } as RecyclerView)
            assertEquals(1, files.adapter!!.itemCount)
            files.getChildAt(0).performClick()
            val open = shadowOf(shared).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            // The view intent's data must name the sent file, so its string ends with report.pdf.
            assertTrue(open.dataString!!.endsWith("report.pdf"))

            pager.currentItem = 2
            SignedInApp.settle()
            val links = laid(find(pager) { it is RecyclerView && it.adapter?.javaClass?.simpleName == "LinkListAdapter" } as RecyclerView)
            assertEquals(1, links.adapter!!.itemCount)
            links.getChildAt(0).performClick()
            val web = shadowOf(shared).nextStartedActivity
            assertEquals(ShowWebView::class.java.name to link, web.component!!.className to web.getStringExtra("url"))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    /**
     * Lays the list out and then settles, so its rows exist before they are counted or clicked.
     */
    private fun laid(list: RecyclerView): RecyclerView = lay(list).also { SignedInApp.settle() }
}
