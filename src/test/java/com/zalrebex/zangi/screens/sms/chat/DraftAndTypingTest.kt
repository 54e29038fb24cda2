/*
 * Types into Bob's chat and waits for a composing entry in his inbox, then leaves the chat with
 * back. It checks that the chat row shows the draft label with the typed text and that nothing was
 * sent. The chat is then reopened to find the text still in the input.
 */
package com.zalrebex.zangi.screens.sms.chat

import android.widget.TextView
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Typing in Bob's chat tells Bob; the text typed and left is the chat row's draft and is back in the field on return. */
@RunWith(RobolectricTestRunner::class)
class DraftAndTypingTest : ChatMessaging() {
    @Test
    fun typingReachesTheOtherSideAndATextLeftStaysAsTheDraft() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_drafts")
        val bob = "37455003401"
        others(bob to "hi")
        chatRow(chatList(home), bob).performClick()
        SignedInApp.settle()
        val input = chat(home).bottomSheet!!.messageInput!!
        // The text is changed twice, and the draft kept is the last value.
        input.setText("see")
        input.setText("see you at")
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "composing" } }
        // The composing entry must be addressed to Bob.
        assertTrue(EngineStandIn.inbox(bob).any { it["kind"] == "composing" && it["to"] == bob })

        // Back leaves without sending. The check below that Bob got no message relies on this.
        home.onBackPressed()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the chat's closing animation
        SignedInApp.settle()
        val row = views(chatRow(chatList(home), bob)).filterIsInstance<TextView>().map { it.text.toString() }
        // The row's text is the draft string, a space, and then the typed text.
        assertEquals(listOf("${home.getString(R.string.draft)} see you at"), row.filter { it.contains("see you at") })
        assertEquals(0, EngineStandIn.inbox(bob).count { it["kind"] == "message" })

        chatRow(chatList(home), bob).performClick()
        SignedInApp.settle()
        // Reopening the chat puts the draft back into the input.
        assertEquals("see you at", chat(home).bottomSheet!!.messageInput!!.text.toString())
    }
}
