/*
 * Checks replies in both directions. The app quotes an incoming message and sends its answer with
 * that message's id as repId. A reply from the other account to the app's answer is then shown
 * with the answer quoted.
 */
package com.zalrebex.zangi.screens.sms.chat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplyTest : ChatMessaging() {
    @Test
    fun aReplyCarriesTheQuotedMessageOnBothSides() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_replier")
        val bob = "37455001501"
        others(bob to "Lunch at noon?")
        chatRow(chatList(home), bob).performClick()
        SignedInApp.settle()
        val screen = chat(home)
        // The one expected message is the first text passed to others. Its msgId is the id the
        // reply must reference.
        SignedInApp.settleUntil { screen.adapter!!.getMessages().size == 1 }
        val question = screen.adapter!!.getMessages().single().msgId

        pickFromMenu(screen, R.string.reply)
        send(screen, "Yes")
        // single requires exactly one item of kind message in bob's inbox, and fails if there are
        // none or several.
        val answer = EngineStandIn.inbox(bob).single { it["kind"] == "message" }
        assertEquals(question, answer["repId"])
        assertEquals("Lunch at noon?", screen.adapter!!.getMessages().single { it.msg == "Yes" }.replyMessage!!.msg)

        // The reply names the app's answer by the msgId that answer carried in bob's inbox.
        EngineStandIn.reply(bob, EngineStandIn.appAccount(), answer["msgId"] as String, "Great")
        SignedInApp.settleUntil { screen.adapter!!.getMessages().any { it.msg == "Great" } }
        assertEquals("Yes", screen.adapter!!.getMessages().single { it.msg == "Great" }.replyMessage!!.msg)
    }
}
