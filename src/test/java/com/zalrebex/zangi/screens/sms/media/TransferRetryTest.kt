/*
 * Downloads a photo while the back end's port is held by a silent socket, cancels it by tapping
 * the bubble, then frees the port and taps again. The status is read from the chat adapter at each
 * step: downloading, then failed after the first tap, then done. The downloaded file must match
 * the sent bytes.
 */
package com.zalrebex.zangi.screens.sms.media

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A photo whose download hangs is cancelled by a tap on its bubble and shows as failed; a second tap downloads it. */
@RunWith(RobolectricTestRunner::class)
class TransferRetryTest : ViewerChat() {
    @Test
    fun aCancelledDownloadIsRetriedByATapOnItsBubble() {
        openChatWithBob()
        val resume = hangBackEnd()
        val photo = jpeg()
        val id = EngineStandIn.sendFile(bob, "IMAGE", "sun.jpg", photo)
        val shown = { chat.getAdapter()!!.messages.single { it.msgId == id } }
        // The any check comes first because single in shown() throws until the message reaches the
        // adapter.
        SignedInApp.settleUntil { chat.getAdapter()!!.messages.any { it.msgId == id } && shown().transferStatus == MessageTransferStatus.transferDownloading }
        tap(bubble())
        SignedInApp.settleUntil { shown().transferStatus == MessageTransferStatus.transferFailed }
        assertEquals(MessageTransferStatus.transferFailed, shown().transferStatus)

        // resume closes the silent socket and starts the back end on the same port, so the second
        // tap reaches a live server.
        resume()
        tap(bubble())
        SignedInApp.settleUntil { shown().transferStatus == MessageTransferStatus.transferDone }
        assertArrayEquals(photo, File(shown().filePath!!).readBytes())
    }
}
