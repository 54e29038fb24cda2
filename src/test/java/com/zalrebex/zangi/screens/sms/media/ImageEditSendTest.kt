/*
 * Sends a gallery photo with a caption. pickAndGoOn selects beach.jpg in the device gallery and
 * returns the editor's start intent. The test launches ZangiImageEditActivity with it, types a
 * caption, confirms and waits for bob's message.
 */
package com.zalrebex.zangi.screens.sms.media

import android.widget.EditText
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A photo picked in the gallery gets a caption in the editor; OK sends it, and the contact gets the photo with the caption. */
@RunWith(RobolectricTestRunner::class)
class ImageEditSendTest : DeviceGallery() {
    @Test
    fun aPhotoGetsItsCaptionInTheEditorAndArrivesWithIt() {
        val editor = SignedInApp.launch<ZangiImageEditActivity>(pickAndGoOn(openDeviceGallery(), "beach.jpg"))
        SignedInApp.settle()
        editor.findViewById<EditText>(R.id.description_edit_text).setText("Sunset at the beach")
        editor.findViewById<android.view.View>(R.id.bottom_bar_confirm).performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "message" } }
        val message = EngineStandIn.inbox(bob).single { it["kind"] == "message" }
        assertEquals("IMAGE", message["msgType"])
        // The field that carries the caption is not pinned: any value whose string contains it
        // passes, and the whole message is printed on failure.
        assertTrue(message.toString(), message.values.any { it.toString().contains("Sunset at the beach") })
    }
}
