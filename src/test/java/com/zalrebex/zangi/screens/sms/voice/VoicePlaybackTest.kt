package com.zalrebex.zangi.screens.sms.voice

import android.os.Environment
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.VoiceItem
import com.zalrebex.zangi.navigation.VoiceMessagePlayer
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class VoicePlaybackTest {
    private val bob = "37455000111"

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private val app get() = RuntimeEnvironment.getApplication()
    private val sensors get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** The phone's sensors, as Android lists them: proximity (5 cm at most), gravity and motion. */
    private fun addSensors() = listOf(Sensor.TYPE_PROXIMITY, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION).forEach { type ->
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(type).also { shadowOf(it).setMaximumRange(5f) })
    }

    private fun event(type: Int, vararg values: Float) {
        val sensor = sensors.getDefaultSensor(type)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(System.nanoTime()).build(), sensor)
    }

    /** The phone held upright, swung down then up to the ear, then the proximity sensor reads near (0 cm). */
    private fun raiseToEar() {
        event(Sensor.TYPE_PROXIMITY, 5f)
        event(Sensor.TYPE_GRAVITY, 2f, 9f, 1f)
        repeat(7) { event(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 3f, 0f) }
        repeat(7) { event(Sensor.TYPE_LINEAR_ACCELERATION, 0f, -3f, 0f) }
        event(Sensor.TYPE_PROXIMITY, 0f)
    }

    @Test
    fun aVoiceMessageFromTheContactShowsInTheChatAndPlaysAtTheEarWhenRaised() {
        EngineStandIn.reset()
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000)
        addSensors()
        val home = SignedInApp.signUp("ann_listener")
        BackendServer.register(bob, "Bob", "Stone"); EngineStandIn.signIn(bob)
        ZangiConversationManager.openChat(bob, null, home)
        SignedInApp.settle()
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }

        val id = EngineStandIn.sendFile(bob, "VOICE", "voice.m4a", ByteArray(6000) { it.toByte() })
        SignedInApp.settleUntil { chat.adapter!!.getMessages().any { it.msgId == id && it.filePath != null } }
        val list = chat.getConversationScreen2()!!.recyclerView
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val item = views(list).filterIsInstance<VoiceItem>().single()
        item.playMediaButton.performClick()
        SignedInApp.settle()

        val player = BaseZangiFragment.getCallScreenState()
        assertEquals(VoiceMessagePlayer.RecorderState.IN_PLAY, player.playState)
        assertEquals(id, player.playingMsgId)

        val audio = home.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.isSpeakerphoneOn = true
        raiseToEar()
        assertFalse(audio.isSpeakerphoneOn)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld) // the screen goes off at the ear
        assertEquals(VoiceMessagePlayer.RecorderState.IN_PLAY, player.playState)
    }
}
