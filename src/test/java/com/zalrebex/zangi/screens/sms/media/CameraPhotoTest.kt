/*
 * Tests sending media taken with an outside camera app from a chat. Each test opens the chat,
 * marks external storage as mounted, taps attach button 1 and picks an entry from the bottom sheet
 * list. It then plays the camera app by writing bytes to the uri in EXTRA_OUTPUT and answering
 * RESULT_OK. The photo test picks entry 0 and expects ACTION_IMAGE_CAPTURE and an IMAGE message.
 * The video test picks entry 1, expects ACTION_VIDEO_CAPTURE, recreates TakePhotoActivity during
 * capture and expects a VIDEO message.
 */
package com.zalrebex.zangi.screens.sms.media

import android.app.Activity
import android.provider.MediaStore
import android.widget.ListView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.tapAttachButton
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.sms.TakePhotoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.net.Uri
import android.os.Environment
import org.robolectric.shadows.ShadowEnvironment

/**
 * A photo taken through the camera app reaches bob, and the stored upload begins with the expected
 * bytes.
 */
@RunWith(RobolectricTestRunner::class)
class CameraPhotoTest : MediaChat() {
    @Test
    fun aPhotoTakenWithTheCameraAppReachesTheContact() {
        openChatWithBob()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        tapAttachButton(chat.bottomSheet!!, 1)
        SignedInApp.settle()
        val choice = home.supportFragmentManager.fragments.filterIsInstance<CallTypeBottomSheet>().first()
        // The item view comes straight from the adapter through getView, so the click does not
        // depend on the ListView being laid out; position 0 is the sheet's first entry.
        choice.requireView().findViewById<ListView>(R.id.call_type_list).let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0) }
        SignedInApp.settle()

        val camera = SignedInApp.launch<TakePhotoActivity>(shadowOf(home).nextStartedActivity)
        // TakePhotoActivity must have asked for a result as soon as it was launched; that request
        // is the one answered below.
        val capture = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // the camera app writes the photo where it was asked to, then answers OK
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        camera.contentResolver.openOutputStream(output)!!.apply { write(jpeg()); flush() } // closing needs java.io opened to Robolectric
        // The result carries no data intent, so the app has to read the photo from the uri it
        // passed as EXTRA_OUTPUT.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null)
        SignedInApp.settle(60)

        // single requires exactly one message entry in bob's inbox; none or several both fail.
        val message = EngineStandIn.inbox(bob).single { it["kind"] == "message" }
        assertEquals("IMAGE", message["msgType"])
        val stored = BackendServer.storedFile("ellofiletransfer", message["fileRemotePath"] as String)!!
        // The upload is fetched from the backend by the message's fileRemotePath. Indexing bytes 0
        // and 1 throws on a file shorter than two bytes, and the pair must equal 0xFF, 0xD8.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), stored[0] to stored[1])
    }
}

/** The camera app records a video while the system recreates the camera screen: the video still reaches the contact. */
@RunWith(RobolectricTestRunner::class)
class CameraVideoRecreatedTest : MediaChat() {
    @Test
    fun aVideoRecordedWhileTheScreenIsRecreatedReachesTheContact() {
        openChatWithBob()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        tapAttachButton(chat.bottomSheet!!, 1)
        SignedInApp.settle()
        val choice = home.supportFragmentManager.fragments.filterIsInstance<CallTypeBottomSheet>().first()
        choice.requireView().findViewById<ListView>(R.id.call_type_list).let { it.performItemClick(it.adapter.getView(1, null, it), 1, 1) }
        SignedInApp.settle()

        // Built with Robolectric.buildActivity rather than SignedInApp.launch, so the controller
        // can recreate the activity below.
        val camera = Robolectric.buildActivity(TakePhotoActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val capture = shadowOf(camera.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)
        camera.recreate() // e.g. the phone is turned while the camera app records
        // The request intent still comes from the first instance, but after recreate camera.get()
        // is the new instance, and the result is delivered to it.
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        camera.get().contentResolver.openOutputStream(output)!!.apply { write(ByteArray(64)); flush() }
        shadowOf(camera.get()).receiveResult(capture.intent, Activity.RESULT_OK, null)
        SignedInApp.settle(60)

        val message = EngineStandIn.inbox(bob).single { it["kind"] == "message" }
        // Only the message type is checked here; the stored bytes are not compared.
        assertEquals("VIDEO", message["msgType"])
    }
}
