/*
 * A photo is fully received, then the app reconnects, and the photo's stored transfer status must
 * still be done.
 */
package com.zalrebex.zangi.core.filetransfer

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** A reconnect registers again and restarts the messaging service: a finished download stays done. */
@RunWith(RobolectricTestRunner::class)
class ReconnectKeepsMediaTest : MediaChat() {
    @Test
    fun aReceivedPhotoStaysDoneAfterAReconnect() {
        openChatWithBob()
        val id = EngineStandIn.sendFile(bob, "IMAGE", "sun.jpg", jpeg())
        val storage = ZangiEngine.getInstance().storageService
        // Polling the stored status ensures the reconnect happens only after the download has
        // finished.
        SignedInApp.settleUntil { storage.getMessageById(id)?.transferStatus == MessageTransferStatus.transferDone }
        // Clearing the log means the following search matches only lines written after the
        // reconnect.
        ShadowLog.clear()
        ZangiWrapper.reconnect(0)
        // The service's start log marks the end of the reconnect; one more settle lets any later
        // status writes run.
        SignedInApp.settleUntil { ShadowLog.getLogs().any { it.msg.contains("Messaging Service started") } }
        SignedInApp.settle()
        assertEquals(MessageTransferStatus.transferDone, storage.getMessageById(id)!!.transferStatus)
    }
}
