package com.zalrebex.zangi.screens.stickers.market

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.stickers.gif.GifSearchTest.Companion.ONE_PIXEL_GIF
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** GIF, the receiving side: a GIF that Bob sends names only its id; Ann's app fetches it from the GIF service and shows it. */
@RunWith(RobolectricTestRunner::class)
class GifReceiveTest : MediaChat() {
    @Test
    fun aGifFromTheContactIsDownloadedAndShownInTheChat() {
        openChatWithBob()
        ZangiEngine.getInstance().configurationService.putString("GIPHY_BASE_URL", "http://127.0.0.1:" + BackendServer.port() + "/gifs", true)
        BackendServer.addGif("dog7", "waving dog", ONE_PIXEL_GIF, 1, 1)
        val id = EngineStandIn.sendGif(bob, "dog7")
        SignedInApp.settleUntil { chat.getAdapter()!!.messages.singleOrNull { it.msgId == id }?.transferStatus == MessageTransferStatus.transferDone }
        val shown = chat.getAdapter()!!.messages.single { it.msgId == id }
        assertTrue(shown.isGif)
        assertEquals(MessageTransferStatus.transferDone, shown.transferStatus)
        assertArrayEquals(ONE_PIXEL_GIF, File(shown.filePath!!).readBytes())
    }
}
