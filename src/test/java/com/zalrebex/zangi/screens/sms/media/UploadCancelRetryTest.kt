/*
 * Follows the cancel-and-retry path for a sent photo. The back end is hung, a JPEG is handed back
 * to the chat's native file picker, and the outgoing file message is awaited in the sending state.
 * A tap on its bubble must move it to cancelled. After the back end returns, a second tap uploads
 * it and the contact's inbox gets the message. The bytes stored on the back end under the
 * message's remote path must equal the file.
 */
package com.zalrebex.zangi.screens.sms.media

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.media.ViewerChat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A photo whose upload hangs is cancelled by a tap on its bubble; a second tap uploads it again, and Bob gets the photo. */
@RunWith(RobolectricTestRunner::class)
class UploadCancelRetryTest : ViewerChat() {
    @Test
    fun aCancelledUploadStartsAgainOnATapOnItsBubble() {
        openChatWithBob()
        val resume = hangBackEnd()
        val file = File(home.filesDir, "beach.jpg").apply { writeBytes(jpeg()) }
        chat.openNativeFiles()
        val picker = shadowOf(home).nextStartedActivityForResult
        val uri = FileProvider.getUriForFile(home, "com.zalrebex.elloapp.provider", file)
        shadowOf(home.contentResolver).registerInputStream(uri, file.inputStream())
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The outgoing message is the only one that is a file and not incoming; single throws if
        // there are none or several.
        val sent = { chat.getAdapter()!!.messages.single { it.isFileMessage && !it.isIncoming } }
        SignedInApp.settleUntil { chat.getAdapter()!!.messages.any { it.isFileMessage } && sent().transferStatus == MessageTransferStatus.transferSending }

        tap(bubble())
        SignedInApp.settleUntil { sent().transferStatus == MessageTransferStatus.transferCancel }
        assertEquals(MessageTransferStatus.transferCancel, sent().transferStatus)

        resume()
        // Lets pending work run after the restart before the retry tap.
        SignedInApp.settle()
        tap(bubble())
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "message" } }
        val message = EngineStandIn.inbox(bob).single { it["kind"] == "message" }
        // The file is looked up in the back end's ellofiletransfer store by the remote path the
        // message carries.
        assertArrayEquals(file.readBytes(), BackendServer.storedFile("ellofiletransfer", message["fileRemotePath"] as String))
        assertEquals(MessageTransferStatus.transferDone, sent().transferStatus)
    }
}
