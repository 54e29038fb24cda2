/*
 * Turns quick chat on through the More tab's notification settings. It then makes the activity
 * manager report a launcher as the only running task, so Bob's texts open the QuickChatActivity
 * popup. `popupFor` is called once per text: it drains started activities, sends the text, waits
 * for the popup and launches it. The typed reply is checked in Bob's inbox. The voice reply is
 * made by pressing the mic, writing bytes to the recorder's path and releasing; the test then
 * checks that the back end stored exactly those bytes.
 */
package com.zalrebex.zangi.notifications.quickchat

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.settings.prefs.MoreTabRows
import com.zalrebex.zangi.screens.sms.QuickChatActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** Quick chat switched on in the settings; with another app in front, Bob's texts pop up; a typed reply and a voice reply from the popup reach Bob. */
@RunWith(RobolectricTestRunner::class)
class QuickChatTest {
    /**
     * Bob's number: the sender of both texts and the recipient of both replies.
     */
    private val bob = "37491000001"
    /**
     * A getter, so each use reads the application Robolectric currently holds.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Bob writes [text] while another app is in front: the popup it starts, showing the text. */
    private fun popupFor(text: String): FragmentActivity {
        while (shadowOf(app).nextStartedActivity != null) Unit
        EngineStandIn.sendText(bob, EngineStandIn.appAccount(), text)
        // Only the head of the queue is peeked, so this waits until the first activity started
        // after the drain is the popup.
        SignedInApp.settleUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == QuickChatActivity::class.java.name }
        val popup = SignedInApp.launch<FragmentActivity>(shadowOf(app).nextStartedActivity)
        SignedInApp.settle()
        // Confirms that the popup shows this text and not an earlier one.
        assertEquals(text, popup.findViewById<TextView>(R.id.text_message).text.toString())
        return popup
    }

    @Test
    fun repliesTypedAndSpokenInTheQuickChatPopupReachTheSender() {
        // The data directory reports 100,000 blocks, with 50,000 free and 50,000 available, so
        // storage queries see room rather than the shadow's default.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000)
        val home = SignedInApp.signUpWithBob()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val settings = MoreTabRows.open(home, R.string.notification_settings)
        settings.findViewById<View>(R.id.show_quick_chat_dialog).performClick()
        SignedInApp.settle()
        // `switchOn` reports whether the quick-dialog switch now reads on after the click.
        assertTrue(MoreTabRows.switchOn(settings, R.id.check_box_quick_dialog))
        settings.finish()
        // The only task has a launcher as its base activity, so the app does not appear to be in
        // front.
        val otherApp = ActivityManager.RunningTaskInfo().apply { baseActivity = ComponentName("com.example.launcher", "com.example.launcher.Home") }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(otherApp))

        val popup = popupFor("free tonight?")
        popup.findViewById<EditText>(R.id.message_input).setText("sure")
        popup.findViewById<View>(R.id.send_button).performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["msg"] == "sure" } }
        // Exactly one message-kind entry, "sure", is expected; anything else sent to Bob would
        // fail this.
        assertEquals(listOf("sure"), EngineStandIn.inbox(bob).filter { it["kind"] == "message" }.map { it["msg"] })

        // the mic held, the recorder's file spoken (2.5 s), then let go
        val again = popupFor("at eight?")
        // The voice file reports 2500 ms when the media player prepares it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2500, 0) }
        val mic = again.findViewById<View>(R.id.send_voice_button)
        // Pressing the mic starts recording; this is what sets the recording path read below.
        mic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        SignedInApp.settle()
        // 6000 bytes counting upward; `toByte` wraps past 127, so for example 200 becomes -56.
        val spoken = ByteArray(6000) { it.toByte() }
        // Written while the mic is still held, so the file exists at the recorder's path when the
        // release sends it; `mkdirs` creates missing folders first.
        File(BaseZangiFragment.getCallScreenState().recordingPath!!).apply { parentFile!!.mkdirs(); writeBytes(spoken) }
        mic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["msgType"] == "VOICE" } }
        val voice = EngineStandIn.inbox(bob).single { it["msgType"] == "VOICE" }
        // The upload must carry the written bytes unchanged.
        assertArrayEquals(spoken, BackendServer.storedFile("ellofiletransfer", voice["fileRemotePath"] as String))
    }
}
