package com.zalrebex.zangi.screens.phone.incall

import android.view.MotionEvent
import android.view.View
import android.view.animation.Transformation
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NavigationManagerActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.notifications.MessageNotificationTest.Companion.chatNotification
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.phone.OutgoingCall
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The video call screen's chat button slides the chat with the callee up, and a message sent there reaches him; closed over another chat, the video goes back to full screen. */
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

        // a tapped message from Carol puts her chat in the panel; the chat button closes it, and a tap on the full-screen video leaves the panel's maximize button hidden
        EngineStandIn.sendText("37491000333", EngineStandIn.appAccount(), "hi")
        SignedInApp.settleUntil { chatNotification("37491000333") != null }
        Robolectric.buildActivity(NavigationManagerActivity::class.java, shadowOf(chatNotification("37491000333")!!.contentIntent).savedIntent).setup()
        SignedInApp.settle()
        assertEquals("37491000333", ZangiConversationManager.getCurrentJid())
        shadowOf(screen).clickMenuItem(android.R.id.home)
        SignedInApp.settle()
        screen.findViewById<View>(R.id.view_call_incall_video_FrameLayout_remote_video).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertFalse(screen.findViewById<View>(R.id.maximize_view).isShown)
    }
}
