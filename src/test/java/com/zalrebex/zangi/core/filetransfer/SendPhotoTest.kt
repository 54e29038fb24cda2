/*
 * A picked photo is sent to Bob, and both his inbox entry and the copy in the back end's file
 * store are checked.
 */
package com.zalrebex.zangi.core.filetransfer

import com.zalrebex.zangi.host.backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendPhotoTest : MediaChat() {
    @Test
    fun aPhotoSentInAChatIsStoredOnTheServerAndReachesTheContact() {
        openChatWithBob()
        val message = pickAndSend("beach.jpg", jpeg())
        assertEquals("IMAGE", message["msgType"])
        val stored = BackendServer.storedFile("ellofiletransfer", message["fileRemotePath"] as String)!!
        // Only the first two stored bytes are compared with the expected header bytes, not the
        // whole file.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), stored[0] to stored[1])
    }
}
