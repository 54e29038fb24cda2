package com.zalrebex.zangi.screens.phone.incall

import android.view.View
import android.view.animation.Transformation
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.phone.OutgoingCall
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The video call screen's chat button slides the chat with the callee up, and a message sent there reaches him. */
@RunWith(RobolectricTestRunner::class)
class VideoCallChatTest : OutgoingCall() {
    @Test
    fun aMessageSentFromTheVideoCallReachesTheCallee() {
        val (id, screen) = ringingCall("video_chat", true)
        EngineStandIn.answer(id)
        SignedInApp.settle()
        shadowOf(screen).clickMenuItem(android.R.id.home)
        // the panel slides up over 300 ms: its animation's first frame, then one 400 ms later
        val slide = screen.findViewById<View>(R.id.dragView).animation!!
        slide.getTransformation(0, Transformation())
        slide.getTransformation(400, Transformation())
        SignedInApp.settle()

        val chat = screen.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().single()
        chat.bottomSheet!!.messageInput!!.setText("Can you see me?")
        chat.bottomSheet!!.findViewById<View>(R.id.send_button).performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox(BOB).any { it["msg"] == "Can you see me?" } }
        assertTrue(EngineStandIn.inbox(BOB).any { it["kind"] == "message" && it["msg"] == "Can you see me?" })
    }
}
