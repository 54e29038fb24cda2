/*
 * Follows a conversation deep link from the system's view intent to a sent message.
 * NativeContactsHandlerActivity receives the link, resolves the account through the back end, and
 * finishes after starting EmptyActivity. The test then launches that intent itself, finds the
 * single SmsConversationScreen, and types and sends text, which must land in Carl's engine inbox.
 */
package com.zalrebex.zangi.links

import android.content.Intent
import android.net.Uri
import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NativeContactsHandlerActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A /dl/conversation/<id> link for an account the app does not know yet: it is looked up on the back end and its chat opens. */
@RunWith(RobolectricTestRunner::class)
class ConversationLinkTest {
    @Test
    fun aConversationLinkOpensTheChatOfTheAccountItNames() {
        val home = SignedInApp.signUpWithBob()
        // Carl is known to the back end and the engine only, so his chat can open only after the
        // handler's lookup.
        BackendServer.register(CARL, "Carl", "Moss")
        EngineStandIn.signIn(CARL)

        val handler = Robolectric.buildActivity(NativeContactsHandlerActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://chatapp.example/dl/conversation/$CARL"))).setup().get()
        SignedInApp.settleUntil { handler.isFinishing }
        assertTrue(handler.isFinishing)

        // Robolectric does not start activities on its own, so the intent the handler started is
        // pulled from the application's queue and launched by hand.
        val opened = shadowOf(home.application).nextStartedActivity
        assertEquals(EmptyActivity::class.java.name, opened.component!!.className)
        val host = SignedInApp.launch<EmptyActivity>(opened)
        SignedInApp.settle()
        val chat = host.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().single()
        assertEquals(CARL, chat.conversation2!!.conversationJid)
        chat.bottomSheet!!.messageInput!!.setText("hi carl")
        chat.bottomSheet!!.findViewById<View>(R.id.send_button).performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox(CARL).any { it["kind"] == "message" } }
        assertEquals("hi carl", EngineStandIn.inbox(CARL).single { it["kind"] == "message" }["msg"])
    }

    companion object {
        const val CARL = "37491000007"
    }
}
