/*
 * Opens a received photo in the viewer and checks both ways out of it. The bottom bar's title must
 * read the save string. Clicking it must leave a byte-identical copy, named after the message id,
 * in the incoming copy directory. The share icon must start a chooser whose wrapped ACTION_SEND
 * intent carries a stream URI, and that URI must read back the same bytes through the content
 * resolver.
 */
package com.zalrebex.zangi.screens.sms.media

import android.content.Intent
import android.net.Uri
import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.mediabrowser.BottomBar
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A photo from the contact, tapped in the chat, opens full screen; Save copies it to the gallery folder, Share hands it out. */
@RunWith(RobolectricTestRunner::class)
class SaveShareMediaTest : ViewerChat() {
    @Test
    fun aReceivedPhotoIsSavedToTheGalleryAndSharedOut() {
        openChatWithBob()
        val photo = jpeg()
        val id = EngineStandIn.sendFile(bob, "IMAGE", "sun.jpg", photo)
        SignedInApp.settle(60)
        val viewer = openInViewer()

        val bar = find(viewer.requireView()) { it is BottomBar } as BottomBar
        assertEquals(home.getString(R.string.save), bar.titleTextView.text.toString())
        bar.titleTextView.performClick()
        SignedInApp.settle()
        // For a message id of 7 the copy is expected at incomingDirCopy followed by 7.jpg.
        assertArrayEquals(photo, File(StoragePaths.instance.incomingDirCopy + id + ".jpg").readBytes())

        viewer.requireView().findViewById<View>(R.id.img_share).performClick()
        val chooser = shadowOf(home).nextStartedActivity
        // The chooser intent wraps the real share intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertArrayEquals(photo, home.contentResolver.openInputStream(uri)!!.readBytes())
    }
}
