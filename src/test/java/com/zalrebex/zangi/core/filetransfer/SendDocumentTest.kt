package com.zalrebex.zangi.core.filetransfer

import com.zalrebex.zangi.host.backend.BackendServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendDocumentTest : MediaChat() {
    @Test
    fun aDocumentSentInAChatReachesTheContactWithItsNameAndBytes() {
        openChatWithBob()
        val text = "minutes of the meeting".toByteArray()
        val message = pickAndSend("minutes.txt", text)
        assertEquals("FILE", message["msgType"])
        assertEquals(true, (message["msgInfo"] as String).contains("\"fileName\":\"minutes\""))
        assertArrayEquals(text, BackendServer.storedFile("ellofiletransfer", message["fileRemotePath"] as String))
    }
}
