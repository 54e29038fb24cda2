/*
 * Forwards one message of a chat to Carol through its bubble's menu, then reopens the chat,
 * selects both messages and forwards them through the title menu. Each forward ends in
 * forwardToCarol, which launches the forward screen the home last started, picks Carol's row and
 * sends. Carol's inbox is read as a whole, so the last check lists the first forward followed by
 * both selected messages.
 */
package com.zalrebex.zangi.screens.sms.chat

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.items.ForwardListItem
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.ChatMessaging
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ForwardTest : ChatMessaging() {
    private val carol = "37455001602"

    /** Picks Carol's chat on the forward screen that [home] started and sends. */
    private fun forwardToCarol(home: androidx.fragment.app.FragmentActivity) {
        // The forward screen is built from the intent the home started most recently, so the step
        // that asked for it must come just before.
        val forward = SignedInApp.launch<ForwardMessageActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        val list = forward.findViewById<RecyclerView>(R.id.forward_list)
        // A row is accepted if any of its texts shows her name or her number. first() fails if
        // neither appears.
        rows(list).filterIsInstance<ForwardListItem>().first { row ->
            views(row).filterIsInstance<TextView>().any { it.text.contains("Carol") || it.text.contains(carol) }
        }.performClick()
        forward.findViewById<View>(R.id.sand_button).performClick()
        SignedInApp.settle()
    }

    @Test
    fun oneMessageThenTwoSelectedAreForwardedToAnotherChat() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_forwarder")
        // Carol is set up here rather than through others(), which would register her as Bob
        // Stone. That gives her row a name of her own to match.
        BackendServer.register(carol, "Carol", "Reed"); EngineStandIn.signIn(carol)
        EngineStandIn.sendText(carol, EngineStandIn.appAccount(), "hi Ann")
        // others() waits only until this chat is stored. The second text comes after that wait,
        // which is why the settleUntil below expects two messages.
        others("37455001601" to "Meet at six")
        EngineStandIn.sendText("37455001601", EngineStandIn.appAccount(), "Bring cake")
        chatRow(chatList(home), "37455001601").performClick()
        SignedInApp.settle()
        // A var, because bubbles() must read the new screen once the chat is reopened.
        var screen = chat(home)
        SignedInApp.settleUntil { screen.adapter!!.getMessages().size == 2 }
        val bubbles = { rows(screen.getConversationScreen2()!!.recyclerView).filterIsInstance<ConversationItemView>() }

        bubbles()[0].performClick()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The forward item is picked by its string, not by position.
        menu.performItemClick(null, (0 until menu.count).first { menu.adapter.getItem(it) == home.getString(R.string.forward_title) }, 0)
        forwardToCarol(home)
        // Only message entries, in arrival order.
        val toCarol = { EngineStandIn.inbox(carol).filter { it["kind"] == "message" }.map { it["msg"] } }
        assertEquals(listOf("Meet at six"), toCarol())

        // The chat is opened again and chat(home) is taken afresh into screen, which bubbles()
        // reads.
        ZangiConversationManager.openChat("37455001601", null, home)
        SignedInApp.settle()
        screen = chat(home)
        // The long click on the first bubble starts the selection, and the click on the second
        // adds it.
        bubbles()[0].performLongClick()
        bubbles()[1].performClick()
        SignedInApp.settle()
        // The title menu's item with id 4 is run directly. Its effect shows as the forward screen
        // it starts and in Carol's inbox.
        views(screen.requireView()).filterIsInstance<ConversationTitleView>().single().menu.performIdentifierAction(4, 0)
        forwardToCarol(home)
        // Three entries: the single forward, then the two selected messages in chat order.
        assertEquals(listOf("Meet at six", "Meet at six", "Bring cake"), toCarol())
    }
}
