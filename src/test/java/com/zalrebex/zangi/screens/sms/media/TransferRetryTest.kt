package com.zalrebex.zangi.screens.sms.media

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A photo whose download fails while the file server is away shows as failed; a tap on it, once the server is back, downloads it. */
@RunWith(RobolectricTestRunner::class)
class TransferRetryTest : ViewerChat() {
    @Test
    fun aFailedDownloadIsRetriedByATapOnItsBubble() {
        openChatWithBob()
        val port = BackendServer.port()
        BackendServer.stop()
        val photo = jpeg()
        val id = EngineStandIn.sendFile(bob, "IMAGE", "sun.jpg", photo)
        SignedInApp.settleUntil { chat.getAdapter()!!.messages.any { it.msgId == id && it.isMessageTransferStatusFaild } }
        assertEquals(MessageTransferStatus.transferFailed, chat.getAdapter()!!.messages.single { it.msgId == id }.transferStatus)

        BackendServer.start(port)
        tap(bubble())
        SignedInApp.settleUntil { chat.getAdapter()!!.messages.single { it.msgId == id }.transferStatus == MessageTransferStatus.transferDone }
        val shown = chat.getAdapter()!!.messages.single { it.msgId == id }
        assertArrayEquals(photo, File(shown.filePath!!).readBytes())
    }
}
