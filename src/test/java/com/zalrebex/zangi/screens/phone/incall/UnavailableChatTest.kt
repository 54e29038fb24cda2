/*
 * Reaches the unavailable screen through UnavailableCall, taps its chat image and checks the
 * handoff. The call screen finishes, and an EmptyActivity is started with the conversation
 * fragment class and the callee's number as extras.
 */
package com.zalrebex.zangi.screens.phone.incall

import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The unavailable screen's chat choice opens the chat with the callee instead, and the call screen closes. */
@RunWith(RobolectricTestRunner::class)
class UnavailableChatTest : UnavailableCall() {
    @Test
    fun theChatChoiceOpensTheCalleesChat() {
        val screen = unavailableScreen("unavail_chat")
        assertEquals("unavailable", EngineStandIn.callState(EngineStandIn.lastCallTo(BOB)))
        screen.findViewById<View>(R.id.chat_image_view).performClick()
        SignedInApp.settle()
        assertTrue(screen.isFinishing)
        // Earlier started intents are skipped until the first one aimed at EmptyActivity.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == EmptyActivity::class.java.name }
        // The fragment to show travels as a Serializable class object under this key.
        assertEquals(SmsConversationScreen::class.java, opened.getSerializableExtra("com.zalrebex.elloapp.FragmentName"))
        assertEquals(BOB, opened.getStringExtra("com.zalrebex.elloapp.c_jid"))
    }
}
