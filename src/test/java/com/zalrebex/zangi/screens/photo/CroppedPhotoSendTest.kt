/*
 * Drives the chat image editor end to end. A gallery pick hands the editor its photo. The crop
 * item and Done trim it, and the caption goes in the description field before confirming. The test
 * then reads the message that reached bob and decodes the file the back end stored for it.
 */
package com.zalrebex.zangi.screens.photo

import android.graphics.BitmapFactory
import android.view.View
import android.widget.EditText
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.host.media.ShadowDeviceBitmapFactory
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity
import com.zalrebex.zangi.screens.sms.media.DeviceGallery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A photo picked in the gallery is cropped in the editor (its middle four fifths), given a caption and sent: the contact gets the cropped picture with its caption. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceBitmapFactory::class])
class CroppedPhotoSendTest : DeviceGallery() {
    @Test
    fun aPhotoCroppedInTheEditorArrivesCropped() {
        // The editor is started from the intent that pickAndGoOn answers with after "beach.jpg" is
        // picked in the opened device gallery.
        val editor = SignedInApp.launch<ZangiImageEditActivity>(pickAndGoOn(openDeviceGallery(), "beach.jpg"))
        SignedInApp.settle()
        shadowOf(editor).clickMenuItem(R.id.crop_item)
        SignedInApp.settle()
        editor.findViewById<View>(R.id.done_draw_btn).performClick()
        SignedInApp.settle()
        editor.findViewById<EditText>(R.id.description_edit_text).setText("Sunset at the beach")
        editor.findViewById<View>(R.id.bottom_bar_confirm).performClick()
        // Sending is asynchronous, so this polls until bob's inbox holds a message-kind entry.
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "message" } }
        // single fails the test if the send produced more than one message.
        val message = EngineStandIn.inbox(bob).single { it["kind"] == "message" }
        // The message's remote path is the key into the "ellofiletransfer" store; !! fails at once
        // if nothing was uploaded there.
        val stored = BackendServer.storedFile("ellofiletransfer", message["fileRemotePath"] as String)!!
        val picture = BitmapFactory.decodeByteArray(stored, 0, stored.size)
        // Integer division keeps four fifths of 64×48: 256/5 = 51 wide and 192/5 = 38 high.
        assertEquals(64 * 4 / 5 to 48 * 4 / 5, picture.width to picture.height)
        // The caption may sit in any field of the message, so every value is searched; the whole
        // message is printed if none matches.
        assertTrue(message.toString(), message.values.any { it.toString().contains("Sunset at the beach") })
    }
}
