package com.zalrebex.zangi.screens.sms.voice

import android.Manifest
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.TimeUnit

/** Test helper: the user holds the chat's mic, speaks (the recorder's file, [millis] long) and lets go. */
abstract class VoiceRecording {
    protected val bob = "37455000111"
    protected val spoken = ByteArray(6000) { it.toByte() }

    /** [nickname]'s open chat with Bob, where the recorder's file is [millis] long: returns the chat's bottom sheet. */
    protected fun chatWithBob(nickname: String, millis: Int): BottomSheet {
        EngineStandIn.reset()
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000)
        val home = SignedInApp.signUp(nickname)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        BackendServer.register(bob, "Bob", "Stone"); EngineStandIn.signIn(bob)
        ZangiConversationManager.openChat(bob, null, home)
        SignedInApp.settle()
        val sheet = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first().bottomSheet!!
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(millis, 0) }
        return sheet
    }

    protected fun recordInChatWithBob(millis: Int): File {
        val mic = chatWithBob("ann_voice", millis).findViewById<View>(R.id.send_voice).parent as View

        mic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        SignedInApp.settle()
        val voice = File(BaseZangiFragment.getCallScreenState().recordingPath!!)
        voice.parentFile!!.mkdirs(); voice.writeBytes(spoken)
        mic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        return voice
    }
}

@RunWith(RobolectricTestRunner::class)
class VoiceMessageTest : VoiceRecording() {
    @Test
    fun aVoiceMessageRecordedWithTheMicReachesTheContact() {
        recordInChatWithBob(2500)
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "message" } }

        val sent = EngineStandIn.inbox(bob).single { it["kind"] == "message" }
        assertEquals(listOf("VOICE", "3"), listOf(sent["msgType"], sent["msg"]))
        assertArrayEquals(spoken, BackendServer.storedFile("ellofiletransfer", sent["fileRemotePath"] as String))
    }
}

@RunWith(RobolectricTestRunner::class)
class ShortVoiceTest : VoiceRecording() {
    @Test
    fun aRecordingUnderASecondIsDeletedNotSent() {
        val voice = recordInChatWithBob(600)
        SignedInApp.settle()

        assertFalse(voice.exists())
        assertEquals(0, EngineStandIn.inbox(bob).count { it["kind"] == "message" })
    }
}
