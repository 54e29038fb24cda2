/*
 * Pins a group message from the app and checks that the pin reaches the other member carrying the
 * pinned message's id, and that the pinned bar shows that message's text. The other member then
 * pins a second message, and the bar must follow. The bar lambda reads the pinned view's text
 * again on each call, so it can be polled.
 */
package com.zalrebex.zangi.screens.sms.chat

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinMessageTest : ChatMessaging() {
    @Test
    fun aMessagePinnedInAGroupShowsInThePinnedBarOnBothSides() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_pins")
        val bob = "37455002101"
        BackendServer.register(bob, "Bob", "Stone"); EngineStandIn.signIn(bob)
        val uid = EngineStandIn.createGroup(bob, "Club", EngineStandIn.appAccount())
        val meeting = EngineStandIn.sendText(bob, uid, "Meeting at five")
        val snacks = EngineStandIn.sendText(bob, uid, "Bring snacks")
        SignedInApp.settle()
        chatRow(chatList(home), uid).performClick()
        SignedInApp.settle()
        val screen = chat(home)
        // Waiting for the later of the two texts makes sure both rows are in the list before one
        // of them is looked up by its text.
        SignedInApp.settleUntil { screen.adapter!!.getMessages().any { it.msg == "Bring snacks" } }
        val bar = { screen.getConversationScreen2()!!.getPinnedView().messageTextView.text.toString() }

        // The long press on the first message comes before the title menu action. The pinMsgId
        // check below shows that the pin names this message.
        rows(screen.getConversationScreen2()!!.recyclerView).filterIsInstance<ConversationItemView>().single { it.message?.msg == "Meeting at five" }.performLongClick()
        SignedInApp.settle()
        // The menu item is chosen by its id. The wait that follows ends only once a PIN message is
        // in bob's inbox.
        views(screen.requireView()).filterIsInstance<ConversationTitleView>().single().menu.performIdentifierAction(5, 0)
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["msgType"] == "PIN" } }
        assertEquals("Meeting at five", bar())
        val pin = EngineStandIn.inbox(bob).single { it["msgType"] == "PIN" }
        // msgInfo holds JSON text, so it is parsed to read pinMsgId. That value must be the id
        // that sendText returned for the first message.
        assertEquals(meeting, JSONObject(pin["msgInfo"] as String).getString("pinMsgId"))

        EngineStandIn.pin(bob, uid, snacks, "Bring snacks")
        // A pin from the other side replaces the bar's text, so the test polls until the text
        // changes.
        SignedInApp.settleUntil { bar() == "Bring snacks" }
        assertEquals("Bring snacks", bar())
    }
}
