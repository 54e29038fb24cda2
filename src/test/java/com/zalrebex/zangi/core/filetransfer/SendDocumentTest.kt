/*
 * The document is picked through the file button of the attach panel and delivered to Bob. Bob's
 * inbox entry is checked for the message type and file name, and the back end's file store for the
 * bytes.
 */
package com.zalrebex.zangi.core.filetransfer

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream

@RunWith(RobolectricTestRunner::class)
class SendDocumentTest : MediaChat() {
    @Test
    fun aDocumentSentInAChatReachesTheContactWithItsNameAndBytes() {
        openChatWithBob()
        val text = "minutes of the meeting".toByteArray()
        val message = pickAndSend("minutes.txt", text)
        assertEquals("FILE", message["msgType"])
        // msgInfo is JSON text, and the sent name "minutes.txt" appears in it without its
        // extension.
        assertEquals(true, (message["msgInfo"] as String).contains("\"fileName\":\"minutes\""))
        assertArrayEquals(text, BackendServer.storedFile("ellofiletransfer", message["fileRemotePath"] as String))
    }
}

/** A document that its provider streams through a pipe, as a cloud drive does, reaches the contact whole. */
@RunWith(RobolectricTestRunner::class)
class SendStreamedDocumentTest : MediaChat() {
    @Test
    fun aStreamedDocumentReachesTheContactWhole() {
        openChatWithBob()
        // 3000 lines of 26 bytes each give 78,000 bytes, well over a pipe's buffer, so the writer
        // thread blocks until the app reads.
        val text = "line of the yearly report\n".repeat(3000).toByteArray()
        val file = File(home.filesDir, "report.txt").apply { writeBytes(text) }
        tapAttachButton(chat.bottomSheet!!, 2)
        val picker = shadowOf(home).nextStartedActivityForResult
        val uri = FileProvider.getUriForFile(home, "com.zalrebex.elloapp.provider", file)
        val pipe = PipedInputStream()
        val provider = PipedOutputStream(pipe)
        // The daemon flag keeps a blocked writer from holding the JVM open. runCatching swallows
        // the write error if the reader closes first, and use closes the pipe so the reader sees
        // the end.
        Thread { runCatching { provider.use { it.write(text) } } }.apply { isDaemon = true }.start()
        shadowOf(home.contentResolver).registerInputStream(uri, pipe)
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The upload waits on the streamed bytes, so the test polls Bob's inbox rather than
        // settling a fixed number of times.
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "message" } }
        val message = EngineStandIn.inbox(bob).single { it["kind"] == "message" }
        assertArrayEquals(text, BackendServer.storedFile("ellofiletransfer", message["fileRemotePath"] as String))
    }
}
