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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class VoicePlaybackTest {
    private val bob = "37455000111"

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aVoiceMessageFromTheContactShowsInTheChatAndPlays() {
        EngineStandIn.reset()
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000)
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
    }
}
