/*
 * Drives the path a share from another app takes: the share intent is resolved against the
 * manifest, the share activity starts and in turn starts the forward screen, where the row naming
 * Bob is clicked and sent. Three shares run in order on one signed-in app: a text, one JPEG, then
 * a multiple-JPEG share. Every assertion reads Bob's whole inbox, so the counts add up across
 * shares: the photo checks expect 1 and then 3 images, and the final total of 4 is one text plus
 * three images.
 */
package com.zalrebex.zangi.screens.share

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.host.media.ShadowDeviceBitmapFactory
import com.zalrebex.zangi.items.ForwardListItem
import com.zalrebex.zangi.screens.ShareActivity
import com.zalrebex.zangi.screens.photo.PhotoSteps
import com.zalrebex.zangi.screens.sms.ChatMessaging
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Another app shares a text, one photo, then several photos; the app's forward list takes each to Bob, who receives just that. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceBitmapFactory::class])
class ShareIntoAppTest : ChatMessaging() {
    private val bob = "37491000001"
    private val app get() = RuntimeEnvironment.getApplication()

    /** Starts the activity that Android picks for [share] from the manifest, as another app's share does, then picks Bob in the forward list and sends. */
    private fun shareToBob(share: Intent) {
        // With flags 0, resolveActivity returns the manifest's match for this action and type. The
        // !! fails the test at once if nothing accepts the share.
        share.component = app.packageManager.resolveActivity(share, 0)!!.activityInfo.let { android.content.ComponentName(it.packageName, it.name) }
        share.migrateExtraStreamToClipData(app) // what the platform does to a share before it starts the activity
        val shareActivity = SignedInApp.launch<ShareActivity>(share)
        SignedInApp.settle()
        // The intent the share activity started is taken from its shadow and built with setup(),
        // which takes the forward screen through create, start and resume.
        val screen = Robolectric.buildActivity(ForwardMessageActivity::class.java, shadowOf(shareActivity).nextStartedActivity).setup()
        val forward = screen.get()
        SignedInApp.settle()
        // A row counts if any of its TextViews contains "Bob". first() fails the test if no row
        // names him.
        rows(forward.findViewById<RecyclerView>(R.id.forward_list)).filterIsInstance<ForwardListItem>()
            .first { row -> views(row).filterIsInstance<TextView>().any { it.text.contains("Bob") } }.performClick()
        forward.findViewById<View>(R.id.sand_button).performClick()
        SignedInApp.settle()
        screen.pause().stop().destroy() // the forward screen is done: Android destroys it
        SignedInApp.settle()
    }

    /**
     * Writes a one-color photo beside the app's own data directory, under another package's name,
     * and shares it as a file Uri. The app then reads a file from outside its own directory.
     */
    private fun photo(name: String, color: Int) = Uri.fromFile(PhotoSteps.photo(File(app.filesDir.parentFile!!.parentFile, "com.example.gallery/$name"), color))

    /**
     * Only entries of kind "message" are counted. The final total of 4 depends on this filter.
     */
    private fun received() = EngineStandIn.inbox(bob).filter { it["kind"] == "message" }

    /**
     * Each image Bob received is fetched from the backend's stored file and reduced to its middle
     * color, keeping inbox order. The !! fails if the file was never stored.
     */
    private fun colorsReceived() = received().filter { it["msgType"] == "IMAGE" }
        .map { PhotoSteps.middleColor(BackendServer.storedFile("ellofiletransfer", it["fileRemotePath"] as String)!!) }

    @Test
    fun aTextAPhotoAndSeveralPhotosSharedFromAnotherAppReachTheChosenChat() {
        SignedInApp.signUpWithBob()

        shareToBob(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"))
        SignedInApp.settleUntil { received().isNotEmpty() }
        assertEquals(listOf("look at this"), received().map { it["msg"] })

        // EXTRA_STREAM holds a single Uri here. migrateExtraStreamToClipData in shareToBob copies
        // it into ClipData.
        shareToBob(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("red.jpg", Color.RED)))
        SignedInApp.settleUntil { colorsReceived().size == 1 }
        assertEquals(listOf(Color.RED), colorsReceived())

        // The multiple share carries a list of Uris. Green and then blue must follow the red
        // already received, in list order.
        shareToBob(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo("green.jpg", Color.GREEN), photo("blue.jpg", Color.BLUE))))
        SignedInApp.settleUntil { colorsReceived().size == 3 }
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE), colorsReceived())
        // One text plus three images. Any share sent twice would raise this count.
        assertEquals(4, received().size)
    }
}
