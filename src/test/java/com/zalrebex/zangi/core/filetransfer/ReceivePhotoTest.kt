/*
 * A photo that Bob sends is downloaded by the app into a local file, and that file is checked
 * against the bytes that were sent.
 */
package com.zalrebex.zangi.core.filetransfer

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReceivePhotoTest : MediaChat() {
    @Test
    fun aPhotoFromTheContactIsDownloadedAndShownInTheChat() {
        openChatWithBob()
        val photo = jpeg()
        val id = EngineStandIn.sendFile(bob, "IMAGE", "sun.jpg", photo)
        // Sixty rounds give the download time to finish on the app's threads.
        SignedInApp.settle(60)
        val shown = chat.getAdapter()!!.messages.single { it.msgId == id }
        assertEquals(MessageTransferStatus.transferDone, shown.transferStatus)
        assertArrayEquals(photo, File(shown.filePath!!).readBytes())
    }
}
