package com.zalrebex.zangi.screens.sms.voice.lock

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.navigation.VoiceMessagePlayer
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.sms.voice.VoiceRecording
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Test helper: Ann holds the mic in her chat with Bob, slides it up to the lock and lifts her finger. */
abstract class LockedRecording : VoiceRecording() {
    protected lateinit var sheet: BottomSheet

    protected fun lockARecording(): File {
        sheet = chatWithBob("ann_lock", 3200)
        val mic = sheet.findViewById<View>(R.id.send_voice).parent as View

        var voice: File? = null
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to -2000f, MotionEvent.ACTION_UP to -2000f)) {
            mic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, y, 0))
            SignedInApp.settle()
            if (voice == null) voice = File(BaseZangiFragment.getCallScreenState().recordingPath!!).also { it.parentFile!!.mkdirs(); it.writeBytes(spoken) }
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(VoiceMessagePlayer.RecorderState.RECORDING, BaseZangiFragment.getCallScreenState().recordState)
        assertEquals(0, EngineStandIn.inbox(bob).count { it["kind"] == "message" })
        return voice!!
    }
}

@RunWith(RobolectricTestRunner::class)
class LockedVoiceTest : LockedRecording() {
    @Test
    fun aLockedRecordingGoesOnAfterTheFingerLiftsAndTheLocksStopSendsIt() {
        lockARecording()

        sheet.getRecordBottomView().recordLockView!!.performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "message" } }

        val sent = EngineStandIn.inbox(bob).filter { it["kind"] == "message" }
        assertEquals(listOf(listOf("VOICE", "3")), sent.map { listOf(it["msgType"], it["msg"]) })
    }
}

@RunWith(RobolectricTestRunner::class)
class LockedVoiceCancelTest : LockedRecording() {
    @Test
    fun cancellingALockedRecordingSendsNothing() {
        val voice = lockARecording()

        sheet.getRecordBottomView().recordCancelText!!.performClick()
        SignedInApp.settle()

        assertFalse(voice.exists())
        assertEquals(0, EngineStandIn.inbox(bob).count { it["kind"] == "message" })
    }
}
