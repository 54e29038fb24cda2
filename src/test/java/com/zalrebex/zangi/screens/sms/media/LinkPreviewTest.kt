/*
 * Serves one HTML page from a local HttpServer and has bob send its link to the app. It checks
 * that the chat message gains the page's title and description. Taps on the bubbles must then
 * start ACTION_VIEW with the link and, for a sent mail address, ACTION_SENDTO with that address in
 * EXTRA_EMAIL.
 */
package com.zalrebex.zangi.screens.sms.media

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.sun.net.httpserver.HttpServer
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.TextItem
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** A link from the contact shows the preview of the page it names; a tap on it opens the browser, a tap on an email the mail app. */
@RunWith(RobolectricTestRunner::class)
class LinkPreviewTest : MediaChat() {
    @Test
    fun aLinkShowsThePagesPreviewAndTapsOnLinksAndEmailsOpenTheirApps() {
        val page = "<html><head><title>Sea trips</title><meta name=\"description\" content=\"Boats and beaches\"></head><body>Trips</body></html>"
        // Port 0 lets the system choose a free port, which is read back through
        // server.address.port; the finally block stops the server.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The content length is page.length, which equals the bytes sent only while the page
            // stays ASCII.
            createContext("/trips") { it.sendResponseHeaders(200, page.length.toLong()); it.responseBody.use { out -> out.write(page.toByteArray()) } }
            start()
        }
        try {
            openChatWithBob()
            val link = "http://127.0.0.1:${server.address.port}/trips"
            val id = EngineStandIn.sendText(bob, EngineStandIn.appAccount(), link)
            SignedInApp.settle()
            layOut()
            // Waits until the fetched preview sets the message's title to the page's title text.
            SignedInApp.settleUntil { chat.getAdapter()!!.messages.single { it.msgId == id }.title == "Sea trips" }
            assertEquals("Boats and beaches", chat.getAdapter()!!.messages.single { it.msgId == id }.description)

            tap(linkBubble())
            // started drains all recorded starts; the first one must view exactly the link.
            assertEquals(Intent.ACTION_VIEW to link, started().first().let { it.action to it.dataString })

            val mailId = EngineStandIn.sendText(bob, EngineStandIn.appAccount(), "ann@example.com")
            SignedInApp.settle()
            tap(find(layOut()) { it is TextItem && it.message?.msgId == mailId }!!)
            // single requires that the mail tap start exactly one activity.
            val mail = started().single()
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals(listOf("ann@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        } finally {
            server.stop(0)
        }
    }

    /**
     * generateSequence stops at the first null, so this empties the queue of started activities,
     * and a later call returns only newer starts.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(home).nextStartedActivity }.toList()

    /** A short tap at the start of the bubble's text. */
    private fun tap(item: View) {
        val now = SystemClock.uptimeMillis()
        // Down and up events 80 ms apart at the same point, x 14 and y 10 inside the item, both
        // stamped with the same down time so they read as one short tap.
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 14f, 10f, 0))
        item.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 14f, 10f, 0))
        SignedInApp.settle()
    }
}
